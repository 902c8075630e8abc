/*
 * Enters code 2015 on the high-score table, which adds row 12 to the main menu. It then checks
 * that row 12's name screen rejects a wrong name and that the right one starts the second world.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Game.*;

import org.junit.Test;

public class SecretCodeTest {
    @Test
    public void theSecretCodeOpensTheBonusWorld() throws Exception {
        startToMainMenu();
        // entered on the high-score table, where the code's last digit, 5, is fire and goes back
        choose(22);
        awaitSequence(5);
        cheat(2015);
        awaitSequence(0);
        assertEquals("10,12,13,22,15,16,17", rows());
        choose(12);
        awaitSequence(14);
        type("2");
        press(FIRE);
        // wrongName is set as soon as fire is pressed and clears after the rejection has been
        // shown.
        assertTrue(SequenceScreen.wrongName);
        await("wrong code shown", () -> !SequenceScreen.wrongName);
        // A different key also ends the letter before it, so 6 followed by 2 needs no space, while
        // 33 and 6 each need one.
        type("33 6 62");
        assertEquals("EMMA", SequenceScreen.playerName.toString());
        press(FIRE);
        awaitText();
        assertEquals(JewelQuestCanvas.activeFont.getString(202), JewelQuestCanvas.wrappedText.toString());
        press(FIRE);
        awaitPlay();
        assertEquals(2, LevelScreen.worldIndex);
        assertTrue(LevelScreen.secondWorld);
        // 4 * 720 + 1440 = 4320.
        assertEquals(4 * 720 + 1440, get(LevelScreen.class, "totalTime"));
    }
}
