/*
 * Models a bomb on the tile map: a fuse that animates for three seconds, then a cross-shaped blast
 * that lasts 400 ms. Each arm breaks the first tile isWalkable reports for type 0 and sets off
 * other bombs whose fuses still burn. Every placed instance joins the shared world's hazards list.
 * update drives both states from GameScreen.frameTime, startBurst measures the blast's pixel box,
 * and overlaps, burnsOver and hitsUnit test boxes against that box. setWorld must run before any
 * explosion is built.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Explosion
{
    /**
     * Shared by every explosion; placeBlast, isHazardTile and burnsOver all dereference it.
     */
    private static GameScreen world;
    
    /**
     * Set only when the unit had strength to spend; that strength is handed back when the blast
     * clears.
     */
    public GridUnit owner = null;
    
    /**
     * 0 while the fuse burns, 1 once the blast has gone off.
     */
    public byte state = 0;
    
    public int pixelX;
    
    public int pixelY;
    
    public int tileX;
    
    public int tileY;
    
    /**
     * Fuse animation index in state 0; in state 1 it switches between 0 and 1 to pick the flame
     * row of floorTiles.
     */
    public byte frame;
    
    /**
     * stateTime marks when the current state began; frameTime marks when the fuse frame last
     * changed.
     */
    public long stateTime;
    
    public long frameTime;
    
    public int range;
    
    /**
     * Pixel bounds of the blast box. top and left are inclusive edges, and bottom and right are
     * exclusive. Each is inset one pixel where its arm reaches full range.
     */
    public int top = 0;
    
    public int bottom = 0;
    
    public int left = 0;
    
    public int right = 0;
    
    public Explosion(int col, int row, int range)
    {
        placeBlast(col, row, range);
    }
    
    /**
     * With a strength of 0 nothing is placed: the explosion is never registered and owner stays
     * null.
     */
    public Explosion(GridUnit unit, int col, int row, int range)
    {
        if (unit.strength > 0)
        {
            owner = unit;
            owner.strength--;
            placeBlast(col, row, range);
        }
    }
    
    /**
     * Registers the bomb, paints tile 22 on its cell and takes a first measure of the extents;
     * startBurst recomputes all four when the fuse ends.
     */
    private void placeBlast(int col, int row, int range)
    {
        this.range = range;
        
        tileX = col;
        tileY = row;
        pixelX = col * 16;
        pixelY = row * 16;
        
        frame = 0;
        
        // Joining hazards is what lets burnsOver see this explosion.
        world.hazards.addElement(this);
        world.setTile(col, row, 22);
        
        // Measure how far the blast reaches in each direction
        int i = row - 1;
        top = 0;
        for (; i >= 0; i--)
        {
            if ((world.isWalkable((byte) 0, col, i)) || (world.isWalkable((byte) 1, col, i) && row - i >= range))
            {
                top++;
                break;
            }
            if (!world.isFloorOpen(col, i))
            {
                i++;
                break;
            }
        }
        // A type-0 tile leaves top one pixel inside that tile. A closed tile moves i back to the
        // open tile below it. Running off the map leaves i at -1, so top becomes -16.
        top += i * 16;
        
        i = row + 1;
        bottom = 0;
        for (; i < world.mapRows; i++)
        {
            if ((world.isWalkable((byte) 0, col, i)) || (world.isWalkable((byte) 1, col, i) && i - row >= range))
            {
                bottom--;
                i++;
                break;
            }
            if (!world.isFloorOpen(col, i))
            {
                break;
            }
        }
        // Mirror of the top scan. A type-0 tile puts bottom one pixel short of that tile's lower
        // edge. A closed tile puts it at the edge where that tile starts. Running off the map
        // gives mapRows * 16.
        bottom += i * 16;
        
        i = col - 1;
        left = 0;
        for (; i >= 0; i--)
        {
            if ((world.isWalkable((byte) 0, i, row)) || (world.isWalkable((byte) 1, i, row) && col - i >= range))
            {
                left++;
                break;
            }
            if (!world.isFloorOpen(i, row))
            {
                i++;
                break;
            }
        }
        // Left and right follow the same rules as top and bottom along the row.
        left += i * 16;
        
        i = col + 1;
        right = 0;
        for (; i < world.mapCols; i++)
        {
            if ((world.isWalkable((byte) 0, i, row)) || (world.isWalkable((byte) 1, i, row) && i - col >= range))
            {
                right--;
                i++;
                break;
            }
            if (!world.isFloorOpen(i, row))
            {
                break;
            }
        }
        right += i * 16;
        
        // Starts the three-second fuse and the 300 ms fuse frame timer together.
        stateTime = GameScreen.frameTime;
        frameTime = stateTime;
    }
    
    /**
     * Must run before any constructor, since placeBlast uses the shared world at once.
     */
    public static void setWorld(GameScreen world)
    {
        Explosion.world = world;
    }
    
    public final void update()
    {
        switch (state)
        {
            case 0:
                // After 3000 ms the bomb goes off with no direction skipped, because -1 matches
                // none of the Canvas game actions.
                if (GameScreen.frameTime - stateTime >= 3000L)
                {
                    GameScreen.playMusic(2, 1);
                    startBurst(-1);
                }
                else if (GameScreen.frameTime - frameTime >= 300L)
                {
                    // frame also indexes fuseTileIds, which must hold at least as many entries
                    // as fuseSprites.
                    frame = (byte) ((frame + 1) % world.fuseSprites.length);
                    world.setTile(tileX, tileY, GameScreen.fuseTileIds[frame]);
                    frameTime = GameScreen.frameTime;
                }
                break;
            case 1:
                // Measured from the moment startBurst ran.
                long elapsedTime = GameScreen.frameTime - stateTime;
                // At 400 ms the blast clears. The centre goes back to floor, each arm-end tile of
                // type 0 is revealed, the owner regains one strength and the explosion leaves
                // hazards.
                if (elapsedTime >= 400L)
                {
                    world.placeFloorTile(tileX, tileY);
                    int i;
                    // top / 16 and left / 16 give the tile at the near edge of each arm. bottom /
                    // 16 - 1 and right / 16 - 1 give the far one, since those bounds are
                    // exclusive.
                    if (world.isWalkable((byte) 0, tileX, i = top / 16))
                    {
                        world.revealTile(tileX, i);
                    }
                    if (world.isWalkable((byte) 0, tileX, i = bottom / 16 - 1))
                    {
                        world.revealTile(tileX, i);
                    }
                    if (world.isWalkable((byte) 0, i = left / 16, tileY))
                    {
                        world.revealTile(i, tileY);
                    }
                    if (world.isWalkable((byte) 0, i = right / 16 - 1, tileY))
                    {
                        world.revealTile(i, tileY);
                    }
                    if (owner != null)
                    {
                        owner.strength++;
                    }
                    world.hazards.removeElement(this);
                }
                else
                {
                    // Both animations fire only on ticks where elapsedTime is an exact multiple,
                    // so how often they run depends on the step of frameTime.
                    if (elapsedTime % 100L == 0L)
                    {
                        frame = (byte) (frame == 0 ? 1 : 0);
                    }
                    if (elapsedTime % 150L == 0L)
                    {
                        // index is 0, 1 and 2 from 0, 150 and 300 ms on, so breakTileIds needs at
                        // least three entries.
                        int index = (int) elapsedTime / 150;
                        int i;
                        if (world.isWalkable((byte) 0, tileX, i = top / 16))
                        {
                            world.setTile(tileX, i, GameScreen.breakTileIds[index]);
                            world.tileMap[tileX][i] = 0;
                        }
                        if (world.isWalkable((byte) 0, tileX, i = bottom / 16 - 1))
                        {
                            world.setTile(tileX, i, GameScreen.breakTileIds[index]);
                            world.tileMap[tileX][i] = 0;
                        }
                        if (world.isWalkable((byte) 0, i = left / 16, tileY))
                        {
                            world.setTile(i, tileY, GameScreen.breakTileIds[index]);
                            world.tileMap[i][tileY] = 0;
                        }
                        if (world.isWalkable((byte) 0, i = right / 16 - 1, tileY))
                        {
                            world.setTile(i, tileY, GameScreen.breakTileIds[index]);
                            world.tileMap[i][tileY] = 0;
                        }
                    }
                }
                break;
        }
    }
    
    // Sets the blast off; an explosion set off by a neighbour skips the direction back towards it
    private void startBurst(int skipDirection)
    {
        // Setting state before any scan means a chained bomb that scans back to this one sees
        // state 1 and does not recurse into it again.
        state = 1;
        
        frame = 1;
        
        world.placeFloorTile(tileX, tileY);
        
        int yPos = pixelY;
        int yTile = tileY;
        
        // Each arm takes its edge from the walk. A type-0 tile is broken and included, and another
        // bomb or a closed tile stops the edge before it. Example: tileY 5, range 2 on open floor
        // ends with yPos 48 and top 49.
        top = 0;
        // break topScan also skips top++, so the one-pixel inset applies only when the loop ends
        // on range. A skipped direction leaves top at pixelY, the bomb's own edge.
        topScan:
        if (skipDirection != Canvas.UP)
        {
            do
            {
                if (yTile < 0)
                {
                    break topScan;
                }
                yTile--;
                yPos -= 16;
                
                if (world.isWalkable((byte) 0, tileX, yTile))
                {
                    world.setTile(tileX, yTile, GameScreen.breakTileIds[0]);
                    world.tileMap[tileX][yTile] = 0;
                    break topScan;
                }
                if (isHazardTile(tileX, yTile))
                {
                    Explosion explosion = world.findBomb(tileX, yTile);
                    // A bomb in the way is set off only if its fuse is still burning. It then
                    // skips its own scan back towards this bomb (DOWN is its bottom scan here). Its
                    // tile is excluded from this arm.
                    if (explosion.state == 0)
                    {
                        explosion.startBurst(Canvas.DOWN);
                    }
                    yPos += 16;
                    break topScan;
                }
                if (!world.isFloorOpen(tileX, yTile))
                {
                    yPos += 16;
                    break topScan;
                }
            }
            while (tileY - yTile < range);
            top++;
        }
        top += yPos;
        
        yPos = pixelY;
        yTile = tileY;
        
        // Same walk downwards. With range 2 from tileY 5 on open floor, yPos ends at 112 and
        // bottom at -1 + 112 + 16 = 127.
        bottom = 0;
        bottomScan:
        if (skipDirection != Canvas.DOWN)
        {
            do
            {
                if (yTile >= world.mapRows)
                {
                    break bottomScan;
                }
                yTile++;
                yPos += 16;
                
                if (world.isWalkable((byte) 0, tileX, yTile))
                {
                    world.setTile(tileX, yTile, GameScreen.breakTileIds[0]);
                    world.tileMap[tileX][yTile] = 0;
                    break bottomScan;
                }
                if (isHazardTile(tileX, yTile))
                {
                    Explosion explosion = world.findBomb(tileX, yTile);
                    if (explosion.state == 0)
                    {
                        explosion.startBurst(Canvas.UP);
                    }
                    yPos -= 16;
                    break bottomScan;
                }
                if (!world.isFloorOpen(tileX, yTile))
                {
                    yPos -= 16;
                    break bottomScan;
                }
            }
            while (yTile - tileY < range);
            bottom--;
        }
        // The + 16 turns the last tile's top into its lower edge; a skipped direction gives pixelY
        // + 16.
        bottom += yPos + 16;
        
        int xPos = pixelX;
        int xTile = tileX;
        
        // Left and right repeat the vertical walks along the row, with LEFT and RIGHT as the skip
        // directions.
        left = 0;
        leftScan:
        if (skipDirection != Canvas.LEFT)
        {
            do
            {
                if (xTile < 0)
                {
                    break leftScan;
                }
                xTile--;
                xPos -= 16;
                
                if (world.isWalkable((byte) 0, xTile, tileY))
                {
                    world.setTile(xTile, tileY, GameScreen.breakTileIds[0]);
                    world.tileMap[xTile][tileY] = 0;
                    break leftScan;
                }
                if (isHazardTile(xTile, tileY))
                {
                    Explosion explosion = world.findBomb(xTile, tileY);
                    if (explosion.state == 0)
                    {
                        explosion.startBurst(Canvas.RIGHT);
                    }
                    xPos += 16;
                    break leftScan;
                }
                if (!world.isFloorOpen(xTile, tileY))
                {
                    xPos += 16;
                    break leftScan;
                }
            }
            while (tileX - xTile < range);
            left++;
        }
        left += xPos;
        
        xPos = pixelX;
        xTile = tileX;
        
        right = 0;
        rightScan:
        if (skipDirection != Canvas.RIGHT)
        {
            do
            {
                if (xTile >= world.mapCols)
                {
                    break rightScan;
                }
                xTile++;
                xPos += 16;
                
                if (world.isWalkable((byte) 0, xTile, tileY))
                {
                    world.setTile(xTile, tileY, GameScreen.breakTileIds[0]);
                    world.tileMap[xTile][tileY] = 0;
                    break rightScan;
                }
                if (isHazardTile(xTile, tileY))
                {
                    Explosion explosion = world.findBomb(xTile, tileY);
                    if (explosion.state == 0)
                    {
                        explosion.startBurst(Canvas.LEFT);
                    }
                    xPos -= 16;
                    break rightScan;
                }
                if (!world.isFloorOpen(xTile, tileY))
                {
                    xPos -= 16;
                    break rightScan;
                }
            }
            while (xTile - tileX < range);
            right--;
        }
        
        right += xPos + 16;
        // Restarts the clock so the 400 ms burn is timed from the burst, chained bombs included.
        stateTime = GameScreen.frameTime;
    }
    
    /**
     * True when the box overlaps the blast box and also crosses the centre column or centre row,
     * each inset one pixel. The blast therefore hits as a cross, not as its whole rectangle. All
     * comparisons are strict, so boxes that only touch do not count.
     */
    public final boolean overlaps(int objX, int objY, int objWidth, int objHeight)
    {
        return (objX < right && objX + objWidth > left && objY < bottom && objY + objHeight > top)
            && ((objX < pixelX + 15 && objX + objWidth > pixelX + 1)
                || (objY < pixelY + 15 && objY + objHeight > pixelY + 1));
    }
    
    /**
     * True while a burning blast of the hazards overlaps the box.
     */
    public static boolean burnsOver(int objX, int objY, int objWidth, int objHeight)
    {
        // Bombs whose fuse still burns are passed over.
        for (int i = 0; i < world.hazards.size(); i++)
        {
            Explosion e = (Explosion) world.hazards.elementAt(i);
            if (e.state == 1 && e.overlaps(objX, objY, objWidth, objHeight))
            {
                return true;
            }
        }
        return false;
    }
    
    public final boolean hitsUnit(GridUnit unit)
    {
        // Only a burning blast hurts, and only a unit in state 0. The unit's box is inset 2 px to
        // 12 by 12.
        return state == 1
            && unit.state == GridUnit.STATE_ACTIVE
            && overlaps(unit.pos[0] + 2, unit.pos[1] + 2, 12, 12);
    }
    
    /**
     * Draws nothing during the fuse. Each arm is retraced from the centre with isFloorOpen and
     * stops at the first closed tile. Straight pieces (column 1 vertical, 2 horizontal) come
     * before the end caps (3 to 6), and a cap is drawn only on the tile at full range.
     */
    public final void draw(Graphics gc)
    {
        if (state == 1)
        {
            // Positions are map pixels shifted by the camera offset.
            world.floorTiles[frame][0].draw(gc, pixelX + world.cameraX, pixelY + world.cameraY);
            
            for (int yTile = tileY - 1; yTile >= tileY - range; yTile--)
            {
                if (!world.isFloorOpen(tileX, yTile))
                {
                    break;
                }
                if (tileY - yTile >= range)
                {
                    world.floorTiles[frame][3].draw(gc, pixelX + world.cameraX, yTile * 16 + world.cameraY);
                    break;
                }
                world.floorTiles[frame][1].draw(gc, pixelX + world.cameraX, yTile * 16 + world.cameraY);
            }
            
            for (int yTile = tileY + 1; yTile <= tileY + range; yTile++)
            {
                if (!world.isFloorOpen(tileX, yTile))
                {
                    break;
                }
                if (yTile - tileY >= range)
                {
                    world.floorTiles[frame][4].draw(gc, pixelX + world.cameraX, yTile * 16 + world.cameraY);
                    break;
                }
                world.floorTiles[frame][1].draw(gc, pixelX + world.cameraX, yTile * 16 + world.cameraY);
            }
            
            for (int xTile = tileX - 1; xTile >= tileX - range; xTile--)
            {
                if (!world.isFloorOpen(xTile, tileY))
                {
                    break;
                }
                if (tileX - xTile >= range)
                {
                    world.floorTiles[frame][5].draw(gc, xTile * 16 + world.cameraX, pixelY + world.cameraY);
                    break;
                }
                world.floorTiles[frame][2].draw(gc, xTile * 16 + world.cameraX, pixelY + world.cameraY);
            }
            
            for (int xTile = tileX + 1; xTile <= tileX + range; xTile++)
            {
                if (!world.isFloorOpen(xTile, tileY))
                {
                    break;
                }
                if (xTile - tileX >= range)
                {
                    world.floorTiles[frame][6].draw(gc, xTile * 16 + world.cameraX, pixelY + world.cameraY);
                    break;
                }
                world.floorTiles[frame][2].draw(gc, xTile * 16 + world.cameraX, pixelY + world.cameraY);
            }
        }
    }
    
    // Tiles 22 to 24 mark the position of another explosion
    private static boolean isHazardTile(int col, int row)
    {
        // Only the column is checked against the map width before indexing.
        return (col < world.mapCols && world.tileMap[col][row] >= 22 && world.tileMap[col][row] <= 24);
    }
}
