/*
 * Reaches name entry through a 10-point game and types on the digit keys. It checks the letters
 * each key cycles through, that CLEAR deletes the last letter, that a three-second pause starts a
 * new letter and that the name stops at six.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class NameEntryTest extends Phone {
    /**
     * Reads the name typed so far: the first nameLength characters of nameChars.
     */
    static String name() throws Exception {
        return new String((char[]) value("nameChars"), 0, get("nameLength"));
    }

    @Test
    public void digitKeysCycleTheirLettersAndClearDeletes() throws Exception {
        newGame();
        gameOver(10);
        press(SELECT);
        press(RIGHT_SOFT);
        assertEquals("no name, no entry", NAME, state());
        press('2', '2', '2');
        assertEquals("C", name());
        press('2', '2');
        assertEquals("the key's digit, then back to its first letter", "A", name());
        press('7', '7', '7', '7');
        assertEquals("AS", name());
        press('9');
        assertEquals("ASW", name());
        press(CLEAR);
        assertEquals("AS", name());
        press('8', '8', '8', '8');
        assertEquals("AS8", name());
        Thread.sleep(3100);
        press('8');
        assertEquals("the same key after three seconds is a new letter", "AS8T", name());
        press('3', '4', '6');
        assertEquals("six letters at most", "AS8TDG", name());
    }
}
