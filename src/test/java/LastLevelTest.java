/*
 * Advances through levels 2 to 18 and zeroes the time limit so the last level's time runs out.
 * SELECT on LEVEL DETAILS must then end the game.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class LastLevelTest extends Phone {
    @Test
    public void allEighteenLevelsBuildAndTheLastOneEndsInGameOver() throws Exception {
        newGame();
        for (int level = 2; level <= 18; level++) {
            nextLevel();
            assertEquals(level, game.level);
        }
        game.timeLimit = 0;
        waitForState(DETAILS);
        press(SELECT);
        assertEquals(GAME_OVER, state());
    }
}
