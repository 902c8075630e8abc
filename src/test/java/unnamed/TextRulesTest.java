package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** Measuring, wrapping, paging and placeholders of BitmapFont. */
public class TextRulesTest {
    static BitmapFont font;

    @BeforeClass
    public static void fonts() throws Exception {
        Game.start();
        font = new BitmapFont(32, "/mainfont.font");
        font.loadStrings("/en.dat");
    }

    @Test
    public void textWrapsAtSpacesAndNewlinesAndCutsAWordWiderThanTheLine() {
        font.rightEdge = font.stringWidth("one two three");
        font.maxLines = 1;
        StringBuffer text = new StringBuffer("one two three four five\nsix");
        assertEquals(14, font.lineOffset(0, text, 1));
        assertEquals(24, font.lineOffset(0, text, 2));
        font.rightEdge = font.stringWidth("a\u00a0b");
        assertEquals(4, font.lineOffset(0, new StringBuffer("a\u00a0b c"), 1));
        font.rightEdge = font.stringWidth("abcde");
        assertEquals(5, font.lineOffset(0, new StringBuffer("abcdefghij"), 1));
        assertEquals(font.stringWidth("abcdefghij"), font.stringWidth("abc\nabcdefghij"));
    }

    @Test
    public void aLineOffsetIsRefusedWhenItCannotHeadAFullPage() {
        font.rightEdge = font.stringWidth("one two three");
        font.maxLines = 2;
        StringBuffer text = new StringBuffer("one two three four five six seven");
        assertEquals(14, font.lineOffset(0, text, 1));
        assertEquals(-1, font.lineOffset(0, text, 2));
        assertEquals(0, font.lineOffset(0, text, 0));
        assertArrayEquals(new int[] { 1, 0 }, font.wrap(3, 176, 1, 0));
    }

    @Test
    public void placeholdersAreFilledWhenDrawnWithoutChangingTheTable() {
        font.setString(4, "1.0.0");
        assertEquals("Menu", font.getString(4));
        assertEquals(font.stringWidth("v 1.0.0"), font.stringWidth("v \u0004"));
        assertEquals(font.stringWidth("v "), font.stringWidth("v \u0003"));
        assertEquals("", font.getString(500));
        font.loadStrings("/none.dat");
        assertEquals("Menu", font.getString(4));
        // characters below the first character are not drawn
        BitmapFont numbers = new BitmapFont(43, "/numbers.font");
        assertEquals(numbers.stringWidth("12"), numbers.stringWidth(" 1 2"));
    }
}
