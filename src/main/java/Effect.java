/**
 * A score number that floats up from where the points were won, one pixel a tick for a second.
 */
public final class Effect
{
    public static final int LIFETIME = 20;
    
    public int value;
    
    public int pixelX;
    
    public int pixelY;
    
    public boolean alive = true;
    
    private int age = 0;
    
    public Effect(int value, int x, int y)
    {
        this.value = value;
        pixelX = x;
        pixelY = y;
    }
    
    public final void update()
    {
        pixelY--;
        age++;
        if (age >= LIFETIME)
        {
            alive = false;
        }
    }
}
