/*
 * Leaves level 2 for MAIN with a score of 85 and checks that NO on the confirmation stays on MAIN.
 * It then confirms exit and checks that the MIDlet is gone, the game thread has stopped and the
 * saved game holds level 2, score 85 and volume 20.
 */
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class ExitTest extends Phone {
    @Test
    public void exitSavesTheGameStopsTheLoopAndDestroysTheMidlet() throws Exception {
        newGame();
        nextLevel();
        landed();
        game.score = 85;
        press(RIGHT_SOFT, UP, SELECT, SELECT);
        assertEquals(MAIN, state());
        press(UP, SELECT);
        assertEquals(SURE, state());
        press(RIGHT_SOFT);
        assertEquals("NO", MAIN, state());
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        press(UP, SELECT, SELECT);
        waitFor("the MIDlet to be destroyed", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertFalse(((Thread) value("gameThread")).isAlive());
        assertArrayEquals(new int[] {2, 85, 20}, savedGame());
    }
}
