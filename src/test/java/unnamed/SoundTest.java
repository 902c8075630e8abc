/*
 * Plays a game with sound switched on and checks the order of the sound ids the game asks for. It
 * starts from the main menu and installs a recording BoardModel subclass as the canvas's sound
 * player. It then turns sound on, starts a game and provokes a rejected swap, a hinted match, two
 * cheats, a soft-left press on an uncollected cell and a timeout. Finally it compares the
 * deduplicated recorded ids with a fixed sequence. The helpers below search the live board for a
 * swap that forms no line.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Game.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class SoundTest {
    /**
     * Static and never cleared, so it collects every id any Recorder asks for during the run, and
     * the final check reads all of it.
     */
    static final List<Integer> played = Collections.synchronizedList(new ArrayList<Integer>());

    /** The real player, noting each sound id asked for. */
    static class Recorder extends BoardModel {
        public void playSound(int id) {
            played.add(id);
            // Delegating keeps the sound actually playing, so the recorder changes only what is
            // noted, not how the game behaves.
            super.playSound(id);
        }
    }

    @Test
    public void withSoundOnEachEventAsksForItsSound() throws Exception {
        startToMainMenu();
        Recorder recorder = new Recorder();
        // The recorder gets the same entry table as the default player, sized first and then
        // filled entry by entry, so it can play each id it is asked for.
        recorder.init(BoardModel.entries.length);
        for (int i = 0; i < BoardModel.entries.length; ++i) {
            recorder.setEntry(i, BoardModel.entries[i]);
        }
        // Installed before the sound menu is opened, so every id from the sound prompt onward is
        // captured.
        JewelQuestCanvas.sound = recorder;
        choose(13);
        awaitSequence(8);
        press(FIRE);
        assertTrue(recorder.enabled);
        press(SOFT_RIGHT);
        awaitSequence(0);
        newGame("2");
        press(FIRE);
        awaitPlay();
        int[] pair = rejectedSwap();
        moveTo(pair[0], pair[1]);
        // FIRE selects the left gem and RIGHT tries to swap it with its neighbour, which
        // rejectedSwap guarantees forms no line.
        press(FIRE, RIGHT);
        awaitPlay();
        moveTo((Integer) get(LevelScreen.class, "hintCol1"), (Integer) get(LevelScreen.class, "hintRow1"));
        int col = (Integer) get(LevelScreen.class, "hintCol2") - (Integer) get(LevelScreen.class, "hintCol1");
        int row = (Integer) get(LevelScreen.class, "hintRow2") - (Integer) get(LevelScreen.class, "hintRow1");
        // The direction follows from the hint's two cells: columns 3 and 4 give col 1, so RIGHT;
        // equal columns with rows 5 and 4 give row -1, so UP.
        press(FIRE, col > 0 ? RIGHT : col < 0 ? LEFT : row > 0 ? DOWN : UP);
        await("match", () -> LevelScreen.score > 0);
        awaitPlay();
        cheat(2011);
        awaitPlay();
        moveToUncollected();
        press(SOFT_LEFT);
        awaitPlay();
        cheat(2013);
        await("time's up", () -> LevelScreen.currentState == -4);
        // the idle sound (3) may come at any time, and a match may set off more matches
        List<Integer> events = new ArrayList<Integer>();
        for (int id : played) {
            // Drops idle ids and collapses runs of the same id, so [2, 3, 2, 1, 1] becomes [2, 1].
            if (id != 3 && (events.isEmpty() || events.get(events.size() - 1) != id)) {
                events.add(id);
            }
        }
        assertEquals("[2, 1, 5, 4, 7, 4, 6, 9]", events.toString());
    }

    /** A gem and its right neighbour that make no line when swapped. */
    static int[] rejectedSwap() throws Exception {
        byte[][] gems = (byte[][]) get(LevelScreen.class, "cellFlags");
        int[][] kinds = new int[8][8];
        for (int col = 0; col < 7; ++col) {
            for (int row = 0; row < 8; ++row) {
                // The copy is rebuilt for every trial, because the previous trial's swap is still
                // written in kinds.
                for (int c = 0; c < 8; ++c) {
                    for (int r = 0; r < 8; ++r) {
                        kinds[c][r] = gems[c][r] & 0x1f;
                    }
                }
                kinds[col][row] = gems[col + 1][row] & 0x1f;
                kinds[col + 1][row] = gems[col][row] & 0x1f;
                // Swapping two gems of the same kind would change nothing, so such pairs are
                // skipped.
                if (kinds[col][row] != kinds[col + 1][row] && !inLine(kinds, col, row) && !inLine(kinds, col + 1, row)) {
                    return new int[] { col, row };
                }
            }
        }
        throw new AssertionError("no rejected swap");
    }

    /**
     * Both counts start at 1 for the cell itself, so one matching gem on each side across already
     * makes 3.
     */
    static boolean inLine(int[][] kinds, int col, int row) {
        int across = 1;
        int down = 1;
        for (int c = col - 1; c >= 0 && kinds[c][row] == kinds[col][row]; --c) {
            ++across;
        }
        for (int c = col + 1; c < 8 && kinds[c][row] == kinds[col][row]; ++c) {
            ++across;
        }
        for (int r = row - 1; r >= 0 && kinds[col][r] == kinds[col][row]; --r) {
            ++down;
        }
        for (int r = row + 1; r < 8 && kinds[col][r] == kinds[col][row]; ++r) {
            ++down;
        }
        return across >= 3 || down >= 3;
    }
}
