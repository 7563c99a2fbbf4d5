/*
 * Ends a game with 60 points and types JAJ on keys 5, 2, 5. It then checks that the name tops both
 * the shown table and the record store.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class HighScoreEntryTest extends Phone {
    @Test
    public void aScoreThatMakesTheTableIsEnteredWithAName() throws Exception {
        newGame();
        gameOver(60);
        press(SELECT);
        assertEquals(NAME, state());
        press('5', '2', '5');
        press(RIGHT_SOFT);
        assertEquals(HIGH_SCORES, state());
        assertEquals("JAJ   :60", shownHighScores().get(0));
        assertEquals("JAJ   :60", highScores().get(0));
    }
}
