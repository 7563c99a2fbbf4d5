/*
 * Scrolls HELP one line, hides the canvas to reach INTERRUPTED, and checks that SELECT restores
 * HELP at the same scroll line.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class InterruptTest extends Phone {
    @Test
    public void hiddenOutsidePlaySelectReturnsToTheScreenItLeft() throws Exception {
        toMainMenu();
        press(DOWN, DOWN, DOWN, SELECT, DOWN);
        game.hideNotify();
        assertEquals(INTERRUPTED, state());
        press(SELECT);
        assertEquals(HELP, state());
        assertEquals(1, get("scrollLine"));
    }
}
