/*
 * Checks the rules for blasts, damage, speed and the high-score table. It sets up positions
 * directly with the blast helper, Explosion and setTile, then reads a bomb's reach, the tiles, the
 * hero's state and the scores. A bomb's reach is in pixels at tile edges: with 16 px tiles, a
 * right of 80 is the far edge of column 4.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;

public class RulesTest extends GameTestBase
{
    @Test
    public void blastReachesItsRangeStopsAtWallsBreaksTheFirstBlockAndScoresEachReveal() throws Exception
    {
        newGame();
        play();
        // Two steps down put the hero at (1, 3), beside the cross of the bomb at (3, 1) but not
        // inside it.
        walk(Canvas.KEY_NUM8, 2);
        Explosion bomb = blast(3, 1, 3);
        tick(1);
        assertEquals(1, bomb.state);
        // The left arm stops at the wall before column 0 (edge 16) and the right ends on the block
        // at column 4 (edge 80). The top stays at row 1 (16), and the down arm ends on the block
        // at row 3 (edge 64).
        assertEquals("the wall stops the left arm", 16, bomb.left);
        assertEquals("the block ends the right arm", 80, bomb.right);
        assertEquals(16, bomb.top);
        assertEquals(64, bomb.bottom);
        assertTrue("the hero beside the cross is not hit", game.hero.state != GridUnit.STATE_DEAD);
        tick(8);
        assertEquals(19, tile(4, 1));
        assertEquals(19, tile(3, 3));
        assertEquals("the block behind the first stays", 0, tile(6, 1));
        // The two reveals add Effects worth 250 and 500, so the second reveal of the same blast
        // scores double.
        Effect first = (Effect) game.effects.elementAt(game.effects.size() - 2);
        Effect second = (Effect) game.effects.lastElement();
        assertEquals(250, first.value);
        assertEquals(500, second.value);
    }

    @Test
    public void blastSetsOffABombInItsWayAndStopsBeforeIt() throws Exception
    {
        newGame();
        play();
        // A bomb at (1, 5), its fuse still running, lies two rows above a bursting one at (1, 7).
        Explosion waiting = new Explosion(1, 5, 2);
        Explosion burning = blast(1, 7, 2);
        tick(1);
        assertEquals(1, burning.state);
        assertEquals("set off long before its fuse ends", 1, waiting.state);
        // The bursting bomb's up arm stops at 96, the top edge of row 6, just below the other
        // bomb. That bomb's down arm also ends at 96, the bottom edge of row 5.
        assertEquals(96, burning.top);
        assertEquals("it skips the arm back towards the first", 96, waiting.bottom);
    }

    @Test
    public void aHitCostsAHeartBlinkingProtectsAndAHitWithNoHeartKills() throws Exception
    {
        newGame();
        play();
        // A heart picked up at (2, 1) gives health 1. A blast at (3, 1) with range 1 reaches him
        // there.
        game.setTile(2, 1, 47);
        walk(Canvas.KEY_NUM6, 1);
        press(Canvas.KEY_NUM5);
        tick(50);
        assertEquals(1, game.hero.health);
        assertEquals(GridUnit.STATE_ACTIVE, game.hero.state);
        blast(3, 1, 1);
        tick(2);
        assertEquals(0, game.hero.health);
        // The first hit takes the heart and starts invulnerable blinking. A hit 8 ticks later does
        // nothing, one 45 ticks after that kills him, and the life is counted off 20 ticks after
        // death.
        assertEquals(GridUnit.STATE_INVULNERABLE, game.hero.state);
        tick(8);
        blast(3, 1, 1);
        tick(2);
        assertEquals("no harm while blinking", GridUnit.STATE_INVULNERABLE, game.hero.state);
        tick(45);
        blast(3, 1, 1);
        tick(2);
        assertEquals(GridUnit.STATE_DEAD, game.hero.state);
        assertEquals(2, game.coinCount);
        tick(20);
        assertEquals(1, game.coinCount);
    }

    @Test
    public void speedRisesByStepsUpToItsCap() throws Exception
    {
        newGame();
        play();
        // Two speed items lie side by side. The first raises speed to 40; the second leaves it at
        // 40 and opens no hint.
        game.setTile(2, 1, 46);
        game.setTile(3, 1, 46);
        walk(Canvas.KEY_NUM6, 1);
        assertEquals(40, game.hero.speed);
        press(Canvas.KEY_NUM5);
        walk(Canvas.KEY_NUM6, 1);
        assertEquals(40, game.hero.speed);
        assertEquals("the second find shows no hint", 2, game.gameState);
    }

    @Test
    public void highScoresStayInOrderAndAnEqualScoreRanksBelow() throws Exception
    {
        toMenu(0);
        Displayable menu = display.getCurrent();
        int[] scores = {300, 500, 100, 400, 300};
        // Five scores go into a four-place table. Each is accepted when offered, and the 100 is
        // pushed out later by 400 and 300. A final 100 is refused because all four places hold
        // more.
        for (int i = 0; i < scores.length; i++)
        {
            assertTrue(game.highScores.insertScore(scores[i], menu));
            tick();
            game.highScores.nameField.setString("P" + i);
            command(Strings.get(51));
        }
        assertFalse(game.highScores.insertScore(100, menu));
        // The two 300s keep the order they arrived in, P0 before P4.
        assertArrayEquals(new int[] {500, 400, 300, 300}, game.highScores.scores);
        assertArrayEquals(new String[] {"P1", "P3", "P0", "P4"}, game.highScores.names);
    }
}
