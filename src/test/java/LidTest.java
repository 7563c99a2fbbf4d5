/*
 * On level 4, which has one lid, puts the lid on the panda. It checks that this kills the panda,
 * costs a life and returns the panda to the level's start at (32, 96).
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class LidTest extends Phone {
    @Test
    public void touchingALidCostsALife() throws Exception {
        newGame();
        nextLevel();
        nextLevel();
        nextLevel();
        assertEquals(1, game.lidCount);
        landed();
        Butterfly lid = game.lidItems[0];
        assertEquals("the lid is placed in the level, flapping its wings", 12, lid.getFrameSequenceLength());
        int lives = game.lives;
        onPanda(lid);
        waitFor("the panda to be hit", () -> game.panda.state == Panda.DEAD);
        assertEquals(lives - 1, game.lives);
        waitFor("the panda back at level 4's start", () -> game.panda.state == 0
                && game.panda.getRefPixelX() == 32 && game.panda.getRefPixelY() == 96);
    }
}
