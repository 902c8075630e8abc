/*
 * Tests the rules behind menus, high scores, name entry and saves by calling the game's static
 * methods directly, some through reflection. The game loop is stopped first, so only the tests
 * change the shared static fields. Each test sets the fields it reads, and the @After method turns
 * trial mode and disabled storage back off because static fields outlive each test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Game.*;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.iplay.jewelq2.JewelQuest2;

/** The rules behind the menus, names, scores and saves, run with the game loop stopped. */
public class MenuRulesTest {
    /**
     * Reaches the main menu once and stops the game loop, so the tests below drive the static
     * state on their own.
     */
    @BeforeClass
    public static void stopAtMainMenu() throws Exception {
        startToMainMenu();
        JewelQuestCanvas.stopThread();
        Thread.sleep(200);
    }

    /**
     * Resets the trial and storage flags that some tests set, since the static fields would
     * otherwise carry them into the next test.
     */
    @After
    public void noTrial() {
        JewelQuest2.demo = false;
        JewelQuest2.storageDisabled = false;
    }

    /** The labels of the steps kept by filterSteps; each step's condition is given after its label. */
    static String filter(int... labelsAndConditions) throws Exception {
        int steps = labelsAndConditions.length / 2;
        // Builds a minimal sequence. Index 5 holds the step count, and each step takes four shorts
        // from index 7: label, 1, unused, condition. Two steps, for example, give a length of 7 +
        // 8 = 15.
        short[] seq = new short[7 + steps * 4];
        seq[5] = (short) steps;
        for (int i = 0; i < steps; ++i) {
            seq[7 + i * 4] = (short) labelsAndConditions[i * 2];
            seq[7 + i * 4 + 1] = 1;
            seq[7 + i * 4 + 3] = (short) labelsAndConditions[i * 2 + 1];
        }
        // filterSteps returns the kept steps, and they are stored back in seqData so rows() reads
        // their labels.
        SequenceScreen.seqData = (short[]) call(SequenceScreen.class, "filterSteps", (Object) seq);
        return rows();
    }

    static String mainMenuSteps() throws Exception {
        // Pairs of label and condition. Row 18 carries condition 99 and is kept in none of the
        // cases below.
        return filter(20, 1, 10, 1, 11, 2, 12, 11, 13, 14, 15, 16, 16, 17, 17, 18, 18, 99, 22, 0);
    }

    /**
     * Sets every progress field the conditions read, with maxWorld 0 and firstWorld true each
     * time, so no earlier test's values leak in.
     */
    static void progress(int level, int world, boolean secondWorld, int maxLevel) {
        LevelScreen.levelIndex = level;
        LevelScreen.worldIndex = world;
        LevelScreen.secondWorld = secondWorld;
        LevelScreen.maxLevelReached = maxLevel;
        LevelScreen.maxWorld = 0;
        LevelScreen.firstWorld = true;
    }

    @Test
    public void stepsAreKeptByTheirConditions() throws Exception {
        // With no progress only 11, 13, 16 and 22 are kept. Reaching level 3 adds 20, 10 and 12
        // and drops 11. The second world with 24 levels drops 20 and adds 15. Trial mode with
        // firstWorld false drops 13 and 16 and adds 17.
        progress(0, 0, false, 0);
        assertEquals("11,13,16,22", mainMenuSteps());
        progress(3, 0, false, 3);
        assertEquals("20,10,12,13,16,22", mainMenuSteps());
        progress(0, 0, true, 24);
        assertEquals("10,12,13,15,16,22", mainMenuSteps());
        LevelScreen.firstWorld = false;
        JewelQuest2.demo = true;
        assertEquals("10,12,15,17,22", mainMenuSteps());
    }

    @Test
    public void sequencesReturnThroughTheBackStack() throws Exception {
        // Opening two sequences from the main menu leaves two entries on the back stack, so
        // stackTop is 1. Command 21 with 2 then goes back both, to sequence 0, and empties the
        // stack.
        SequenceScreen.instance.changeState(4);
        SequenceScreen.instance.runCommand(0, 8);
        SequenceScreen.instance.runCommand(0, 4);
        assertEquals(1, SequenceScreen.stackTop);
        assertEquals(4, SequenceScreen.seqData[0]);
        SequenceScreen.instance.runCommand(21, 2);
        assertEquals(0, SequenceScreen.seqData[0]);
        assertEquals(-1, SequenceScreen.stackTop);
        // the new-game question is never pushed, so going back from the name skips it
        SequenceScreen.loadSequence(1);
        SequenceScreen.instance.runCommand(0, 16);
        assertEquals(16, SequenceScreen.seqData[0]);
        assertEquals(-1, SequenceScreen.stackTop);
        SequenceScreen.instance.runCommand(21, 1);
        assertEquals(0, SequenceScreen.seqData[0]);
    }

    @Test
    public void aHighScoreGoesBelowEqualScoresAndALowOneIsLeftOut() {
        int[] scores = { 10000, 8000, 5000, 2000, 1000 };
        for (int i = 0; i < 5; ++i) {
            JewelQuestCanvas.highScores[i] = scores[i];
            JewelQuestCanvas.highScoreNames[i].setLength(0);
            JewelQuestCanvas.highScoreNames[i].append("n" + i);
        }
        // Inserting 5000 into 10000, 8000, 5000, 2000, 1000 lands at index 3, below the equal
        // 5000. Its name is cleared, n3 and 2000 shift to index 4, and 1000 drops off. 100 is
        // below all five, returns -1 and changes nothing.
        assertEquals(3, SequenceScreen.insertScore(5000));
        assertEquals(5000, JewelQuestCanvas.highScores[2]);
        assertEquals("", JewelQuestCanvas.highScoreNames[3].toString());
        assertEquals("n3", JewelQuestCanvas.highScoreNames[4].toString());
        assertEquals(2000, JewelQuestCanvas.highScores[4]);
        assertEquals(-1, SequenceScreen.insertScore(100));
        assertEquals(2000, JewelQuestCanvas.highScores[4]);
    }

