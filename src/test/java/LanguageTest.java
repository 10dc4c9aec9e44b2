/*
 * Opens the language menu from the main menu and checks that moving the highlight changes the
 * language at once and repaints the title image in that language's colour.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class LanguageTest extends GameTestSupport {

    private static final int TEXT_T_COLOUR = 0xF078C8;
    private static final int TEXT_E_COLOUR = 0xF0C828;

    @Test
    public void highlightingALanguageSwitchesTheMenusAndTheTitleImage() throws Exception {
        toMainMenu();
        choose(3);
        assertEquals(SubmarineCanvas.STATE_LANGUAGE_MENU, state());

        // Each UP sets the language without any SELECT, and from 0 it wraps to 2.
        pressAction(Canvas.UP, 1);
        assertEquals(1, get("language"));
        assertTitle(TEXT_T_COLOUR);
        pressAction(Canvas.UP, 1);
        assertEquals(0, get("language"));
        assertTitle(TEXT_T_COLOUR);
        pressAction(Canvas.UP, 1);
        assertEquals(2, get("language"));
        assertTitle(TEXT_E_COLOUR);
    }

    /**
     * Every menu paint loads the title image again, so it is briefly null while that happens.
     */
    private void assertTitle(int colour) throws Exception {
        int[] pixel = new int[1];
        // Up to 20 polls 5 ms apart give the reload about 100 ms.
        for (int tries = 0; tries < 20; tries++) {
            Image title = (Image) get("titleImage");
            if (title != null) {
                title.getRGB(pixel, 0, 1, 0, 0, 1, 1);
                // getRGB gives ARGB, so the alpha byte is masked off before comparing.
                assertEquals(colour, pixel[0] & 0xFFFFFF);
                return;
            }
            Thread.sleep(5);
        }
        throw new AssertionError("no title image");
    }
}
