/*
 * Checks the high-score path after a death: LEFT_SOFT at game over continues with a fresh run
 * unless the score makes the table. If it does, a name is typed by multi-tap and saved in score
 * order to a store that a new canvas reads back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ScoresTest extends GameTestSupport {

    @Test
    public void continueAfterDeathRestartsUnlessTheScoreMakesTheTable() throws Exception {
        startRun();
        int[] highScores = (int[]) get("highScores");
        // The array is the canvas's own, so writing its last entry changes the table; MAX_VALUE
        // there keeps any score out, and 0 later lets it in.
        highScores[4] = Integer.MAX_VALUE;
        waitForGameOver();
        Object deadFish = get("playerFish");
        press(LEFT_SOFT);
        assertEquals(SubmarineCanvas.STATE_RUNNING, state());
        assertFalse((Boolean) get("playerDead"));
        assertNotSame(deadFish, get("playerFish"));

        highScores[4] = 0;
        waitForGameOver();
        press(LEFT_SOFT);
        assertEquals(SubmarineCanvas.STATE_NEW_SCORE, state());
        assertTrue((Boolean) get("enteringName"));
    }

    @Test
    public void namesAreTypedByMultiTapSavedInScoreOrderAndReadBackFromTheStore() throws Exception {
        startRun();
        int first = scoreAtNameEntry();
        // Two taps of '2' give B, and '3' starts a new letter, D; the name is padded to six
        // characters with spaces.
        press('2');
        press('2');
        press('3');
        assertEquals("BD    ", name());
        // LEFT_SOFT deletes the last letter.
        press(LEFT_SOFT);
        assertEquals("B     ", name());
        // After the pause the four taps of '2' make a new letter, cycling through A, B and C to
        // the digit 2.
        Thread.sleep(1100);
        for (int i = 0; i < 4; i++) {
            press('2');
        }
        assertEquals("B2    ", name());
        press(RIGHT_SOFT);
        assertEquals(SubmarineCanvas.STATE_HIGH_SCORE, state());
        press(RIGHT_SOFT);
        assertEquals(SubmarineCanvas.STATE_MAIN_MENU, state());

        press(SELECT);
        int second = scoreAtNameEntry();
        press('9');
        press(RIGHT_SOFT);
        int[] scores = (int[]) get("highScores");
        String[] names = (String[]) get("highScoreNames");
        // Equal scores keep the first entry ahead; the untouched third row keeps its default name.
        boolean firstLeads = first >= second;
        assertEquals(Math.max(first, second), scores[0]);
        assertEquals(Math.min(first, second), scores[1]);
        assertEquals(firstLeads ? "B2    " : "W     ", names[0]);
        assertEquals(firstLeads ? "W     " : "B2    ", names[1]);
        assertEquals("XXX", names[2]);

        // A fresh canvas loads the table from the record store, and it must match what was saved.
        SubmarineCanvas reopened = new SubmarineCanvas((GameMIDlet) MIDletBridge.getCurrentMIDlet());
        assertArrayEquals(scores, (int[]) get(reopened, "highScores"));
        assertArrayEquals(names, (String[]) get(reopened, "highScoreNames"));

        // HIGHSCORES from the main menu shows the table, and BACK returns.
        press(RIGHT_SOFT);
        choose(1);
        assertEquals(SubmarineCanvas.STATE_HIGH_SCORE, state());
        assertEquals(0, get("highScorePage"));
        press(RIGHT_SOFT);
        assertEquals(SubmarineCanvas.STATE_MAIN_MENU, state());
    }

    private int scoreAtNameEntry() throws Exception {
        waitForGameOver();
        press(LEFT_SOFT);
        assertEquals(SubmarineCanvas.STATE_NEW_SCORE, state());
        return (Integer) get("distance") + (Integer) get("bonusScore");
    }

    private String name() throws Exception {
        return new String((char[]) get("nameChars"));
    }
}
