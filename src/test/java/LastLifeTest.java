/*
 * Puts the panda at (222, 60) with one life left and checks that its fall ends the game with no
 * lives.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class LastLifeTest extends Phone {
    @Test
    public void losingTheLastLifeIsGameOver() throws Exception {
        newGame();
        game.lives = 1;
        game.panda.setRefPixelPosition(222, 60);
        waitForState(GAME_OVER);
        assertEquals(0, game.lives);
    }
}
