import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * Four-entry high-score table, highest first. It is stored as one record: four pairs of int score
 * and UTF name, then the last entered player name as UTF.
 */
public final class HighScoreCanvas extends Canvas implements CommandListener
{
	private Command saveCommand = new Command(Strings.get(51), Command.BACK, 1);

	private Command backCommand = new Command(Strings.get(52), Command.BACK, 1);

	public DexterMidlet midlet;

	public Displayable returnScreen = null;

	public Sprite watchImage;
	public TextField nameField;
	public int selectedIndex;

	public String[] names;
	public int[] scores;
	public String playerName = Strings.get(58);

	public HighScoreCanvas(DexterMidlet midlet) throws Exception
	{
		this.midlet = midlet;
		watchImage = new Sprite("watch.png");

		addCommand(backCommand);
		setCommandListener(this);

		// Read the high-score table from the record store (a single record
		// with the scores, the names and the last entered player name).
		names = new String[4];
		scores = new int[4];

		// Make sure the scores are empty
		for (int i = 0; i < 4; i++)
		{
			scores[i] = 0;
			names[i] = Strings.get(58);
		}
		
		// Load the scores from the record store
		RecordStore recordStore = null;
		ByteArrayInputStream byteStream;
		DataInputStream dataStream;
		try
		{
		    // Open the record store
			recordStore = RecordStore.openRecordStore("Dexter HighScore", true);
			// Exactly one record is expected. A new store has none, and any other count is treated
			// as bad data and rebuilt.
			if (recordStore.getNumRecords() == 1)
			{
				byteStream = new ByteArrayInputStream(recordStore.getRecord(1));
				dataStream = new DataInputStream(byteStream);
				
				// Get the high-scores from the record store
				for (int i = 0; i < 4; i++)
				{
					// The read order must match the write order used below and in commandAction.
					scores[i] = dataStream.readInt();
					names[i] = dataStream.readUTF();
				}
				
				// Read the saved player name
				playerName = dataStream.readUTF();
				
				// Close the store and the stream
				recordStore.closeRecordStore();
				dataStream.close();
				
			}
			else
			{
				// Incorrect data... re-initialise the high scores
                recordStore.closeRecordStore();

				// Delete the store
                RecordStore.deleteRecordStore("Dexter HighScore");

				// Re-initialise the scores
				recordStore = RecordStore.openRecordStore("Dexter HighScore", true);
				// The store was deleted and recreated, so the record added here gets ID 1, which
				// commandAction overwrites.
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				DataOutputStream writeStream = new DataOutputStream(stream);
				for (int i = 0; i < 4; i++)
				{
					writeStream.writeInt(0);
					writeStream.writeUTF(Strings.get(58));
				}
				writeStream.writeUTF(playerName);
				byte[] buffer = stream.toByteArray();
				recordStore.addRecord(buffer, 0, buffer.length);
				recordStore.closeRecordStore();
				writeStream.close();
				
			}
		}
		catch (Exception e)
		{
			// On any failure the defaults set above stay in memory, and the store is closed.
			System.out.println(e.toString());
			e.printStackTrace();
			try { recordStore.closeRecordStore(); } catch (Exception ex) {}
		}
	}

	public final void commandAction(Command c, Displayable d)
	{
		if (c == saveCommand)
		{
		    // Save the name in the high-scores array
            playerName = nameField.getString();
            names[selectedIndex] = playerName;
            
            // Update the stored high-score list
            RecordStore recordStore = null;
            try
            {
                // Open the record store
                recordStore = RecordStore.openRecordStore("Dexter HighScore", true);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                DataOutputStream writeStream = new DataOutputStream(stream);
                for (byte i = 0; i < 4; i++)
                {
                    writeStream.writeInt(scores[i]);
                    writeStream.writeUTF(names[i]);
                }
                writeStream.writeUTF(playerName);
                byte[] buffer = stream.toByteArray();
                // Overwrites record 1 written by the constructor. insertScore already placed the
                // scores, so only the name changes here.
                recordStore.setRecord(1, buffer, 0, buffer.length);
                recordStore.closeRecordStore();
                writeStream.close();
            }
            catch (Exception e)
            {
                System.out.println(e.toString());
                e.printStackTrace();
                try { recordStore.closeRecordStore(); } catch (Exception ex) {}
            }

			// Return to the high-score canvas
			Display.getDisplay(midlet).setCurrent(this);
		}
		else if (c == backCommand)
		{
			// returnScreen is whatever insertScore or returnTo last set.
			Display.getDisplay(midlet).setCurrent(returnScreen);
		}
	}

	public final void paint(Graphics gc)
	{
	    // Draw the watch image
		watchImage.draw(gc, 0, 0, Graphics.TOP | Graphics.LEFT);
		
		// Draw the title
		gc.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
		gc.setColor(0x000000);
		gc.drawString(Strings.get(46), getWidth() / 2, 49, Graphics.TOP | Graphics.HCENTER);
		// Rows start 65 px down and are 16 px apart, laid out over the watch image.
		int y = 65;
		
		// Draw each record
		gc.setColor(0xFF000000);
		gc.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		for (byte i = 0; i < 4; i++)
		{
			gc.drawString((i + 1) + ". " + names[i], 30, y, Graphics.TOP | Graphics.LEFT);
			gc.drawString("" + scores[i], getWidth() - 30, y, Graphics.TOP | Graphics.RIGHT);
			y += 16;
		}
	}
	
	public final boolean insertScore(int score, Displayable returnScreen)
	{
		// Set the return screen
	    this.returnScreen = returnScreen;
	    
		// Search the high-score list for a slot where this can be added
		for (byte i = 0; i < 4; i++)
		{
			// Strictly greater: a score equal to an existing one ranks below it, and a score of
			// zero never enters a table of zeros.
			if (score > scores[i])
			{
				// This position is found... move all subsequent records down one place
				for (byte j = 3; j > i; j--)
				{
					// Shift from the bottom up so each entry is copied before it is overwritten,
					// and the fourth entry drops off. Example: inserting at 1 copies 2 to 3, then
					// 1 to 2.
					scores[j] = scores[j - 1];
					names[j] = names[j - 1];
				}
				
				// Remember the slot the entered name is saved to
				selectedIndex = i;
				
				// Insert this score at this position and prepare to enter the name
				scores[i] = score;
				Form nameForm = new Form(Strings.get(59));
				// The name is limited to 6 characters and starts with the last name entered. The
				// label gets the rank (1 to 4) and the score.
				nameField = new TextField(Strings.get(60, new String[] {("" + (i + 1)), ("" + score)}), playerName, 6, TextField.ANY);
				nameForm.append(nameField);
				nameForm.addCommand(saveCommand);
				nameForm.setCommandListener(this);
				Display.getDisplay(midlet).setCurrent(nameForm);
				
				// Entered a new high-score
				return true;
			}
		}
		
		// No new high-score
		return false;
	}
	
	public final void returnTo(Displayable returnScreen)
	{
		this.returnScreen = returnScreen;
		Display.getDisplay(midlet).setCurrent(this);
	}
}
