/*
 * Sets the reached progress to world 1, level 2 and opens level select from the main menu. It
 * checks the ranges the world and level steps allow and the level that play starts on.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Game.*;

import org.junit.Test;

public class LevelSelectTest {
    @Test
    public void levelSelectPicksAWorldAndLevelWithinWhatWasReached() throws Exception {
        startToMainMenu();
        LevelScreen.maxWorld = 1;
        LevelScreen.maxLevelReached = 2;
        // Options is opened and closed after the progress fields are set, so the main menu is
        // rebuilt before row 11 is looked for.
        choose(13);
        awaitSequence(8);
        press(SOFT_RIGHT);
        awaitSequence(0);
        assertTrue(rows().contains("11"));
        choose(11);
        awaitSequence(9);
        assertEquals(3, SequenceScreen.currentStep);
        // The first step reads 1 after one left press and 6 after five right presses.
        press(LEFT);
        assertEquals(1, SequenceScreen.stepValues[0]);
        press(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT);
        assertEquals(6, SequenceScreen.stepValues[0]);
        press(UP);
        assertEquals(1, SequenceScreen.currentStep);
        press(RIGHT, RIGHT);
        // the last world reached allows levels up to maxLevelReached + 1
        assertEquals(2, SequenceScreen.stepValues[3]);
        assertEquals(3, SequenceScreen.stepValues[0]);
        press(FIRE);
        awaitPlay();
        assertEquals(2, LevelScreen.levelIndex);
        assertEquals(1, LevelScreen.worldIndex);
        assertFalse(LevelScreen.firstWorld);
        // 3 * 720 + 1440 = 3600.
        assertEquals(3 * 720 + 1440, get(LevelScreen.class, "totalTime"));
    }
}
