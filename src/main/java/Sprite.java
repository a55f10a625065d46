import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image from the jar, or one frame of a sprite sheet. A frame shares its sheet's image and
 * draws only its own region of it.
 */
public final class Sprite
{
    public int width;
    
    public int height;
    
    private Image image;
    
    private int frameX;
    
    private int frameY;
    
    public Sprite(String name) throws Exception
    {
        image = Image.createImage("/" + name);
        width = image.getWidth();
        height = image.getHeight();
    }
    
    /**
     * The frame at column col and row row of a sheet cut into w by h cells.
     */
    public Sprite(Sprite sheet, int col, int row, int w, int h)
    {
        image = sheet.image;
        frameX = sheet.frameX + col * w;
        frameY = sheet.frameY + row * h;
        width = w;
        height = h;
    }
    
    public static Image frameImage(Sprite sheet, int col, int row, int w, int h)
    {
        return Image.createImage(sheet.image, sheet.frameX + col * w, sheet.frameY + row * h, w, h, 0);
    }
    
    public final void draw(Graphics g, int x, int y)
    {
        draw(g, x, y, Graphics.TOP | Graphics.LEFT);
    }
    
    public final void draw(Graphics g, int x, int y, int anchor)
    {
        g.drawRegion(image, frameX, frameY, width, height, 0, x, y, anchor);
    }
}
