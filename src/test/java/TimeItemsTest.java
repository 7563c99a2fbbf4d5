/*
 * Catches a type 2 item, which adds five seconds to the limit, and a type 3 item, which takes five
 * away. It then catches two type 0 items on one row: the second counts as a combo worth five
 * seconds back.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class TimeItemsTest extends Phone {
    @Test
    public void timeBonusPenaltyAndComboChangeTheClock() throws Exception {
        newGame();
        int limit = game.timeLimit;
        touch(item(2, -1));
        assertEquals(limit + 5, game.timeLimit);
        assertEquals(1, game.timeBonus);
        touch(item(3, -1));
        assertEquals(limit - 5, game.timeLimit);
        assertEquals(1, game.penalty);

        int row = -1, onRow = 0;
        // Finds the first row that has at least two health items still in the air.
        while (onRow < 2) {
            row++;
            onRow = 0;
            for (Butterfly item : game.items) if (item.type == 0 && item.row == row && item.isVisible() && !item.caught) onRow++;
        }
        int combos = game.comboBonus;
        touch(item(0, row));
        assertEquals("a first hit on another row is no combo", combos, game.comboBonus);
        assertEquals(limit - 5, game.timeLimit);
        touch(item(0, row));
        assertEquals(combos + 1, game.comboBonus);
        assertEquals("a combo's five seconds", limit, game.timeLimit);
    }
}
