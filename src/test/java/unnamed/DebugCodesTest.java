/*
 * Enters debug codes while the high-score table is shown and checks the flag each one changes,
 * including a pound followed by five digits.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Game.*;

import org.junit.Test;

public class DebugCodesTest {
    @Test
    public void poundAndFourDigitsRunADebugCode() throws Exception {
        startToMainMenu();
        // on the high-score table the digits' other meanings do no harm
        choose(22);
        awaitSequence(5);
        cheat(2006);
        assertTrue(JewelQuestCanvas.showMemory);
        cheat(2016);
        assertFalse(LevelScreen.showScoreTextFlag);
        press(POUND);
        type("02006");
        assertFalse(JewelQuestCanvas.showMemory);
        cheat(1234);
        cheat(2014);
        // maxLevelReached is cleared before loadGame, so the 24 asserted next can only come from
        // the record written after codes 1234 and 2014.
        LevelScreen.maxLevelReached = 0;
        JewelQuestCanvas.loadGame();
        assertEquals(24, LevelScreen.maxLevelReached);
        assertEquals(1, LevelScreen.maxWorld);
        assertFalse(JewelQuestCanvas.showMemory);
        assertFalse(JewelQuestCanvas.showFps);
        cheat(2005);
        assertTrue(JewelQuestCanvas.showFps);
        // The code's last digit, 5, is fire on the table, and fire leads back to the main menu.
        awaitSequence(0);
    }
}
