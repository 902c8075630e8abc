/*
 * Plays one new game across three tests that run in name order and share its state. The first
 * names the player and starts level one. The second makes the swap stored as the level's hint. The
 * third gets a power from debug code 2011 and uses it on a bottom-row tile.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Game.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    @BeforeClass
    public static void toMainMenu() throws Exception {
        startToMainMenu();
    }

    @Test
    public void a_newGameTakesANameAndStartsLevelOne() throws Exception {
        choose(10);
        awaitSequence(16);
        // Multi-tap: 22 gives B, the space moves on, 666 gives O, then 22 gives B again, making
        // BOB. CLEAR then removes the last letter.
        type("22 666 22");
        assertEquals("BOB", SequenceScreen.playerName.toString());
        press(CLEAR);
        assertEquals("BO", SequenceScreen.playerName.toString());
        press(FIRE);
        awaitText();
        assertEquals("BO", JewelQuestCanvas.playerName.toString());
        assertEquals(JewelQuestCanvas.activeFont.getString(152), JewelQuestCanvas.wrappedText.toString());
        press(FIRE);
        awaitPlay();
        assertEquals(0, LevelScreen.levelIndex);
        assertEquals(3, LevelScreen.livesLeft);
    }

    @Test
    public void b_aSwapThatMakesALineScoresRefillsAndStartsTheTimer() throws Exception {
        // The hint fields hold two cells one arrow press apart. The arrow toward the second cell
        // is picked by comparing columns first, then rows.
        int col1 = (Integer) get(LevelScreen.class, "hintCol1");
        int row1 = (Integer) get(LevelScreen.class, "hintRow1");
        int col2 = (Integer) get(LevelScreen.class, "hintCol2");
        int row2 = (Integer) get(LevelScreen.class, "hintRow2");
        int time = (Integer) get(LevelScreen.class, "timeLeft");
        moveTo(col1, row1);
        press(FIRE);
        press(col2 > col1 ? RIGHT : col2 < col1 ? LEFT : row2 > row1 ? DOWN : UP);
        await("match scored", () -> LevelScreen.score > 0);
        awaitPlay();
        assertTrue(LevelScreen.collectedGems >= 3);
        // timeLeft below its starting value shows that the first scoring swap started the timer.
        assertTrue((Integer) get(LevelScreen.class, "timeLeft") < time);
        // Each cell's low five bits must be non-zero after the refill.
        byte[][] gems = (byte[][]) get(LevelScreen.class, "cellFlags");
        for (byte[] column : gems) {
            for (byte gem : column) {
                assertTrue((gem & 0x1f) != 0);
            }
        }
    }

    @Test
    public void c_aPowerRemovesTheGemUnderTheFrame() throws Exception {
        cheat(2011);
        await("power text", () -> LevelScreen.dialogOpen);
        assertEquals(1, LevelScreen.hintsLeft);
        press(FIRE);
        awaitPlay();
        moveToUncollected();
        byte[][] cells = (byte[][]) get(LevelScreen.class, "cellTypes");
        int col = (Integer) get(LevelScreen.class, "cursorCol");
        int collected = LevelScreen.collectedGems;
        // The frame sits on the first bottom-row cell whose cellTypes high bit is clear. The power
        // must set that bit, spend the one hint and add one collected gem.
        press(SOFT_LEFT);
        assertEquals(0, LevelScreen.hintsLeft);
        assertEquals(collected + 1, LevelScreen.collectedGems);
        assertTrue((cells[col][7] & 0x80) != 0);
    }
}
