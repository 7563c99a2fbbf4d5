/*
 * Raises the volume eight steps from 20 and lowers it twelve, checking that it stops at 50 and at
 * 0.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class VolumeLimitsTest extends Phone {
    @Test
    public void volumeStaysWithinNoneToFifty() throws Exception {
        toMainMenu();
        press(DOWN, SELECT);
        for (int i = 0; i < 8; i++) press(RIGHT);
        assertEquals(50, game.soundVolume);
        for (int i = 0; i < 12; i++) press(LEFT);
        assertEquals(0, game.soundVolume);
    }
}
