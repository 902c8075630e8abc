/*
 * Saves a game by clearing the first level and quitting to the main menu. It then checks that row
 * 20 restores the level and score from the record store.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Game.*;

import org.junit.Test;

public class ContinueTest {
    @Test
    public void continueRestoresTheSavedGame() throws Exception {
        startToMainMenu();
        newGame("2");
        press(FIRE);
        awaitPlay();
        clearLevel();
        press(FIRE);
        awaitPlay();
        int score = LevelScreen.score;
        quitToMainMenu();
        // Row 20 now heads the main menu, since a saved game exists.
        assertEquals("20,10,13,22,15,16,17", rows());
        // forget the game in memory: Continue must read it back from the record store
        LevelScreen.levelIndex = 7;
        LevelScreen.score = 0;
        choose(20);
        // Continue opens on the progress screen of the saved level (state -5), not straight into
        // play.
        await("progress", () -> JewelQuestCanvas.currentScreen instanceof LevelScreen && LevelScreen.currentState == -5);
        assertEquals(1, LevelScreen.levelIndex);
        assertEquals(score, LevelScreen.score);
        press(FIRE);
        awaitText();
        press(FIRE);
        awaitPlay();
        assertEquals(1, LevelScreen.levelIndex);
    }
}