    @Test
    public void multiTapCyclesTheKeysLettersAndStopsAtTheLengthLimit() throws Exception {
        StringBuffer name = new StringBuffer();
        SequenceScreen.maxNameLength = 2;
        // The first press of key 2 gives A and a repeat gives B. Sixteen more repeats come round
        // to A again.
        call(SequenceScreen.class, "applyCharKey", name, 2, false);
        call(SequenceScreen.class, "applyCharKey", name, 2, true);
        assertEquals("B", name.toString());
        for (int i = 0; i < 16; ++i) {
            call(SequenceScreen.class, "applyCharKey", name, 2, true);
        }
        assertEquals("A", name.toString());
        call(SequenceScreen.class, "applyCharKey", name, 0, false);
        // lastKey is set to a value other than -1 first, so the -1 asserted below shows that the
        // call reset it.
        SequenceScreen.lastKey = 0;
        call(SequenceScreen.class, "applyCharKey", name, 3, false);
        // maxNameLength is 2, so the name stays at two characters, A_, after key 3.
        assertEquals("A_", name.toString());
        assertEquals(-1, SequenceScreen.lastKey);
    }

    @Test
    public void theTrialSkipsTheNameEntrySavesNoScoreAndEndsAfterTheFirstLevel() throws Exception {
        JewelQuest2.demo = true;
        JewelQuestCanvas.highScores[4] = 0;
        // In trial mode saveToSlot refuses even 99999 and leaves the last table score at 0.
        assertFalse(LevelScreen.saveToSlot(99999));
        assertEquals(0, JewelQuestCanvas.highScores[4]);
        // Loading sequence 16 in trial mode queues a level screen at once. Because the loop is
        // stopped, the queued screen is cleared by hand.
        SequenceScreen.loadSequence(16);
        assertTrue(JewelQuestCanvas.nextScreen instanceof LevelScreen);
        JewelQuestCanvas.nextScreen = null;
        JewelQuestCanvas.loadImage(13);
        LevelScreen.levelIndex = 1;
        LevelScreen.hardMode = false;
        call(LevelScreen.class, "loadLevel");
        // Loading level index 1 in trial mode puts string 218 into the wrapped text.
        assertEquals(JewelQuestCanvas.mainFont.getString(218), JewelQuestCanvas.wrappedText.toString());
    }

    @Test
    public void theRecordKeepsTheGameAndAShortRecordChangesOnlyWhatItHolds() throws Exception {
        LevelScreen.firstWorld = true;
        JewelQuestCanvas.saveEnabled = true;
        JewelQuestCanvas.languageIndex = 3;
        JewelQuestCanvas.volume = 2;
        progress(5, 1, false, 7);
        LevelScreen.score = 123456;
        LevelScreen.livesLeft = 4;
        JewelQuestCanvas.playerName.setLength(0);
        JewelQuestCanvas.playerName.append("Zed");
        // saveGame returns 0 here. The fields are then overwritten, so loadGame must bring each
        // one back from the record.
        assertEquals(0, JewelQuestCanvas.saveGame());
        JewelQuestCanvas.languageIndex = 0;
        progress(0, 0, true, 0);
        LevelScreen.score = 0;
        JewelQuestCanvas.playerName.setLength(0);
        JewelQuestCanvas.loadGame();
        assertEquals(3, JewelQuestCanvas.languageIndex);
        assertEquals(5, LevelScreen.levelIndex);
        assertEquals(1, LevelScreen.worldIndex);
        assertFalse(LevelScreen.secondWorld);
        assertEquals(7, LevelScreen.maxLevelReached);
        assertEquals(123456, LevelScreen.score);
        // The test never sets scoreGoal, so the 150000 is set by loadGame.
        assertEquals(150000, LevelScreen.scoreGoal);
        assertEquals("Zed", JewelQuestCanvas.playerName.toString());
        // a level-select game saves nothing
        LevelScreen.firstWorld = false;
        LevelScreen.score = 1;
        JewelQuestCanvas.saveGame();
        JewelQuestCanvas.loadGame();
        assertEquals(123456, LevelScreen.score);
        RecordStore store = RecordStore.openRecordStore("save.dat", true);
        // Record 1 is replaced by three four-byte values. Loading it changes languageIndex to 4
        // and volume to 1, while levelIndex keeps its 5, so a short record sets only the fields it
        // holds.
        store.setRecord(1, new byte[] { 0, 0, 0, 1, 0, 0, 0, 4, 0, 0, 0, 1 }, 0, 12);
        store.closeRecordStore();
        JewelQuestCanvas.loadGame();
        assertEquals(4, JewelQuestCanvas.languageIndex);
        assertEquals(1, JewelQuestCanvas.volume);
        assertEquals(5, LevelScreen.levelIndex);
        // With storage disabled, loadGame resets levelIndex to 0 and livesLeft to 5.
        JewelQuest2.storageDisabled = true;
        JewelQuestCanvas.loadGame();
        assertEquals(0, LevelScreen.levelIndex);
        assertEquals(5, LevelScreen.livesLeft);
    }
}
