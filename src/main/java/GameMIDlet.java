import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts. It shows one SubmarineCanvas and starts its timer; the canvas calls
 * destroyApp once exit is confirmed.
 */
public class GameMIDlet extends MIDlet {

    private SubmarineCanvas canvas;

    /**
     * Called on the first start and again after a pause; only the first call creates the canvas.
     */
    protected void startApp() {
        if (canvas == null) {
            canvas = new SubmarineCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
            canvas.startTimer();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
