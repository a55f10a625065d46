import javax.microedition.lcdui.Graphics;

/**
 * A flying enemy. move 0 hovers, 1 patrols left and right, 2 up and down, over open floor. Every
 * period ms, plus up to periodVar at random, it fires a cannonball at the hero, fire pixels a tick
 * fast plus up to fireVar at random; the ball bursts where it hits the hero or a wall. It is drawn
 * on tile (tileX, tileY), the middle of the 3x3 tiles in which a blast reaches it.
 */
public final class Flyer
{
    public static GameScreen game;
    
    public int tileX;
    
    public int tileY;
    
    private int pixelX;
    
    private int pixelY;
    
    private int stepX;
    
    private int stepY;
    
    private int fire;
    
    private int fireVar;
    
    private int periodVar;
    
    private int period;
    
    private int type;
    
    private boolean opensExit;
    
    private long nextShot;
    
    // The cannonball, in tenths of a pixel; shotState 0 none, 1 flying, 2 bursting
    private int shotState = 0;
    
    private int shotX;
    
    private int shotY;
    
    private int shotStepX;
    
    private int shotStepY;
    
    private long burstStart;
    
    public Flyer(int tileX, int tileY, int move, int fire, int fireVar, int periodVar, int period, int type, boolean first, boolean opensExit)
    {
        this.tileX = tileX;
        this.tileY = tileY;
        pixelX = tileX * 16;
        pixelY = tileY * 16;
        stepX = move == 1 ? 1 : 0;
        stepY = move == 2 ? 1 : 0;
        this.fire = fire;
        this.fireVar = fireVar;
        this.periodVar = periodVar;
        this.period = period;
        this.type = type;
        this.opensExit = opensExit;
        nextShot = GameScreen.frameTime + (first ? 0 : period);
    }
    
    private int randomUpTo(int max)
    {
        return max > 0 ? Math.abs(game.random.nextInt()) % (max + 1) : 0;
    }
    
    public final void update()
    {
        // Turns round on a tile boundary when the next tile is not open floor
        if (pixelX % 16 == 0 && pixelY % 16 == 0
            && !game.isFloorOpen(pixelX / 16 + stepX, pixelY / 16 + stepY))
        {
            stepX = -stepX;
            stepY = -stepY;
        }
        if (pixelX % 16 != 0 || pixelY % 16 != 0 || game.isFloorOpen(pixelX / 16 + stepX, pixelY / 16 + stepY))
        {
            pixelX += stepX;
            pixelY += stepY;
        }
        tileX = (pixelX + game.offsetX) / 16;
        tileY = (pixelY + game.offsetY) / 16;
        
        if (shotState == 0 && GameScreen.frameTime >= nextShot)
        {
            shoot();
        }
        else if (shotState == 1)
        {
            shotX += shotStepX;
            shotY += shotStepY;
            int x = shotX / 10;
            int y = shotY / 10;
            GridUnit hero = game.hero;
            // The 6x6 ball against the hero's 12x12 box, inset 2 px
            if (x + 6 > hero.pos[0] + 2 && x < hero.pos[0] + 14 && y + 6 > hero.pos[1] + 2 && y < hero.pos[1] + 14)
            {
                hero.takeDamage();
                burst();
            }
            else if (!game.isWalkable((byte) 1, (x + 3) / 16, (y + 3) / 16))
            {
                burst();
            }
        }
        else if (shotState == 2 && GameScreen.frameTime - burstStart >= 300)
        {
            shotState = 0;
        }
    }
    
    private void shoot()
    {
        GridUnit hero = game.hero;
        int dx = hero.pos[0] - pixelX;
        int dy = hero.pos[1] - pixelY;
        int length = (int) Math.sqrt((double) (dx * dx + dy * dy));
        if (length == 0)
        {
            length = 1;
        }
        int speed = (fire + randomUpTo(fireVar)) * 10;
        shotStepX = dx * speed / length;
        shotStepY = dy * speed / length;
        shotX = (pixelX + 5) * 10;
        shotY = (pixelY + 5) * 10;
        shotState = 1;
        nextShot = GameScreen.frameTime + period + randomUpTo(periodVar);
    }
    
    private void burst()
    {
        shotState = 2;
        burstStart = GameScreen.frameTime;
    }
    
    /**
     * A blast reached it: it is destroyed for points, and the last flyer may open the exit.
     */
    public final void onHit()
    {
        game.flyers.removeElement(this);
        game.addEffect(100, pixelX, pixelY);
        GameScreen.playMusic(4, 1);
        if (opensExit && game.flyers.size() == 0)
        {
            game.activateExit();
        }
    }
    
    public final void draw(Graphics g)
    {
        Sprite[] frames = game.flyerSprites[type];
        frames[(int) (GameScreen.frameTime / 150 % frames.length)].draw(g, pixelX + game.cameraX, pixelY + game.cameraY);
        if (shotState == 1)
        {
            game.cannonballImage.draw(g, shotX / 10 + game.cameraX, shotY / 10 + game.cameraY);
        }
        else if (shotState == 2)
        {
            int frame = (int) ((GameScreen.frameTime - burstStart) / 100);
            game.explosionSprites[Math.min(frame, 2)].draw(g, shotX / 10 + game.cameraX, shotY / 10 + game.cameraY);
        }
    }
}
