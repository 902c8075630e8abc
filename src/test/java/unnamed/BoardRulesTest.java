/*
 * Tests the board rules of LevelScreen by bringing the running game into play once, stopping its
 * thread, and then calling LevelScreen's members, private ones included, by name through the get,
 * set and call helpers. Every test starts from the fixed 8x8 board and reset statics that board()
 * sets up. Gems and cell types are indexed [col][row]. Tests write gem kinds and flag bits
 * straight into LevelScreen's own arrays, run one rule, and check the board, score and state it
 * leaves. The tests share the stopped game's static state, so stopInPlay must run before any of
 * them.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Game.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of play, run on a level of the real game with its loop stopped. */
public class BoardRulesTest {
    static LevelScreen level;
    static byte[][] gems;
    static byte[][] cells;

    /**
     * The thread is stopped and then given 200 ms, so that no frame update runs while the tests
     * change the board and statics. The cast needs awaitPlay to leave a LevelScreen as the current
     * screen.
     */
    @BeforeClass
    public static void stopInPlay() throws Exception {
        startToMainMenu();
        newGame("2");
        press(FIRE);
        awaitPlay();
        level = (LevelScreen) JewelQuestCanvas.currentScreen;
        JewelQuestCanvas.stopThread();
        Thread.sleep(200);
    }

    /** A board with no line and no special cell; rows of gem kinds, '.' for no gem. */
    @Before
    public void board() throws Exception {
        // Rows alternate 1234 and 3412, so no three equal kinds stand in a row or column, and
        // every later line is one the test makes itself.
        setBoard("12341234", "34123412", "12341234", "34123412", "12341234", "34123412", "12341234", "34123412");
        LevelScreen.score = 0;
        // 50000 is the first extra-life goal, which the addScore test relies on.
        LevelScreen.scoreGoal = 50000;
        LevelScreen.livesLeft = 3;
        LevelScreen.worldIndex = 0;
        LevelScreen.collectedGems = 0;
        LevelScreen.matchHappened = false;
        set(LevelScreen.class, "comboCount", 0);
    }

    static void setBoard(String... rows) throws Exception {
        // The arrays are fetched again on each call so that the test works on the ones LevelScreen
        // uses now. Row strings run top to bottom: '.' gives 0 (no gem), 'A' gives kind 10, and a
        // digit gives its own value. Every cell gets type 1.
        gems = (byte[][]) get(LevelScreen.class, "cellFlags");
        cells = (byte[][]) get(LevelScreen.class, "cellTypes");
        for (int row = 0; row < 8; ++row) {
            for (int col = 0; col < 8; ++col) {
                char c = rows[row].charAt(col);
                gems[col][row] = (byte) (c == '.' ? 0 : c == 'A' ? 10 : c - '0');
                cells[col][row] = 1;
            }
        }
        // Called after the cells change so that LevelScreen's data derived from them matches the
        // new board.
        call(LevelScreen.class, "updateColumnBounds");
    }

    static boolean collect() throws Exception {
        boolean matched = (Boolean) call(level, "collectMatches");
        // cellFlags is read again after the pass, so gems always points at the board that
        // collectMatches left.
        gems = (byte[][]) get(LevelScreen.class, "cellFlags");
        return matched;
    }

    @Test
    public void aLineClearsItsGemsTurnsItsTilesGoldAndScoresWithTheCombo() throws Exception {
        // Kind 5 in columns 0-2 of the bottom row makes a line. Column 3 there holds 2, so (3,7)
        // is not in it.
        gems[0][7] = gems[1][7] = gems[2][7] = 5;
        assertTrue((Boolean) call(LevelScreen.class, "hasLineMatch", 1, 7));
        assertFalse((Boolean) call(LevelScreen.class, "hasLineMatch", 3, 7));
        assertTrue(collect());
        for (int col = 0; col < 3; ++col) {
            assertEquals(0, gems[col][7]);
            assertTrue((cells[col][7] & 0x80) != 0);
        }
        assertEquals(3, LevelScreen.collectedGems);
        // The score reads as 50 per gem plus 3 times the combo count: 150 + 3 on the first pass,
        // then 150 + 3*2 on the second.
        assertEquals(3 * 50 + 3, LevelScreen.score);
        // a second line in the next pass counts the combo up
        gems[5][0] = gems[5][1] = gems[5][2] = 5;
        assertTrue(collect());
        assertEquals(2, get(LevelScreen.class, "comboCount"));
        assertEquals(153 + 150 + 3 * 2, LevelScreen.score);
        // a pass with no line ends the combo
        assertFalse(collect());
        assertEquals(0, get(LevelScreen.class, "comboCount"));
    }

    @Test
    public void gravityDropsTheColumnAndRefillsItsTop() throws Exception {
        byte top = gems[0][0];
        // With two holes at the bottom of column 0, the first pass moves gems and the second finds
        // nothing left to move. The old top gem ends two rows lower, at row 2.
        gems[0][6] = gems[0][7] = 0;
        assertTrue((Boolean) call(level, "applyGravity"));
        assertFalse((Boolean) call(level, "applyGravity"));
        assertEquals(top, gems[0][2]);
        for (int row = 0; row < 8; ++row) {
            assertTrue(gems[0][row] != 0);
        }
    }

