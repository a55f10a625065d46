import java.util.TimerTask;

/**
 * Runs the game loop: DexterMidlet schedules it on its timer, and each run is one game tick.
 */
public final class GameTicker extends TimerTask
{
    private GameScreen game;
    
    public GameTicker(GameScreen game)
    {
        this.game = game;
    }
    
    public final void run()
    {
        try
        {
            // While the MIDlet is paused the game loop stands still.
            if (!game.paused)
            {
                game.gameTick();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            DexterMidlet.showError(ex.toString());
        }
    }
}
