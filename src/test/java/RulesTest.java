/*
 * Tests canvas rules directly rather than by key presses: the fixed-point helpers, record ordering
 * for the score store, text wrapping and seabed generation. The last two stop the timer first and
 * call private methods by reflection.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

import org.junit.Test;

public class RulesTest extends GameTestSupport {

    @Test
    public void fixedPointKeepsTheSignTruncatesTowardsZeroAndSaturatesOnDivisionByZero() {
        // The scale is 8192 to one, so 3 is 24576, and 12288 (1.5) truncates to 1, or to -1 for
        // -1.5.
        assertEquals(24576, SubmarineCanvas.toFixed(3));
        assertEquals(-24576, SubmarineCanvas.toFixed(-3));
        assertEquals(1, SubmarineCanvas.fromFixed(12288));
        assertEquals(-1, SubmarineCanvas.fromFixed(-12288));
        // 1.5 × 2 = 3, with the sign following the usual product rule.
        assertEquals(24576, SubmarineCanvas.fixedMultiply(12288, 16384));
        assertEquals(-24576, SubmarineCanvas.fixedMultiply(-12288, 16384));
        assertEquals(24576, SubmarineCanvas.fixedMultiply(-12288, -16384));
        assertEquals(0, SubmarineCanvas.fixedMultiply(0, -16384));
        // 75 / 1000 is 614.4 in fixed point, truncated to 614, the tick length MotionTest uses.
        assertEquals(614, SubmarineCanvas.fixedDivide(SubmarineCanvas.toFixed(75), SubmarineCanvas.toFixed(1000)));
        assertEquals(-12288, SubmarineCanvas.fixedDivide(-24576, 16384));
        assertEquals(12288, SubmarineCanvas.fixedDivide(-24576, -16384));
        // Dividing by zero saturates to ±Integer.MAX_VALUE by the numerator's sign, and 0 / 0
        // gives 0.
        assertEquals(Integer.MAX_VALUE, SubmarineCanvas.fixedDivide(8192, 0));
        assertEquals(-Integer.MAX_VALUE, SubmarineCanvas.fixedDivide(-8192, 0));
        assertEquals(0, SubmarineCanvas.fixedDivide(0, 0));
    }

    @Test
    public void compareOrdersRecordsByTheirLeadingScore() throws Exception {
        // Only the leading int counts: equal scores compare equal whatever the names, and each
        // result is -1, 0 or 1.
        assertEquals(-1, canvas.compare(record(5, "B"), record(9, "A")));
        assertEquals(1, canvas.compare(record(9, "A"), record(5, "B")));
        assertEquals(0, canvas.compare(record(7, "A"), record(7, "B")));
        assertEquals(-1, canvas.compare(record(-3, "A"), record(0, "B")));
    }

    /**
     * Builds a record as the leading score written by writeInt followed by a UTF name.
     */
    private static byte[] record(int score, String name) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(score);
        out.writeUTF(name);
        return bytes.toByteArray();
    }

    @Test
    public void wrapTextBreaksAtTildesAfterTheLastBreakCharacterOrAt18Characters() throws Exception {
        // Painting changes the shared font metrics, so no tick may run meanwhile.
        stopTimer();
        assertWrapped("AB~CD", "AB", "CD");
        // A leading tilde starts no empty line.
        assertWrapped("~AB", "AB");
        assertWrapped("ABCDEFGHIJKLMNOPQR", "ABCDEFGHIJKLMNOPQR");
        // A line too long breaks after its last space, which stays at the end of that line; text
        // with no break point is cut after 18 characters, and empty text gives no lines.
        assertWrapped("HELLO THERE MY FRIENDS", "HELLO THERE MY ", "FRIENDS");
        assertWrapped("ABCDEFGHIJKLMNOPQRST", "ABCDEFGHIJKLMNOPQR", "ST");
        assertWrapped("");
    }

    private void assertWrapped(String text, String... lines) throws Exception {
        int count = (Integer) call("wrapText", new Class<?>[]{String.class, int.class, int.class}, text, 166, 1);
        String[] wrapped = (String[]) get("wrappedLines");
        assertArrayEquals(text, lines, Arrays.copyOf(wrapped, count));
    }

    @Test
    public void terrainKeepsTheFloorInRows9To12WithoutReversalsAndAddsACeilingFromTheFifthSegment() throws Exception {
        stopTimer();
        call("loadImages", new Class<?>[]{int.class}, 2);
        call("resetGame", new Class<?>[0]);
        set("randomSeed", 12345);
        set("obstacleLevel", 7);
        // 11 matches neither slope tile, so the first column cannot count as a reversal.
        int previousSurface = 11;
        boolean ceiling = false;
        for (int segment = 3; segment <= 30; segment++) {
            // Each segment is a fresh layer 11 columns by 13 rows of 16-pixel tiles.
            TiledLayer layer = new TiledLayer(11, 13, (Image) get("tilesImage"), 16, 16);
            call("generateTerrain", new Class<?>[]{TiledLayer.class}, layer);
            int[] floor = (int[]) get("floorHeights");
            for (int col = 0; col < 11; col++) {
                assertTrue(floor[col] >= 9 && floor[col] <= 12);
                int surface = layer.getCell(col, floor[col]);
                // Surface tile 1 right after 3, or 3 after 1, is the reversal the generator must
                // avoid, checked across segment joins as well.
                assertFalse("slope reversal", surface == 1 && previousSurface == 3 || surface == 3 && previousSurface == 1);
                previousSurface = surface;
                for (int row = 0; row < floor[col]; row++) {
                    if (layer.getCell(col, row) != 0) {
                        assertTrue("ceiling in segment " + segment, segment >= 5);
                        ceiling = true;
                    }
                }
            }
        }
        assertTrue(ceiling);
    }
}