    @Test
    public void aSwapIsKeptWhenItMakesALineAndUndoneWhenNot() throws Exception {
        // Moving the 5 from (2,6) down to (2,7) completes 5,5,5 in row 7, which gives state 6. The
        // mask 0x1f takes the flag bits off and leaves the kind.
        gems[0][7] = gems[1][7] = gems[2][6] = 5;
        call(level, "trySwap", 2, 6, 2, 7);
        assertEquals(6, LevelScreen.currentState);
        assertEquals(5, gems[2][7] & 0x1f);
        // Swapping the 1 and 2 at the top makes no line, so the state is 7 and both cells end with
        // their old kinds.
        call(level, "trySwap", 4, 0, 5, 0);
        assertEquals(7, LevelScreen.currentState);
        assertEquals(1, gems[4][0]);
        assertEquals(2, gems[5][0]);
        // a locked gem does not move
        gems[4][0] |= 0x40;
        call(level, "trySwap", 4, 0, 5, 0);
        assertEquals(2, LevelScreen.currentState);
        assertEquals(1 | 0x40, gems[4][0]);
    }

    @Test
    public void layeredTilesAndLockedGemsTakeExtraMatches() throws Exception {
        // Bit 0x40 is a lock and bit 0x80 a double lock. A match takes one level off each: the
        // lock goes, 0x80 falls to 0x40, the tile of type 2 becomes 1 with 0x40, and only the
        // plain gem clears and counts.
        gems[0][7] = 5 | 0x40;
        gems[1][7] = 5 | (byte) 0x80;
        gems[2][7] = 5;
        cells[3][7] = 2;
        gems[3][7] = 5;
        assertTrue(collect());
        // 0x20 marks a gem found in a line; gravity clears it
        assertEquals(5, gems[0][7] & 0xdf);
        assertEquals(5 | 0x40, gems[1][7] & 0xdf);
        assertEquals(0, gems[2][7]);
        assertEquals(5, gems[3][7] & 0xdf);
        assertEquals(1 | 0x40, cells[3][7]);
        assertEquals(1, LevelScreen.collectedGems);
        // A tile under a locked gem does not turn gold.
        assertEquals(0, cells[0][7] & 0x80);
    }

    @Test
    public void inALaterWorldATileTurnsSilverThenGold() throws Exception {
        LevelScreen.worldIndex = 1;
        gems[0][7] = gems[1][7] = gems[2][7] = 5;
        assertTrue(collect());
        // In this cells array 0x20 marks silver. In world 1 the first match gives silver and
        // scores 25 per gem plus 3, and a second match adds gold (0x80).
        assertEquals(0x20, cells[0][7] & 0xa0);
        assertEquals(3 * 25 + 3, LevelScreen.score);
        gems[0][7] = gems[1][7] = gems[2][7] = 5;
        collect();
        assertEquals(0xa0, cells[0][7] & 0xa0);
    }

    @Test
    public void theCursedGemCostsPointsAndUndoesAGoldTileAndLeavesAtTheBottom() throws Exception {
        // Kinds 10 and 12 on the bottom row leave the board on a pass with no line, and the score
        // stays at 0.
        gems[4][7] = 10;
        gems[5][7] = 12;
        collect();
        assertEquals(0, gems[4][7]);
        assertEquals(0, gems[5][7]);
        assertEquals(0, LevelScreen.score);
        LevelScreen.score = 500;
        cells[0][6] |= 0xa0;
        gems[0][6] = gems[1][6] = gems[2][6] = 10;
        collect();
        assertEquals(0, cells[0][6] & 0xa0);
        assertEquals(0x10, cells[0][6] & 0x10);
        // A line of kind 10 on a gold tile takes away its 0x80 and 0x20, sets 0x10, and costs 75
        // per gem: 500 - 225 = 275.
        assertEquals(500 - 3 * 75, LevelScreen.score);
    }

    @Test
    public void everyFiftyThousandPointsGiveALifeAndTheScoreNeverGoesNegative() {
        // 49999 is just short of the 50000 goal. One more point reaches it, adds a life and moves
        // the goal to 100000. A drop of 80000 stops the score at 0.
        LevelScreen.addScore(49999);
        assertEquals(3, LevelScreen.livesLeft);
        LevelScreen.addScore(1);
        assertEquals(4, LevelScreen.livesLeft);
        assertEquals(100000, LevelScreen.scoreGoal);
        LevelScreen.addScore(-80000);
        assertEquals(0, LevelScreen.score);
    }

    @Test
    public void theBoardIsClearedWhenEveryTileIsGold() throws Exception {
        assertFalse((Boolean) call(LevelScreen.class, "isBoardCleared"));
        for (byte[] column : cells) {
            for (int row = 0; row < 8; ++row) {
                column[row] |= 0x80;
            }
        }
        // A cell of type 0 holds no tile and does not stop the clear.
        cells[7][7] = 0;
        assertTrue((Boolean) call(LevelScreen.class, "isBoardCleared"));
    }

