/*
 * Plays five games scoring 135, 200, 90, 150 and 300 and checks that HIGH SCORES lists them
 * highest first. It then adds 140 and 100: 140 pushes out 90, and 100 is left off. The record
 * store must match the shown table.
 */
import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class HighScoreTableTest extends Phone {
    static void enter(int score) throws Exception {
        press(SELECT, SELECT);
        waitForState(NEXT_LEVEL);
        press(SELECT);
        waitForState(PLAY);
        gameOver(score);
        press(SELECT);
        // Only a score that makes the table asks for a name, and key 2 once gives A.
        if (state() == NAME) press('2', RIGHT_SOFT);
        assertEquals(HIGH_SCORES, state());
        press(RIGHT_SOFT);
    }

    @Test
    public void scoresStayInOrderAndANewOneTakesTheLowestSlot() throws Exception {
        toMainMenu();
        for (int score : new int[] {135, 200, 90, 150, 300}) enter(score);
        assertEquals(Arrays.asList("A     :300", "A     :200", "A     :150", "A     :135", "A     :90"), shownHighScores());
        enter(140);
        enter(100);
        assertEquals("140 takes 90's slot; 100 does not make the table",
                Arrays.asList("A     :300", "A     :200", "A     :150", "A     :140", "A     :135"), shownHighScores());
        assertEquals(shownHighScores(), highScores());
    }
}
