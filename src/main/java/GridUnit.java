/*
 * Moves one unit on a grid of 16-pixel tiles: the player when team is 0, or an enemy otherwise.
 * Position is held twice: target in tenths of a pixel is advanced by speed on each act call, and
 * pos is then set to target/10. For enemies, planMove scores the possible moves and passes the
 * chosen key code (a direction or FIRE) to act. act runs blinking, walking, corner sliding, bomb
 * placement, the death animation and the exit walk according to state. takeDamage moves an ACTIVE
 * unit to INVULNERABLE or DEAD; act turns INVULNERABLE back to ACTIVE after 2500 frameTime units
 * and DEAD into EXITING after the last death frame. Every method reads the static game field, so
 * setGame must run before any unit is placed, moved or drawn.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GridUnit {

    // ── Class-level state ─────────────────────────────────────────────
    public static GameScreen game;        // reference to the running GameScreen
    public byte team;     // 0 = player, non-zero = enemy; team 3 uses its own avoidance check
    /**
     * One GameScreen is shared by all units, because the field is static; every other method
     * dereferences it.
     */
    public static void setGame(GameScreen game) { 
        GridUnit.game = game;
    }

    // ── State constants ───────────────────────────────────────────────
    public static final byte STATE_ACTIVE = 0;  // free to move, place bombs, take damage
    /**
     * act ends this state 2500 frameTime units after stateStart, and takeDamage ignores hits while
     * it lasts.
     */
    public static final byte STATE_INVULNERABLE = 1;  // blinking after placement or a hit; cannot be damaged
    /**
     * act steps the death frames, one every time more than 500 units pass, until the team's sprite
     * array runs out.
     */
    public static final byte STATE_DEAD = 2;  // playing death animation
    /**
     * Only enemies act in this state; they walk pos right 8 pixels per call and then open the exit
     * once.
     */
    public static final byte STATE_EXITING = 3;  // death animation done; enemies walk off to the right

    // ── Shared instance fields ────────────────────────────────────────
    public int[] pos = new int[2];  // [0]=x, [1]=y pixel position on the map
    /**
     * After act runs in a moving state, pos equals target/10. A remainder of zero against the tile
     * size in tenths means the unit sits exactly on a tile boundary on that axis.
     */
    public int[] target = new int[2];  // [0]=x, [1]=y position in tenths of a pixel

    /**
     * Must stay nonzero, since act divides 250 by it. spawn stores 20 times its argument, and the
     * exit walk overwrites it with 8.
     */
    public byte speed  = 1;    // movement step in tenths of a pixel
    /**
     * Frames come in groups of three per facing (idle, walk, walk): UP 0–2, DOWN 3–5, LEFT 6–8,
     * RIGHT 9–11. Death frames start at 12.
     */
    public byte frame;         // current animation frame index
    public byte direction;     // Canvas.UP, LEFT, RIGHT or DOWN
    public byte state;         // one of the STATE_* constants above
    /**
     * Read by act for the blink timeout and the death frame pacing, and reset on each state
     * change.
     */
    public long stateStart;   // frame time when current state began
    public long frameStart;   // frame time when animation frame began
    public boolean visible   = true;
    public boolean hasKey = false;

    /**
     * takeDamage kills the unit only when health drops below zero, so a unit with maxHealth 2
     * survives two hits and dies on the third.
     */
    public byte health;      // current hit-points
    public byte maxHealth;   // starting hit-points (for health bar width)
    public byte range     = 1;     // bomb blast radius in tiles
    /**
     * planMove offers the bomb option only while this is above zero. bombCapacity adds it to the
     * bombs already on the map.
     */
    public byte strength  = 1;   // bombs this unit may still place

    /**
     * Position, stats and state keep their defaults until placeAt or spawn is called.
     */
    public GridUnit(byte team) {
        this.team = team;
    }

    // ── Shared methods ────────────────────────────────────────────────

    // Places the unit at a pixel position, facing down and blinking.
    public final void placeAt(int x, int y) {
        // Stats are left as they were. Setting target to pos×10 keeps the pos = target/10 rule,
        // e.g. x=48 gives target 480.
        pos[0]    = x;  pos[1]    = y;
        target[0] = x * 10;  target[1] = y * 10;
        frame = 3;  direction = Canvas.DOWN; 
        visible   = true;  
        state      = STATE_INVULNERABLE; 
        // Starts the 2500-unit blink window that act measures from here.
        stateStart = GameScreen.frameTime;
    }

    // Places the unit at a pixel position with the given stats, facing down and blinking.
    public final void spawn(int x, int y, byte maxHealth, byte strength, byte range, byte speed) {
        pos[0]    = x;  pos[1]    = y;
        target[0] = x * 10;  target[1] = y * 10;
        this.maxHealth = maxHealth;
        this.health = maxHealth;
        this.strength = strength;
        this.range    = range;
        // The argument is scaled to tenths per call, e.g. speed 1 becomes 20 tenths, which is 2
        // pixels per act call.
        this.speed = (byte)(speed * 20);
        hasKey     = false;
        frame      = 3;  direction= Canvas.DOWN;  
        state      = STATE_INVULNERABLE;
        visible    = true;
        stateStart = GameScreen.frameTime;
    }

    /**
     * Restarts the invulnerable blink without touching position, health or visibility.
     */
    public final void resetState() {
        state      = STATE_INVULNERABLE;
        stateStart = GameScreen.frameTime;
    }
    
    // Enemy AI: on tile boundaries scores every possible move (and placing a bomb)
    // and picks one of the best at random.
    public final void planMove() {
        int  heroX   = game.hero.pos[0];
        int  heroY   = game.hero.pos[1];
        // Holds the tied best options: at most FIRE plus four directions, so five of the six slots
        // are enough. moves[0] = -1 stands for staying put.
        int[] moves  = new int[6];
        int  cnt     = 1;
        moves[0]     = -1;
        // The baseline is the score for standing still. It is replaced below by threatScore of the
        // current spot, which is 0 or negative.
        int  bestScore = 0;

        switch (state) {
            case STATE_ACTIVE:
                // intentional fallthrough
            case STATE_INVULNERABLE:
                // Between tiles: keep moving in the current direction
                if ((direction != Canvas.UP && direction != Canvas.DOWN || target[1] % game.tileHeightTenths != 0) 
                        && (direction != Canvas.LEFT && direction != Canvas.RIGHT || target[0] % game.tileWidthTenths  != 0)) {
                    // Decisions are made only at tile alignment. Facing UP or DOWN, the unit keeps
                    // going while y is mid-tile; facing LEFT or RIGHT, it keeps going while x is
                    // mid-tile. Otherwise it replans.
                    act(direction);
                    break;
                }
                bestScore = threatScore(pos[0], pos[1]);
                int px = pos[0] / 16;  // grid col from pixel
                int py = pos[1] / 16;  // grid row from pixel

                // The bomb option needs the current tile walkable and at least one bomb left in
                // strength.
                if (game.isWalkable((byte) 1, px, py) && strength > 0) {
                    // Placing a bomb starts 100 below staying put, so it wins only with the 500
                    // bonus below. Example: with no hazard nearby bestScore is 0, so the bomb
                    // scores 400 and beats any step, whose best is 200. While standing in a spot
                    // scored -300, the bomb scores 100 and a safe step at 200 still wins.
                    int bombScore = bestScore - 100;
                    // The bonus applies when the hero is within 14 pixels of the unit's row and no
                    // farther away horizontally than range×16 plus game.offsetX, or the same test
                    // with the axes swapped.
                    if (heroY >= pos[1] - 16  + 2 && heroY <= pos[1] + 16 - 2 && Math.abs(heroX - pos[0]) <= (range * 16 + game.offsetX) ||
                        heroX >= pos[0] - 16  + 2 && heroX <= pos[0] + 16 - 2 && Math.abs(heroY - pos[1]) <= (range * 16 + game.offsetY)) {
                        bombScore += 500;
                    }
                    if (bombScore > bestScore) { bestScore = bombScore; moves[0] = Canvas.FIRE; cnt = 1; }
                    else if (bombScore == bestScore) { moves[1] = Canvas.FIRE; cnt++; }
                }
                // Each step scores 200 plus the threat at the neighbouring 16-pixel spot. It loses
                // 100 for reversing the current facing, and another 100 under the hero-position
                // tests that follow.
                if (game.isWalkable((byte) 1, px, py - 1)) {
                    int pr = 200 + threatScore(pos[0], pos[1] - 16);
                    if (direction == Canvas.DOWN) pr -= 100;
                    // Upward penalty case one: the hero is more than 32 pixels below. Otherwise
                    // the column tests apply. Team 3 uses a strict 32-pixel window and a
                    // horizontal band of ±offsetX; other teams use 32+offsetY and a band of ±16.
                    // Example: hero 20 pixels straight above a non-team-3 unit gives 20 ≤
                    // 32+offsetY, so pr drops to 100.
                    if (pos[1] - heroY < -32) pr -= 100;
                    else {
                        if (this.team == 3) {
                            if (pos[1] - heroY < 32 && heroX <= pos[0] + game.offsetX && heroX >= pos[0] - game.offsetX) pr -= 100;
                        } else {
                            if (pos[1] - heroY <= 32 + game.offsetY && heroX <= pos[0] + 16 && heroX >= pos[0] - 16) pr -= 100;                            
                        }
                    }
                    // A strictly better score restarts the tie list at one entry, so stale slots
                    // past cnt are ignored. An equal score appends to the list.
                    if (pr > bestScore) { bestScore = pr; moves[0] = Canvas.UP; cnt = 1; }
                    else if (pr == bestScore) { moves[cnt] = Canvas.UP; cnt++; }
                }
                // Mirror of the UP scoring, with the hero offsets measured downward.
                if (game.isWalkable((byte) 1, px, py + 1)) {
                    int pr = 200 + threatScore(pos[0], pos[1] + 16);
                    if (direction == Canvas.UP) pr -= 100;
                    if (heroY - pos[1] < -32) pr -= 100;
                    else {
                        if (this.team == 3) {
                            if (heroY - pos[1] < 32 && heroX <= pos[0] + game.offsetX && heroX >= pos[0] - game.offsetX) pr -= 100;
                        } else {
                            if (heroY - pos[1] <= 32 + game.offsetY && heroX <= pos[0] + 16 && heroX >= pos[0] - 16) pr -= 100;                            
                        }
                    }
                    if (pr > bestScore) { bestScore = pr; moves[0] = Canvas.DOWN; cnt = 1; }
                    else if (pr == bestScore) { moves[cnt] = Canvas.DOWN; cnt++; }
                }
                // Same scoring on the horizontal axis. The row band uses offsetY for team 3 and
                // ±16 for other teams.
                if (game.isWalkable((byte) 1, px - 1, py)) {
                    int pr = 200 + threatScore(pos[0] - 16, pos[1]);
                    if (direction == Canvas.RIGHT) pr -= 100;
                    if (pos[0] - heroX < -32) pr -= 100;
                    else {
                        if (this.team == 3) {
                            if (pos[0] - heroX < 32 && heroY <= pos[1] + game.offsetY && heroY >= pos[1] - game.offsetY) pr -= 100;
                        } else {
                            if (pos[0] - heroX <= 32 + game.offsetX && heroY <= pos[1] + 16 && heroY >= pos[1] - 16) pr -= 100;                           
                        }
                    }                        
                    if (pr > bestScore) { bestScore = pr; moves[0] = Canvas.LEFT; cnt = 1; }
                    else if (pr == bestScore) { moves[cnt] = Canvas.LEFT; cnt++; }
                }
                if (game.isWalkable((byte) 1, px + 1, py)) {
                    int pr = 200  + threatScore(pos[0] + 16, pos[1]);
                    if (direction == Canvas.LEFT) pr -= 100;
                    if (heroX - pos[0] < -32) pr -= 100;
                    else {
                        if (this.team == 3) {
                            if (heroX - pos[0] < 32 && heroY <= pos[1] + game.offsetY && heroY >= pos[1] - game.offsetY) pr -= 100;
                        } else {
                            if (heroX - pos[0] <= 32 + game.offsetX && heroY <= pos[1] + 16 && heroY >= pos[1] - 16) pr -= 100;                           
                        }
                    }                     
                    if (pr > bestScore) { bestScore = pr;  moves[0] = Canvas.RIGHT; cnt = 1; }
                    else if (pr == bestScore) { moves[cnt] = Canvas.RIGHT; cnt++; }
                }
                // When nothing beats standing still, moves[0] is still -1, so act falls into its
                // idle-frame branch and the unit stays put. Ties are broken uniformly using
                // game.random.
                if (cnt == 1){ act(moves[0]); } 
                else { act(moves[Math.abs(game.random.nextInt()) % cnt]); }
                break;
            // In DEAD and EXITING, act ignores the key code and runs its own timing, so the
            // current facing is passed just to keep it running.
            default:
                act(direction);
        }
    }
    
    // Danger of a 16x16 area: -10000 inside a blast, otherwise the most negative
    // time value of the overlapping hazards (0 if none).
    private static int threatScore(int checkX, int checkY) {
        Explosion e;
        // Starts at 0, so only values at or below zero can lower the result.
        int minTime = 0;
        for (int j = 0; j < game.hazards.size(); j++) {
            e = (Explosion)game.hazards.elementAt(j);
            if (e.overlaps(checkX, checkY, 16, 16)) {
                // A hazard whose state is not 0 makes the spot the worst possible, and the scan
                // stops there.
                if (e.state != 0) return -10000;
                int timeLeft = (int)(e.stateTime - GameScreen.frameTime);
                // A positive timeLeft, meaning stateTime still lies ahead, never passes this test.
                // Only a passed stateTime counts: one 300 units behind frameTime yields -300, and
                // the most negative overlapping value is kept.
                if (timeLeft <= minTime) minTime = timeLeft;
            }
        }
        return minTime;
    }

    // act() — per-frame update
    //
    //   • blink while invulnerable
    //   • move in the given direction (sliding round corners) or place a bomb
    //   • report tile entry to the game
    //   • animate walk frames
    //   • handle STATE_DEAD and STATE_EXITING timing
    public final void act(int dir) {

        switch (state) {

            case STATE_ACTIVE:
                // intentional fallthrough
            case STATE_INVULNERABLE:
                // ── Invulnerability blink ─────────────────────────────────
                if (state == STATE_INVULNERABLE) {
                    // visible flips on every call, so the blink rate follows the call rate. The
                    // timeout below forces it back to visible.
                    visible = !visible;
                    if (GameScreen.frameTime - stateStart >= 2500L) {
                        visible   = true; // make sure we end up visible
                        state      = STATE_ACTIVE;
                        stateStart = GameScreen.frameTime;
                    }
                }
                // ── Apply movement input or resolve current move ──────────
                switch (dir) {
                    // ── Move UP ───────────────────────────────────────────
                    case Canvas.UP:
                        int posX;
                        // posX is the x remainder in tenths; zero means the unit is aligned to a
                        // column.
                        if ((posX = target[0]%game.tileWidthTenths) == 0) {            // x aligned — check y wall
                            int posY;
                            if ((posY = target[1]%game.tileHeightTenths) != 0) {           // mid tile — keep moving up
                                target[1] -= speed; 
                                // posY == speed means this step lands exactly on the boundary, so
                                // the newly entered row is reported. Example: with a 160-tenth
                                // tile and speed 20, target 180 becomes 160, which is row 1.
                                // Boundaries are hit exactly only when the tile size in tenths is
                                // a multiple of speed.
                                if (posY == speed) game.onPlayerTile(this, target[0]/game.tileWidthTenths, target[1]/game.tileHeightTenths);
                            }
                            else {                                     // tile boundary — can we go up?
                                // pos/16 gives the current tile. The row above is bounds-checked
                                // before it is tested for walkability.
                                int pxi = pos[0]/16, pyi = pos[1]/16 - 1; 
                                if (pyi >= 0 && game.isWalkable((byte) 1, pxi, pyi)) target[1] -= speed;
                            }
                        } else {                                        // x not aligned — slide x if next tile allows
                            // At a row boundary while straddling two columns, going straight up
                            // needs both tiles above to be free. Otherwise the unit slides
                            // sideways toward the single free one, which lets it round corners.
                            if (target[1]%game.tileHeightTenths == 0) {
                                int pxi = pos[0]/16, pyi = pos[1]/16 - 1;
                                if (pyi >= 0) {
                                    if (game.isWalkable((byte) 1, pxi, pyi) && game.isWalkable((byte) 1, pxi+1, pyi)) {
                                        target[1] -= speed;
                                    } else {
                                        if (game.isWalkable((byte) 1, pxi, pyi)) {
                                            target[0] -= speed;
                                            // A slide left that reaches alignment reports the
                                            // column it lands in, on its current row.
                                            if (posX == speed) game.onPlayerTile(this, pxi, pyi+1);
                                        }
                                        else if (game.isWalkable((byte) 1, pxi+1, pyi)) {
                                            target[0] += speed;
                                            // A slide right aligns when the remainder plus speed
                                            // reaches the tile width, and it lands in the next
                                            // column, pxi+1.
                                            if (posX == game.tileWidthTenths - speed) game.onPlayerTile(this, pxi+1, pyi+1);
                                        }
                                    }
                                }
                            } else target[1] -= speed;
                        }
                        // direction is compared before it is updated below, so a turn restarts the
                        // walk cycle.
                        if (direction != Canvas.UP) { // just started moving — reset to frame 1
                            frame      = 1;
                            frameStart = GameScreen.frameTime;
                        } else if ((GameScreen.frameTime - frameStart) > (250/speed)*10) {
                            // Alternates 1→2→1. The interval is the integer (250/speed)×10: speed
                            // 20 gives 120, and speed 40 gives 60.
                            frame      = (byte)((frame%2)+1); // animate between frames 1 and 2
                            frameStart = GameScreen.frameTime;
                        }
                        direction = Canvas.UP;
                        break;

                    // ── Move DOWN ─────────────────────────────────────────
                    case Canvas.DOWN:
                        // posX was declared under the UP case. Switch cases share one scope, so it
                        // is assigned here before use, and moving that declaration would stop this
                        // case compiling.
                        if ((posX = target[0]%game.tileWidthTenths) == 0) {
                            int posY;
                            if ((posY = target[1]%game.tileHeightTenths) != 0) { // mid tile — keep moving down
                                target[1] += speed;
                                // Moving down, the boundary is reached when the remainder plus
                                // speed equals the tile height. By then target already lies in the
                                // new row, which is what gets reported.
                                if (posY == game.tileHeightTenths-speed) game.onPlayerTile(this, target[0]/game.tileWidthTenths, target[1]/game.tileHeightTenths);
                            }
                            else {                                     // boundary — can we go down?
                                int pxi = pos[0]/16, pyi = pos[1]/16 + 1;
                                // The lower bound is game.mapRows; the upper neighbour needed a
                                // check against 0 instead.
                                if (pyi < game.mapRows && game.isWalkable((byte) 1, pxi, pyi)) target[1] += speed;
                            }
                        } else {                                        // x not aligned — slide if next tile free
                            if (target[1]%game.tileHeightTenths == 0) {
                                int pxi = pos[0]/16, pyi = pos[1]/16 + 1;
                                if (pyi < game.mapRows) {
                                    if (game.isWalkable((byte) 1, pxi, pyi) && game.isWalkable((byte) 1, pxi+1, pyi)) {
                                        target[1] += speed;
                                    } else {
                                        if (game.isWalkable((byte) 1, pxi, pyi)) {
                                            target[0] -= speed;
                                            if (posX == speed) game.onPlayerTile(this, pxi, pyi-1);
                                        }
                                        else if (game.isWalkable((byte) 1, pxi+1, pyi)) {
                                            target[0] += speed;
                                            if (posX == game.tileWidthTenths-speed) game.onPlayerTile(this, pxi+1, pyi-1);
                                        }
                                    }
                                }
                            } else target[1] += speed;
                            
                        }
                        // Unlike UP, the timer check follows unconditionally. frameStart was just
                        // reset, so the check cannot fire on the same call.
                        if (direction != Canvas.DOWN) { // just started moving — reset to frame 4
                            frame      = 4;
                            frameStart = GameScreen.frameTime;
                        }
                        if ((GameScreen.frameTime - frameStart) > (250/speed)*10) {
                            // Alternates 4→5→4.
                            frame      = (byte)(((frame-3)%2)+4) ; // animate between frames 4 and 5
                            frameStart = GameScreen.frameTime;
                        }
                        direction = Canvas.DOWN;
                        break;

                    // ── Move LEFT ─────────────────────────────────────────
                    case Canvas.LEFT:
                        int posY;
                        // posY is declared here and reused by the RIGHT case, which shares the
                        // switch scope.
                        if ((posY = target[1]%game.tileHeightTenths) == 0) {
                            int posX2;
                            if ((posX2 = target[0]%game.tileWidthTenths) != 0) {
                                target[0] -= speed;
                                if (posX2 == speed) game.onPlayerTile(this, target[0]/game.tileWidthTenths, target[1]/game.tileHeightTenths);
                            }
                            else {
                                int pxi = pos[0]/16 - 1, pyi = pos[1]/16;
                                if (pxi >= 0 && game.isWalkable((byte) 1, pxi, pyi)) target[0] -= speed;
                            }
                        } else {
                            if (target[0]%game.tileWidthTenths == 0) {
                                int pxi = pos[0]/16 - 1, pyi = pos[1]/16;
                                if (pxi >= 0) {
                                    if (game.isWalkable((byte) 1, pxi, pyi) && game.isWalkable((byte) 1, pxi, pyi+1)) {
                                        target[0] -= speed;
                                    } else {
                                        // For horizontal moves, straddling two rows triggers a
                                        // vertical slide toward the free row beside the wall. A
                                        // report is made when the slide reaches row alignment.
                                        if (game.isWalkable((byte) 1, pxi, pyi)) { 
                                            target[1] -= speed;
                                            if (posY == speed) game.onPlayerTile(this, pxi+1, pyi);
                                        }
                                        else if (game.isWalkable((byte) 1, pxi, pyi+1)) {
                                            target[1] += speed; 
                                            if (posY == game.tileHeightTenths-speed) game.onPlayerTile(this, pxi+1, pyi+1);
                                        }
                                    }
                                }
                            } else target[0] -= speed;
                        }
                        if (direction != Canvas.LEFT) { // just started moving — reset to frame 7
                            frame      = 7;
                            frameStart = GameScreen.frameTime;
                        }
                        if ((GameScreen.frameTime - frameStart) > (250/speed)*10) {
                            // Alternates 7→8→7.
                            frame      = (byte)(((frame-6)%2)+7) ; // animate between frames 7 and 8
                            frameStart = GameScreen.frameTime;
                        }
                        direction = Canvas.LEFT;
                        break;

                    // ── Move RIGHT ────────────────────────────────────────
                    case Canvas.RIGHT:
                        // Assigns the posY declared in the LEFT case before reading it.
                        if ((posY = target[1]%game.tileHeightTenths) == 0) {
                            int posX2;
                            if ((posX2 = target[0]%game.tileWidthTenths) != 0) {
                                target[0] += speed;
                                if (posX2 == game.tileWidthTenths-speed) game.onPlayerTile(this, target[0]/game.tileWidthTenths, target[1]/game.tileHeightTenths);
                            }
                            else {
                                int pxi = pos[0]/16 + 1, pyi = pos[1]/16;
                                // The right neighbour is bounded by game.mapCols.
                                if (pxi < game.mapCols && game.isWalkable((byte) 1, pxi,pyi)) target[0] += speed;
                            }
                        } else {
                            if (target[0]%game.tileWidthTenths == 0) {
                                int pxi = pos[0]/16 + 1, pyi = pos[1]/16;
                                if (pxi < game.mapCols) {
                                    if (game.isWalkable((byte) 1, pxi, pyi) && game.isWalkable((byte) 1, pxi, pyi+1)) {
                                        target[0] += speed;
                                    } else {
                                        if (game.isWalkable((byte) 1, pxi, pyi)) { 
                                            target[1] -= speed;
                                            if (posY == speed) game.onPlayerTile(this, pxi-1, pyi);
                                        }
                                        else if (game.isWalkable((byte) 1, pxi, pyi+1)) {
                                            target[1] += speed; 
                                            if (posY == game.tileHeightTenths-speed) game.onPlayerTile(this, pxi-1, pyi+1);
                                        }
                                    }
                                }
                            } else target[0] += speed;
                        }
                        if (direction != Canvas.RIGHT) { // just started moving — reset to frame 10
                            frame      = 10;
                            frameStart = GameScreen.frameTime;
                        }
                        if ((GameScreen.frameTime - frameStart) > (250/speed)*10) {
                            // Alternates 10→11→10.
                            frame      = (byte)(((frame-9)%2)+10) ; // animate between frames 10 and 11
                            frameStart = GameScreen.frameTime;
                        }
                        direction = Canvas.RIGHT;
                        break;
                    
                    // ── Place BOMB ────────────────────────────────────────
                    case Canvas.FIRE:
                        // bomb goes on the tile the unit overlaps most
                        int px = pos[0]/16, py = pos[1]/16;
                        // The bomb goes on whichever of the up to four tiles the unit overlaps. An
                        // axis remainder below game.offsetX or offsetY keeps the lower tile index;
                        // otherwise it takes the next one. Example: with offsetY 8, pos[1]=37
                        // leaves 5, giving row 2, and 44 leaves 12, giving row 3. Both facing
                        // groups pick the same tile and differ only in nesting order. Facing and
                        // frame are left unchanged.
                        switch (direction) {
                            case Canvas.UP:
                            case Canvas.DOWN:
                                if (pos[1]%16 < game.offsetY) {
                                    if (pos[0]%16 < game.offsetX) {
                                        if (canPlaceBomb(px, py)) new Explosion(this, px, py, range);
                                    } else if (canPlaceBomb(px+1, py)) {
                                        new Explosion(this, px+1, py, range);
                                    }
                                } else if (pos[0]%16 < game.offsetX) {
                                    if (canPlaceBomb(px, py+1)) new Explosion(this, px, py+1, range);
                                } else if (canPlaceBomb(px+1, py+1)) {
                                    new Explosion(this, px+1, py+1, range);
                                }
                                break;
                            case Canvas.LEFT:
                            case Canvas.RIGHT:
                                if (pos[0]%16 < game.offsetX) {
                                    if (pos[1]%16 < game.offsetY) {
                                        if (canPlaceBomb(px, py)) new Explosion(this, px, py, range);
                                    } else if (canPlaceBomb(px, py+1)) {
                                        new Explosion(this, px, py+1, range);
                                    }
                                } else if (pos[1]%16 < game.offsetY) {
                                    if (canPlaceBomb(px+1, py)) new Explosion(this, px+1, py, range);
                                } else if (canPlaceBomb(px+1, py+1)) {
                                    new Explosion(this, px+1, py+1, range);
                                }
                                break;
                            default:
                                break;
                        }

                        break;

                    // ── Stopped — set idle frame ──────────────────────
                    default:
                        // Any key code other than a direction or FIRE shows the idle (first) frame
                        // of the current facing.
                        switch (direction) {
                            case Canvas.UP: frame = 0;  break;
                            case Canvas.DOWN: frame = 3;  break;
                            case Canvas.LEFT: frame = 6;  break;
                            case Canvas.RIGHT: frame = 9; break;
                        } // switch direction
                } // switch dir
                
                // The player's new pixel position is derived before pos is overwritten, so the
                // difference can pan the camera. Example: target[0]=345 gives 34; with pos[0] at
                // 32, this calls panRight(2).
                if (team == 0) { // player: keep position synced + drive camera pan
                    int toCol = target[0]/10, toRow = target[1]/10;
                    int colDiff = toCol - pos[0], rowDiff = toRow - pos[1];
                    if (colDiff < 0) game.panLeft(-colDiff);
                    else if (colDiff > 0) game.panRight(colDiff);
                    if (rowDiff < 0) game.panUp(-rowDiff);
                    else if (rowDiff > 0) game.panDown(rowDiff);
                    pos[0] = toCol; 
                    pos[1] = toRow;
                } else { // Enemies: position comes directly from target / 10
                    // Enemies take the same derived position but never move the camera.
                    pos[0] = target[0]/10;  
                    pos[1] = target[1]/10;
                }
                break;

            case STATE_DEAD:
                // Each death frame lasts a bit over 500 units, starting from the frame 12 set by
                // takeDamage.
                if ((GameScreen.frameTime - stateStart) > 500) {
                    frame++;
                    // The team's sprite array length bounds the animation. Stepping back one keeps
                    // frame on the last valid sprite for draw.
                    if (frame >= game.dexterSprites[team].length ) {
                        state = STATE_EXITING; // animation complete
                        frame--;
                        // The level dialogs are skipped for the player and while game.gameState is
                        // 4.
                        if (game.gameState != 4 && team != 0) {
                            switch (game.levelIndex) {
                                case 3:  Dialog.showMessage(7);  break;
                                case 7:  Dialog.showMessage(8);  break;
                                case 11: Dialog.showMessage(10); break;
                                default: break;
                            }
                        }
                    }
                    // The timer restarts after every step, including the step that switches to
                    // EXITING.
                    stateStart = GameScreen.frameTime; // always reset timer
                }
                break;

            case STATE_EXITING:
                // The player's unit, and every unit while game.gameState is 4, stay frozen here.
                if (game.gameState != 4 
                    && team != 0) {

                    if (pos[0] < game.mapWidthPx) { // still on map — keep walking right
                        // Overwrites speed, so only spawn restores it; placeAt does not. The walk
                        // moves pos directly, leaving target behind, and frames switch every
                        // (250/8)×10 = 310 units.
                        speed    = 8;
                        pos[0] += speed;
                        direction   = Canvas.RIGHT;
                        if ((GameScreen.frameTime - frameStart) > (250/(speed))*10) {
                            // The first switch comes from the last death frame, e.g. frame 13 maps
                            // to (4%2)+10 = 10. After that it alternates 10 and 11.
                            frame      = (byte)(((frame-9)%2)+10); // animate between frames 10 and 11
                            frameStart = GameScreen.frameTime;
                        }
                        // True only on the call that crosses mapWidthPx, because later calls take
                        // the off-map branch.
                        if (pos[0] >= game.mapWidthPx) {
                            // reached the right edge
                            if (game.levelIndex == 7) {
                                Dialog.showMessage(9);
                            } else if (game.levelIndex == 11) {
                                game.gameState = 8;
                                Dialog.showMessage(11);
                            }
                        } 
                    } else { 
                        // The exitOpen guard means activateExit runs only while the exit is still
                        // closed, even though this branch repeats on every call.
                        if (!game.exitOpen) game.activateExit(); 
                    }
                }
                break;

            } // switch state

    } // act
    

    // draw() — draw this unit's sprite at its camera-scrolled position.
    // Enemies are drawn one tile higher and get a health bar.
    public final void draw(Graphics g) {
        // Screen position is map position plus the camera offset.
        int px = pos[0] + game.cameraX;
        int py = pos[1] + game.cameraY;
        // Enemy sprites are drawn one tile higher than their map position.
        if (team != 0) py -= 16;

        if (visible) {
            game.dexterSprites[team][frame].draw(g, px, py);
        }

        if (team != 0) { // enemy health bar — hidden while dying/exiting
            if (state != STATE_DEAD && state != STATE_EXITING) {
                // Thin health bar above each enemy
                g.setColor(0xFF000000);
                // The outline sits 4 pixels above the sprite top.
                g.drawRect(px, py-4, 16, 4);
                // Adding 1 to both values keeps a health of 0 visible. Example: with maxHealth 2,
                // health 2, 1 and 0 give 100 (green), 66 (yellow) and 33 (yellow).
                int pct = ((health+1)*100)/(maxHealth+1);
                if (pct >= 67) g.setColor(0xFF00FF00);
                else if (pct >= 33) g.setColor(0xFFFFFF00);
                else g.setColor(0xFFFF0000);
                // The fill is inset 1 pixel, and its width is 16×pct/100 − 1: 15, 9 and 4 pixels
                // for 100, 66 and 33.
                g.fillRect(px+1, py-4+1, (16*pct/100)-1, 3);
            }
        }
    }
    
    // takeDamage() — reduce HP, trigger death if HP drops below zero,
    // otherwise become invulnerable for a while.
    //
    // Only acts when state == STATE_ACTIVE.
    public final void takeDamage() {
        // Hits in every other state are dropped, including the invulnerable blink after the
        // previous hit.
        if (state == STATE_ACTIVE) {
            health--;
            // Death happens only when the decrement goes below zero; health is then clamped back
            // to 0 for the bar.
            if (health < 0) { 
                health = 0; 
                state = STATE_DEAD; 
                // 12 is the first death frame, which act advances from here.
                frame = 12;
                if (team == 0) { 
                    game.vibrate(500); 
                } else game.addEffect(200, pos[0], pos[1]);
            }
            else { 
                state = STATE_INVULNERABLE; 
                // hudDirty and the shorter vibration apply to the player only; enemies just blink.
                if (team == 0) { game.hudDirty = true; game.vibrate(200); }
            }
            // Restarts whichever timer the new state uses: the 2500-unit blink or the death frame
            // pacing.
            stateStart = GameScreen.frameTime;
        }
    }
    
    // Bombs this unit has on the map plus those it may still place.
    public final byte bombCapacity() {
        // Counts every hazard whose owner is this unit, in any state.
        byte count = 0;
        for (int i = 0; i < game.hazards.size(); i++) {
            Explosion e = (Explosion) game.hazards.elementAt(i);

            if (e.owner == this) count++;
        }

        // Example: two bombs on the map plus a strength of 1 gives 3.
        return (byte)(count+strength);
    }

    // A bomb may be placed on a walkable tile whose cell value is below 43 and not 21 or 28.
    static boolean canPlaceBomb(int tileCol, int tileRow) {
        // tileMap is indexed column first, before any other check, so the column and row must lie
        // within the map.
        byte cell = game.tileMap[tileCol][tileRow];
        if (game.isWalkable((byte) 1, tileCol, tileRow) && cell < 43 && cell != 21 && cell != 28) 
            return true;
        else return false;
    }
    
}
