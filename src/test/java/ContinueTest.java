/*
 * Writes a saved game of level 3, score 120 and volume 20 to the record store and puts other score
 * and lives in memory. It then picks START's second item from MAIN and checks that play resumes on
 * level 3's tiles from the saved score, with five lives and the clock running.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ContinueTest extends Phone {
    @Test
    public void continueLoadsTheSavedLevelAndScore() throws Exception {
        newGame();
        press(RIGHT_SOFT, SELECT);
        press(RIGHT_SOFT, UP, SELECT, SELECT);
        waitForState(MAIN);
        saveGame(3, 120, 20);
        game.score = 7;
        game.lives = 2;
        press(SELECT, DOWN, SELECT);
        waitForState(PLAY);
        landed();
        assertEquals(3, game.level);
        assertEquals("level 3's tiles", 3, game.tiles.getCell(0, 17));
        assertEquals("the paused time of the game left", 0L, value("pausedDuration"));
        int bonusesCaught = 0;
        for (int i = 0; i < game.bonusItemCount; i++) if (game.bonusItems[i].caught) bonusesCaught++;
        assertEquals("the saved score, with what the panda caught since", 120 + 5 * game.healthCollected + 10 * game.flyCollected + 50 * bonusesCaught, game.score);
        assertEquals("five lives, and one for each flying bonus caught", 5 + bonusesCaught, game.lives);
        waitFor("the clock to run", () -> game.elapsedSeconds >= 1);
    }
}
