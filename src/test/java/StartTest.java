/*
 * Follows start-up from the language list through the logos and splash to the main menu, and then
 * the new-game slide into level 0. screenState and gameState are checked after set numbers of
 * ticks.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class StartTest extends GameTestBase
{
    @Test
    public void languageMenuLeadsThroughTheLogosToTheMainMenu() throws Exception
    {
        List languages = (List) display.getCurrent();
        assertEquals(3, languages.size());
        assertEquals("Español", languages.getString(1));
        // Choosing the second language, Español, gives the main menu its Spanish labels later.
        languages.setSelectedIndex(1, true);
        game.commandAction(List.SELECT_COMMAND, languages);
        midlet.ticker.run();
        tick(1);
        assertTrue("the ticker ran the game loop", game.loaded);
        assertSame(game, display.getCurrent());
        assertEquals(0, GameScreen.screenState);
        // Each logo lasts 40 ticks: screenState goes 0, 1, then 2, the splash, which then waits
        // for a key.
        tick(40);
        assertEquals(1, GameScreen.screenState);
        tick(40);
        assertEquals(2, GameScreen.screenState);
        tick(100);
        assertEquals("the splash waits for a key", 2, GameScreen.screenState);
        press(Canvas.KEY_NUM5);
        List menu = (List) display.getCurrent();
        assertEquals("Menú principal", menu.getTitle());
        assertEquals("Juego nuevo", menu.getString(0));
        assertEquals(7, menu.size());
    }

    @Test
    public void newGameSlidesTheLogoAwayAndStartsLevelZero() throws Exception
    {
        toMenu(0);
        select("New game");
        assertEquals(1, game.gameState);
        // State 1 slides the logo away for 40 ticks before level 0 opens with its story.
        tick(20);
        assertTrue(game.slideOffset > 0);
        tick(20);
        assertEquals(0, game.levelIndex);
        assertEquals("level 0 opens with its story", 7, game.gameState);
        assertTrue(GameScreen2.screenStack.elementAt(0) instanceof ScrollingText);
        press(Canvas.KEY_NUM0);
        assertEquals("ready", 5, game.gameState);
        // After skipping, 30 ticks of the ready state lead into play with the hero at (16, 16).
        tick(30);
        assertEquals(2, game.gameState);
        assertEquals(16, game.hero.pos[0]);
        assertEquals(16, game.hero.pos[1]);
    }
}
