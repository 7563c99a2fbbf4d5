/*
 * Catches one health item and ends level 1 with HASH. It checks that LEVEL DETAILS counts the
 * item, that NEXT LEVEL moves to level 2 with the counts reset, and that level 2's tiles are
 * built.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class LevelEndTest extends Phone {
    @Test
    public void hashShowsTheLevelDetailsThenSelectGoesToTheNextLevel() throws Exception {
        newGame();
        int health = game.healthCollected;
        touch(item(0, -1));
        press(HASH);
        assertEquals(DETAILS, state());
        assertEquals(health + 1, game.healthCollected);
        press(SELECT);
        assertEquals(NEXT_LEVEL, state());
        assertEquals(2, game.level);
        assertEquals("the counts start again", 0, game.healthCollected);
        press(SELECT);
        waitForState(PLAY);
        assertEquals("level 2's ground", 4, game.tiles.getCell(0, 17));
        assertEquals(4, game.tiles.getCell(15, 12));
    }
}
