/*
 * Opens HELP from MAIN and checks that its text wraps into lines of at most twelve characters that
 * keep every word in order. One line down and back moves scrollLine and shows or hides an up
 * arrow. ABOUT wraps to a different line count.
 */
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class HelpAboutTest extends Phone {
    /**
     * Paints the current screen into an offscreen image and reads the pixel at (60, 2). A white
     * pixel there counts as the up arrow being drawn.
     */
    static boolean upArrowShown() throws Exception {
        Image screen = Image.createImage(game.getWidth(), game.getHeight());
        game.paint(screen.getGraphics());
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, 60, 2, 1, 1);
        return (pixel[0] & 0xffffff) == 0xffffff;
    }

    @Test
    public void helpAndAboutShowTheirTextInLinesThatScroll() throws Exception {
        toMainMenu();
        press(DOWN, DOWN, DOWN, SELECT);
        assertEquals(HELP, state());
        String[] lines = Arrays.copyOf((String[]) value("wrappedLines"), get("lineCount"));
        for (String line : lines) assertTrue(line, line.trim().length() <= 12);
        // Tildes become spaces, so both sides compare as lists of words split on runs of spaces.
        assertEquals(Arrays.asList(((String) value("helpText")).replace('~', ' ').trim().split(" +")),
                Arrays.asList(String.join(" ", lines).trim().split(" +")));
        assertTrue("more lies below", get("lineCount") > get("linesPerPage"));
        assertFalse(upArrowShown());
        press(DOWN);
        assertEquals(1, get("scrollLine"));
        assertTrue(upArrowShown());
        press(UP);
        assertEquals(0, get("scrollLine"));
        press(RIGHT_SOFT);
        assertEquals(MAIN, state());
        press(UP, UP, SELECT);
        assertEquals(ABOUT, state());
        assertNotEquals(lines.length, get("lineCount"));
        assertEquals("NORTHWIND ", ((String[]) value("wrappedLines"))[12]);
        press(RIGHT_SOFT);
        assertEquals(MAIN, state());
    }
}
