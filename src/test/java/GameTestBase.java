import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Before;

/**
 * Starts the MIDlet in MicroEmulator as its headless launcher does (record store in memory), stops
 * its timer and steps the game loop itself, so that every run is the same.
 */
public abstract class GameTestBase
{
    protected DexterMidlet midlet;
    protected GameScreen game;
    protected Display display;

    @Before
    public void startMidlet() throws Exception
    {
        DexterMidlet.instance = null;
        GameScreen2.screenStack.removeAllElements();
        GameScreen2.stackActive = 0;
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "DexterMidlet"});
        long end = System.currentTimeMillis() + 20000;
        while ((DexterMidlet.instance == null || !(Display.getDisplay(DexterMidlet.instance).getCurrent() instanceof List))
            && System.currentTimeMillis() < end)
        {
            Thread.sleep(5);
        }
        midlet = DexterMidlet.instance;
        midlet.timer.cancel();
        game = midlet.game;
        display = Display.getDisplay(midlet);
    }

    /** One run of the game loop; then waits until the display has carried out what it asked. */
    protected void tick() throws Exception
    {
        game.gameTick();
        settle();
        settle();
    }

    private void settle() throws Exception
    {
        final boolean[] done = {false};
        synchronized (done)
        {
            display.callSerially(new Runnable()
            {
                public void run()
                {
                    synchronized (done)
                    {
                        done[0] = true;
                        done.notifyAll();
                    }
                }
            });
            long end = System.currentTimeMillis() + 5000;
            while (!done[0] && System.currentTimeMillis() < end)
            {
                done.wait(100);
            }
        }
    }

    protected void tick(int ticks) throws Exception
    {
        for (int i = 0; i < ticks; i++)
        {
            tick();
        }
    }

    protected void press(int keyCode) throws Exception
    {
        game.keyPressed(keyCode);
        tick();
        game.keyReleased(keyCode);
    }

    private static Object call(Displayable d, String method) throws Exception
    {
        Method m = Displayable.class.getDeclaredMethod(method);
        m.setAccessible(true);
        return m.invoke(d);
    }

    /** Chooses the entry with this text on the list shown, as the select key does. */
    protected void select(String label) throws Exception
    {
        List list = (List) display.getCurrent();
        for (int i = 0; i < list.size(); i++)
        {
            if (list.getString(i).equals(label))
            {
                list.setSelectedIndex(i, true);
                ((CommandListener) call(list, "getCommandListener")).commandAction(List.SELECT_COMMAND, list);
                tick();
                return;
            }
        }
        throw new AssertionError("no entry " + label);
    }

    /** Presses the command with this label on the screen shown. */
    protected void command(String label) throws Exception
    {
        Displayable d = display.getCurrent();
        Vector commands = (Vector) call(d, "getCommands");
        for (int i = 0; i < commands.size(); i++)
        {
            Command c = (Command) commands.elementAt(i);
            if (c.getLabel().equals(label))
            {
                ((CommandListener) call(d, "getCommandListener")).commandAction(c, d);
                tick();
                return;
            }
        }
        throw new AssertionError("no command " + label);
    }

    /** Chooses a language and goes through the logos and the splash to the main menu. */
    protected void toMenu(int language) throws Exception
    {
        List languages = (List) display.getCurrent();
        select(languages.getString(language));
        for (int i = 0; i < 200 && GameScreen.screenState != 2; i++)
        {
            tick();
        }
        press(Canvas.KEY_NUM5);
    }

    /** Goes into play once the level is loaded: skips its messages and waits out "ready". */
    protected void play() throws Exception
    {
        for (int i = 0; i < 200 && game.gameState != 2; i++)
        {
            press(game.gameState == 7 ? Canvas.KEY_NUM0 : Canvas.KEY_POUND);
        }
    }

    protected void newGame() throws Exception
    {
        toMenu(0);
        select(Strings.get(44));
        for (int i = 0; i < 100 && game.gameState == 1; i++)
        {
            tick();
        }
    }

    /** Saves a game at this level with new-game stats, as completeLevel does, and continues it. */
    protected void continueAt(int level) throws Exception
    {
        if (!game.loaded)
        {
            toMenu(0);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[] {(byte) level, 2, 0, 1, 1, 1, 63});
        out.writeInt(0);
        RecordStore rs = RecordStore.openRecordStore("save", true);
        if (rs.getNumRecords() == 0)
        {
            rs.addRecord(bytes.toByteArray(), 0, bytes.size());
        }
        else
        {
            rs.setRecord(1, bytes.toByteArray(), 0, bytes.size());
        }
        rs.closeRecordStore();
        select(Strings.get(45));
        for (int i = 0; i < 100 && (game.gameState == 1 || game.restartLevel); i++)
        {
            tick();
        }
    }

    /** Holds a direction key until the hero has walked that many tiles, or 200 ticks. */
    protected void walk(int keyCode, int tiles) throws Exception
    {
        int action = game.getGameAction(keyCode);
        int axis = action == Canvas.LEFT || action == Canvas.RIGHT ? 0 : 1;
        int sign = action == Canvas.LEFT || action == Canvas.UP ? -1 : 1;
        int goal = game.hero.pos[axis] + sign * 16 * tiles;
        game.keyPressed(keyCode);
        for (int i = 0; i < 200 && game.hero.pos[axis] != goal && game.gameState == 2; i++)
        {
            tick();
        }
        game.keyReleased(keyCode);
    }

    /** A blast of this reach on this tile that burns from the next tick on, as when a fuse ends. */
    protected Explosion blast(int col, int row, int range)
    {
        Explosion bomb = new Explosion(col, row, range);
        bomb.stateTime -= 3000;
        return bomb;
    }

    protected int tile(int col, int row)
    {
        return game.tileMap[col][row];
    }
}
