/*
 * Hides the canvas during play, which suspends the game. Showing it again brings up the pause
 * menu, sequence 7, where fire resumes play and clears the suspension.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Game.*;

import org.junit.Test;

public class HideShowTest {
    @Test
    public void hidingPausesThePlayAndShowingBringsThePauseMenu() throws Exception {
        startToMainMenu();
        newGame("2");
        press(FIRE);
        awaitPlay();
        canvas.hideNotify();
        assertTrue(JewelQuestCanvas.hidden);
        assertTrue(JewelQuestCanvas.suspended);
        canvas.showNotify();
        awaitMenu(7);
        assertFalse(JewelQuestCanvas.hidden);
        press(FIRE);
        awaitPlay();
        assertFalse(JewelQuestCanvas.suspended);
    }
}
