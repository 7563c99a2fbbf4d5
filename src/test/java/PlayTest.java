/*
 * Holds RIGHT until the view scrolls, then taps LEFT to turn and walk back. It jumps, taps UP in
 * the air and taps it again while falling to spin, and checks that the panda lands at the height
 * it started from.
 */
import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PlayTest extends Phone {
    @Test
    public void pandaWalksTurnsJumpsSpinsFallsAndLands() throws Exception {
        newGame();
        int ground = game.panda.getRefPixelY();
        int x = game.panda.getRefPixelX();
        // The key is held, not pressed and released, so the panda keeps walking until the camera
        // moves.
        display.keyPressed(RIGHT);
        waitFor("the view to scroll", () -> game.cameraX > 0);
        display.keyReleased(RIGHT);
        assertTrue(game.panda.getRefPixelX() > x);
        press(LEFT);
        assertFalse("turned", game.panda.facingRight);
        int right = game.panda.getRefPixelX();
        press(LEFT, LEFT, LEFT);
        assertTrue("a walk to the left", game.panda.getRefPixelX() < right - 8);

        press(UP);
        waitFor("a jump", () -> game.panda.state == Panda.JUMP);
        press(UP); // a second tap in the air readies the spin
        waitFor("the fall", () -> game.panda.state == Panda.FALL);
        assertTrue(game.panda.getRefPixelY() < ground);
        display.keyPressed(UP);
        display.keyReleased(UP);
        waitFor("a spin", () -> game.panda.state == Panda.SPIN);
        landed();
        assertEquals(ground, game.panda.getRefPixelY());
    }
}
