/*
 * Pauses for three seconds and checks that the clock gains at most one second on resume. It then
 * hides the canvas, which pauses the game: NO on the confirmation must return to PAUSE, and YES
 * must go to MAIN.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PauseTest extends Phone {
    @Test
    public void pauseLeavesThePausedTimeOutOfTheClock() throws Exception {
        newGame();
        press(RIGHT_SOFT);
        assertEquals(PAUSE, state());
        int elapsed = game.elapsedSeconds;
        Thread.sleep(3000);
        press(SELECT);
        assertEquals("RESUME", PLAY, state());
        assertTrue(game.elapsedSeconds + " seconds", game.elapsedSeconds <= elapsed + 1);

        game.hideNotify();
        assertEquals(PAUSE, state());
        press(UP, SELECT);
        assertEquals(SURE, state());
        press(RIGHT_SOFT);
        assertEquals("NO", PAUSE, state());
        press(UP, SELECT, SELECT);
        assertEquals("YES", MAIN, state());
    }
}
