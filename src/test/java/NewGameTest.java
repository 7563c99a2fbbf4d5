/*
 * From MAIN, sets level, score, lives and every tile to other values, then starts a new game. It
 * checks that the game resets to level 1, no score and five lives, and that level 1's tiles are
 * rebuilt.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class NewGameTest extends Phone {
    @Test
    public void newGameStartsLevelOneWithFiveLivesAndNoScore() throws Exception {
        toMainMenu();
        game.level = 7;
        game.score = 40;
        game.lives = 2;
        game.tiles.fillCells(0, 0, 72, 20, 1);
        press(SELECT, SELECT);
        waitForState(NEXT_LEVEL);
        assertEquals(1, game.level);
        assertEquals(0, game.score);
        assertEquals(5, game.lives);
        press(SELECT);
        waitForState(PLAY);
        assertEquals("level 1's ground", 4, game.tiles.getCell(0, 17));
        assertEquals(8, game.tiles.getCell(10, 12));
        assertEquals("a gap", 0, game.tiles.getCell(35, 17));
        landed();
    }
}
