package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Game.*;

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
        press(FIRE);
        awaitPlay();
        assertFalse(JewelQuestCanvas.suspended);
        assertEquals(4, KeyCanvas.getSoftKey(1));
        press(SOFT_RIGHT);
        awaitMenu(7);
        choose(13);
        awaitMenu(8);
        press(SOFT_RIGHT);
        awaitMenu(7);
        choose(116);
        awaitSequence(0);
        assertFalse(JewelQuestCanvas.suspended);
    }
}