    @Test
    public void aBoardWithNoMoveIsStuckUnlessAPowerIsLeft() throws Exception {
        // Pairs 1,2 and 3,4 alternate along every row and column, so no single swap can make a
        // line.
        setBoard("12121212", "34343434", "12121212", "34343434", "12121212", "34343434", "12121212", "34343434");
        LevelScreen.hintsLeft = 0;
        assertFalse((Boolean) call(LevelScreen.class, "findMove"));
        LevelScreen.hintsLeft = 1;
        assertTrue((Boolean) call(LevelScreen.class, "findMove"));
        assertTrue(LevelScreen.hintMode);
        LevelScreen.hintsLeft = 0;
        // These two 2s make a move: swapping (2,0) with (2,1) gives 2,2,2 along the top row.
        gems[1][0] = 2;
        gems[2][1] = 2;
        assertTrue((Boolean) call(LevelScreen.class, "findMove"));
        assertFalse(LevelScreen.hintMode);
    }

    @Test
    public void aClearedLevelGivesTheTimeBonusAndMovesOnThroughTheWorlds() throws Exception {
        LevelScreen.firstWorld = true;
        LevelScreen.secondWorld = false;
        LevelScreen.levelIndex = 3;
        int total = (Integer) get(LevelScreen.class, "totalTime");
        set(LevelScreen.class, "timeLeft", total / 2);
        call(level, "nextLevelStep");
        assertEquals(4, LevelScreen.levelIndex);
        assertEquals(-3, LevelScreen.currentState);
        assertEquals(5000, LevelScreen.score);
        assertEquals(3, LevelScreen.maxLevelReached);
        // Level 24 is the last of 25 in a world. In the first world it leads to world 1, level 0;
        // in world 1 it leads back to world 0 as the second world, with the bonus done.
        LevelScreen.levelIndex = 24;
        call(level, "nextLevelStep");
        assertEquals(1, LevelScreen.worldIndex);
        assertEquals(0, LevelScreen.levelIndex);
        assertTrue(LevelScreen.worldStart);
        assertEquals(24, LevelScreen.maxLevelReached);
        LevelScreen.levelIndex = 24;
        call(level, "nextLevelStep");
        assertEquals(0, LevelScreen.worldIndex);
        assertTrue(LevelScreen.secondWorld);
        assertTrue(LevelScreen.bonusDone);
    }

    @Test
    public void aLostLevelTakesALifeAndSaysWhy() throws Exception {
        // Reason 0 shows message 127 and reason 1 shows message 128. Each failure costs one life
        // and sets state -4.
        call(LevelScreen.class, "onLevelFail", 0);
        assertEquals(2, LevelScreen.livesLeft);
        assertEquals(127, get(LevelScreen.class, "messageId"));
        assertEquals(-4, LevelScreen.currentState);
        call(LevelScreen.class, "onLevelFail", 1);
        assertEquals(1, LevelScreen.livesLeft);
        assertEquals(128, get(LevelScreen.class, "messageId"));
    }

    @Test
    public void everyLevelFileGivesAPlayableBoard() throws Exception {
        LevelScreen.bonusDone = false;
        // n 0-24 loads the first world's levels, and n 25-29 loads levels 0-4 of the second world
        // with worldIndex 2.
        for (int n = 0; n < 30; ++n) {
            LevelScreen.secondWorld = n >= 25;
            LevelScreen.worldIndex = n >= 25 ? 2 : 0;
            LevelScreen.levelIndex = n % 25;
            call(LevelScreen.class, "startLevel", n % 25);
            assertEquals(0, LevelScreen.currentState);
            assertTrue((Integer) get(LevelScreen.class, "totalTime") > 0);
            int kinds = (Integer) get(LevelScreen.class, "gemKinds");
            assertTrue(kinds >= 1 && kinds <= 5);
            assertTrue((Boolean) call(LevelScreen.class, "findMove"));
        }
        LevelScreen.secondWorld = false;
        // a first fill with no move is filled again: new gems, not old and new merged, and the
        // level's locks stay
        LevelScreen.worldIndex = 0;
        LevelScreen.levelIndex = 11;
        LevelScreen.shuffleRequested = true;
        call(LevelScreen.class, "startLevel", 11);
        assertFalse(LevelScreen.shuffleRequested);
        gems = (byte[][]) get(LevelScreen.class, "cellFlags");
        // Counts gems with either lock bit (0x40 or 0x80). Level 11 is expected to have exactly
        // two.
        int locks = 0;
        for (byte[] column : gems) {
            for (byte gem : column) {
                int kind = gem & 0x1f;
                assertTrue("kind " + kind, kind <= 5 || kind == 10 || kind == 12);
                locks += (gem & 0xc0) != 0 ? 1 : 0;
            }
        }
        assertEquals(2, locks);
    }
}
