/*
 * Opens SOUNDS from MAIN and checks that the volume starts at 20 and moves 5 per RIGHT or LEFT.
 * Going back must save it in the game record.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class SoundTest extends Phone {
    @Test
    public void leftAndRightSetTheMusicVolumeAndBackSavesIt() throws Exception {
        toMainMenu();
        press(DOWN, SELECT);
        assertEquals(SOUND, state());
        assertEquals(20, game.soundVolume);
        press(RIGHT);
        assertEquals(25, game.soundVolume);
        press(LEFT, LEFT);
        assertEquals(15, game.soundVolume);
        press(RIGHT_SOFT);
        assertEquals(MAIN, state());
        assertEquals(15, savedGame()[2]);
    }
}
