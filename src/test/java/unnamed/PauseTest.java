/*
 * Opens the pause menu with the right soft key during play and checks its rows and where its
 * second row is drawn. It then resumes with fire, goes into options and back, and quits to the
 * main menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Game.*;

import java.lang.reflect.Field;

import org.junit.Test;

public class PauseTest {
    @Test
    public void thePauseMenuResumesOpensOptionsAndQuitsToTheMainMenu() throws Exception {
        startToMainMenu();
        newGame("2");
        press(FIRE);
        awaitPlay();
        press(SOFT_RIGHT);
        awaitMenu(7);
        assertTrue(JewelQuestCanvas.suspended);
        assertEquals("20,15,13,116", rows());
        // its rows start 30 pixels higher, at y 50, and the second row's text is drawn there
        Field palette = BitmapFont.class.getDeclaredField("palette");
        palette.setAccessible(true);
        // The colour at the font's colorIndex in its palette is the colour its text is drawn in.
        int color = ((int[]) palette.get(JewelQuestCanvas.mainFont))[JewelQuestCanvas.mainFont.colorIndex];
        // Rows are one pixel taller than the font's lines, so the second row spans y from 50 +
        // rowHeight up to 50 + 2 * rowHeight. Finding the text colour anywhere across the 132
        // pixels of that band counts as drawn.
        int rowHeight = JewelQuestCanvas.mainFont.lineHeight + 1;
        await("second row drawn", () -> {
            for (int y = 50 + rowHeight; y < 50 + 2 * rowHeight; ++y) {
                for (int x = 0; x < 132; ++x) {
                    if (MenuTest.pixel(x, y) == color) {
                        return true;
                    }
                }
            }
            return false;
        });
        press(FIRE);
        awaitPlay();
        assertFalse(JewelQuestCanvas.suspended);
        // Back in play, the right soft key shows label 4 again.
        assertEquals(4, KeyCanvas.getSoftKey(1));
        press(SOFT_RIGHT);
        awaitMenu(7);
        choose(13);
        awaitMenu(8);
        press(SOFT_RIGHT);
        awaitMenu(7);
        choose(116);
        awaitSequence(0);
        // Quitting through the pause menu clears the suspension, just as resuming does.
        assertFalse(JewelQuestCanvas.suspended);
    }
}
