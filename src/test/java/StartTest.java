/*
 * Steps the game from launch to the main menu: one left soft key press leaves the first splash
 * state, the second splash and then the menu appear within time limits, and a pause followed by a
 * restart must keep the same canvas.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest extends GameTestSupport {

    @Test
    public void asksForSoundThenShowsBothSplashScreensThenTheMainMenu() throws Exception {
        assertEquals(SubmarineCanvas.STATE_SPLASHSCREEN_BACK, state());
        press(LEFT_SOFT);
        // Checked straight after the press, with no waiting, so the key press alone must change
        // the state.
        assertEquals(SubmarineCanvas.STATE_SPLASHSCREEN_INIT, state());
        waitUntil("second splash", 4000, () -> (Integer) get("splashIndex") == 1);
        waitForState(SubmarineCanvas.STATE_MAIN_MENU, 4000);
        assertEquals(7, get("menuItemCount"));

        // A start after a pause keeps the same canvas.
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        assertSame(canvas, current());
    }
}
