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
        assertEquals(SubmarineCanvas.STATE_OPTIONS_RUNNING, state());

        pressAction(Canvas.DOWN, 1);
        assertEquals(1, get("language"));
        assertEquals(TEXT_T_COLOUR, titleColour());
        pressAction(Canvas.UP, 1);
        assertEquals(0, get("language"));
        assertEquals(TEXT_T_COLOUR, titleColour());
        pressAction(Canvas.UP, 1);
        assertEquals(2, get("language"));
        assertEquals(TEXT_E_COLOUR, titleColour());
    }

    private int titleColour() throws Exception {
        int[] pixel = new int[1];
        ((Image) get("titleImage")).getRGB(pixel, 0, 1, 0, 0, 1, 1);
        return pixel[0] & 0xFFFFFF;
    }
}
