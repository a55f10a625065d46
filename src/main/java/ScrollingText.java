/*
 * Types text out one character per update inside a 126 by 96 box over the watch picture, with a
 * blinking block cursor. Once the cursor line nears the bottom of the box, the text scrolls up a
 * pixel per update. The text is wrapped to the box width when built. onEnter loads the background,
 * hides the map and starts music, and close undoes the map and music. Fire closes it at any time.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ScrollingText extends GameScreen2
{
    /**
     * Pixels scrolled into the top visible line; on reaching lineHeight it resets and scrollLines
     * advances.
     */
    public int scrollOffset = 0;
    
    /**
     * Pixel width of the typed part of the current line, used as the cursor's x offset.
     */
    public int lineWidth;
    
    /**
     * Top of the cursor line within the box; it rises by lineHeight per new line and falls one
     * pixel per scroll step.
     */
    public int scrollY;
    
    public int charIndex = 0;
    
    public int lineHeight;
    
    public int scrollLines = 0;
    
    public int lineNumber = 0;
    
    public boolean cursorVisible;
    
    public boolean started = false;
    
    public boolean finished = false;
    
    public long blinkTime;
    
    public int clipWidth = 126;
    
    public int clipHeight = 96;
    
    public int clipX = 28;
    
    public int clipY = 55;
    
    public Sprite background;
    
    public String[] lines;
    
    public ScrollingText(String text)
    {
        scrollY = 0;
        lineWidth = 0;
        lineHeight = game.font.getHeight() + 2;
        
        lines = Dialog.wrap(text, clipWidth, game.font);
    }
    
    public final void onEnter()
    {
        try
        {
            background = new Sprite("watch.png");
        }
        catch (Exception e)
        {}
        
        game.drawMap = false;
        
        blinkTime = GameScreen.frameTime;
        
        GameScreen.playMusic(1, 0);
    }
    
    public final void onUpdate()
    {
        // With lineHeight 14 the box scrolls while scrollY is 82 or more, one pixel per update,
        // down to 81. Each later new line therefore pulls the text up by 14 pixels.
        if (scrollY >= clipHeight - lineHeight)
        {
            scrollOffset++;
            if (scrollOffset >= lineHeight)
            {
                scrollOffset = 0;
                scrollLines++;
            }
            scrollY--;
        }
        
        if (GameScreen.frameTime - blinkTime >= 100L)
        {
            cursorVisible = !cursorVisible;
            blinkTime = GameScreen.frameTime;
        }
        
        if (!finished)
        {
            if (charIndex >= lines[lineNumber].length())
            {
                // Stops on the last line, leaving the whole text shown until fire is pressed.
                if (lineNumber >= lines.length - 1)
                {
                    finished = true;
                    GameScreen.stopMusic(1);
                }
                else
                {
                    lineWidth = 0;
                    charIndex = 0;
                    lineNumber++;
                    scrollY += lineHeight;
                }
            }
            else
            {
                lineWidth += game.font.charWidth(lines[lineNumber].charAt(charIndex));
                charIndex++;
            }
        }
        
        // Fire closes the text at any point, even mid-typing.
        if (game.pendingAction == Canvas.FIRE)
        {
            close();
        }
    }
    
    public final void close()
    {
        super.close();
        GameScreen.stopMusic(1);
        game.drawMap = true;
        game.pendingAction = -1;
        System.gc();
    }
    
    public final void paint(Graphics gc)
    {
        if (!started)
        {
            started = true;
        }
        // The full-screen clip lets the background draw everywhere before drawing is clipped to
        // the text box.
        gc.setClip(0, 0, game.screenWidth, game.screenHeight);
        background.draw(gc, 0, 0, Graphics.TOP | Graphics.LEFT);
        gc.setClip(clipX, clipY, clipWidth, clipHeight);
        gc.setFont(game.font);
        gc.setColor(0xFF000000);
        int y = -scrollOffset + clipY;
        // Finished lines from the first still-visible one are drawn shifted up by scrollOffset,
        // then the typed part of the current line.
        for (int i = scrollLines; i < lineNumber; i++)
        {
            gc.drawString(lines[i], clipX, y, Graphics.TOP | Graphics.LEFT);
            y += lineHeight;
        }
        gc.drawString(lines[lineNumber].substring(0, charIndex), clipX, y, Graphics.TOP | Graphics.LEFT);
        if (cursorVisible)
        {
            gc.fillRect(lineWidth + clipX, scrollY + clipY, 5, lineHeight - 3);
        }
    }
}
