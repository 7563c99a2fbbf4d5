/*
 * Checks that MAIN's selection moves and wraps both ways over six items, and that START's last
 * item returns to MAIN. In play, RIGHT_SOFT must open PAUSE, whose second item is SOUNDS.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class MenuTest extends Phone {
    @Test
    public void selectionMovesWrapsAndOpensTheChosenScreen() throws Exception {
        toMainMenu();
        press(DOWN);
        assertEquals(1, get("menuSelection"));
        press(UP, UP);
        assertEquals("UP on START wraps to EXIT", 5, get("menuSelection"));
        press(DOWN);
        assertEquals("DOWN on EXIT wraps to START", 0, get("menuSelection"));
        press(SELECT);
        assertEquals(START, state());
        press(UP, SELECT);
        assertEquals("START MENU's last item, MAIN MENU", MAIN, state());
        press(SELECT, SELECT, SELECT);
        waitForState(PLAY);
        press(RIGHT_SOFT);
        assertEquals(PAUSE, state());
        press(DOWN, SELECT);
        assertEquals("PAUSE MENU's SOUNDS", SOUND, state());
    }
}
