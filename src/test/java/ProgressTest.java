/*
 * Plays through level changes, saving, lives, game over, high scores and the ending, then reads
 * the record stores the game wrote to check what it kept. bombSelf kills the hero with his own
 * bomb, and record opens a store and wraps its first record for reading. Menu choices go through
 * select with labels from Strings: the assertions after each choice show that string 44 starts a
 * new game, 45 continues and 46 shows the high scores.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ProgressTest extends GameTestBase
{
    /** The hero lays a bomb where he stands and waits for it: he loses a life. */
    private void bombSelf() throws Exception
    {
        // Waits at most 100 ticks for the hero to be active. This bound and the one below keep a
        // failing run from looping forever.
        for (int i = 0; i < 100 && game.hero.state != GridUnit.STATE_ACTIVE; i++)
        {
            tick();
        }
        press(Canvas.KEY_NUM5);
        // Ticks while play state 2 lasts, which ends when the death message shows or the game is
        // over.
        for (int i = 0; i < 200 && game.gameState == 2; i++)
        {
            tick();
        }
    }

    private DataInputStream record(String store) throws Exception
    {
        // Opening with false creates no store, so a store the game never wrote makes the test
        // fail. Only record 1 is read.
        RecordStore rs = RecordStore.openRecordStore(store, false);
        byte[] data = rs.getRecord(1);
        rs.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    @Test
    public void heroOnTheOpenExitEndsTheLevelSavesAndContinueResumesIt() throws Exception
    {
        continueAt(8);
        play();
        assertTrue("level 8's exit is open from the start", game.exitOpen);
        // A speed item at (2, 1) is picked up on the first step and its hint closed with 5. The
        // hero is then placed at (176, 96), column 11 row 6, where one step right reaches the
        // exit.
        game.setTile(2, 1, 46);
        walk(Canvas.KEY_NUM6, 1);
        press(Canvas.KEY_NUM5);
        game.hero.placeAt(176, 96);
        walk(Canvas.KEY_NUM6, 1);
        tick(1);
        assertEquals(9, game.levelIndex);
        DataInputStream save = record("save");
        // The save starts with the next level, 9. The sixth byte keeps the speed item, and the
        // seventh is 63 with 8 taken off because the speed hint was already shown.
        assertEquals(9, save.readByte());
        assertEquals(2, save.readByte());
        assertEquals(0, save.readByte());
        assertEquals(1, save.readByte());
        assertEquals(1, save.readByte());
        assertEquals("the speed item is kept", 2, save.readByte());
        assertEquals("its hint is spent", 63 - 8, save.readByte());
        assertEquals(10000, save.readInt());
        // After the level change, menu choice 44 starts again at level 0, while 45 resumes the
        // saved level 9 with speed 40 restored.
        play();
        press(-6);
        select(Strings.get(44));
        tick(2);
        assertEquals(0, game.levelIndex);
        play();
        press(-6);
        select(Strings.get(45));
        tick(2);
        assertEquals(9, game.levelIndex);
        play();
        assertEquals(40, game.hero.speed);
    }

    @Test
    public void deathsCostLivesThenGameOverLeadsToTheMenuAndContinueReplaysTheLevel() throws Exception
    {
        newGame();
        play();
        assertEquals(2, game.coinCount);
        // Each death by the hero's own bomb costs one of the two lives and shows a message. Play
        // then goes on from the start tile.
        bombSelf();
        assertEquals(1, game.coinCount);
        assertEquals(7, game.gameState);
        play();
        assertEquals("back at the start", 16, game.hero.pos[0]);
        bombSelf();
        play();
        assertEquals(0, game.coinCount);
        // With no lives left, the third death gives game over, state 4. Since the score is 0, the
        // menu appears after 30 ticks with no name form.
        bombSelf();
        assertEquals("game over", 4, game.gameState);
        tick(30);
        assertEquals("no points, no high score", Strings.get(43), display.getCurrent().getTitle());
        // Continuing after game over replays level 0 from its start with two lives again.
        select(Strings.get(45));
        assertEquals(0, game.levelIndex);
        assertEquals(2, game.coinCount);
        play();
        assertEquals(16, game.hero.pos[1]);
    }

    @Test
    public void highScoreTableAsksANameForANewScoreAndKeepsIt() throws Exception
    {
        toMenu(0);
        select(Strings.get(46));
        assertSame(game.highScores, display.getCurrent());
        command(Strings.get(52));
        select(Strings.get(44));
        play();
        // Breaking a block scores 250 points. Three deaths then end the game with that score,
        // which earns first place and the name form.
        walk(Canvas.KEY_NUM6, 2);
        press(Canvas.KEY_NUM5);
        walk(Canvas.KEY_NUM4, 2);
        tick(70);
        for (int life = 0; life < 3; life++)
        {
            bombSelf();
            play();
        }
        tick(30);
        Form form = (Form) display.getCurrent();
        assertEquals(Strings.get(59), form.getTitle());
        TextField name = (TextField) form.get(0);
        assertEquals("No. 1 with 250 points. Your name:", name.getLabel());
        name.setString("ACE");
        command(Strings.get(51));
        assertSame(game.highScores, display.getCurrent());
        // The table's store begins with the best score as an int, followed by its name as UTF.
        DataInputStream table = record("Dexter HighScore");
        assertEquals(250, table.readInt());
        assertEquals("ACE", table.readUTF());
        command(Strings.get(52));
        assertEquals(Strings.get(43), display.getCurrent().getTitle());
    }

    @Test
    public void beatingTheLastRivalBringsTheEndingTheEndScreenTheScoreEntryAndTheSplash() throws Exception
    {
        continueAt(11);
        play();
        GridUnit rival = (GridUnit) game.enemies.elementAt(0);
        // The rival is hit whenever it is active, and resetState is called on the hero every tick.
        // This repeats until a message appears (state 7), for at most 400 ticks.
        for (int i = 0; i < 400 && game.gameState != 7; i++)
        {
            game.hero.resetState();
            if (rival.state == GridUnit.STATE_ACTIVE)
            {
                rival.takeDamage();
            }
            tick();
        }
        assertTrue(GameScreen2.screenStack.elementAt(0) instanceof Dialog);
        press(Canvas.KEY_NUM5);
        // After that Dialog closes, ticks run until the next message, the ending, which stacks two
        // screens with a ScrollingText second.
        for (int i = 0; i < 100 && game.gameState != 7; i++)
        {
            tick();
        }
        assertEquals(2, GameScreen2.screenStack.size());
        assertTrue(GameScreen2.screenStack.elementAt(1) instanceof ScrollingText);
        // Skipping with 0 leaves play (state 0) for the end screen, screenState 3. Forty ticks
        // later the name form is shown.
        press(Canvas.KEY_NUM0);
        tick(1);
        assertEquals(0, game.gameState);
        assertEquals("the end screen", 3, GameScreen.screenState);
        tick(40);
        Form form = (Form) display.getCurrent();
        assertEquals(Strings.get(59), form.getTitle());
        // Confirming with 51 and then leaving with 52 brings back the game canvas on the splash,
        // screenState 2.
        command(Strings.get(51));
        command(Strings.get(52));
        assertSame(game, display.getCurrent());
        assertEquals("the splash again", 2, GameScreen.screenState);
        press(Canvas.KEY_NUM5);
        select(Strings.get(45));
        play();
        assertTrue("skipping the ending leaves the map drawn", game.drawMap);
    }

    @Test
    public void everyLevelLoadsWithTheHeroAtItsStartAndAnExit() throws Exception
    {
        for (int level = 0; level < 12; level++)
        {
            // All 12 levels, 0 to 11, are loaded in turn. Each must give an exit x above 0 and
            // place the hero at its startX.
            continueAt(level);
            assertSame("level " + level + " loaded", game, display.getCurrent());
            assertEquals(level, game.levelIndex);
            assertTrue(game.exitPosition[0] > 0);
            assertEquals(game.startX, game.hero.pos[0]);
            play();
            // Key -6 ends each round on the menu before the next level loads.
            press(-6);
        }
    }
}
