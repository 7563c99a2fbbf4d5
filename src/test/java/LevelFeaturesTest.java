/*
 * On level 2, checks that the rain animates and that a lift holds and carries the panda; on level
 * 5, checks that the snow moves.
 */
import javax.microedition.lcdui.game.Sprite;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class LevelFeaturesTest extends Phone {
    @Test
    public void rainOnLevelTwoLiftsCarryThePandaSnowOnLevelFive() throws Exception {
        newGame();
        nextLevel();
        assertEquals(2, game.level);
        Sprite rain = ((Sprite[]) value("rainSprites"))[0];
        int frame = rain.getFrame();
        waitFor("the rain to fall", () -> rain.getFrame() != frame);

        Sprite lift = ((Sprite[]) value("lifts"))[0];
        // Drops the panda from 30 pixels above the lift's top, 12 pixels in from its left edge.
        // Standing on the lift puts its reference point 19 pixels above the top.
        game.panda.setRefPixelPosition(lift.getX() + 12, lift.getY() - 30);
        waitFor("the panda to land on the lift", () -> game.panda.getRefPixelY() == lift.getY() - 19);
        int top = lift.getY();
        waitFor("the lift to carry the panda", () -> Math.abs(lift.getY() - top) >= 20 && game.panda.getRefPixelY() == lift.getY() - 19);

        nextLevel();
        nextLevel();
        nextLevel();
        assertEquals(5, game.level);
        int[] snowY = (int[]) value("snowY");
        int y = snowY[0];
        waitFor("the snow to fall", () -> snowY[0] != y);
    }
}
