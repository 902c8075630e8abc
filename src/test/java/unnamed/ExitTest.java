/*
 * Chooses row 17 from the main menu and waits for the game thread field to clear.
 */
package unnamed;

import static unnamed.Game.*;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitEndsTheGame() throws Exception {
        startToMainMenu();
        choose(17);
        await("game loop ended", () -> JewelQuestCanvas.gameThread == null);
    }
}
