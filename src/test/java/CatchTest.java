/*
 * Plays level 1 by putting items on the panda, checking that a type 0 item adds 5 points and a
 * type 1 item 10, that a caught item leaves the screen and that the items come back after five
 * catches. Then, on level 2, it catches a flying bonus, worth one life and 50 points.
 */
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class CatchTest extends Phone {
    @Test
    public void caughtItemsScoreByTypeFlyToTheHudAndRespawn() throws Exception {
        newGame();
        game.panda.setRefPixelPosition(-40, 101); // left of x 0, where no item is placed or respawns
        landed();
        List<Butterfly> health = new ArrayList<>();
        for (Butterfly item : game.items) if (item.type == 0 && item.isVisible() && !item.caught) health.add(item);
        int score = game.score;
        touch(health.get(0));
        assertEquals(score + 5, game.score);
        touch(item(1, -1));
        assertEquals(score + 15, game.score);
        waitFor("the first item to reach the HUD", () -> !health.get(0).isVisible());
        // These three health items make five catches in all, after the type 0 and type 1 items
        // above.
        for (int i = 1; i <= 3; i++) touch(health.get(i));
        waitFor("the items to respawn after five catches", () -> health.get(0).isVisible() && !health.get(0).caught);

        press(HASH, SELECT);
        waitForState(NEXT_LEVEL);
        int lives = game.lives;
        score = game.score;
        press(SELECT);
        waitForState(PLAY);
        landed();
        Butterfly bonus = game.bonusItems[0];
        onPanda(bonus);
        waitFor("the flying bonus to be caught", () -> bonus.caught);
        tick();
        assertEquals(lives + 1, game.lives);
        assertEquals(score + 50 + 5 * game.healthCollected + 10 * game.flyCollected, game.score);
    }
}
