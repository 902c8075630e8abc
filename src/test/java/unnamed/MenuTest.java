package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Game.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Each test starts and ends at the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @BeforeClass
    public static void toMainMenu() throws Exception {
        startToMainMenu();
    }

    @Test
    public void upAndDownWrapAndBackReturnsWithNoLeftoverSoftKeyLabel() throws Exception {
        press(UP);
        assertEquals(5, SequenceScreen.currentStep);
        press(DOWN);
        assertEquals(0, SequenceScreen.currentStep);
        choose(13);
        awaitSequence(8);
        press(SOFT_RIGHT);
        awaitSequence(0);
        assertEquals(-1, SequenceScreen.stackTop);
        assertEquals(-1, KeyCanvas.getSoftKey(1));
        await("Back label gone", () -> pixel(JewelQuestCanvas.screenWidth - 3, JewelQuestCanvas.screenHeight - 3) == 0xC8682E);
    }

    @Test
    public void optionsToggleSoundChangeVolumeAndLanguageAndSaveThem() throws Exception {
        choose(13);
        awaitSequence(8);
        assertFalse(JewelQuestCanvas.sound.enabled);
        press(FIRE);
        assertTrue(JewelQuestCanvas.sound.enabled);
        assertEquals(2, label(0));
        press(DOWN);
        assertEquals(2, SequenceScreen.currentStep);
        press(LEFT, LEFT, LEFT, LEFT, LEFT);
        assertEquals(0, SequenceScreen.stepValues[6]);
        assertFalse(JewelQuestCanvas.sound.enabled);
        press(RIGHT, RIGHT);
        assertEquals(2, JewelQuestCanvas.volume);
        assertTrue(JewelQuestCanvas.sound.enabled);
        press(DOWN, FIRE);
        awaitSequence(4);
        choose(8);
        awaitSequence(8);
        assertEquals("Lautstärke", JewelQuestCanvas.mainFont.getString(21));
        JewelQuestCanvas.languageIndex = 0;
        JewelQuestCanvas.volume = 0;
        JewelQuestCanvas.loadGame();
        assertEquals(4, JewelQuestCanvas.languageIndex);
        assertEquals(2, JewelQuestCanvas.volume);
        assertTrue(JewelQuestCanvas.soundOn);
        press(SOFT_RIGHT);
        awaitSequence(0);
    }

    @Test
    public void highScoreTableShowsAndFireGoesBack() throws Exception {
        choose(22);
        awaitSequence(5);
        await("table drawn", () -> (canvas.backBuffer.getGraphics() != null) && pixel(6, 60) == 0);
        assertEquals("Ann", JewelQuestCanvas.highScoreNames[0].toString());
        assertEquals(10000, JewelQuestCanvas.highScores[0]);
        press(FIRE);
        awaitSequence(0);
    }

    @Test
    public void helpScrollsAndBackCloses() throws Exception {
        choose(15);
        awaitSequence(6);
        assertEquals(0, JewelQuestCanvas.scrollState);
        assertEquals(47, KeyCanvas.getSoftKey(0));
        press(DOWN);
        assertEquals(1, JewelQuestCanvas.scrollLine);
        press(UP);
        assertEquals(0, JewelQuestCanvas.scrollLine);
        press(SOFT_RIGHT);
        awaitSequence(0);
    }

    @Test
    public void aboutShowsTheVersionAndOkCloses() throws Exception {
        choose(16);
        await("about text", () -> SequenceScreen.resultPending && !SequenceScreen.fading);
        assertEquals(JewelQuestCanvas.mainFont.getString(29), JewelQuestCanvas.wrappedText.toString());
        assertEquals(JewelQuestCanvas.mainFont.stringWidth("1.0.0"), JewelQuestCanvas.mainFont.stringWidth("\u0004"));
        press(FIRE);
        await("about closed", () -> !SequenceScreen.resultPending && !SequenceScreen.wiping);
        awaitSequence(0);
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        canvas.backBuffer.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }
}
