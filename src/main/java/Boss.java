import javax.microedition.lcdui.Graphics;

/**
 * A 32x32 turret. It lobs a bomb onto the hero's tile every few seconds and falls after 3 blasts
 * (type 0) or 5 (type 1); its bombs reach as far as its type plus one.
 */
public final class Boss
{
    private GameScreen game;
    
    private byte type;
    
    private int pixelX;
    
    private int pixelY;
    
    private int hits = 0;
    
    private long lastLob;
    
    private long lastHit = -1000;
    
    private boolean destroyed = false;
    
    public Boss(GameScreen game, byte type, int x, int y)
    {
        this.game = game;
        this.type = type;
        pixelX = x;
        pixelY = y;
        lastLob = GameScreen.frameTime;
    }
    
    public final void update()
    {
        if (destroyed)
        {
            return;
        }
        // A blast burns for 400 ms, so it counts as one hit.
        if (GameScreen.frameTime - lastHit >= 500 && Explosion.burnsOver(pixelX, pixelY, 32, 32))
        {
            hits++;
            lastHit = GameScreen.frameTime;
            if (hits >= 3 + 2 * type)
            {
                destroyed = true;
                game.addEffect(400, pixelX, pixelY);
                GameScreen.playMusic(4, 1);
                return;
            }
        }
        if (GameScreen.frameTime - lastLob >= 2500 - 500 * type)
        {
            lastLob = GameScreen.frameTime;
            int col = (game.hero.pos[0] + game.offsetX) / 16;
            int row = (game.hero.pos[1] + game.offsetY) / 16;
            if (GridUnit.canPlaceBomb(col, row))
            {
                new Explosion(col, row, type + 1);
            }
        }
    }
    
    public final void draw(Graphics g)
    {
        int frame;
        if (destroyed)
        {
            frame = 10;
        }
        else if (GameScreen.frameTime - lastHit < 500)
        {
            frame = 9;
        }
        else if (GameScreen.frameTime - lastLob < 300)
        {
            frame = 8;
        }
        else
        {
            frame = (int) (GameScreen.frameTime / 250 % 8);
        }
        game.turretSprites[frame].draw(g, pixelX + game.cameraX, pixelY + game.cameraY);
    }
}
