/*
 * Opens HIGH SCORES from MAIN and checks that it shows the store's five records highest first, and
 * that RIGHT_SOFT goes back to MAIN.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class HighScoresTest extends Phone {
    @Test
    public void highScoresShowsTheRecordStoreHighestFirstThenBack() throws Exception {
        toMainMenu();
        press(DOWN, DOWN, SELECT);
        assertEquals(HIGH_SCORES, state());
        assertEquals(5, highScores().size());
        assertEquals(highScores(), shownHighScores());
        press(RIGHT_SOFT);
        assertEquals(MAIN, state());
    }
}
