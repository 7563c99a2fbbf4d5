/*
 * From PAUSE on level 2, opens SOUNDS and raises the volume one step. Back must return to PAUSE
 * with level and score unchanged and the game saved at volume 25, and SELECT must resume play.
 */
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class PauseSoundsTest extends Phone {
    @Test
    public void backFromSoundsReturnsToThePauseMenuAndTheGameGoesOn() throws Exception {
        newGame();
        nextLevel();
        landed();
        game.score = 85;
        press(RIGHT_SOFT, DOWN, SELECT);
        assertEquals(SOUND, state());
        press(RIGHT, RIGHT_SOFT);
        assertEquals(PAUSE, state());
        assertEquals(2, game.level);
        assertEquals(85, game.score);
        assertArrayEquals(new int[] {2, 85, 25}, savedGame());
        press(SELECT);
        assertEquals(PLAY, state());
    }
}
