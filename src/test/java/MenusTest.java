/*
 * Walks the menus by key presses and checks where each choice leads: sound levels, help scrolling,
 * the exit and quit questions, and the in-game menu after a pause or an interruption. Each press
 * returns after the tick that handles it, so state can be asserted right after it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenusTest extends GameTestSupport {

    @Test
    public void soundLevelsSetEveryPlayersVolumeAndBackReturnsToWhereTheMenuWasOpened() throws Exception {
        toMainMenu();
        // The host's volume control keeps no level, so the players are replaced by ones that do.
        final int[] levels = new int[4];
        Player[] players = (Player[]) get("musicPlayers");
        for (int i = 0; i < players.length; i++) {
            final int slot = i;
            // Each fake volume control writes the level passed to setLevel into its player's slot
            // and answers 0 to any other call; the fake player hands out that control and always
            // reports STARTED.
            final Object control = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{VolumeControl.class},
                    (proxy, method, args) -> method.getName().equals("setLevel") ? levels[slot] = (Integer) args[0] : 0);
            players[i] = (Player) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{Player.class},
                    (proxy, method, args) -> method.getName().equals("getControl") ? control
                            : method.getName().equals("getState") ? (Object) Player.STARTED : null);
        }
        choose(2);
        assertEquals(SubmarineCanvas.STATE_SOUND_MENU, state());
        // Starting on OFF, DOWN gives 30, then 60; UP twice goes back through 30 to OFF, which
        // sets no level, and one more UP wraps to 90.
        pressAction(Canvas.DOWN, 1);
        assertArrayEquals(new int[]{30, 30, 30, 30}, levels);
        pressAction(Canvas.DOWN, 1);
        assertArrayEquals(new int[]{60, 60, 60, 60}, levels);
        pressAction(Canvas.UP, 2);
        assertArrayEquals("OFF leaves the volume", new int[]{30, 30, 30, 30}, levels);
        pressAction(Canvas.UP, 1);
        assertArrayEquals(new int[]{90, 90, 90, 90}, levels);
        press(RIGHT_SOFT);
        assertEquals(SubmarineCanvas.STATE_MAIN_MENU, state());

        // SELECT starts a run and RIGHT_SOFT there opens the in-game menu, whose sound entry must
        // return to that menu rather than the main one.
        press(SELECT);
        press(RIGHT_SOFT);
        assertEquals(SubmarineCanvas.STATE_GAME_MENU, state());
        choose(1);
        assertEquals(SubmarineCanvas.STATE_SOUND_MENU, state());
        press(RIGHT_SOFT);
        assertEquals(SubmarineCanvas.STATE_GAME_MENU, state());
    }

    @Test
    public void helpScrollsBetweenItsEndsAndHelpAndAboutGoBackToTheMainMenu() throws Exception {
        toMainMenu();
        choose(4);
        assertEquals(SubmarineCanvas.STATE_INSTRUCTIONS_MAN, state());
        // The line counts are set by painting, so they are read only once a paint has run.
        waitUntil("a paint", 1000, () -> (Integer) get("visibleLines") > 0);
        int total = (Integer) get("totalLines");
        int visible = (Integer) get("visibleLines");
        assertTrue(total > visible);
        // One press past each end shows the scroll is clamped to 0 and to total - visible.
        pressAction(Canvas.DOWN, total - visible + 1);
        assertEquals(total - visible, get("lineScroll"));
        pressAction(Canvas.UP, total - visible + 1);
        assertEquals(0, get("lineScroll"));
        press(RIGHT_SOFT);
        assertEquals(SubmarineCanvas.STATE_MAIN_MENU, state());

        choose(5);
        assertEquals(SubmarineCanvas.STATE_INSTRUCTIONS_ABT, state());
        press(RIGHT_SOFT);
        assertEquals(SubmarineCanvas.STATE_MAIN_MENU, state());
    }

    @Test
    public void exitAsksFirstAndYesEndsTheMidlet() throws Exception {
        toMainMenu();
        // RIGHT_SOFT answers no and LEFT_SOFT yes; once the MIDlet has ended, the host holds no
        // context for it.
        choose(6);
        press(RIGHT_SOFT);
        assertEquals(SubmarineCanvas.STATE_MAIN_MENU, state());
        GameMIDlet midlet = (GameMIDlet) get("midlet");
        choose(6);
        press(LEFT_SOFT);
        waitUntil("the MIDlet ended", 2000, () -> MIDletBridge.getMIDletContext(midlet) == null);
    }

    @Test
    public void theInGameMenuResumesTheSameRunOrQuitsAfterAsking() throws Exception {
        startRun();
        Object fish = get("playerFish");
        press(LEFT_SOFT);
        assertEquals(SubmarineCanvas.STATE_GAME_MENU, state());
        assertEquals(3, get("menuItemCount"));
        press(SELECT);
        assertEquals(SubmarineCanvas.STATE_RUNNING, state());
        // The same fish object shows the run was resumed, not restarted.
        assertSame(fish, get("playerFish"));
        press(RIGHT_SOFT);
        // Item 2 of the in-game menu asks before quitting; no returns to that menu and yes to the
        // main menu.
        choose(2);
        assertEquals(SubmarineCanvas.STATE_QUIT_LEVEL, state());
        press(RIGHT_SOFT);
        assertEquals(SubmarineCanvas.STATE_GAME_MENU, state());
        choose(2);
        press(LEFT_SOFT);
        assertEquals(SubmarineCanvas.STATE_MAIN_MENU, state());
    }

    @Test
    public void anInterruptionPausesAMenuAndDropsARunToTheInGameMenu() throws Exception {
        toMainMenu();
        canvas.hideNotify();
        assertEquals(SubmarineCanvas.STATE_PAUSE, state());
        // After showNotify the pause screen needs SELECT to return to the menu it interrupted.
        canvas.showNotify();
        press(SELECT);
        assertEquals(SubmarineCanvas.STATE_MAIN_MENU, state());

        press(SELECT);
        Object fish = get("playerFish");
        // A run interrupted by hideNotify goes straight to the three-item in-game menu, and SELECT
        // resumes it.
        canvas.hideNotify();
        assertEquals(SubmarineCanvas.STATE_GAME_MENU, state());
        canvas.showNotify();
        assertEquals(3, get("menuItemCount"));
        press(SELECT);
        assertEquals(SubmarineCanvas.STATE_RUNNING, state());
        assertSame(fish, get("playerFish"));
    }
}
