import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

import org.junit.After;
import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMIDlet in the headless host for each test and drives its canvas by key codes while
 * the canvas's own timer ticks, as the host does. Private state is read by reflection.
 */
public abstract class GameTestSupport {

    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int SELECT = -5;

    protected SubmarineCanvas canvas;

    @Before
    public void startGame() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
        long deadline = System.currentTimeMillis() + 10000;
        while (!(current() instanceof SubmarineCanvas)) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("the canvas was never shown");
            }
            Thread.sleep(10);
        }
        canvas = (SubmarineCanvas) current();
    }

    /**
     * Stops the ticks and lets one under way finish.
     */
    @After
    public void stopTimer() throws Exception {
        ((Timer) get("gameTimer")).cancel();
        Thread.sleep(100);
    }

    static Displayable current() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    Object get(String field) throws Exception {
        return get(canvas, field);
    }

    static Object get(Object target, String field) throws Exception {
        Field f = target.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.get(target);
    }

    void set(String field, Object value) throws Exception {
        Field f = SubmarineCanvas.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(canvas, value);
    }

    Object call(String method, Class<?>[] types, Object... args) throws Exception {
        Method m = SubmarineCanvas.class.getDeclaredMethod(method, types);
        m.setAccessible(true);
        return m.invoke(canvas, args);
    }

    int state() throws Exception {
        return (Integer) get("state");
    }

    /**
     * Presses a key, waits for the tick that handles it to end, then releases it. The timer runs
     * one task at a time, so a task scheduled once the tick has taken the key runs after that tick.
     */
    void press(int keyCode) throws Exception {
        canvas.keyPressed(keyCode);
        waitUntil("key " + keyCode + " taken", 2000, () -> !(Boolean) get("keyPending"));
        CountDownLatch tickEnded = new CountDownLatch(1);
        ((Timer) get("gameTimer")).schedule(new TimerTask() {
            public void run() {
                tickEnded.countDown();
            }
        }, 0);
        tickEnded.await();
        canvas.keyReleased(keyCode);
    }

    void pressAction(int gameAction, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            press(canvas.getKeyCode(gameAction));
        }
    }

    /**
     * Answers NO to the sound question and waits out both splash screens.
     */
    void toMainMenu() throws Exception {
        press(RIGHT_SOFT);
        waitForState(SubmarineCanvas.STATE_MAIN_MENU, 8000);
    }

    /**
     * Starts a run from the main menu.
     */
    void startRun() throws Exception {
        toMainMenu();
        press(SELECT);
        waitForState(SubmarineCanvas.STATE_RUNNING, 1000);
    }

    /**
     * Waits for a fish left alone to sink onto the seabed and the game over text to show.
     */
    void waitForGameOver() throws Exception {
        waitUntil("game over", 8000, () -> (Boolean) get("gameOver"));
    }

    /**
     * Moves the highlight down to row and selects it.
     */
    void choose(int row) throws Exception {
        pressAction(Canvas.DOWN, row);
        press(SELECT);
    }

    void waitForState(int expected, long timeoutMs) throws Exception {
        waitUntil("state " + expected, timeoutMs, () -> state() == expected);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitUntil(String what, long timeoutMs, Condition condition) throws Exception {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }
}
