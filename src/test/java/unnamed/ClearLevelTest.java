/*
 * Plays the first level of a new game, ends it with debug code 2008, and checks the time bonus,
 * the progress screen, the next level's text and that level's fresh timer.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Game.*;

import org.junit.Test;

public class ClearLevelTest {
    @Test
    public void aClearedBoardGivesTheTimeBonusThenProgressThenTheNextLevel() throws Exception {
        startToMainMenu();
        newGame("2");
        press(FIRE);
        awaitPlay();
        cheat(2008);
        // State -3 is the time bonus. The score must already equal targetScore when that state is
        // reached.
        await("time bonus", () -> LevelScreen.currentState == -3);
        int bonus = (Integer) get(LevelScreen.class, "targetScore");
        assertTrue(bonus > 9000);
        assertEquals(bonus, LevelScreen.score);
        assertEquals(1, LevelScreen.levelIndex);
        press(FIRE, FIRE);
        await("progress", () -> LevelScreen.currentState == -5);
        // Fire is pressed only once a pixel of the progress frame shows its colour, so the press
        // lands on the drawn screen.
        await("progress frame drawn", () -> MenuTest.pixel(45, 55) == 0x333355);
        press(FIRE);
        awaitText();
        assertEquals(JewelQuestCanvas.activeFont.getString(153), JewelQuestCanvas.wrappedText.toString());
        press(FIRE);
        awaitPlay();
        assertEquals(1, LevelScreen.levelIndex);
        // A timeLeft equal to totalTime shows that the new level's timer has not started to run
        // down yet.
        assertEquals(get(LevelScreen.class, "totalTime"), get(LevelScreen.class, "timeLeft"));
    }
}
