/*
 * Checks the launch before any key is pressed: the first splash, then the second on its own, then
 * MAIN with the first music player started.
 */
import javax.microedition.media.Player;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class StartTest extends Phone {
    @Test
    public void twoSplashesThenMainMenuWithTheMusicLooping() throws Exception {
        assertEquals(SPLASH, state());
        assertEquals(0, get("splashIndex"));
        waitFor("the second splash", () -> get("splashIndex") == 1);
        assertEquals(SPLASH, state());
        waitForState(MAIN);
        waitFor("the music", () -> game.soundManager.players[0].getState() == Player.STARTED);
    }
}
