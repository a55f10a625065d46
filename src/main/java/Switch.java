/**
 * A switch tile: the hero stepping on it is sent to the target pixel position.
 */
public final class Switch
{
    public int pixelX;
    
    public int pixelY;
    
    public int targetX;
    
    public int targetY;
    
    public Switch(int x, int y, int targetX, int targetY)
    {
        pixelX = x;
        pixelY = y;
        this.targetX = targetX;
        this.targetY = targetY;
    }
    
    /**
     * True when the pixel position lies on this switch's tile.
     */
    public final boolean touches(int x, int y)
    {
        return x / 16 == pixelX / 16 && y / 16 == pixelY / 16;
    }
}
