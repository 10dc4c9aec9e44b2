/*
 * Checks when the menu track, the first music player, plays: after YES to the sound question, not
 * during a run, again back on the main menu, and not once sound is refused or turned OFF.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Test;

public class MusicTest extends GameTestSupport {

    private Player menuTrack() throws Exception {
        return ((Player[]) get("musicPlayers"))[0];
    }

    @Test
    public void acceptedSoundPlaysTheMenuTrackUntilAGameStartsOrSoundIsTurnedOff() throws Exception {
        // LEFT_SOFT answers YES to the sound question.
        press(LEFT_SOFT);
        waitUntil("the menu track", 2000, () -> menuTrack().getState() == Player.STARTED);
        waitForState(SubmarineCanvas.STATE_MAIN_MENU, 6000);
        press(SELECT);
        assertEquals(SubmarineCanvas.STATE_RUNNING, state());
        Thread.sleep(300);
        assertNotEquals(Player.STARTED, menuTrack().getState());
        press(RIGHT_SOFT);
        assertEquals(SubmarineCanvas.STATE_GAME_MENU, state());
        // Item 2 of the in-game menu quits after a yes, leading back to the main menu.
        choose(2);
        press(LEFT_SOFT);
        waitForState(SubmarineCanvas.STATE_MAIN_MENU, 1000);
        waitUntil("the menu track again", 2000, () -> menuTrack().getState() == Player.STARTED);

        // OFF in SOUNDS stops the track, and it stays stopped.
        choose(2);
        // One UP from the highlight the menu opens with lands on index 0, OFF.
        pressAction(Canvas.UP, 1);
        assertEquals(0, get("soundMenuIndex"));
        Thread.sleep(300);
        assertNotEquals(Player.STARTED, menuTrack().getState());
    }

    @Test
    public void refusedSoundLeavesTheMenuTrackAndTheEffectsStopped() throws Exception {
        toMainMenu();
        assertNotEquals(Player.STARTED, menuTrack().getState());
        press(SELECT);
        waitForGameOver();
        // The fourth player must also stay stopped through a whole run to game over.
        assertNotEquals(Player.STARTED, ((Player[]) get("musicPlayers"))[3].getState());
    }
}
