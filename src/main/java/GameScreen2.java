/*
 * Queues modal screens such as ScrollingText and CameraPan; each constructor appends itself to the
 * shared vector, and element 0 is the one entered. Starting the queue enters its head, saves the
 * game state, switches the game to state 7 and drops any pending key. close removes a screen and
 * enters the next. clearStack empties the queue and recentres the camera on the hero.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class GameScreen2
{
    /**
     * 1 while the head of the queue has been entered and the game is held in state 7, otherwise 0.
     */
    public static int stackActive = 0;
    
    public static Vector screenStack = new Vector();
    
    public static GameScreen game;
    
    /**
     * The game state that state 7 replaced when the queue started.
     */
    public static byte savedState;
    
    public static boolean messagesEnabled = true;
    
    public static void setGame(GameScreen g)
    {
        game = g;
    }
    
    public static void pauseGame()
    {
        // A queue already running keeps the state it saved; the new screen waits behind.
        if (screenStack.size() > 0 && stackActive != 1)
        {
            ((GameScreen2) screenStack.elementAt(0)).onEnter();
            
            savedState = game.gameState;
            game.gameState = 7;
            game.pendingAction = -1;
            stackActive = 1;
        }
    }
    
    /**
     * Queues the dialog for one message id and starts the queue unless it already runs. Id 11
     * queues a dialog and then scrolling text, which follows once the dialog closes. With messages
     * disabled nothing is queued.
     */
    public static void showMessage(int msgID)
    {
        if (!messagesEnabled)
        {
            return;
        }
        switch (msgID)
        {
            case 6:
                new Dialog(0, Strings.get(38));
                break;
            case 5:
                new Dialog(0, Strings.get(40));
                break;
            case 4:
                new Dialog(0, Strings.get(37));
                break;
            case 3:
                new Dialog(0, Strings.get(42));
                break;
            case 2:
                new Dialog(0, Strings.get(39));
                break;
            case 1:
                new Dialog(0, Strings.get(41));
                break;
            case 11:
                new Dialog(0, Strings.get(35));
                new ScrollingText(Strings.get(36));
                break;
            case 10:
                new Dialog(1, Strings.get(34));
                break;
            case 9:
                new Dialog(0, Strings.get(25));
                break;
            case 8:
                new Dialog(1, Strings.get(24));
                break;
            case 7:
                new Dialog(1, Strings.get(14));
                break;
        }
        if (stackActive != 1)
        {
            ((GameScreen2) screenStack.elementAt(0)).onEnter();
            
            savedState = game.gameState;
            game.gameState = 7;
            game.pendingAction = -1;
            stackActive = 1;
        }
    }
    
    /**
     * Every subclass joins the queue when built, so constructing one is enough to schedule it.
     */
    public GameScreen2()
    {
        screenStack.addElement(this);
    }
    
    public static void clearStack()
    {
        if (stackActive == 1 && screenStack.size() > 0)
        {
            ((GameScreen2) screenStack.elementAt(0)).close();
        }
        screenStack.removeAllElements();
        stackActive = 0;
        // Screens such as ScrollingText switch map drawing off, so it is switched back on here.
        game.drawMap = true;
        
        game.setCamera(game.hero.pos[0] + game.offsetX, game.hero.pos[1] + game.offsetY);
    }
    
    public void close()
    {
        game.hudDirty = true;
        screenStack.removeElement(this);
        System.gc();
        // Entering the next screen right away chains queued screens one after another.
        if (screenStack.size() > 0)
        {
            ((GameScreen2) screenStack.elementAt(0)).onEnter();
        }
    }
    
    public abstract void onEnter();
    
    public abstract void onUpdate();
    
    public abstract void paint(Graphics gc);
}
