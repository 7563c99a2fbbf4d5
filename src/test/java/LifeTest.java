/*
 * Puts the panda at (222, 60) on level 1 so it falls off the screen. It then checks for a lost
 * life with its animation, a return to (24, 64), and the view scrolled back to 0.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class LifeTest extends Phone {
    @Test
    public void fallingBelowTheScreenCostsALifeAndStartsTheLevelAgain() throws Exception {
        newGame();
        game.panda.setRefPixelPosition(222, 60);
        waitFor("a life lost, and its animation", () -> game.lives == 4 && game.lifeLostSprite.isVisible());
        waitFor("the panda back at level 1's start", () -> !game.lifeLostSprite.isVisible()
                && game.panda.getRefPixelX() == 24 && game.panda.getRefPixelY() == 64);
        assertEquals(0, game.cameraX);
        assertEquals(PLAY, state());
    }
}
