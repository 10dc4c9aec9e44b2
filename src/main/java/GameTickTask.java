import java.util.TimerTask;

/**
 * Runs one game tick each time the timer fires.
 */
public class GameTickTask extends TimerTask {

    private Runnable tick;

    /**
     * The canvas passes itself as both the owner and the tick; only the tick is kept.
     */
    public GameTickTask(SubmarineCanvas canvas, Runnable tick) {
        this.tick = tick;
    }

    public void run() {
        tick.run();
    }
}
