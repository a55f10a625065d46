import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class DexterMidlet extends MIDlet
{
	/**
	 * The only instance of the midlet
	 */
	public static DexterMidlet instance = null;
	
	/**
	 * The game screen
	 */
	public GameScreen game;
	
	/**
	 * The task that runs the game loop
	 */	
	public GameTicker ticker;
	
	/**
	 * The timer for the tasks
	 */	
	public Timer timer = null;

	public void startApp()
	{
		// startApp runs again when the MIDlet resumes after pauseApp. The instance check keeps the
		// screen, ticker and timer from being created twice.
		if (instance == null)
		{
			// Store a reference to this MIDlet for future reference
			instance = this;
			
			// Initialise the display
			try
			{
				// Create the game screen
				game = new GameScreen(this);

				// Show the language menu
				game.showLanguageMenu();

				// Create the game ticker and start it up
				ticker = new GameTicker(game);
				timer = new Timer();
				// Runs the game loop every 50 ms, about 20 ticks a second, starting at once.
				timer.schedule(ticker, 0, 50);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				showError(ex.toString());
			}
		}
		else if (game != null)
		{
			// Resuming lets the ticker run the game loop again.
			game.paused = false;
		}
	}

	public void destroyApp(boolean unconditional)
	{
		if (instance.timer != null)
		{
			instance.timer.cancel();
		}
		instance = null;
	}

	public void pauseApp()
	{
		try
		{
			game.pauseGame();
			// If pausing fails, for example before the game screen exists, the error is dropped so
			// the MIDlet still pauses. The ticker stands still until startApp resumes it.
			game.paused = true;
		}
		catch (Exception ex)
		{

		}
	}

	public static void quit()
	{
		instance.notifyDestroyed();
	}

	public static void showError(String message)
	{
		Alert alert = new Alert("An exception has occured", message, null, AlertType.ERROR);
		alert.setTimeout(Alert.FOREVER);
		Display.getDisplay(instance).setCurrent(alert);
	}
}
