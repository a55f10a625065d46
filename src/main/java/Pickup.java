import javax.microedition.lcdui.Graphics;

/**
 * A roaming creature. It walks tile by tile over open floor, at each tile turning towards the
 * hero (never straight back unless it must), hurts the hero it touches and is ended by a burning
 * blast. Type 0 and type 1 use the first and the second half of the creature frames.
 */
public final class Pickup
{
    public static GameScreen game;
    
    public int pixelX;
    
    public int pixelY;
    
    private byte type;
    
    private byte speed;
    
    // Position in tenths of a pixel, like GridUnit.target
    private int x10;
    
    private int y10;
    
    private int dirX = 0;
    
    private int dirY = 0;
    
    private boolean hidden = false;
    
    public Pickup(int x, int y, byte type, byte speed)
    {
        this.type = type;
        this.speed = speed;
        x10 = x * 10;
        y10 = y * 10;
        pixelX = x;
        pixelY = y;
    }
    
    public final void update(int heroX, int heroY)
    {
        if (hidden)
        {
            return;
        }
        if (x10 % game.tileWidthTenths == 0 && y10 % game.tileHeightTenths == 0)
        {
            chooseDirection(heroX, heroY);
        }
        x10 += dirX * speed;
        y10 += dirY * speed;
        pixelX = x10 / 10;
        pixelY = y10 / 10;
    }
    
    private void chooseDirection(int heroX, int heroY)
    {
        int col = pixelX / 16;
        int row = pixelY / 16;
        int[] dx = {0, 0, -1, 1};
        int[] dy = {-1, 1, 0, 0};
        int best = Integer.MAX_VALUE;
        int bestX = -dirX;
        int bestY = -dirY;
        for (int i = 0; i < 4; i++)
        {
            if ((dx[i] == -dirX && dy[i] == -dirY && (dirX != 0 || dirY != 0))
                || !game.isFloorOpen(col + dx[i], row + dy[i]))
            {
                continue;
            }
            int distance = Math.abs(heroX - (col + dx[i]) * 16) + Math.abs(heroY - (row + dy[i]) * 16);
            // Equal choices are broken at random so that the creature roams.
            if (distance < best || (distance == best && game.random.nextInt() % 2 == 0))
            {
                best = distance;
                bestX = dx[i];
                bestY = dy[i];
            }
        }
        // In a dead end it turns back, if it can move at all.
        if (best == Integer.MAX_VALUE && !game.isFloorOpen(col + bestX, row + bestY))
        {
            bestX = 0;
            bestY = 0;
        }
        dirX = bestX;
        dirY = bestY;
    }
    
    public final boolean hitsPlayer()
    {
        int[] heroPos = game.hero.pos;
        return !hidden && Math.abs(heroPos[0] - pixelX) < 12 && Math.abs(heroPos[1] - pixelY) < 12;
    }
    
    public final boolean isExpired()
    {
        return !hidden && Explosion.burnsOver(pixelX + 2, pixelY + 2, 12, 12);
    }
    
    public final void hide()
    {
        hidden = true;
    }
    
    public final void draw(Graphics g)
    {
        if (!hidden)
        {
            // Six frames per type, changing every 200 ms; drawn one tile higher, as they are 32 px tall.
            int frame = type * 6 + (int) (GameScreen.frameTime / 200 % 6);
            game.deedeeSprites[frame].draw(g, pixelX + game.cameraX, pixelY - 16 + game.cameraY);
        }
    }
}
