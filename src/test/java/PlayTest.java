/*
 * Drives the game through GameTestBase's helpers (key presses, walks and ticks) and checks
 * movement, camera scrolling, bombs, items, switches, pausing and the message stack by reading the
 * game's fields after each step. Tiles are 16 px, so a hero x of 48 is column 3, and tile(x, y)
 * reads the map by column and row. Each test starts with newGame, which opens level 0 behind its
 * story screens, or with continueAt for a chosen level, and calls play before walking.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class PlayTest extends GameTestBase
{
    @Test
    public void heroWalksTileByTileStopsAtBlocksAndTheViewFollows() throws Exception
    {
        // The hero starts at x 16. Two steps right reach 48, column 3, and the block in column 4
        // keeps a third step from moving him.
        continueAt(6);
        play();
        walk(Canvas.KEY_NUM6, 2);
        assertEquals(48, game.hero.pos[0]);
        walk(Canvas.KEY_NUM6, 1);
        assertEquals("the block at column 4 stops the hero", 48, game.hero.pos[0]);
        // Key code -3 brings him back two tiles, from 48 to 16.
        walk(-3, 2);
        assertEquals(16, game.hero.pos[0]);
        assertEquals(0, game.cameraY);
        walk(Canvas.KEY_NUM8, 7);
        assertEquals(128, game.hero.pos[1]);
        // The camera centres the hero: his top at 128 plus half a 16 px tile gives 136, which is
        // taken from half the view height.
        assertEquals("the 240 px high map scrolls with the hero", game.halfViewHeight - (128 + 8), game.cameraY);
        // One more step would centre him past the bottom of the map, so cameraY is clamped to
        // viewHeight - 240.
        walk(Canvas.KEY_NUM8, 1);
        assertEquals("and stops at its edge", game.viewHeight - 240, game.cameraY);
    }

    @Test
    public void bombBurstsAfterItsFuseAndBreaksTheBlockInReach() throws Exception
    {
        newGame();
        play();
        walk(Canvas.KEY_NUM6, 2);
        // The bomb goes on the hero's tile, column 3, which turns into the burning fuse tile 22.
        press(Canvas.KEY_NUM5);
        assertEquals(1, game.hazards.size());
        assertEquals(22, tile(3, 1));
        Explosion bomb = (Explosion) game.hazards.elementAt(0);
        long laid = GameScreen.frameTime;
        // Stepping away and pressing 5 again lays no second bomb while the first is still in
        // hazards.
        walk(Canvas.KEY_NUM4, 1);
        press(Canvas.KEY_NUM5);
        assertEquals("the hero has one bomb", 1, game.hazards.size());
        walk(Canvas.KEY_NUM4, 1);
        // Ticks run until the bomb leaves state 0, and the frame clock must show exactly 3000 ms
        // since it was laid.
        while (bomb.state == 0)
        {
            tick();
        }
        assertEquals(3000, GameScreen.frameTime - laid);
        assertEquals(0, game.hero.state);
        // Ten more ticks let the blast finish and leave hazards. Its right arm turns the block at
        // column 4 into floor 19, while the block at column 6 behind it stays.
        tick(10);
        assertEquals(0, game.hazards.size());
        assertEquals("the block became floor", 19, tile(4, 1));
        assertEquals(0, tile(6, 1));
        assertEquals(1, game.hero.strength);
    }

    @Test
    public void itemsRaiseStatsShowTheirHintOnceAndTheKeyOpensTheExit() throws Exception
    {
        newGame();
        play();
        // From (1, 1), six steps down and two right put the hero at (3, 7). He lays a bomb there,
        // moves two tiles left out of reach, and 70 ticks outlast its fuse.
        walk(Canvas.KEY_NUM8, 6);
        walk(Canvas.KEY_NUM6, 2);
        press(Canvas.KEY_NUM5);
        walk(Canvas.KEY_NUM4, 2);
        tick(70);
        assertEquals("the blast revealed a bomb item", 45, tile(4, 7));
        // Three steps right reach the revealed item at column 4. It raises bombCapacity to 2 and
        // shows its hint as a Dialog, which holds the game in state 7 until 5 closes it.
        walk(Canvas.KEY_NUM6, 3);
        assertEquals(2, game.hero.bombCapacity());
        assertEquals(7, game.gameState);
        assertTrue(GameScreen2.screenStack.elementAt(0) instanceof Dialog);
        press(Canvas.KEY_NUM5);
        assertEquals(2, game.gameState);
        // From column 5 the row holds range, speed, heart, life, a second range and the key, so
        // each following step picks up one of them.
        int[] items = {44, 46, 47, 57, 44, 43};
        for (int i = 0; i < items.length; i++)
        {
            game.setTile(5 + i, 7, items[i]);
        }
        walk(Canvas.KEY_NUM6, 1);
        assertEquals(2, game.hero.range);
        press(Canvas.KEY_NUM5);
        walk(Canvas.KEY_NUM6, 1);
        assertEquals(40, game.hero.speed);
        press(Canvas.KEY_NUM5);
        walk(Canvas.KEY_NUM6, 1);
        assertEquals(1, game.hero.health);
        press(Canvas.KEY_NUM5);
        walk(Canvas.KEY_NUM6, 1);
        // A life raises coinCount from 2 to 3 and opens no Dialog, so no 5 press follows it.
        assertEquals("a life has no hint", 2, game.gameState);
        assertEquals(3, game.coinCount);
        walk(Canvas.KEY_NUM6, 1);
        assertEquals("the second find shows no hint", 2, game.gameState);
        assertEquals(3, game.hero.range);
        walk(Canvas.KEY_NUM6, 1);
        assertTrue(game.hero.hasKey);
        press(Canvas.KEY_NUM5);
        // While the hero holds the key, the exit at (12, 5) still shows the closed exit tile 20.
        assertEquals(20, tile(12, 5));
        // One step right to column 11 and two up to row 5 bring the hero beside the exit. On the
        // next tick it opens and becomes tile 21.
        walk(Canvas.KEY_NUM6, 1);
        walk(Canvas.KEY_NUM2, 2);
        tick(1);
        assertTrue(game.exitOpen);
        assertEquals(21, tile(12, 5));
    }

    @Test
    public void switchPansTheViewAndSendsTheHeroToItsTarget() throws Exception
    {
        continueAt(6);
        play();
        // On level 6, twelve steps down and six right lead from (16, 16) to (160, 208). There the
        // switch pushes a CameraPan onto the top of the screen stack.
        walk(Canvas.KEY_NUM8, 12);
        walk(Canvas.KEY_NUM6, 6);
        assertEquals(160, game.hero.pos[0]);
        assertEquals(208, game.hero.pos[1]);
        assertEquals(7, game.gameState);
        assertTrue(GameScreen2.screenStack.elementAt(0) instanceof CameraPan);
        // After 25 ticks the pan is done and the switch's hint Dialog is on top.
        tick(25);
        assertTrue("the switch hint follows the pan", GameScreen2.screenStack.elementAt(0) instanceof Dialog);
        press(Canvas.KEY_NUM5);
        assertEquals(2, game.gameState);
        walk(Canvas.KEY_NUM6, 1);
        assertEquals(176, game.hero.pos[0]);
        // onPlayerTile is called directly while message 9 shows, and 0 then skips every message.
        // The game must still come back to play state 2.
        GameScreen2.showMessage(9);
        game.onPlayerTile(game.hero, 7, 13);
        press(Canvas.KEY_NUM0);
        assertEquals("a switch taken while a message shows returns to play", 2, game.gameState);
    }

    @Test
    public void starPausesAnyKeyResumesAndLeavingTheScreenPauses() throws Exception
    {
        newGame();
        // While the MIDlet is paused, a run of its ticker leaves frameTime unchanged. After
        // startApp, one run adds 50.
        midlet.pauseApp();
        long story = GameScreen.frameTime;
        midlet.ticker.run();
        assertEquals("a paused MIDlet's loop stands still", story, GameScreen.frameTime);
        midlet.startApp();
        midlet.ticker.run();
        assertEquals(story + 50, GameScreen.frameTime);
        play();
        // Star pauses (state 3). Ticks then leave the clock alone, and key 1 resumes play.
        press(Canvas.KEY_STAR);
        assertEquals(3, game.gameState);
        long clock = GameScreen.frameTime;
        tick(10);
        assertEquals("the clock stands still", clock, GameScreen.frameTime);
        press(Canvas.KEY_NUM1);
        assertEquals(2, game.gameState);
        // Making another Displayable current pauses the game on the next tick. Coming back still
        // needs a key press to resume.
        display.setCurrent(new Form("call"));
        tick(1);
        assertEquals(3, game.gameState);
        display.setCurrent(game);
        press(Canvas.KEY_NUM1);
        assertEquals(2, game.gameState);
        midlet.pauseApp();
        assertEquals(3, game.gameState);
    }

    @Test
    public void leftSoftKeyOpensTheMenuAndBackReturnsToPlay() throws Exception
    {
        newGame();
        play();
        // Key -6 shows the menu titled by string 43 and leaves the game in state 3 behind it. The
        // command labelled by string 52 makes the game current again in state 2.
        press(-6);
        assertEquals(Strings.get(43), display.getCurrent().getTitle());
        assertEquals(3, game.gameState);
        command(Strings.get(52));
        assertSame(game, display.getCurrent());
        assertEquals(2, game.gameState);
    }

    @Test
    public void messagesStopPlayFiveClosesOneAndZeroSkipsAll() throws Exception
    {
        newGame();
        // A new game starts with five screens stacked and state 7, and 30 ticks do not end it.
        assertEquals(7, game.gameState);
        assertEquals(5, GameScreen2.screenStack.size());
        tick(30);
        assertEquals("play waits for the story", 7, game.gameState);
        // Each 5 press removes only the top screen, five to four to three. 0 removes all of them
        // and sets ready state 5.
        press(Canvas.KEY_NUM5);
        assertEquals(4, GameScreen2.screenStack.size());
        assertTrue(GameScreen2.screenStack.elementAt(0) instanceof Dialog);
        press(Canvas.KEY_NUM5);
        assertEquals(3, GameScreen2.screenStack.size());
        press(Canvas.KEY_NUM0);
        assertEquals(0, GameScreen2.screenStack.size());
        assertEquals(5, game.gameState);
    }
}
