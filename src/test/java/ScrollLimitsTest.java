import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ScrollLimitsTest extends Phone {
    static void scrollToBothEnds() throws Exception {
        press(UP);
        assertEquals(0, get("scrollLine"));
        // The last scroll line shows the final page: 20 lines at 8 per page stop at 12, and the
        // two extra DOWNs must not move past it.
        int last = get("lineCount") - get("linesPerPage");
        for (int i = 0; i < last + 2; i++) press(DOWN);
        assertEquals(last, get("scrollLine"));
        press(RIGHT_SOFT);
    }

    @Test
    public void helpAndAboutScrollNoFurtherThanTheirLines() throws Exception {
        toMainMenu();
        press(DOWN, DOWN, DOWN, SELECT);
        assertEquals(HELP, state());
        scrollToBothEnds();
        press(UP, UP, SELECT);
        assertEquals(ABOUT, state());
        scrollToBothEnds();
    }
}
