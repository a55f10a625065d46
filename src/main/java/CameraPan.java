/*
 * Pans the camera smoothly to the position setCamera picks for a target tile, as a queued
 * GameScreen2 screen that draws nothing. onEnter works out the start, the end and a step per
 * update in tenths of a pixel. onUpdate moves one step per call until either axis passes its end
 * or fire is pressed. close snaps the camera onto the exact target.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class CameraPan extends GameScreen2
{
    private int currentX;
    
    private int currentY;
    
    private int targetTileX;
    
    private int targetTileY;
    
    private int endX;
    
    private int endY;
    
    private int stepX;
    
    private int stepY;
    
    private int steps;
    
    private boolean done = false;
    
    public CameraPan(int x, int y, int steps)
    {
        this.steps = steps;
        targetTileX = x;
        targetTileY = y;
    }
    
    public final void onEnter()
    {
        int originalX = game.cameraX;
        int originalY = game.cameraY;
        
        // Positions are kept in tenths of a pixel for smooth steps
        currentX = originalX * 10;
        currentY = originalY * 10;
        
        // setCamera is called here only to learn the final camera position, which is read back and
        // the original restored below.
        game.setCamera(targetTileX, targetTileY);
        
        endX = game.cameraX * 10;
        endY = game.cameraY * 10;
        
        // steps must be nonzero; e.g. a camera going from 0 to -80 over 8 steps gives endX -800
        // and stepX -100, so ten pixels per update.
        stepX = (endX - currentX) / steps;
        stepY = (endY - currentY) / steps;
        
        game.cameraX = originalX;
        game.cameraY = originalY;
    }
    
    public final void onUpdate()
    {
        if (done)
        {
            close();
            return;
        }
        
        if (game.pendingAction == Canvas.FIRE)
        {
            done = true;
            close();
            game.pendingAction = -1;
            return;
        }
        
        currentX += stepX;
        currentY += stepY;
        
        game.cameraX = currentX / 10;
        game.cameraY = currentY / 10;
        
        if ((stepX > 0 && currentX >= endX)
            || (stepX < 0 && currentX <= endX)
            || (stepY > 0 && currentY >= endY)
            || (stepY < 0 && currentY <= endY)
            || (stepX == 0 && stepY == 0))
        {
            done = true;
            close();
        }
    }
    
    public final void close()
    {
        // Snapping here absorbs the remainder lost in the step division, so every pan ends exactly
        // on the target.
        game.setCamera(targetTileX, targetTileY);
        super.close();
    }
    
    public final void paint(Graphics gc)
    {
    }
}
