/*
 * Walks a first run from start through the language choice, the sound prompt, the intro and the
 * title screen to the main menu. It checks the chosen language index, that sound is on and which
 * menu rows a fresh game shows.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Game.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void firstRunGoesThroughLanguageSoundIntroAndTitleToTheMainMenu() throws Exception {
        start();
        press(DOWN, FIRE);
        awaitSequence(3);
        assertEquals(2, JewelQuestCanvas.languageIndex);
        assertEquals("Jouer avec le son ?", JewelQuestCanvas.mainFont.getString(140));
        press(DOWN, FIRE);
        await("intro", () -> SequenceScreen.screenId == 1 && !SequenceScreen.loading);
        assertTrue(JewelQuestCanvas.sound.enabled);
        press(FIRE, FIRE);
        await("title", () -> SequenceScreen.screenId == 3);
        press(FIRE);
        awaitSequence(0);
        // a fresh game offers no Continue and no Select Level
        assertEquals("10,13,22,15,16,17", rows());
        assertEquals("Nouvelle partie", JewelQuestCanvas.mainFont.getString(10));
    }
}
