import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A message box over the bottom of the view: the speaker's portrait (frame type of portraits.png)
 * and the wrapped text. Fire closes it.
 */
public final class Dialog extends GameScreen2
{
    public static final int PORTRAIT_SIZE = 32;
    
    private Sprite portrait;
    
    private String[] lines;
    
    public Dialog(int type, String text)
    {
        portrait = new Sprite(game.portraitImage, type, 0, PORTRAIT_SIZE, PORTRAIT_SIZE);
        lines = wrap(text, game.viewWidth - PORTRAIT_SIZE - 8, game.font);
    }
    
    /**
     * Splits text into lines no wider than width, breaking at spaces and at '\n'. A word wider
     * than a line stands on a line of its own. There is always at least one line.
     */
    public static String[] wrap(String text, int width, Font font)
    {
        Vector result = new Vector();
        String line = "";
        int start = 0;
        while (start <= text.length())
        {
            int end = start;
            while (end < text.length() && text.charAt(end) != ' ' && text.charAt(end) != '\n')
            {
                end++;
            }
            String word = text.substring(start, end);
            String joined = line.length() == 0 ? word : line + " " + word;
            if (line.length() > 0 && font.stringWidth(joined) > width)
            {
                result.addElement(line);
                joined = word;
            }
            line = joined;
            if (end < text.length() && text.charAt(end) == '\n')
            {
                result.addElement(line);
                line = "";
            }
            start = end + 1;
        }
        if (line.length() > 0 || result.size() == 0)
        {
            result.addElement(line);
        }
        String[] lines = new String[result.size()];
        result.copyInto(lines);
        return lines;
    }
    
    public final void onEnter()
    {
    }
    
    public final void onUpdate()
    {
        if (game.pendingAction == Canvas.FIRE)
        {
            game.pendingAction = -1;
            close();
        }
    }
    
    public final void paint(Graphics gc)
    {
        int lineHeight = game.font.getHeight();
        int height = Math.max(PORTRAIT_SIZE, lines.length * lineHeight) + 4;
        int y = game.viewY + game.viewHeight - height;
        gc.setClip(game.viewX, game.viewY, game.viewWidth, game.viewHeight);
        gc.setColor(0xffffff);
        gc.fillRect(game.viewX, y, game.viewWidth, height);
        gc.setColor(0);
        gc.drawRect(game.viewX, y, game.viewWidth - 1, height - 1);
        portrait.draw(gc, game.viewX + 2, y + 2);
        gc.setFont(game.font);
        for (int i = 0; i < lines.length; i++)
        {
            gc.drawString(lines[i], game.viewX + PORTRAIT_SIZE + 6, y + 2 + i * lineHeight, Graphics.TOP | Graphics.LEFT);
        }
    }
}
