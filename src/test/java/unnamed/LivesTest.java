/*
 * Loses all three lives of a new game: twice to time (code 2013) and once to no more moves (code
 * 2009). It then checks the game-over text, and that the 10000 score set by code 2012 enters the
 * high-score table.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Game.*;

import org.junit.Test;

public class LivesTest {
    @Test
    public void losingEveryLifeEndsTheGameAndEntersTheHighScoreTable() throws Exception {
        startToMainMenu();
        newGame("2");
        press(FIRE);
        awaitPlay();
        cheat(2012);
        assertEquals(10000, LevelScreen.score);
        cheat(2013);
        await("time's up", () -> LevelScreen.currentState == -4);
        assertEquals(2, LevelScreen.livesLeft);
        // Losing to time shows message 127; losing to no moves shows 128.
        assertEquals(127, get(LevelScreen.class, "messageId"));
        press(FIRE);
        awaitPlay();
        cheat(2009);
        await("no more moves", () -> LevelScreen.currentState == -4);
        assertEquals(1, LevelScreen.livesLeft);
        assertEquals(128, get(LevelScreen.class, "messageId"));
        press(FIRE);
        awaitPlay();
        cheat(2013);
        await("last life lost", () -> LevelScreen.currentState == -4 && LevelScreen.livesLeft == 0);
        press(FIRE);
        awaitText();
        assertEquals(JewelQuestCanvas.mainFont.getString(125), JewelQuestCanvas.wrappedText.toString());
        press(FIRE);
        await("high-score table", () -> LevelScreen.currentState == -8);
        // The new 10000 goes below the equal 10000 at place 0, so it takes place 1 and pushes the
        // old 8000 down to place 2. Its name, A, is what one press of key 2 typed.
        assertEquals(10000, JewelQuestCanvas.highScores[1]);
        assertEquals("A", JewelQuestCanvas.highScoreNames[1].toString());
        assertEquals(8000, JewelQuestCanvas.highScores[2]);
        press(FIRE);
        awaitSequence(0);
    }
}
