/*
 * Runs one level of an eight-by-eight match-three board: update advances a state machine once per
 * tick and paint redraws only what changed. startLevel reads a level's cell bytes from a resource,
 * fillBoard seeds gems with no ready-made runs of three, and findMove checks that a move exists. A
 * swap goes through trySwap into the swap animation states 6 to 8, then state 3 calls
 * collectMatches, state 5 plays the removal animation, and state 2 lets applyGravity drop and
 * spawn gems until the board settles back into state 3 and finally the idle state 0. Negative
 * states cover the text screens, the stage map, the level-complete tally, the failure screen and
 * the high-score dialog. Most state is static and shared with JewelQuestCanvas, KeyCanvas and
 * SequenceScreen, and every state change goes through setState, which does each state's entry
 * work.
 */
package unnamed;

import com.iplay.jewelq2.JewelQuest2;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class LevelScreen implements GameScreen {
    /**
     * Counts 0 to 19 in the -3 and -4 overlays; the continue prompt is drawn only while it is
     * above 10, so it shows for 9 of every 20 frames.
     */
    private int animCounter = 0;
    /**
     * Eight records of ten entries read by findMove. For record k at offset k * 10, the first two
     * entries bound how far the pattern reaches in columns and rows, and the remaining eight are
     * column and row offsets of four cells. findMove also reads each record transposed, swapping
     * the column and row offsets, so one record covers both orientations.
     */
    private static byte[] patternOffsets =
            {3, 0, 0, 0, 1, 0, 2, 0, 3, 0, 3, 0, 3, 0, 2, 0,
                1, 0, 0, 0, 2, 1, 2, 1, 2, 0, 0, 0, 1, 0, 2, 1, 1, 1, 1, 0, 0, 0, 2, 0, 2,
                1, 0, 1, 0, 0, 1, 0, 2, 0, 2, 1, 0, 0, 0, 1, 1, 1, 2, 1, 2, 1, 1, 0, 1, 1,
                0, 1, 2, 1, 2, 1, 2, 0, 2, 1, 0, 1, 1, 1};
    /**
     * Count of ordinary gem kinds read from the level header; randomGem picks ordinary kinds in
     * 1..gemKinds.
     */
    private static int gemKinds;
    /**
     * Pixel size of one board cell, taken from the height of the kind-1 tile image in loadLevel;
     * every board coordinate is boardX or boardY plus an index times this.
     */
    private static int cellSize;
    private static int cellHalf;
    /**
     * Multiplies the cursor image width to shift that image left when it is drawn. update advances
     * any value from 1 up to 3 and leaves 0 and 3 alone, and fire only starts a selection while it
     * is 0.
     */
    private static int slideOffset;
    /**
     * Cursor cell. selectCell copies the old value into prevCursorCol and prevCursorRow before
     * changing it, so drawEdges can repaint the cells the cursor image covered before.
     */
    private static int cursorCol;
    private static int cursorRow;
    private static int prevCursorCol;
    private static int prevCursorRow;
    /**
     * Asks paint to repaint the cells around the previous cursor through drawEdges; set by
     * selectCell, by a moving slideOffset, by the hint key and by every full repaint.
     */
    private static boolean needsRedraw;
    private static int boardCols;
    private static int boardRows;
    /**
     * Y where the board area ends. It is at least the board's pixel height and is pushed down so
     * that strip image 44 ends at the screen bottom; backgrounds at or below it draw that strip
     * instead of the tile.
     */
    public static int boardBottomY;
    /**
     * Third level-header byte. Its low nibble is the chance out of 128 that randomGem spawns kind
     * 10 once more than 25 cells are collected.
     */
    private static int bonusPower;
    public static boolean secondWorld;
    public static boolean firstWorld = true;
    public static boolean hardMode = false;
    /**
     * Set on entering state 2 and cleared when applyGravity reports the board settled; while set,
     * update keeps running gravity in any non-negative state.
     */
    private static boolean awaitingMatch = false;
    /**
     * True after fire picks a gem. The next direction press tries a swap, fire again cancels it,
     * and a gem falling into the cursor cell cancels it too.
     */
    private static boolean selecting = false;
    /**
     * The countdown only runs once the player has tried a swap in this level; startLevel and
     * loadLevel clear it.
     */
    private static boolean moveMade = false;
    /**
     * Zero and positive values are board play states, negative ones are full-screen phases;
     * setState does the entry work and update the per-tick work for each.
     */
    public static int currentState;
    /**
     * State the high-score dialog (-8) moves to once it is confirmed.
     */
    public static int nextState;
    /**
     * True while a scrolling hint box from showHint is up. update then only scrolls the text until
     * it finishes, and paint shows the text instead of the board overlays.
     */
    public static boolean dialogOpen;
    /**
     * The two cells of the move found by findMove; drawSelectionMarks flashes a marker over both.
     */
    private static int hintCol1;
    private static int hintRow1;
    private static int hintCol2;
    private static int hintRow2;
    /**
     * Counts down once per painted board frame. At 0 in state 0 a sound plays, from 0 to -9 the
     * hint markers animate, and drawSelectionMarks puts it back to 120 at -10, so the hint repeats
     * about every 130 frames.
     */
    private static int introTimer;
    /**
     * Pixel position of cell (0, 0), set by startLevel.
     */
    private static int boardX;
    private static int boardY;
    /**
     * Top-left cell of the pair being swapped; swapHorizontal says whether the partner is to its
     * right or below it.
     */
    private static int swapCol;
    private static int swapRow;
    private static boolean swapHorizontal;
    /**
     * Gem bytes drawn during a swap animation: swapTileA is the gem that ends in the top-left
     * cell, swapTileB the one that ends in the partner cell. State 7 exchanges them so the same
     * drawing code plays the move back.
     */
    private static int swapTileB;
    private static int swapTileA;
    /**
     * Reset to 0 after each gravity step, so it is back at 0 by the time paint reads it in
     * drawColumn.
     */
    private static int animTimer;
    /**
     * Maps a gem kind, the low five bits of a gem byte, to an index into JewelQuestCanvas.images.
     */
    private static int[] tileImageIds =
            {0, 13, 14, 15, 16, 17, 0, 0, 0, 0, 11, 0, 12};
    /**
     * String id of the failure reason shown in state -4, set by onLevelFail.
     */
    private static int messageId;
    /**
     * Gem layer of the board, indexed [col][row]. The low five bits are the gem kind, 0 meaning
     * empty; 0x20 marks a gem that hasLineMatch found in a run or that is still falling; 0x40 and
     * 0x80 are two lock levels. Locked gems can't be picked or swapped, and each match peels 0x80
     * down to 0x40 and then removes 0x40.
     */
    private static byte[][] cellFlags;
    /**
     * Second buffer for cellFlags. collectMatches writes the next board here, then swaps the two.
     */
    private static byte[][] pendingFlags;
    /**
     * Cell layer, indexed [col][row]. The low three bits hold 0 for a hole, 1 for an open cell,
     * and above 1 a cover count that collectMatches lowers by one per match; 0x08 picks image 39
     * over 7 for that cover. 0x80 marks a collected cell, 0x20 is set by a first hit in worlds
     * above 0 and together with 0x80 by markCollected, and 0x10 and 0x40 are animation marks
     * cleared when state 5 ends.
     */
    private static byte[][] cellTypes;
    /**
     * Topmost and bottommost non-hole row of each column, or -1 for a column of holes.
     * applyGravity spawns at the top, and kinds 10 and 12 are removed when they reach the bottom.
     */
    private static int[] columnTop;
    private static int[] columnBottom;
    /**
     * Number of non-zero cell bytes in the loaded level.
     */
    private static int tileCount;
    /**
     * Cells marked collected in this level; past 25 it lets randomGem spawn kind 10.
     */
    public static int collectedGems;
    /**
     * Cells to repaint on the next partial redraw. drawColumn clears each cell it draws, and cells
     * that are still animating set themselves again.
     */
    private static boolean[][] dirtyCells;
    /**
     * Despite its name, when set the next paint draws the green double outline around the cursor
     * cell and clears the flag.
     */
    private static boolean showScoreText;
    /**
     * Last score turned into scoreText; -1 forces a rebuild, which every full repaint does.
     */
    private static int cachedScore = -1;
    /**
     * Width of the score text drawn last time; drawScore clears the wider of the old and new
     * widths so a shorter number leaves no digits behind.
     */
    private static int cachedScoreWidth = -1;
    /**
     * Chain bonus within one cascade: each scoring pass adds the number of cells it affected minus
     * two, capped at 10, and a pass that affects nothing sets it back to 0.
     */
    private static int comboCount = 0;
    private StringBuffer scoreText = new StringBuffer();
    /**
     * Time bonus of the finished level; displayScore counts up to it during the -3 tally.
     */
    private static int targetScore = 0;
    private static int displayScore = 0;
    private StringBuffer bonusText = new StringBuffer();
    /**
     * Per-cell points shown as rising numbers after a scoring pass; -1 means nothing to show.
     */
    private static byte[][] popupValues;
    /**
     * Frames left for the point popups; collectMatches sets 5 and each drawn frame lifts the
     * numbers one pixel.
     */
    private static int popupFrames;
    private StringBuffer popupText = new StringBuffer();
    private static int cachedPopupValue = -1;
    private static int cachedPopupWidth = -1;
    private StringBuffer infoText = new StringBuffer();
    private StringBuffer menuText = new StringBuffer();
    /**
     * Level countdown in ticks. It drops by one per update once moveMade is set, and going below 0
     * fails the level.
     */
    private static int timeLeft;
    /**
     * Starting time: the level's second header byte times 720, plus 1440 in worlds above 0.
     */
    private static int totalTime;
    /**
     * Frames before a held cursor key may move again; while non-zero the -3 and -4 screens ignore
     * keys. moveCursor sets it to 0 whenever no key is held.
     */
    private static int inputCooldown;
    /**
     * Blink timing for the stage map: frameTimer counts up to blinkPeriod, each wrap flips
     * blinkOn, and every fourth flip shortens blinkPeriod by one until it goes negative and the
     * overlay stays on.
     */
    public static int frameTimer = 0;
    public static int blinkPeriod = 4;
    public static int blinkStep = 0;
    public static boolean blinkOn = false;
    /**
     * Score at which addScore gives an extra life; it rises by 50000 each time one is given.
     */
    public static int scoreGoal = 0;
    /**
     * While set, keys on the -3 and -4 screens are ignored and the -4 screen leaves out string
     * 122.
     */
    public static boolean noMovesShown;
    /**
     * Picks the layout: a board with a horizontal time bar under it and the score in a bottom
     * corner, or a board with a vertical bar at the right edge and the score centred at the
     * bottom.
     */
    private static boolean wideLayout;
    /**
     * Stops the countdown while set.
     */
    public static boolean timerFrozen = false;
    /**
     * One-shot flag that makes the next isBoardCleared report success.
     */
    public static boolean needsShuffle = false;
    /**
     * One-shot flag that makes the next findMove report no move, which ends the level as stuck.
     */
    public static boolean shuffleRequested = false;
    /**
     * Frames left on the message drawn after an extra life; addScore sets 18.
     */
    private static int bonusFlashFrames = 0;
    /**
     * String id of the text shown in state -1, or -1 for none; chosen per level from
     * levelHeaderIds.
     */
    private static int headerImageId = 152;
    /**
     * String id drawn with a colon above the state -1 text, or -1 for none.
     */
    private static int headerOverlayId = 149;
    /**
     * True until every image is in; meanwhile update only loads and paint only draws the loading
     * screen.
     */
    private static boolean loading = true;
    /**
     * In state -8, asks update to lay out the dialog text once; dialogShown then switches paint to
     * drawing that text instead of the name list.
     */
    public static boolean dialogActive;
    public static boolean dialogShown = false;
    /**
     * Image index of the tiled background, -1 for the gradient, or 49 and above for plain black.
     */
    public static int backgroundId = 0;
    /**
     * Stage-map image for the current group of five levels; frameOverlayId is the overlay revealed
     * over it level by level.
     */
    public static int frameImageId = 20;
    public static int frameOverlayId = 21;
    /**
     * Hints the player holds: the hint key spends one to remove a gem, findMove counts any as a
     * move, and matching a kind-12 gem adds one.
     */
    public static int hintsLeft;
    public StringBuffer comboText = new StringBuffer();
    /**
     * Set when a kind-12 gem is matched; the next entry to state 2 shows hint text 0 and adds a
     * hint.
     */
    public static boolean pendingBonus = false;
    /**
     * Set when a swap targets an empty open cell; state 3 then plays the removal step even without
     * a match.
     */
    public static boolean matchHappened = false;
    /**
     * Set by findMove when the only way on is spending a hint; the marker then flashes over the
     * hint count instead of on the board.
     */
    public static boolean hintMode = false;
    /**
     * Level within the current world, 0-based; with worldIndex it indexes the header tables as
     * worldIndex * 25 + levelIndex.
     */
    public static int levelIndex = 0;
    /**
     * Set when the first world ends so that, after the world-end text, a second text for the new
     * level is shown.
     */
    public static boolean worldStart = false;
    /**
     * Set when the last world ends; startLevel then goes to the results screen instead of a board.
     */
    public static boolean bonusDone = false;
    public static boolean bonusShown = false;
    /**
     * Furthest level and world recorded by recordBest; saveProgress turns them into the
     * level-select limits.
     */
    public static int maxLevelReached = 0;
    public static int worldIndex = 0;
    public static int maxWorld = 0;
    /**
     * One is lost per failed level and one gained per score goal; at 0 the next failure screen
     * leads to game over.
     */
    public static int livesLeft = 3;
    public static int score = 0;
    /**
     * RGB start and end colours of the gradient background; initScale spreads the difference over
     * 25 stripes.
     */
    public static final int[] gradientFrom = {178, 0, 29};
    public static final int[] gradientTo = {251, 181, 7};
    /**
     * Per-stripe colour change in 16.16 fixed point, with stripeHeight the stripe height in
     * pixels, all set by initScale.
     */
    public static int gradStepR;
    public static int gradStepG;
    public static int gradStepB;
    public static int stripeHeight;
    /**
     * Set while loading from the language index: 0 for indices 0 and 1, otherwise one less than
     * the index.
     */
    public static int tickDelay = 1;
    /**
     * Handed to SequenceScreen.currentStep by saveProgress.
     */
    public static int lastChoice = 0;
    /**
     * Makes the next entry to state 5 silent; that entry clears it.
     */
    private static boolean awardShown = false;
    
    /**
     * Counts update calls.
     */
    public int frameCount = 0;
    
    public static final int[] emptyImageSlots =
            {49, 49, 49, 49, 49};
    public static final int[] unusedSlots =
            {49, 49, 49, 49, 49};
    /**
     * Background image per group of five levels, indexed worldIndex * 5 + levelIndex / 5.
     */
    public static final int[] backgroundIds =
            {0, 1, 2, 3, 4, 0, 1, 2, 3, 4, 4};
    /**
     * Stage-map images, one per group of five levels; frameOverlayIds holds the matching overlays.
     */
    public static final int[] frameImageIds =
            {20, 22, 24, 26, 28};
    public static final int[] frameOverlayIds =
            {21, 23, 25, 27, 29};
    
    /**
     * String id of the text shown before each level, indexed worldIndex * 25 + levelIndex over 55
     * entries.
     */
    public static final int[] levelHeaderIds =
            {152, 153, 154, 155, 156, 157, 158, 159, 160, 161, 162, 163, 164, 165,
                166, 167, 168, 169, 170, 171, 172, 173, 174, 175, 176, 177, 178, 179,
                180, 181, 182, 183, 184, 185, 186, 187, 188, 189, 190, 191, 192, 193,
                194, 195, 196, 197, 198, 199, 200, 201, 202, 203, 204, 205, 206};
    /**
     * Label string id drawn above each level's text, on the same index; -1 draws no label.
     */
    public static final int[] worldTitleIds =
            {149, 149, 149, 149, 149, 149, 149, 149, 149, 149, 149, 149, 149, 149,
                149, 149, 149, 149, 149, 149, 149, 149, 149, 149, 149, -1, 150, 150,
                150, 150, 150, 150, 150, 150, 150, 151, 151, 151, 151, 151, 150, 150,
                149, 149, 149, 151, 149, 149, 151, 149, -1, -1, -1, -1, -1};
    /**
     * Text shown at the end of each world, indexed by worldIndex; a -1 entry makes the stage map
     * go straight into the level.
     */
    public static final int[] hintMessageIds =
            {214, 216, -1};
    /**
     * One bit per hint text. showHint clears a bit on first use, so each hint shows at most once
     * while the mask keeps that bit cleared.
     */
    public static int hintMask = 255;
    /**
     * String id for each hint index passed to showHint.
     */
    public static final int[] dummyHintIds =
            {207, 208, 209, 210, 211, 212, 213, 215};
    /**
     * When false, the score, the hint count and the point popups are not drawn.
     */
    public static boolean showScoreTextFlag = true;
    
    /**
     * Queues the images listed in /seq.bin when they are not all loaded and starts the loading
     * phase, so the first update calls go to image loading and loadLevel only runs after it.
     */
    public LevelScreen() {
        firstWorld = true;
        short[] shorts;
        if(!JewelQuestCanvas.areImagesLoaded(shorts = JewelQuestCanvas.loadShortsFromResource("/seq.bin", 33)))
        {
            JewelQuestCanvas.loadingScreen = true;
            JewelQuestCanvas.setImageList(shorts);
        }
        loading = true;
        return;
    }
    
    /**
     * Runs once loading ends. It measures the cell size, allocates the 8 by 8 board arrays, picks
     * the level's header texts, and then opens the stage map (-5) or the level text (-1) when
     * firstWorld is set, or starts the level at once otherwise.
     */
    private static void loadLevel() {
        // The kind-1 tile image sets the cell size, so every board measure follows that image's
        // height.
        cellSize = JewelQuestCanvas.images[tileImageIds[1]].getHeight();
        cellHalf = cellSize >> 1;
        slideOffset = 0;
        inputCooldown = 0;
        pendingFlags = new byte[8][];
        cellFlags = new byte[8][];
        cellTypes = new byte[8][];
        dirtyCells = new boolean[8][];
        popupValues = new byte[8][];
        columnTop = new int[8];
        columnBottom = new int[8];
        for(int col = 0; col < 8;col++)
        {
            pendingFlags[col] = new byte[8];
            cellFlags[col] = new byte[8];
            cellTypes[col] = new byte[8];
            dirtyCells[col] = new boolean[8];
            popupValues[col] = new byte[8];
        }
        dialogOpen = false;
        moveMade = false;
        worldStart = false;
        bonusDone = false;
        bonusShown = false;
        wideLayout = true;
        // Example: worldIndex 1 and levelIndex 3 give entry 28, header 180 and label 150.
        headerImageId = levelHeaderIds[worldIndex * 25 + levelIndex];
        headerOverlayId = worldTitleIds[worldIndex * 25 + levelIndex];
        // With JewelQuest2.demo set, levels past the first show string 218 and no label.
        if(levelIndex >= 1 && JewelQuest2.demo)
        {
            headerImageId = 218;
            headerOverlayId = -1;
        }
        // Hard mode goes to the stage map with its overlay shown steadily; otherwise the level's
        // text comes first.
        if(firstWorld)
        {
            if(hardMode)
            {
                setState(-5);
                return;
            } else
            {
                setState(-1);
                return;
            }
        } else
        {
            noMovesShown = false;
            startLevel(levelIndex);
            collectedGems = 0;
            return;
        }
    }
    
    /**
     * Enters newState and does its one-time setup: timers, sounds, text layout and soft keys.
     * States at or below 0 force a full repaint, and cases -69 and -9 hand control to
     * SequenceScreen and return before the soft-key update at the end.
     */
    public static void setState(int newState) {
        JewelQuestCanvas.wasVisible = true;
        currentState = newState;
        if(currentState <= 0)
            JewelQuestCanvas.repaintNeeded = true;
        switch(currentState)
        {
        case 0: // '\0'
            // Restarts the hint-marker delay in the idle state.
            introTimer = 120;
            break;

        case 1: // '\001'
            JewelQuestCanvas.sound.playSound(2);
            showScoreText = true;
            break;

        case 2: // '\002'
            // Runs when the removal animation hands over to gravity, so the text for a matched
            // kind-12 gem opens after that gem has gone.
            if(pendingBonus)
            {
                showHint(0);
                hintsLeft++;
                pendingBonus = false;
            }
            // animTimer 0 and awaitingMatch true make update run applyGravity each tick until the
            // board settles.
            animTimer = 0;
            awaitingMatch = true;
            introTimer = 120;
            JewelQuestCanvas.repaintNeeded = true;
            break;

        case 3: // '\003'
            break;

        case 4: // '\004'
            break;

        case 5: // '\005'
            // A swap into an empty cell sets awardShown first, so that path plays no sound.
            if(!awardShown)
                JewelQuestCanvas.sound.playSound(4);
            awardShown = false;
            // fall through

        case 6: // '\006'
        case 7: // '\007'
            // animStep counts the three frames of the removal or swap animation.
            animStep = 0;
            break;

        case 8: // '\b'
            JewelQuestCanvas.sound.playSound(5);
            animStep = 0;
            break;

        case -1: 
        {
            // The header text is laid out in a scrolling box and update waits for the scroll to
            // finish. Example: a 176-pixel screen gives a box at x 1 that is 174 pixels wide.
            JewelQuestCanvas.wasVisible = false;
            SequenceScreen.textBuffer.setLength(0);
            SequenceScreen.textBuffer.append(JewelQuestCanvas.activeFont.getString(headerImageId));
            JewelQuestCanvas.drawTextWithFont(JewelQuestCanvas.activeFont, (JewelQuestCanvas.screenWidth >> 4) - 10, 25, (JewelQuestCanvas.screenWidth - (JewelQuestCanvas.screenWidth >> 4 << 1)) + 20, JewelQuestCanvas.screenHeight - 25 - JewelQuestCanvas.mainFont.lineHeight, SequenceScreen.textBuffer, true, false, true);
        }
        break;

        case -69: 
        {
           // Hands over to SequenceScreen's result and returns before the soft-key update below.
           SequenceScreen.instance.enterResult();
           JewelQuestCanvas.setScreen(SequenceScreen.instance, false);
        }
        return;

        case -9: 
        {
           KeyCanvas.setSoftKey(-1, 1);
           JewelQuestCanvas.wasVisible = false;
           JewelQuestCanvas.repaintNeeded = true;
           // -9 runs SequenceScreen's sequence 29 while paint keeps drawing the board behind it.
           SequenceScreen.instance.changeState(4);
           SequenceScreen.loadSequence(29);
        }
        return;

        case -5:
            
        	frameTimer = 0;
        
        	blinkStep = 0;
        	// Hard mode skips the blink: blinkPeriod -1 makes update keep the overlay on, and no
        	// sound plays.
        	blinkPeriod = hardMode ? -1 : 4;
        	blinkOn = hardMode;
        
        	if(!hardMode)
                JewelQuestCanvas.sound.playSound(10);
        
        	KeyCanvas.setSoftKey(3, 0);
        	break;

        case -4:
        	// -4 is the failure screen; a zero cooldown lets its prompt show and keys work at
        	// once.
        	inputCooldown = 0;
        	hardMode = false;
        
        	JewelQuestCanvas.sound.playSound(9);
        
        	KeyCanvas.setSoftKey(3, 0);
        	break;

        // -3 is the level-complete tally, with its own sound; it clears hardMode and the cooldown
        // like -4.
        case -3:
               inputCooldown = 0;
               hardMode = false;
               JewelQuestCanvas.sound.playSound(1);
               KeyCanvas.setSoftKey(3, 0);
               break;

        case -8: 
        {
           KeyCanvas.setSoftKey(-1, 1);
           JewelQuestCanvas.wasVisible = false;
           JewelQuestCanvas.repaintNeeded = true;
           // -8 is the high-score dialog; both dialog flags are cleared, so paint starts with the
           // name list.
           dialogActive = false;
           dialogShown = false;
        }
        break;
        }
        // Other states get soft key 4 on the right unless it is already there; -1, -8 and an open
        // hint box keep theirs.
        if(currentState != -1 && !dialogOpen && currentState != -8 && KeyCanvas.getSoftKey(1) != 4)
        {
            KeyCanvas.setSoftKey(4, 1);
            JewelQuestCanvas.repaintNeeded = true;
        }
        return;
    }
    
    private static int animStep;
    
    /**
     * Moves the cursor by the held direction keys, skipping holes, and starts a selection on fire.
     * The do-while keeps stepping in the same direction while the landed cell is a hole; on a real
     * cell it sets a 3-frame cooldown for key repeat. With no step taken the loop's test must pass
     * at once, so the cursor must already be on a non-hole cell.
     */
    private static void moveCursor() {
        int col = cursorCol;
        int row = cursorRow;
        // Releasing every key clears the cooldown so a fresh press moves at once.
        if(KeyCanvas.heldKeys(65535) == 0)
            inputCooldown = 0;
        do
        {
            if(KeyCanvas.heldKeys(1) != 0 && inputCooldown == 0)
            {
                row--;
                // Moves wrap around the board edges.
                if(row < 0)
                    row = boardRows - 1;
                // Landing on a hole leaves the cooldown at 0, so the loop steps again straight
                // away.
                inputCooldown = cellTypes[col][row] != 0 ? 3 : 0;
            } else
            if(KeyCanvas.heldKeys(2) != 0 && inputCooldown == 0)
            {
                row++;
                if(row >= boardRows)
                    row = 0;
                inputCooldown = cellTypes[col][row] != 0 ? 3 : 0;
            } else
            if(KeyCanvas.heldKeys(4) != 0 && inputCooldown == 0)
            {
                col--;
                if(col < 0)
                    col = boardCols - 1;
                inputCooldown = cellTypes[col][row] != 0 ? 3 : 0;
            } else
            if(KeyCanvas.heldKeys(8) != 0 && inputCooldown == 0)
            {
                col++;
                if(col >= boardCols)
                    col = 0;
                inputCooldown = cellTypes[col][row] != 0 ? 3 : 0;
            }
        } while(cellTypes[col][row] == 0);
        // selectCell only runs on a real move, so prevCursor keeps marking the last cell that
        // needs repainting.
        if(col != cursorCol || row != cursorRow)
            selectCell(col, row);
        // Fire picks only an open cell whose gem is unlocked and not marked 0x20, so a falling or
        // just-matched gem can't be taken.
        if(KeyCanvas.keysPressed(16) != 0 && (cellTypes[cursorCol][cursorRow] & 7) == 1 && (cellFlags[cursorCol][cursorRow] & 0x40) == 0 && (cellFlags[cursorCol][cursorRow] & 0x80) == 0 && (cellFlags[cursorCol][cursorRow] & 0x20) == 0)
        {
            // An empty cell or a moving cursor image gets the repaint but no selection.
            if(slideOffset == 0 && cellFlags[cursorCol][cursorRow] != 0)
                selecting = true;
            JewelQuestCanvas.repaintNeeded = true;
            KeyCanvas.resetKeys();
        }
        return;
    }
    
    /**
     * One tick of the screen. It first finishes loading, runs any open hint box and handles
     * suspend and soft keys; then, for board states, it ticks the cooldown and clock, takes the
     * hint key, runs gravity and swap input, and last runs the per-state switch. Early returns
     * stop the rest of a tick once the state has changed.
     */
    public final void update() {
	frameCount++;
        if(loading)
        {
            tickDelay = JewelQuestCanvas.languageIndex - (JewelQuestCanvas.languageIndex != 0 ? 1 : 0);
            JewelQuestCanvas.loadNextImage();
            // Groups of five levels share a stage image. Example: levelIndex 7 uses entry (7 - 1)
            // / 5 = 1, images 22 and 23; level 0 uses the first pair.
            if(levelIndex > 0)
            {
                frameImageId = frameImageIds[(levelIndex - 1) / 5];
                frameOverlayId = frameOverlayIds[(levelIndex - 1) / 5];
            } else
            {
                frameImageId = frameImageIds[0];
                frameOverlayId = frameOverlayIds[0];
            }
            // Every other frame image is dropped from the image cache before the chosen pair
            // loads, so only that pair stays cached.
            for(int i = 0; i < frameImageIds.length; i++)
                if(frameImageIds[i] != frameImageId)
                    JewelQuestCanvas.images[frameImageIds[i]] = null;
    
            JewelQuestCanvas.loadImage(frameImageId);
            for(int i = 0; i < frameOverlayIds.length; i++)
                if(frameOverlayIds[i] != frameOverlayId)
                    JewelQuestCanvas.images[frameOverlayIds[i]] = null;
    
            JewelQuestCanvas.loadImage(frameOverlayId);
            // Once no load is pending, either all images are in and the level begins, or the next
            // batch is requested.
            if(!JewelQuestCanvas.imageLoadPending)
                if(JewelQuestCanvas.imagesLoaded)
                {
                    JewelQuestCanvas.fullRedraw = true;
                    loading = false;
                    loadLevel();
                } else
                {
                    JewelQuestCanvas.continueLoading();
                }
            return;
        }
        // While a hint box scrolls nothing else updates, so the clock and animations pause; when
        // the scroll ends, play resumes with soft key 4 restored.
        if(dialogOpen)
        {
            JewelQuestCanvas.scrollText();
            if(JewelQuestCanvas.scrollState == 2)
            {
                dialogOpen = false;
                JewelQuestCanvas.repaintNeeded = true;
                if(KeyCanvas.getSoftKey(1) != 4)
                {
                    KeyCanvas.setSoftKey(4, 1);
                    JewelQuestCanvas.repaintNeeded = true;
                }
                JewelQuestCanvas.wasVisible = true;
            }
            return;
        }
        // While suspended the board does not advance; each tick goes to
        // SequenceScreen.resumeSequence instead.
        if(JewelQuestCanvas.suspended)
        {
            JewelQuestCanvas.repaintNeeded = true;
            SequenceScreen.resumeSequence();
            return;
        }
        // Restores soft key 4 each tick; -9 is left out here as well as -1, -8 and an open hint
        // box.
        if(currentState != -1 && !dialogOpen && currentState != -8 && currentState != -9 && KeyCanvas.getSoftKey(1) != 4)
        {
            KeyCanvas.setSoftKey(4, 1);
            JewelQuestCanvas.repaintNeeded = true;
        }
        switch(currentState)
        {
        // The -5, -4 and -3 screens keep soft key 3 on the left.
        case -5: 
        case -4: 
        case -3: 
                if(KeyCanvas.getSoftKey(0) != 3)
                    { KeyCanvas.setSoftKey(3, 0);}
                break;
        }
        // Key 0x40000 suspends the game except in the text, dialog and sequence states.
        if(KeyCanvas.keysPressed(0x40000) != 0 && currentState != -1 && currentState != -8 && currentState != -9)
        {
            JewelQuestCanvas.suspendGame();
            return;
        }
        if(inputCooldown > 0)
            inputCooldown--;
        // The clock runs only in board states, after the first swap and while not frozen; a value
        // below 0 fails the level with reason 0.
        if(currentState >= 0 && !timerFrozen && moveMade)
            timeLeft--;
        if(currentState >= 0 && timeLeft < 0)
            onLevelFail(0);
        // slideOffset runs 1, 2, 3 and then stops; 0 stays put.
        if(slideOffset != 0 && slideOffset != 3)
        {
            slideOffset++;
            needsRedraw = true;
            JewelQuestCanvas.repaintNeeded = true;
        }
        // The hint key in the idle state removes the gem under the cursor and marks its cell
        // collected, at the cost of one hint. It needs no selection and an open, unlocked, not yet
        // collected cell; state 5 then runs before gravity refills the gap.
        if(KeyCanvas.keysPressed(0x20000) != 0 && currentState == 0 && !selecting && hintsLeft > 0 && (cellTypes[cursorCol][cursorRow] & 7) == 1 && (cellFlags[cursorCol][cursorRow] & 0x40) == 0 && (cellFlags[cursorCol][cursorRow] & 0x80) == 0 && (cellTypes[cursorCol][cursorRow] & 0x80) == 0)
        {
            needsRedraw = true;
            markCollected(cursorCol, cursorRow);
            cellFlags[cursorCol][cursorRow] = 0;
            dirtyCells[cursorCol][cursorRow] = true;
            hintsLeft--;
            JewelQuestCanvas.sound.playSound(7);
            JewelQuestCanvas.repaintNeeded = true;
            setState(5);
            return;
        }
        // Precedence makes this state 2, or any board state while awaitingMatch is set. When a
        // gravity step reports the board settled, state 3 looks for matches.
        if(currentState == 2 || currentState >= 0 && awaitingMatch)
        {
            if(!selecting)
                moveCursor();
            animTimer++;
            // animTimer reaches 1 on every increment from 0, so a gravity step runs each tick.
            if(animTimer >= 1)
            {
                if(!applyGravity())
                {
                    awaitingMatch = false;
                    setState(3);
                }
                animTimer = 0;
            }
        }
        // With a gem selected, a direction tries a swap with the neighbour on that side if there
        // is one; fire drops the selection and goes to state 2, which settles into 3 and then 0.
        if(currentState >= 0 && selecting)
            if(KeyCanvas.keysPressed(1) != 0)
            {
                if(cursorRow > 0)
                    trySwap(cursorCol, cursorRow, cursorCol, cursorRow - 1);
            } else
            if(KeyCanvas.keysPressed(2) != 0)
            {
                if(cursorRow < boardRows - 1)
                    trySwap(cursorCol, cursorRow, cursorCol, cursorRow + 1);
            } else
            if(KeyCanvas.keysPressed(4) != 0)
            {
                if(cursorCol > 0)
                    trySwap(cursorCol, cursorRow, cursorCol - 1, cursorRow);
            } else
            if(KeyCanvas.keysPressed(8) != 0)
            {
                if(cursorCol < boardCols - 1)
                    trySwap(cursorCol, cursorRow, cursorCol + 1, cursorRow);
            } else
            if(KeyCanvas.keysPressed(16) != 0)
            {
                selecting = false;
                setState(2);
                dirtyCells[cursorCol][cursorRow] = true;
            }
        switch(currentState)
        {
        default:
            break;

        // Removal animation: after three ticks the 0x10 and 0x40 cell marks are cleared and
        // gravity fills the gaps.
        case 5: 
            if(!selecting)
                moveCursor();
            animStep++;
            if(animStep >= 3)
            {
                for(int row = 0; row < boardRows; row++)
                    for(int col = 0; col < boardCols; col++)
                        cellTypes[col][row] &= ~0x50;

                setState(2);
                return;
            }
            break;

        // Accepted swap: after three ticks the cursor follows its gem and state 3 resolves
        // matches.
        case 6: 
        	animStep++;
        
        	if(animStep >= 3)
            {
        		swapCells();
                setState(3);
                return;
            }
            break;

        // Rejected swap, outbound half: the board already holds the original gems, so after three
        // ticks the tiles' roles are exchanged and state 8 animates them back.
        case 7:
        	animStep++;
        
        	if(animStep >= 3)
            {
        		swapCells();
        
            	int tmpTile = swapTileB;
                swapTileB = swapTileA;
                swapTileA = tmpTile;
            
        		setState(8);
        		return;
            }
            break;

        // Return half of a rejected swap; swapCells moves the cursor back to where its gem
        // started.
        case 8: 
        	animStep++;
        
        	if(animStep >= 3)
            {
        		swapCells();
                setState(2);
                return;
            }
            break;

        case 0: // '\0'
            // Idle: soft key 133 goes on the left, the cursor moves, and the one-shot flags from
            // JewelQuestCanvas are acted on.
            if(KeyCanvas.getSoftKey(0) != 133)
            {
                KeyCanvas.setSoftKey(133, 0);
                JewelQuestCanvas.repaintNeeded = true;
            }
            if(timeLeft < 0)
                onLevelFail(0);
            if(!selecting)
                moveCursor();
            // cheatUnlockAll sets needsShuffle, so the next time state 3 checks for a cleared
            // board the level counts as won.
            if(JewelQuestCanvas.cheatUnlockAll)
            {
                JewelQuestCanvas.cheatUnlockAll = false;
                needsShuffle = true;
                setState(3);
                return;
            }
            // cheatSkipLevel toggles the frozen clock.
            if(JewelQuestCanvas.cheatSkipLevel)
            {
                JewelQuestCanvas.cheatSkipLevel = false;
                timerFrozen = !timerFrozen;
            }
            // cheatInfiniteLives makes the next findMove fail, so state 3 ends the level with the
            // no-moves failure.
            if(JewelQuestCanvas.cheatInfiniteLives)
            {
                JewelQuestCanvas.cheatInfiniteLives = false;
                shuffleRequested = true;
                setState(3);
            }
            // cheatNoTimer sets the clock to -1, so the next tick fails the level on time.
            if(JewelQuestCanvas.cheatNoTimer)
            {
                JewelQuestCanvas.cheatNoTimer = false;
                timeLeft = -1;
            }
            // cheatMaxScore shows hint text 0 and adds one hint.
            if(JewelQuestCanvas.cheatMaxScore)
            {
                showHint(0);
                JewelQuestCanvas.cheatMaxScore = false;
                hintsLeft++;
                JewelQuestCanvas.repaintNeeded = true;
                return;
            }
            break;

        // Resolve order: matches first (on to state 5), then a pending empty-cell swap, then a
        // cleared board (level won), then the no-moves check (level lost, reason 1), and otherwise
        // back to idle.
        case 3: // '\003'
            if(!selecting)
                moveCursor();
            if(collectMatches())
            {
                if(matchHappened)
                    matchHappened = false;
                setState(5);
                return;
            }
            if(matchHappened)
            {
                awardShown = true;
                matchHappened = false;
                setState(5);
                return;
            }
            if(isBoardCleared())
            {
                nextLevelStep();
                return;
            }
            if(!findMove())
            {
                onLevelFail(1);
                return;
            }
            setState(0);
            return;

        // Text screen: once scrolled, lives at 0 end the game, a pending worldStart shows the new
        // level's text next, and otherwise the level starts.
        case -1: // '\377'
            JewelQuestCanvas.scrollText();
            if(JewelQuestCanvas.scrollState == 2)
            {
                if(livesLeft <= 0)
                {
                    // Outside firstWorld game over goes straight to SequenceScreen with the outro
                    // images queued; in firstWorld a score that places opens the high-score
                    // dialog, which then moves to -69 and the results.
                    if(!firstWorld)
                    {
                        if(!JewelQuestCanvas.areImagesLoaded(SequenceScreen.outroScript))
                        {
                            JewelQuestCanvas.setImageList(SequenceScreen.outroScript);
                            JewelQuestCanvas.loadingScreen = true;
                            SequenceScreen.loading = true;
                        }
                        if(!JewelQuestCanvas.sound.musicOn)
                            JewelQuestCanvas.sound.playMusic(0);
                        JewelQuestCanvas.loadGame();
                        JewelQuestCanvas.setScreen(SequenceScreen.instance, false);
                        SequenceScreen.textShown = false;
                    } else
                    if(JewelQuest2.demo || !saveToSlot(score))
                    {
                        SequenceScreen.instance.enterResult();
                        JewelQuestCanvas.setScreen(SequenceScreen.instance, false);
                    } else
                    {
                        nextState = -69;
                        setState(-8);
                    }
                } else
                if(worldStart)
                {
                    worldStart = false;
                    headerImageId = levelHeaderIds[worldIndex * 25 + levelIndex];
                    headerOverlayId = worldTitleIds[worldIndex * 25 + levelIndex];
                    setState(-1);
                } else
                {
                    noMovesShown = false;
                    startLevel(levelIndex);
                    collectedGems = 0;
                }
                return;
            }
            break;

        case -3: 
            // Tally: each tick moves 400 time ticks into displayScore as 4000000 / totalTime
            // points, matching targetScore = 10000 * timeLeft / totalTime, and within about one
            // step of the end it snaps. Example: totalTime 7200 and timeLeft 3600 give a target of
            // 5000, steps of 555 and a stop threshold of 625, so after 8 ticks displayScore is
            // 4440, then it snaps to 5000 and the clock to 0.
            if(displayScore + 4500000 / totalTime < targetScore)
            {
                if(timeLeft - 400 > 0)
                    timeLeft -= 400;
                else
                    timeLeft = 0;
                displayScore += 4000000 / totalTime;
            } else
            {
                timeLeft = 0;
                displayScore = targetScore;
            } 
                
            // A key after the tally finishes moves on; a key during it only skips the count to the
            // end. The points themselves were already added by nextLevelStep.
            if(KeyCanvas.keysPressed(-1) != 0 && inputCooldown == 0)
            {
                if(noMovesShown)
                    return;
                if(!firstWorld)
                {
                    if(!JewelQuestCanvas.areImagesLoaded(SequenceScreen.outroScript))
                    {
                        JewelQuestCanvas.setImageList(SequenceScreen.outroScript);
                        JewelQuestCanvas.loadingScreen = true;
                        SequenceScreen.loading = true;
                    }
                    if(!JewelQuestCanvas.sound.musicOn)
                        JewelQuestCanvas.sound.playMusic(0);
                    saveProgress();
                    return;
                }
                if(displayScore >= targetScore)
                {
                    // When levelIndex is a multiple of five after nextLevelStep, the score is
                    // offered to the high-score table, and if it places the dialog opens before
                    // the stage map.
                    if(JewelQuest2.demo && levelIndex >= 1)
                    {
                        headerImageId = 218;
                        headerOverlayId = -1;
                        setState(-1);
                    } else
                    if(levelIndex % 5 == 0 && saveToSlot(score))
                    {
                        nextState = -5;
                        setState(-8);
                    } else
                    {
                        setState(-5);
                    }
                    return;
                }
                displayScore = targetScore;
                return;
            }
            break;

        // Failure screen: a key retries the level while lives remain. At 0 lives firstWorld shows
        // game-over text 125 through state -1, whose end handling leads to the high scores or
        // results, and other modes go to saveProgress.
        case -4: 
            if(KeyCanvas.keysPressed(-1) != 0 && inputCooldown == 0)
            {
                if(noMovesShown)
                    return;
                if(livesLeft <= 0)
                {
                    if(!firstWorld)
                    {
                        if(!JewelQuestCanvas.areImagesLoaded(SequenceScreen.outroScript))
                        {
                            JewelQuestCanvas.setImageList(SequenceScreen.outroScript);
                            JewelQuestCanvas.loadingScreen = true;
                            SequenceScreen.loading = true;
                        }
                        if(!JewelQuestCanvas.sound.musicOn)
                            JewelQuestCanvas.sound.playMusic(0);
                        saveProgress();
                    } else
                    {
                        headerImageId = 125;
                        headerOverlayId = -1;
                        setState(-1);
                    }
                } else
                {
                    startLevel(levelIndex);
                }
                return;
            }
            break;

        case -5: 
            // Example run: periods 4, 3, 2, 1 and 0 each last four flips, 16 + 12 + 8 + 4 + 4 = 44
            // ticks, and then blinkOn stays true.
            if(blinkPeriod >= 0)
            {
                frameTimer++;
                if(frameTimer >= blinkPeriod)
                {
                    frameTimer = 0;
                    blinkStep++;
                    if(blinkStep >= 4)
                    {
                        blinkStep = 0;
                        blinkPeriod--;
                    }
                    blinkOn = !blinkOn;
                }
            } else
            {
                blinkOn = true;
            }
            // Fire or key 0x20000 leaves the map: to the level text when there is one, else
            // straight into the level.
            if(KeyCanvas.keysPressed(0x20010) != 0)
            {
                if(headerImageId != -1)
                    setState(-1);
                else
                    startLevel(levelIndex);
                return;
            }
            break;

        case -9: 
            if(JewelQuestCanvas.wasVisible)
                JewelQuestCanvas.wasVisible = false;
            SequenceScreen.instance.updateSequence();
            break;

        case -8: 
            if(JewelQuestCanvas.wasVisible)
                JewelQuestCanvas.wasVisible = false;
            // The dialog text is laid out once inside the fixed box that drawDialog paints.
            if(dialogActive)
            {
                dialogActive = false;
                JewelQuestCanvas.drawText(2, 55, 128, 101, SequenceScreen.textBuffer, false, false, false);
                dialogShown = true;
                return;
            }
            if(KeyCanvas.getSoftKey(0) != 3)
            {
                KeyCanvas.setSoftKey(3, 0);
                JewelQuestCanvas.repaintNeeded = true;
            }
            // Confirming leaves the dialog for the state saved in nextState.
            if(KeyCanvas.keysPressed(0x20010) != 0)
            {
                setState(nextState);
                return;
            }
            break;
        }
        return;
    }
    
    /**
     * Hands control to SequenceScreen with the level-select values: level and world as 1-based
     * numbers, and in slot 2 the highest level allowed. Example: worldIndex 0 with maxWorld 1
     * allows all 25 levels; on the top world it allows maxLevelReached + 1.
     */
    private static void saveProgress() {
        JewelQuestCanvas.setScreen(SequenceScreen.instance, false);
        SequenceScreen.instance.changeState(4);
        SequenceScreen.instance.runCommand(0, 9);
        SequenceScreen.stepValues[0] = levelIndex + 1;
        SequenceScreen.stepValues[3] = worldIndex + 1;
        int[] stepArr;
        int i;
        int j;
        if((SequenceScreen.stepValues[3] == maxWorld + 1))
        {
            stepArr = SequenceScreen.stepValues;
            i = 2;
            j = maxLevelReached + 1;
        } else
        {
            stepArr = SequenceScreen.stepValues;
            i = 2;
            if(SequenceScreen.stepValues[3] < (maxWorld + 1))
                j = 25;
            else
                j = maxLevelReached + 1;
        }
        stepArr[i] = j;
        SequenceScreen.currentStep = lastChoice;
        SequenceScreen.textShown = false;
        JewelQuestCanvas.loadGame();
    }
    
    /**
     * Draws the frame for the current state. Text, map, dialog and sequence states own the whole
     * screen; board states use dirty-cell redraws unless repaintNeeded asks for a full one. Paint
     * also advances introTimer and the popup and flash counters, so those move with drawn frames
     * rather than with update ticks.
     */
    public final void paint(Graphics graphics) {
        if(loading)
        {
            JewelQuestCanvas.drawLoadingScreen(graphics);
            return;
        }
        if(!JewelQuestCanvas.suspended && !dialogOpen)
        {
            // Text screen: black, the scrolled text, and the label with a colon one line above it
            // when there is one.
            if(currentState == -1)
            {
                if(JewelQuestCanvas.repaintNeeded)
                {
                    int clipW = JewelQuestCanvas.screenWidth;
                    int clipH = JewelQuestCanvas.screenHeight;
                    int areaW = clipW;
                    JewelQuestCanvas.setClipRect(graphics, 0, 0, areaW, clipH);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, JewelQuestCanvas.screenWidth, JewelQuestCanvas.screenHeight);
                    JewelQuestCanvas.paintText(graphics);
                    if(headerOverlayId >= 0 && JewelQuestCanvas.frameOverlayId == 0)
                    {
                        StringBuffer buffer;
                        (buffer = new StringBuffer(JewelQuestCanvas.activeFont.getString(headerOverlayId))).append(":");
                        JewelQuestCanvas.activeFont.drawBuffer(graphics, JewelQuestCanvas.textX, (JewelQuestCanvas.textY - JewelQuestCanvas.activeFont.lineHeight), buffer);
                    }
                }
                return;
            }
            if(currentState == -5)
            {
                drawMenu(graphics);
                return;
            }
            // High-score dialog over the board: the board backdrop only on full repaints, then the
            // box and either its text or the name list.
            if(currentState == -8)
            {
                if(JewelQuestCanvas.repaintNeeded)
                {
                    drawBackground(graphics, 0, 0, JewelQuestCanvas.screenWidth, JewelQuestCanvas.screenHeight);
                    drawGrid(graphics);
                    drawTimerBar(graphics);
                    drawScore(graphics);
                }
                drawDialog(graphics);
                if(SequenceScreen.inputLocked || dialogShown)
                    JewelQuestCanvas.paintText(graphics);
                else
                if(dialogActive)
                {
                    JewelQuestCanvas.repaintNeeded = true;
                    JewelQuestCanvas.paintText(graphics);
                } else
                {
                    SequenceScreen.drawNameList(graphics);
                }
                return;
            }
            // Sequence drawn over the board, which is covered with the pattern image on full
            // repaints.
            if(currentState == -9)
            {
                if(JewelQuestCanvas.repaintNeeded)
                {
                    drawBackground(graphics, 0, 0, JewelQuestCanvas.screenWidth, JewelQuestCanvas.screenHeight);
                    drawGrid(graphics);
                    drawTimerBar(graphics);
                    drawScore(graphics);
                    drawPatternRect(graphics, 0, 0, JewelQuestCanvas.screenWidth, boardBottomY);
                }
                SequenceScreen.drawScene(graphics);
                return;
            }
        } else
        if(currentState == -1 || currentState == -5)
        {
            // With the game suspended or a hint box open, the text and map screens show
            // SequenceScreen's frame and the lives panel instead.
            if(JewelQuestCanvas.repaintNeeded)
            {
                int clipW = JewelQuestCanvas.screenWidth;
                int clipH = JewelQuestCanvas.screenHeight;
                int areaW = clipW;
                JewelQuestCanvas.setClipRect(graphics, 0, 0, areaW, clipH);
                graphics.setColor(0);
                graphics.fillRect(0, 0, JewelQuestCanvas.screenWidth, JewelQuestCanvas.screenHeight);
                SequenceScreen.drawBackdrop = false;
                SequenceScreen.drawFrame(graphics);
                SequenceScreen.drawBackdrop = true;
                drawBonusPanel(graphics);
            }
            return;
        }
        // introTimer ticks here, once per drawn board frame.
        if(currentState >= 0 && !dialogOpen)
        {
            introTimer--;
            if(introTimer == 0 && currentState == 0 && !JewelQuestCanvas.suspended)
                JewelQuestCanvas.sound.playSound(3);
        }
        byte wasAwarding = 0;
        // The cursor image is drawn near the end and has to be redrawn whenever cells under it
        // were repainted.
        if(isCursorNear())
            wasAwarding = 1;
        // A full repaint clears to the background and resets the score cache and edge flag so
        // every piece draws again.
        if(JewelQuestCanvas.repaintNeeded)
        {
            int clipW = JewelQuestCanvas.screenWidth;
            int clipH = JewelQuestCanvas.screenHeight;
            int areaW = clipW;
            JewelQuestCanvas.setClipRect(graphics, 0, 0, areaW, clipH);
            drawBackground(graphics, 0, 0, JewelQuestCanvas.screenWidth, JewelQuestCanvas.screenHeight);
            needsRedraw = true;
            cachedScore = -1;
            if(currentState >= 0 && selecting)
                showScoreText = true;
            KeyCanvas.drawSoftKeys(graphics);
        }
        // During swap animations only the two moving cells, the score, the count and the time bar
        // are drawn; the grid is drawn only on a full repaint, which is then marked done.
        if(!JewelQuestCanvas.suspended && !dialogOpen && (currentState == 6 || currentState == 7 || currentState == 8))
        {
            if(JewelQuestCanvas.repaintNeeded)
            {
                drawGrid(graphics);
                JewelQuestCanvas.repaintNeeded = false;
            }
            drawSwap(graphics);
            drawScore(graphics);
            drawLevelCount(graphics);
            drawTimerBar(graphics);
            return;
        }
        // Partial grid redraw of the dirty cells.
        drawGrid(graphics);
        if(!JewelQuestCanvas.suspended && !dialogOpen)
        {
            drawTimerBar(graphics);
            // The tally overlay keeps repaintNeeded set, so the whole board is redrawn under it
            // each frame.
            if(currentState == -3)
            {
                JewelQuestCanvas.repaintNeeded = true;
                drawBackground(graphics, 0, 0, JewelQuestCanvas.screenWidth, JewelQuestCanvas.screenHeight);
                drawGrid(graphics);
                drawTimerBar(graphics);
                int sw = JewelQuestCanvas.screenWidth;
                int sh = JewelQuestCanvas.screenHeight;
                int areaW = sw;
                JewelQuestCanvas.setClipRect(graphics, 0, 0, areaW, sh);
                int centerX = JewelQuestCanvas.screenWidth >> 1;
                int centerY = JewelQuestCanvas.screenHeight - JewelQuestCanvas.mainFont.lineHeight >> 1;
                centerY -= 25;
                int titleW = JewelQuestCanvas.mainFont.textWidth(129);
                JewelQuestCanvas.mainFont.drawString(graphics, centerX - (titleW >> 1), centerY, 129);
                int scoreY = centerY + JewelQuestCanvas.mainFont.lineHeight;
                bonusText.setLength(0);
                bonusText.append(JewelQuestCanvas.mainFont.getString(121));
                bonusText.append('\u00a0');
                bonusText.append(displayScore);
                int scoreX = JewelQuestCanvas.screenWidth - JewelQuestCanvas.mainFont.stringWidth(bonusText.toString()) >> 1;
                JewelQuestCanvas.mainFont.drawBuffer(graphics, scoreX, scoreY, bonusText);
                // Prompt string 28 blinks under the bonus line while animCounter is above 10 and
                // the cooldown is over.
                if(animCounter > 10 && inputCooldown <= 0)
                {
                    JewelQuestCanvas.mainFont.drawString(graphics, JewelQuestCanvas.screenWidth - JewelQuestCanvas.mainFont.textWidth(28) >> 1, (scoreY + JewelQuestCanvas.mainFont.lineHeight), 28);
                }
                animCounter++;
                animCounter %= 20;
                drawBonusText(graphics);
            }
            // Failure overlay: the reason two lines above the middle, string 122 unless
            // noMovesShown, and the blinking prompt.
            if(currentState == -4)
            {
                JewelQuestCanvas.repaintNeeded = true;
                drawBackground(graphics, 0, 0, JewelQuestCanvas.screenWidth, JewelQuestCanvas.screenHeight);
                drawGrid(graphics);
                drawTimerBar(graphics);
                int sw = JewelQuestCanvas.screenWidth;
                int sh = JewelQuestCanvas.screenHeight;
                int areaW = sw;
                JewelQuestCanvas.setClipRect(graphics, 0, 0, areaW, sh);
                int textY = JewelQuestCanvas.screenHeight >> 1;
                textY -= 25;
                JewelQuestCanvas.mainFont.drawString(graphics, 
	                (JewelQuestCanvas.screenWidth - JewelQuestCanvas.mainFont.textWidth(messageId)) >> 1, 
	                textY - (JewelQuestCanvas.mainFont.lineHeight << 1), messageId);
                
                if(!noMovesShown)
                {
                    int titleH = JewelQuestCanvas.mainFont.textWidth(122);
                    
                    JewelQuestCanvas.mainFont.drawString(graphics, 
                    	(JewelQuestCanvas.screenWidth >> 1) - (titleH >> 1), textY, 122);
                }
                
                if(animCounter > 10 && inputCooldown <= 0)
                {
                    JewelQuestCanvas.mainFont.drawString(graphics, 
	                	(JewelQuestCanvas.screenWidth - JewelQuestCanvas.mainFont.textWidth(28)) >> 1, 
	                	(textY + JewelQuestCanvas.mainFont.lineHeight), 28);
                }
                animCounter++;
                animCounter %= 20;
                drawScore(graphics);
                drawLevelCount(graphics);
            }
            // Board hint marks draw before the outline and cursor so those stay on top; in hint
            // mode the mark sits over the hint count and is drawn after it, further down.
            if(!hintMode && currentState == 0 && introTimer <= 0)
                drawSelectionMarks(graphics);
            // Repaints the cells the old cursor covered when it moved or when its cells were
            // redrawn.
            if(currentState >= 0 && (needsRedraw || wasAwarding != 0))
            {
                if(needsRedraw)
                {
                    needsRedraw = false;
                    drawEdges(graphics);
                }
                if(selecting)
                {
                    showScoreText = true;
                }
            }
            // The selection outline is two nested green rectangles inside the cursor cell.
            if(showScoreText)
            {
                showScoreText = false;
                int sw = JewelQuestCanvas.screenWidth;
                int sh = JewelQuestCanvas.screenHeight;
                int areaW = sw;
                JewelQuestCanvas.setClipRect(graphics, 0, 0, areaW, sh);
                graphics.setColor(0x00FF00);
                graphics.drawRect((cursorCol * cellSize) + boardX, (cursorRow * cellSize) + boardY, cellSize - 1, cellSize - 1);
                graphics.drawRect((cursorCol * cellSize) + 1 + boardX, (cursorRow * cellSize) + 1 + boardY, cellSize - 3, cellSize - 3);
            }
            drawPopups(graphics);
            drawScore(graphics);
            drawLevelCount(graphics);
            if(hintMode && currentState == 0 && introTimer <= 0)
                drawSelectionMarks(graphics);
            // The cursor image is drawn from the cell centre, so it overlaps the right and lower
            // neighbours; drawEdges and isCursorNear are built around that.
            if(currentState >= 0)
            {
                int cx = (cursorCol * cellSize + boardX) + cellHalf;
                int cy = (cursorRow * cellSize + boardY) + cellHalf;
                int cursorW = JewelQuestCanvas.images[6].getWidth();
                int cursorH = JewelQuestCanvas.images[6].getHeight();
                int rw = cursorW;
                int rh = cy;
                int rx = cx;
                JewelQuestCanvas.setClipRect(graphics, rx, rh, rw, cursorH);
                graphics.drawImage(JewelQuestCanvas.images[6], cx - slideOffset * JewelQuestCanvas.images[6].getWidth(), cy, 20);
            }
            drawBonusText(graphics);
        } else
            if(JewelQuestCanvas.repaintNeeded)
            {
                // Suspended or hint box: on full repaints the board area is covered with the
                // pattern, and the hint text, or the lives panel and SequenceScreen's frame, drawn
                // over it.
                drawPatternRect(graphics, 0, 0, JewelQuestCanvas.screenWidth, boardBottomY);
                drawTimerBar(graphics);
                drawScore(graphics);
                if(dialogOpen)
                {
                    JewelQuestCanvas.paintText(graphics);
                } else
                {
                    if(JewelQuestCanvas.suspended)
                    {
                        drawBonusPanel(graphics);
                        SequenceScreen.drawBackdrop = false;
                        SequenceScreen.drawFrame(graphics);
                        SequenceScreen.drawBackdrop = true;
                    }
                }
            }
    }

    /**
     * Draws two centred lines from the top of the screen: lives, then world and level. It draws
     * nothing while SequenceScreen has a result or text wait pending.
     */
    private void drawBonusPanel(Graphics graphics) {
        if(SequenceScreen.resultPending||SequenceScreen.showTextWait)
            return;
        {
            int areaW = JewelQuestCanvas.screenWidth;
            int areaH = JewelQuestCanvas.screenHeight;
            int areaX = areaW;
            int areaY = areaH;
            JewelQuestCanvas.setClipRect(graphics, 0, 0, areaX, areaY);
            infoText.setLength(0);
            infoText.append(JewelQuestCanvas.mainFont.getString(123));
            infoText.append('\u00a0');
            infoText.append(livesLeft);
            int infoX = JewelQuestCanvas.screenWidth - JewelQuestCanvas.mainFont.bufferWidth(infoText) >> 1;
            int infoY = 0;
            JewelQuestCanvas.mainFont.drawBuffer(graphics, infoX, infoY, infoText);
            infoY += JewelQuestCanvas.mainFont.lineHeight;
            // secondFlag is true once levelIndex passes the last level of the current world set
            // (25, or 5 when secondWorld). The line then names the next world's first level while
            // worldIndex is 0, and is hidden in later worlds.
            boolean secondFlag = !secondWorld && levelIndex >= 25 || secondWorld && levelIndex >= 5;
            infoText.setLength(0);
            infoText.append(JewelQuestCanvas.mainFont.getString(124));
            infoText.append('\u00a0');
            if(secondFlag && worldIndex < 1)
                infoText.append(worldIndex + 2);
            else
                infoText.append(worldIndex + 1);
            infoText.append('-');
            // During the tally levelIndex already points at the next level, so it shows as the
            // finished level's 1-based number; example: finishing index 4 shows 1-5.
            int levelShown = currentState == -3 ? levelIndex : levelIndex + 1;
            if(secondFlag && worldIndex < 1)
                levelShown = 1;
            infoText.append(levelShown);
            int infoX2 = JewelQuestCanvas.screenWidth - JewelQuestCanvas.mainFont.bufferWidth(infoText) >> 1;
            if(!secondFlag || worldIndex < 1)
            {
                if(!bonusDone)
                    JewelQuestCanvas.mainFont.drawBuffer(graphics, infoX2, infoY, infoText);
            }
        }
    }
    
    /**
     * Tiles image 48 from the rectangle's top-left corner until a tile would start past its right
     * or bottom edge. Without that image, every other pixel row from the screen top to the
     * rectangle's bottom is filled black across the screen width, within the clip.
     */
    private static void drawPatternRect(Graphics graphics, int x, int y, int w, int h) {
        int sameW = w;
        int sameY = y;
        int sameX2 = x;
        JewelQuestCanvas.setClipRect(graphics, sameX2, sameY, sameW, h);
        graphics.setColor(0);
        int right = x + w;
        int bottom = y + h;
        if(JewelQuestCanvas.images[48] == null)
        {
            for(int row = 0; row < bottom; row += 2)
                graphics.fillRect(0, row, JewelQuestCanvas.screenWidth, 1);

            return;
        }
        int col = x;
        int patW = JewelQuestCanvas.images[48].getWidth();
        int patH = JewelQuestCanvas.images[48].getHeight();
        for(int row = y; row <= bottom; row += patH)
        {
            for(; col <= right; col += patW)
                graphics.drawImage(JewelQuestCanvas.images[48], col, row, 20);

            col = x;
        }
    }
    
    /**
     * Draws the stage map: the group's image centred a line above the middle, its overlay revealed
     * a quarter per level, and under it the lives and world-level lines.
     */
    private void drawMenu(Graphics graphics) {
            int areaW = JewelQuestCanvas.screenWidth;
            int areaH = JewelQuestCanvas.screenHeight;
	    JewelQuestCanvas.setClipRect(graphics, 0, 0, areaW, areaH);
            graphics.setColor(0);
            graphics.fillRect(0, 0, JewelQuestCanvas.screenWidth, JewelQuestCanvas.screenHeight);
            int textY = JewelQuestCanvas.screenHeight >> 1;
            // The image is drawn only when both ids are below 49 and the image is cached;
            // otherwise the text starts at mid-screen.
            if(frameImageId < 49 && frameOverlayId < 49 && JewelQuestCanvas.images[frameImageId] != null)
            {
                int imgX = JewelQuestCanvas.screenWidth - JewelQuestCanvas.images[frameImageId].getWidth() >> 1;
                int imgY = (JewelQuestCanvas.screenHeight - JewelQuestCanvas.images[frameImageId].getHeight() >> 1) - JewelQuestCanvas.mainFont.lineHeight;
                graphics.drawImage(JewelQuestCanvas.images[frameImageId], imgX, imgY, 20);
                // stage is the level's place in its group of five, or 4 at a world's end. The
                // overlay's top (stage - 1) quarters draw steadily and its top stage quarters only
                // while blinkOn, so the newest quarter blinks. Example: levelIndex 3 gives stage
                // 2, one steady quarter and a blinking second.
                int stage = (levelIndex - 1) % 5;
                if(bonusDone || worldStart)
                stage = 4;
                
                int stageBefore = stage - 1;
                int stageRowH = 0;
                if(stageBefore > 0)
                {
                    int overlayH = JewelQuestCanvas.images[frameOverlayId].getHeight() * stageBefore / 4;
                    
                    int clipW2 = JewelQuestCanvas.screenWidth;
                    int clipH2 = overlayH;
                    int clipX2 = clipW2;
                    int clipY2 = imgY;
                    
                    JewelQuestCanvas.setClipRect(graphics, 0, clipY2, clipX2, clipH2);
                    graphics.drawImage(JewelQuestCanvas.images[frameOverlayId], imgX, imgY, 20);
                }
                if(blinkOn)
                {
                    int overlayH = JewelQuestCanvas.images[frameOverlayId].getHeight() * stage / 4;
                    int clipW2 = JewelQuestCanvas.screenWidth;
                    int clipH2 = overlayH;
                    int clipX2 = clipW2;
                    int clipY2 = imgY;
                    JewelQuestCanvas.setClipRect(graphics, 0, clipY2, clipX2, clipH2);
                    graphics.drawImage(JewelQuestCanvas.images[frameOverlayId], imgX, imgY, 20);
                }
                int fullW = JewelQuestCanvas.screenWidth;
                int fullH = JewelQuestCanvas.screenHeight;
                int fullX = fullW;
                JewelQuestCanvas.setClipRect(graphics, 0, 0, fullX, fullH);
                // The lives and world-level lines follow directly under the image.
                stageRowH = imgY + JewelQuestCanvas.images[frameImageId].getHeight();
                textY = stageRowH;
            }
            menuText.setLength(0);
            menuText.append(JewelQuestCanvas.mainFont.getString(123));
            menuText.append('\u00a0');
            menuText.append(livesLeft);
            int menuX = (JewelQuestCanvas.screenWidth >> 1) - (JewelQuestCanvas.mainFont.stringWidth(menuText.toString()) >> 1);
            JewelQuestCanvas.mainFont.drawBuffer(graphics, menuX, textY, menuText);
            // Same world-level rule as drawBonusPanel, but it always shows the coming level as
            // levelIndex + 1.
            boolean secondFlag2 = !secondWorld && levelIndex >= 25 || secondWorld && levelIndex >= 5;
            int menuY = textY + JewelQuestCanvas.mainFont.lineHeight;
            infoText.setLength(0);
            infoText.append(JewelQuestCanvas.mainFont.getString(124));
            infoText.append('\u00a0');
            if(secondFlag2 && worldIndex < 1)
                infoText.append(worldIndex + 2);
            else
                infoText.append(worldIndex + 1);
            infoText.append("-");
            if(secondFlag2 && worldIndex < 1)
                infoText.append(1);
            else
                infoText.append(levelIndex + 1);
            int infoX3 = (JewelQuestCanvas.screenWidth >> 1) - (JewelQuestCanvas.mainFont.stringWidth(infoText.toString()) >> 1);
            if(!secondFlag2 || worldIndex < 1)
                if(!bonusDone)
                    JewelQuestCanvas.mainFont.drawBuffer(graphics, infoX3, menuY, infoText);
    }
    
    /**
     * Repaints the given rectangle of backdrop: the gradient (id -1) or the tiled image above
     * boardBottomY, and strip image 44 from boardBottomY down. Ids from 49 up fill the whole
     * screen black instead.
     */
    private static void drawBackground(Graphics graphics, int x, int y, int w, int h) {
        if(backgroundId < 49)
        {
            if(backgroundId == -1)
            {
                int clipH3 = h;
                // The gradient is only drawn above boardBottomY, cut off there when the rectangle
                // crosses it.
                if(y < boardBottomY)
                {
                    if(y + h >= boardBottomY)
                        clipH3 = boardBottomY - y;
                    drawGradient(graphics, x, y, w, clipH3);
                }
            }
            int right = x + w;
            int bottom = y + h;

            // Tiles are 64 pixels square; align the loop to the tile grid
            int startX = x & 0xFFFFFFC0;
            int startY = y & 0xFFFFFFC0;
            // Example: x 70 and width 20 give tiles from 64 up to 128, a single tile column.
            int endX = right + 64 - 1 & 0xFFFFFFC0;
            int endY = bottom + 64 - 1 & 0xFFFFFFC0;
            for(int tx = startX; tx < endX; tx += 64)
            {
                for(int ty = startY; ty < endY; ty += 64)
                {
                    // A tile row at or below boardBottomY draws the strip at boardBottomY instead,
                    // and the row that reaches it draws the strip over its lower part.
                    if(ty >= boardBottomY)
                    {
                        graphics.drawImage(JewelQuestCanvas.images[44], tx, boardBottomY, 20);
                    } else
                    {
                        if(backgroundId >= 0)
                            graphics.drawImage(JewelQuestCanvas.images[backgroundId], tx, ty, 20);
                        if(ty + 64 >= boardBottomY)
                        {
                            graphics.drawImage(JewelQuestCanvas.images[44], tx, boardBottomY, 20);
                        }
                    }
                }

            }

            return;
        } else
        {
            graphics.setColor(0);
            graphics.fillRect(0, 0, JewelQuestCanvas.screenWidth, JewelQuestCanvas.screenHeight);
            return;
        }
    }
    
    /**
     * Shows hintsLeft in the bottom corner opposite the score: the right when KeyCanvas.alignRight
     * is set, else the left. It never sits above boardBottomY + 2.
     */
    private void drawLevelCount(Graphics graphics) {
        if(!showScoreTextFlag)
            return;
        {
            // comboText is reused for the hint count text; drawSelectionMarks measures it to find
            // the same spot.
            comboText.setLength(0);
            comboText.append(hintsLeft);
            int countW = JewelQuestCanvas.mainFont.bufferWidth(comboText);
            int countX = JewelQuestCanvas.screenWidth - 4 - countW;
            if(!KeyCanvas.alignRight)
                countX = 4;
            int countY;
            if((countY = JewelQuestCanvas.screenHeight - 30) < boardBottomY + 2)
                countY = boardBottomY + 2;
            int countH = JewelQuestCanvas.mainFont.lineHeight;
            int countRowW = countW;
            int countRowH = countH;
            JewelQuestCanvas.setClipRect(graphics, countX, countY, countRowW, countRowH);
            JewelQuestCanvas.numberFont.drawBuffer(graphics, countX, countY, comboText);
        }
    }
    
    /**
     * Draws the score in the bottom corner opposite the hint count, clearing the backdrop behind
     * it first.
     */
    private void drawScore(Graphics graphics) {
        if(!showScoreTextFlag)
            return;
        if(cachedScore != score)
        {
            cachedScore = score;
            scoreText.setLength(0);
            scoreText.append(score);
        }
        int scoreX = 4;
        int scoreX2 = 4;
        int scoreW;
        // scoreX spans the cleared area and scoreX2 places the text; in the right corner they
        // differ when the number got shorter. Example: a 5-digit score after a 6-digit one clears
        // the old width but draws flush right.
        int scoreMaxW = (scoreW = JewelQuestCanvas.mainFont.bufferWidth(scoreText)) > cachedScoreWidth ? scoreW : cachedScoreWidth;
        if(!KeyCanvas.alignRight)
        {
            scoreX = JewelQuestCanvas.screenWidth - 4 - scoreMaxW;
            scoreX2 = JewelQuestCanvas.screenWidth - 4 - scoreW;
        }
        int scoreY = JewelQuestCanvas.screenHeight - JewelQuestCanvas.numberFont.lineHeight;
        // In the narrow layout the score is centred at the bottom; in the wide one it sits 30
        // pixels above the bottom, never higher than 2 pixels below the board.
        if(!wideLayout)
        {
            scoreX2 = scoreX = JewelQuestCanvas.screenWidth - scoreW >> 1;
        } else
        if((scoreY = JewelQuestCanvas.screenHeight - 30) < boardBottomY + 2)
            scoreY = boardBottomY + 2;
        int scoreH = JewelQuestCanvas.mainFont.lineHeight;
        int scoreClipH = scoreH;
        int scoreClipW = scoreMaxW;
        int scoreClipY = scoreY;
        int scoreClipX = scoreX;
        JewelQuestCanvas.setClipRect(graphics, scoreClipX, scoreClipY, scoreClipW, scoreClipH);
        drawBackground(graphics, scoreX, scoreY, scoreMaxW, scoreH);
        cachedScoreWidth = scoreW;
        JewelQuestCanvas.numberFont.drawBuffer(graphics, scoreX2, scoreY, scoreText);
    }
    
    /**
     * Draws the extra-life message for bonusFlashFrames frames, rising one pixel per frame towards
     * the screen centre, and marks the board cells under its top and bottom edges dirty so the
     * next partial redraw erases it.
     */
    private static void drawBonusText(Graphics graphics) {
        if(bonusFlashFrames > 0)
        {
            bonusFlashFrames--;
            int bonusX = JewelQuestCanvas.screenWidth - JewelQuestCanvas.mainFont.textWidth(126) >> 1;
            int bonusY = (JewelQuestCanvas.screenHeight - JewelQuestCanvas.mainFont.lineHeight >> 1) + bonusFlashFrames;
            int bonusH = JewelQuestCanvas.mainFont.lineHeight;
            int bonusW = JewelQuestCanvas.mainFont.textWidth(126);
            int areaW = JewelQuestCanvas.screenWidth;
            int areaH = JewelQuestCanvas.screenHeight;
            int areaX = areaW;
            int areaY = areaH;
            JewelQuestCanvas.setClipRect(graphics, 0, 0, areaX, areaY);
            JewelQuestCanvas.mainFont.drawString(graphics, bonusX, bonusY, 126);
            int cellX = (bonusX - boardX) / cellSize;
            int cellY = (bonusY - boardY) / cellSize;
            int cellEndX = (cellX + bonusW / cellSize) + 1;
            int cellEndY = (cellY + bonusH / cellSize) + 1;
            for(int col = cellX; col <= cellEndX; col++)
            {
                dirtyCells[col][cellY] = true;
                dirtyCells[col][cellEndY] = true;
            }
        }
    }
    
    /**
     * Draws each cell's point value centred on the cell's top edge, one pixel higher each frame,
     * and keeps those cells dirty so the number gets erased. On the last frame the values are
     * reset to -1.
     */
    private void drawPopups(Graphics graphics) {
            if(!showScoreTextFlag)
                return;
            if(popupFrames > 0)
            {
                popupFrames--;
                int areaW = JewelQuestCanvas.screenWidth;
                int areaH = JewelQuestCanvas.screenHeight;
                int areaX = areaW;
                int areaY = areaH;
                JewelQuestCanvas.setClipRect(graphics, 0, 0, areaX, areaY);
                for(int col = 0; col < boardCols; col++)
                {
                    int cx = boardX + col * cellSize + (cellSize >> 1);
                    int cy = boardY;
                    for(int row = 0; row < boardRows; row++)
                    {
			byte value;
                        if((value = popupValues[col][row]) != -1)
                        {
                            // Neighbouring cells usually show the same value, so the text and half
                            // width are rebuilt only when it changes.
                            if(value != cachedPopupValue)
                            {
                                cachedPopupValue = value;
                                popupText.setLength(0);
                                popupText.append(value);
                                cachedPopupWidth = JewelQuestCanvas.mainFont.bufferWidth(popupText) >> 1;
                            }
                            JewelQuestCanvas.mainFont.drawBuffer(graphics, cx - cachedPopupWidth, cy + popupFrames, popupText);
                            dirtyCells[col][row] = true;
                        }
                        cy += cellSize;
                        if(popupFrames == 0)
                            popupValues[col][row] = -1;
                    }
                }
            }
    }
    
    /**
     * Despite its name, paints the plain board backing of one cell: the backing image covers two
     * by two cells, so it is drawn at the even-aligned corner and clipped to this cell.
     */
    private void drawCursor(Graphics graphics, int col, int row) {
        int x = boardX + col * cellSize;
        int y = boardY + row * cellSize;
        int cw = cellSize;
        int ch = cellSize;
        int clipW3 = cw;
        int clipH3 = y;
        int clipX3 = x;
        JewelQuestCanvas.setClipRect(graphics, clipX3, clipH3, clipW3, ch);
        int drawX = boardX + evenFloor(col) * cellSize;
        int drawY = boardY + evenFloor(row) * cellSize;
        graphics.drawImage(JewelQuestCanvas.images[31], drawX, drawY, 20);
    }
    
    /**
     * Draws one frame of the swap animation. It repaints the old cursor surroundings, then the
     * backing of both cells, then each gem moved animStep thirds of a cell from its old cell
     * toward its new one, and the cursor on the gem the player picked.
     */
    private void drawSwap(Graphics graphics) {
        drawEdges(graphics);
        prevCursorCol = cursorCol;
        prevCursorRow = cursorRow;
        int swapX = swapCol * cellSize + boardX;
        int swapY = swapRow * cellSize + boardY;
        drawCursor(graphics, swapCol, swapRow);
        if((cellTypes[swapCol][swapRow] & 0x80) != 0)
            graphics.drawImage(JewelQuestCanvas.images[8], swapX, swapY, 20);
        else
        if((cellTypes[swapCol][swapRow] & 0x20) != 0)
            graphics.drawImage(JewelQuestCanvas.images[30], swapX, swapY, 20);
        if(swapHorizontal)
        {
            drawCursor(graphics, swapCol + 1, swapRow);
            if((cellTypes[swapCol + 1][swapRow] & 0x80) != 0)
                graphics.drawImage(JewelQuestCanvas.images[8], swapX + cellSize, swapY, 20);
            else
            if((cellTypes[swapCol + 1][swapRow] & 0x20) != 0)
                graphics.drawImage(JewelQuestCanvas.images[30], swapX + cellSize, swapY, 20);
        } else
        {
            drawCursor(graphics, swapCol, swapRow + 1);
            if((cellTypes[swapCol][swapRow + 1] & 0x80) != 0)
                graphics.drawImage(JewelQuestCanvas.images[8], swapX, swapY + cellSize, 20);
            else
            if((cellTypes[swapCol][swapRow + 1] & 0x20) != 0)
                graphics.drawImage(JewelQuestCanvas.images[30], swapX, swapY + cellSize, 20);
        }
        // Example: cellSize 24 at animStep 2 moves each gem 16 pixels.
        int swapShift = cellSize * animStep / 3;
        int tileAX;
        int tileAY;
        int tileBX;
        int tileBY;
        if(swapHorizontal)
        {
            tileAX = swapX + swapShift;
            tileBX = (swapX + cellSize) - swapShift;
            tileAY = swapY;
            tileBY = swapY;
            dirtyCells[swapCol + 1][swapRow] = true;
        } else
        {
            tileAX = swapX;
            tileBX = swapX;
            tileAY = (swapY + cellSize) - swapShift;
            tileBY = swapY + swapShift;
            dirtyCells[swapCol][swapRow + 1] = true;
        }
        dirtyCells[swapCol][swapRow] = true;
        // swapTileA ends in the top-left cell, so it is drawn starting from the partner cell;
        // swapTileB moves the other way.
        if(swapTileA != 0)
        {
            int cw2 = cellSize;
            int ch2 = cellSize;
            int clipW4 = cw2;
            int clipY4 = tileAY;
            int clipX4 = tileBX;
            JewelQuestCanvas.setClipRect(graphics, clipX4, clipY4, clipW4, ch2);
            graphics.drawImage(JewelQuestCanvas.images[tileImageIds[swapTileA & 0x1f]], tileBX, tileAY, 20);
            if((swapTileA & 0x40) != 0)
                graphics.drawImage(JewelQuestCanvas.images[41], tileBX, tileAY, 20);
            else
            if((swapTileA & 0x80) != 0)
                graphics.drawImage(JewelQuestCanvas.images[40], tileBX, tileAY, 20);
        }
        if(swapTileB != 0)
        {
            int cw2 = cellSize;
            int ch2 = cellSize;
            int clipW4 = cw2;
            int clipY4 = tileBY;
            int clipX4 = tileAX;
            JewelQuestCanvas.setClipRect(graphics, clipX4, clipY4, clipW4, ch2);
            graphics.drawImage(JewelQuestCanvas.images[tileImageIds[swapTileB & 0x1f]], tileAX, tileBY, 20);
            if((swapTileB & 0x40) != 0)
                graphics.drawImage(JewelQuestCanvas.images[41], tileAX, tileBY, 20);
            else
            if((swapTileB & 0x80) != 0)
                graphics.drawImage(JewelQuestCanvas.images[40], tileAX, tileBY, 20);
        }
        int fx; 
        int fy;  
        // The cursor follows the gem that started in its cell: while the cursor is on the top-left
        // cell it tracks swapTileB's position.
        if(cursorCol == swapCol && cursorRow == swapRow)
        {
            fx = tileAX + cellHalf;
            fy = tileBY + cellHalf;
        } else
        {
            fx = tileBX + cellHalf;
            fy = tileAY + cellHalf;
        }
        int width = JewelQuestCanvas.images[6].getWidth();
        int height = JewelQuestCanvas.images[6].getHeight();
        int fw = width;
        int fh = fy;
        int fxx = fx;
        JewelQuestCanvas.setClipRect(graphics, fxx, fh, fw, height);
        graphics.drawImage(JewelQuestCanvas.images[6], fx - slideOffset * JewelQuestCanvas.images[6].getWidth(), fy, 20);
    }
    
    /**
     * Draws the time left as a bar: in the wide layout a horizontal bar under the board whose
     * pieces slide left out of a clipped window, otherwise a vertical bar at the right edge that
     * empties from the top.
     */
    private void drawTimerBar(Graphics graphics) {
        int flash = 0;
        // Flashing: under 120 ticks in a board state it toggles every 2 ticks, under 360 every 8.
        if(timeLeft < 120 && currentState >= 0)
        {
            if((timeLeft >> 1 & 1) != 0)
                flash = 1;
        } else
        if(timeLeft < 360)
        {
            if((timeLeft >> 3 & 1) != 0)
                flash = 1;
        }
        if(wideLayout)
        {
            // barX holds the bar's vertical position and barY its horizontal one.
            int barX = boardBottomY + 6;
            int barFullW;
            // The filled width is the full width times timeLeft / totalTime. Example: a full width
            // of 100 with half the time left fills 50, so the pieces are drawn 50 pixels to the
            // left and the right half shows empty.
            int barFilledW = (barFullW = JewelQuestCanvas.images[42].getWidth() * 4 + JewelQuestCanvas.images[33].getWidth()) * timeLeft / totalTime;
            int barEmptyW = barFullW - barFilledW;
            int barY;
            if((barY = (JewelQuestCanvas.screenWidth - (barFullW + JewelQuestCanvas.images[34].getHeight()) >> 1) + 0) < 0)
                barY = 0;
            int capImg = 42;
            int midImg = 33;
            int endImg = 34;
            if(flash != 0 && currentState != -3)
            {
                capImg = 45;
                midImg = 46;
                endImg = 47;
            }
            int barStartX = (barY + JewelQuestCanvas.images[endImg].getWidth()) - JewelQuestCanvas.images[capImg].getWidth();
            int barClipW = JewelQuestCanvas.images[42].getWidth() * 5 + JewelQuestCanvas.images[33].getWidth();
            int barClipH = JewelQuestCanvas.images[endImg].getHeight();
            int clipH5 = barClipH;
            int clipW5 = barClipW;
            int clipY5 = barX + 11;
            int clipX5 = barStartX;
            JewelQuestCanvas.setClipRect(graphics, clipX5, clipY5, clipW5, clipH5);
            drawBackground(graphics, barY + JewelQuestCanvas.images[endImg].getWidth(), barX + 11, barFullW, JewelQuestCanvas.images[endImg].getHeight());
            for(int i = 0; i < 5; i++)
                graphics.drawImage(JewelQuestCanvas.images[capImg], (barStartX + i * JewelQuestCanvas.images[capImg].getWidth()) - barEmptyW, barX + 11, 20);

            graphics.drawImage(JewelQuestCanvas.images[midImg], (barStartX + 5 * JewelQuestCanvas.images[capImg].getWidth()) - barEmptyW, barX + 11, 20);
            int endW = JewelQuestCanvas.images[endImg].getWidth();
            int endH = JewelQuestCanvas.images[endImg].getHeight();
            int clipW6 = endW;
            int clipY6 = barX;
            int clipX6 = barY;
            JewelQuestCanvas.setClipRect(graphics, clipX6, clipY6, clipW6, endH);
            graphics.drawImage(JewelQuestCanvas.images[endImg], barY, barX, 20);
            return;
        } else
        {
            int barX2 = JewelQuestCanvas.screenWidth - 2 - (JewelQuestCanvas.images[34].getWidth() >> 1);
            int barH;
            // Example: a 200-pixel bar with a quarter of the time left fills 50 pixels at the
            // bottom, starting 150 below the top cap.
            int filledH = (barH = (JewelQuestCanvas.screenHeight - 15) - JewelQuestCanvas.images[34].getHeight()) * timeLeft / totalTime;
            int emptyH = barH - filledH;
            int barX3 = JewelQuestCanvas.screenWidth - JewelQuestCanvas.images[34].getWidth();
            int areaW = JewelQuestCanvas.screenWidth;
            int areaH = JewelQuestCanvas.screenHeight;
            int zero = 0;
            int areaX2 = barX3;
            int areaY2 = zero;
            JewelQuestCanvas.setClipRect(graphics, areaX2, areaY2, areaW, areaH);
            drawBackground(graphics, JewelQuestCanvas.screenWidth - JewelQuestCanvas.images[34].getWidth(), 0, JewelQuestCanvas.screenWidth, JewelQuestCanvas.screenHeight);
            if(flash != 0)
                graphics.setColor(0xFF0000);
            else
                graphics.setColor(0x716C6C);
            graphics.fillRect(barX2 + 1, JewelQuestCanvas.images[33].getHeight(), 2, barH);
            if(flash != 0)
                graphics.setColor(0xFF0000);
            else
                graphics.setColor(0x807C7C);
            graphics.fillRect(barX2 + 1, 2 + JewelQuestCanvas.images[33].getHeight(), 1, barH);
            graphics.setColor(0xF1C743);
            graphics.fillRect(barX2 + 1, JewelQuestCanvas.images[33].getHeight() + emptyH, 1, filledH);
            graphics.setColor(0xB0580F);
            graphics.fillRect(barX2 + 2, JewelQuestCanvas.images[33].getHeight() + emptyH, 1, filledH);
            graphics.setColor(0);
            graphics.fillRect(barX2 + 3, JewelQuestCanvas.images[33].getHeight() + emptyH, 1, filledH);
            graphics.drawImage(JewelQuestCanvas.images[33], JewelQuestCanvas.screenWidth - (JewelQuestCanvas.images[33].getWidth() >> 1), JewelQuestCanvas.images[33].getHeight() + emptyH, 3);
            graphics.drawImage(JewelQuestCanvas.images[34], JewelQuestCanvas.screenWidth - (JewelQuestCanvas.images[33].getWidth() >> 1), JewelQuestCanvas.screenHeight - 15 + 2, 33);
            return;
        }
    }
    
    /**
     * Flashes hint marker image 9, shifting it one cell width per frame as introTimer runs from 0
     * to -9 so successive parts of it show; the second board mark runs three frames behind the
     * first.
     */
    private void drawSelectionMarks(Graphics graphics) {
        // At -10 the cycle restarts after a fresh 120-frame wait.
        if(introTimer <= -10)
        {
            introTimer = 120;
            JewelQuestCanvas.repaintNeeded = true;
            return;
        }
        int shiftA = -introTimer * cellSize;
        int shiftB = (-introTimer - 3) * cellSize;
        // In hint mode the marker covers the hint count, so that spot is repainted and the count
        // redrawn under it.
        if(hintMode)
        {
            int infoW = JewelQuestCanvas.mainFont.bufferWidth(comboText);
            int markX = JewelQuestCanvas.screenWidth - 4 - infoW;
            if(!KeyCanvas.alignRight)
                markX = 4;
            int markY;
            if((markY = JewelQuestCanvas.screenHeight - 30) < boardBottomY + 2)
                markY = boardBottomY + 2;
            int mw = cellSize;
            int mh = cellSize;
            int mx2 = mw;
            int my2 = markY;
            int mx3 = markX;
            JewelQuestCanvas.setClipRect(graphics, mx3, my2, mx2, mh);
            drawBackground(graphics, markX, markY, cellSize, cellSize);
            drawLevelCount(graphics);
            int cw3 = cellSize;
            int ch3 = cellSize;
            int cw4 = cw3;
            int cy4 = markY;
            int cx4 = markX;
            JewelQuestCanvas.setClipRect(graphics, cx4, cy4, cw4, ch3);
            graphics.drawImage(JewelQuestCanvas.images[9], markX - shiftA, markY, 20);
            return;
        } else
        {
            int cellXa = boardX + hintCol1 * cellSize;
            int cellYa = boardY + hintRow1 * cellSize;
            int cwa = cellSize;
            int cha = cellSize;
            int cwb = cwa;
            int cyb = cellYa;
            int cxb = cellXa;
            JewelQuestCanvas.setClipRect(graphics, cxb, cyb, cwb, cha);
            graphics.drawImage(JewelQuestCanvas.images[9], cellXa - shiftA, cellYa, 20);
            dirtyCells[hintCol1][hintRow1] = true;
            int cellXb = boardX + hintCol2 * cellSize;
            int cellYb = boardY + hintRow2 * cellSize;
            int cwc = cellSize;
            int chc = cellSize;
            int cwd = cwc;
            int cyd = cellYb;
            int cxd = cellXb;
            JewelQuestCanvas.setClipRect(graphics, cxd, cyd, cwd, chc);
            graphics.drawImage(JewelQuestCanvas.images[9], cellXb - shiftB, cellYb, 20);
            dirtyCells[hintCol2][hintRow2] = true;
            return;
        }
    }
    
    /**
     * Repaints what the cursor image covered at its previous cell: that cell's column and the next
     * one, on prevCursorRow and the row below. Past the board's last row or column the overhang
     * lies over background, so drawBackground repaints it.
     */
    private void drawEdges(Graphics graphics) {
        if(prevCursorRow == boardRows - 1)
        {
            int ex = boardX + prevCursorCol * cellSize;
            int ey = boardY + (prevCursorRow + 1) * cellSize;
            int ew = cellSize * 2;
            int eh = cellHalf;
            int clipW7 = ew;
            int clipH7 = eh;
            int clipX7 = ex;
            int clipY7 = ey;
            JewelQuestCanvas.setClipRect(graphics, clipX7, clipY7, clipW7, clipH7);
            drawBackground(graphics, ex, ey, cellSize * 2, cellHalf);
        }
        if(prevCursorCol == boardCols - 1)
        {
            int ex = boardX + (prevCursorCol + 1) * cellSize;
            int ey = boardY + prevCursorRow * cellSize;
            int ew = cellSize;
            int eh = cellSize * 2;
            int clipW7 = ew;
            int clipH7 = eh;
            int clipX7 = ex;
            int clipY7 = ey;
            JewelQuestCanvas.setClipRect(graphics, clipX7, clipY7, clipW7, clipH7);
            drawBackground(graphics, ex, ey, cellSize, cellSize * 2);
        } else
        {
            drawColumn(graphics, prevCursorCol + 1, prevCursorRow, nextIndex(prevCursorRow, boardRows));
        }
        drawColumn(graphics, prevCursorCol, prevCursorRow, nextIndex(prevCursorRow, boardRows));
    }
    
    /**
     * On a full repaint draws every column whole; otherwise, per column, redraws from the first to
     * the last dirty row, clean rows between included. Example: dirty rows 2 and 5 redraw rows 2
     * to 5.
     */
    private void drawGrid(Graphics graphics) {
            if(JewelQuestCanvas.repaintNeeded)
            {
                for(int col = 0; col < boardCols; col++)
                    drawColumn(graphics, col, 0, boardRows - 1);

                return;
            }
            for(int col = 0; col < boardCols; col++)
            {
                boolean found = false;
                int firstRow = 0;
                for(int row = 0; row < boardRows; row++)
                    if(dirtyCells[col][row])
                    {
                        found = true;
                        firstRow = row;
                        break;
                    }

                if(found)
                {
                    int lastRow = firstRow;
                    for(int row = firstRow + 1; row < boardRows; row++)
                        if(dirtyCells[col][row])
                            lastRow = row;

                    drawColumn(graphics, col, firstRow, lastRow);
                }
            }
    }
    
    /**
     * Paints rows rowFrom to rowTo of one column: the checkered backing, then per cell the
     * collected or hit mark, the gem with its lock overlay, and the cover image. Cells that are
     * still animating set themselves dirty again so the next partial redraw keeps drawing them.
     */
    private void drawColumn(Graphics graphics, int col, int rowFrom, int rowTo) {
        int x = boardX + col * cellSize;
        int y = boardY + rowFrom * cellSize;
        int bounce = cellSize * animTimer / 1;
        int clipX8 = x;
        int clipY8 = y;
        int clipW8 = cellSize;
        int clipH8 = (rowTo - rowFrom + 1) * cellSize;
        int clipH9 = clipH8;
        int clipW9 = clipW8;
        int clipY9 = clipY8;
        int clipX9 = clipX8;
        JewelQuestCanvas.setClipRect(graphics, clipX9, clipY9, clipW9, clipH9);
        // The backing image spans two by two cells, so odd columns draw it one cell to the left
        // and rows start at the even row at or above rowFrom.
        int stripeX = x;
        if((col & 1) != 0)
            stripeX -= cellSize;
        int firstStripe = evenFloor(rowFrom);
        int stripeY = boardY + firstStripe * cellSize;
        for(int s = firstStripe; s <= rowTo; s += 2)
        {
            graphics.drawImage(JewelQuestCanvas.images[31], stripeX, stripeY, 20);
            stripeY += cellSize << 1;
        }
        // Animated images are drawn shifted left by (animStep + 1) cells inside the cell clip, so
        // each step shows the part of the image that many cell widths in from its left edge.
        int shiftedX = x - (animStep + 1) * cellSize;
        for(int row = rowFrom; row <= rowTo; row++)
        {
            dirtyCells[col][row] = false;
            if((cellTypes[col][row] & 0x80) != 0)
                graphics.drawImage(JewelQuestCanvas.images[8], x, y, 20);
            else
            if((cellTypes[col][row] & 0x20) != 0)
                graphics.drawImage(JewelQuestCanvas.images[30], x, y, 20);
            // A hole shows the background, then the clip goes back to the column span for the
            // cells below.
            if(cellTypes[col][row] == 0)
            {
                int cw5 = cellSize;
                int ch5 = cellSize;
                int clipW10 = cw5;
                int clipY10 = y;
                int clipX10 = x;
                JewelQuestCanvas.setClipRect(graphics, clipX10, clipY10, clipW10, ch5);
                drawBackground(graphics, x, y, cellSize, cellSize);
                int clipH10 = clipH8;
                int clipW11 = clipW8;
                int clipY11 = clipY8;
                int clipX11 = clipX8;
                JewelQuestCanvas.setClipRect(graphics, clipX11, clipY11, clipW11, clipH10);
            } else
            if(cellFlags[col][row] == 0 && !JewelQuestCanvas.suspended && !dialogOpen)
            {
		// In state 5 an emptied cell draws what it held before collectMatches, from pendingFlags:
		// image 5 when the cell is marked 0x10, else the removed gem with its lock overlay.
		if(currentState == 5 && pendingFlags[col][row] != 0)
                    if((cellTypes[col][row] & 0x10) != 0)
                    {
                        graphics.drawImage(JewelQuestCanvas.images[5], shiftedX + cellSize, y, 20);
                        dirtyCells[col][row] = true;
                    } else
                    {
                        graphics.drawImage(JewelQuestCanvas.images[tileImageIds[pendingFlags[col][row] & 0x1f]], shiftedX, y + bounce, 20);
                        dirtyCells[col][row] = true;
                        if((pendingFlags[col][row] & 0x40) != 0)
                            graphics.drawImage(JewelQuestCanvas.images[41], shiftedX, y + bounce, 20);
                        else
                        if((pendingFlags[col][row] & 0x80) != 0)
                            graphics.drawImage(JewelQuestCanvas.images[40], shiftedX, y + bounce, 20);
                    } 
            } else
            if(!JewelQuestCanvas.suspended && !dialogOpen)
            {
                int cw6 = clipW8;
                int ch6 = clipH8;
                int clipX12 = clipX8;
                int clipY12 = clipY8;
                JewelQuestCanvas.setClipRect(graphics, clipX12, clipY12, cw6, ch6);
                // A present gem is drawn with its lock overlay, 41 for 0x40 and 40 for 0x80.
                graphics.drawImage(JewelQuestCanvas.images[tileImageIds[cellFlags[col][row] & 0x1f]], x, y, 20);
                if((cellFlags[col][row] & 0x40) != 0)
                    graphics.drawImage(JewelQuestCanvas.images[41], x, y, 20);
                else
                if((cellFlags[col][row] & 0x80) != 0)
                    graphics.drawImage(JewelQuestCanvas.images[40], x, y, 20);
                int clipH11 = clipH8;
                int clipW12 = clipW8;
                int clipY13 = clipY8;
                int clipX13 = clipX8;
                JewelQuestCanvas.setClipRect(graphics, clipX13, clipY13, clipW12, clipH11);
            }
            // A cover that lost a layer this pass (0x40) animates with its frame picked by
            // animStep; a resting cover draws unshifted in the last branch.
            if((cellTypes[col][row] & 0x40) != 0 && (cellTypes[col][row] & 7) > 1)
            {
		int bx;
                if(animStep == 2)
                    bx = x - cellSize;
                else
                if(animStep == 3)
                    bx = x;
                else
                    bx = shiftedX;
                graphics.drawImage(JewelQuestCanvas.images[(cellTypes[col][row] & 8) == 0 ? 7 : 39], bx, y, 20);
                dirtyCells[col][row] = true;
            } else
            if((cellTypes[col][row] & 0x40) != 0)
            {
                // 0x40 on an open cell means its last cover has just gone, so the cover image
                // animates out.
                graphics.drawImage(JewelQuestCanvas.images[(cellTypes[col][row] & 8) == 0 ? 7 : 39], shiftedX, y, 20);
                dirtyCells[col][row] = true;
            } else
            if((cellTypes[col][row] & 7) > 1)
                graphics.drawImage(JewelQuestCanvas.images[(cellTypes[col][row] & 8) == 0 ? 7 : 39], x, y, 20);
            y += cellSize;
        }
    }
    
    /**
     * Loads and starts level index: picks and caches the background and stage images, reads the
     * level bytes, places the cursor, fills the board until findMove finds a move, and enters the
     * idle state with a full clock. In the demo past the first level, or once bonusDone is set, it
     * goes to the results screen instead.
     */
    private static void startLevel(int index) {
        slideOffset = 0;
        if(index >= 1 && JewelQuest2.demo)
        {
            JewelQuestCanvas.loadGame();
            SequenceScreen.instance.enterResult();
            JewelQuestCanvas.setScreen(SequenceScreen.instance, false);
            return;
        }
        if(bonusDone)
        {
            SequenceScreen.instance.enterResult();
            JewelQuestCanvas.setScreen(SequenceScreen.instance, false);
            return;
        }
        JewelQuestCanvas.repaintNeeded = true;
        // Example: worldIndex 1 and levelIndex 12 give entry 5 + 2 = 7, background 2.
        backgroundId = backgroundIds[worldIndex * 5 + levelIndex / 5];
        for(int i = 0; i < backgroundIds.length; i++)
            if(backgroundIds[i] != backgroundId && backgroundIds[i] >= 0)
                JewelQuestCanvas.images[backgroundIds[i]] = null;

        // Other backgrounds are dropped from the image cache first, so only the one in use stays
        // loaded.
        if(backgroundId >= 0)
            JewelQuestCanvas.loadImage(backgroundId);
        frameImageId = frameImageIds[levelIndex / 5];
        for(int i = 0; i < frameImageIds.length; i++)
            if(frameImageIds[i] != frameImageId)
                JewelQuestCanvas.images[frameImageIds[i]] = null;

        JewelQuestCanvas.loadImage(frameImageId);
        frameOverlayId = frameOverlayIds[levelIndex / 5];
        for(int i = 0; i < frameOverlayIds.length; i++)
            if(frameOverlayIds[i] != frameOverlayId)
                JewelQuestCanvas.images[frameOverlayIds[i]] = null;

        JewelQuestCanvas.loadImage(frameOverlayId);
        tileCount = 0;
        InputStream stream;
        // secondWorld levels are stored after the first 25.
        int levelNumber = index + (secondWorld ? 25 : 0);
        {
            // A level comes from /L<n>.dat, n being the 1-based level number, or failing that from
            // /levels.bin.
            if((stream = JewelQuestCanvas.midlet.getClass().getResourceAsStream("/L" + (levelNumber + 1) + ".dat")) == null)
            {
                // No separate level file: position the stream inside the packed level archive
                try
                {
                    byte[] buffer = new byte[1024];
                    stream = JewelQuestCanvas.midlet.getClass().getResourceAsStream("/levels.bin");
                    // Skips 4 + 4 * levelNumber bytes, reads a big-endian 32-bit count, skips that
                    // many bytes and then 4 more; the level bytes follow. Example: levelNumber 2
                    // skips 12 bytes and reads the count from bytes 12 to 15.
                    for(int skip = 4 + (levelNumber << 2); skip > 0; skip -= stream.read(buffer, 0, skip >= buffer.length ? buffer.length : skip));
                    int rest;
                    for(rest = (stream.read() & 0xFF) << 24 | (stream.read() & 0xFF) << 16 | (stream.read() & 0xFF) << 8 | stream.read() & 0xFF; rest > 0; rest -= stream.read(buffer, 0, rest >= buffer.length ? buffer.length : rest));
                    stream.read();
                    stream.read();
                    stream.read();
                    stream.read();
                }
                catch(IOException ioe) { }
            }
        }
        try
        {
            boardCols = 8;
            boardRows = 8;
            boardBottomY = boardRows * cellSize + 0;
            if(boardBottomY < JewelQuestCanvas.screenHeight - JewelQuestCanvas.images[44].getHeight())
                boardBottomY = JewelQuestCanvas.screenHeight - JewelQuestCanvas.images[44].getHeight();
            
            // The gradient stripes span from 0 down to boardBottomY.
            initScale(0,boardBottomY);
            
            // Header: gem kinds, time in units of 720 ticks, and bonusPower. Example: a time byte
            // of 10 gives 7200 ticks, 8640 in later worlds.
            gemKinds = stream.read();
            totalTime = stream.read() * 720;
            if(worldIndex > 0)
                totalTime += 1440;
            bonusPower = stream.read();
            int halfBoard = boardCols * cellSize >> 1;
            if(wideLayout)
            {
                boardX = (JewelQuestCanvas.screenWidth >> 1) - (halfBoard) + 0;
                boardY = 0;
                if(boardX < 0)
                    boardX = 0;
                if(boardY < 0)
                    boardY = 0;
            } else
            {
                // The narrow layout centres the board in screenWidth - 8 instead of the full
                // width.
                boardX = ((JewelQuestCanvas.screenWidth - 8) >> 1) - (halfBoard) + 0;
                boardY = 0;
            }
            // 64 cell bytes, row by row: the low nibble goes to cellTypes and the high nibble to
            // cellFlags. The first cover or lock seen opens the hint text for that kind of cell,
            // once, through showHint's mask.
            for(int row = 0; row < boardRows; row++)
            {
                for(int col = 0; col < boardCols;)
                {
                    byte cellByte;
                    if(((cellByte = (byte)stream.read()) & 7) > 1)
                    {
                        if((cellByte & 8) == 0)
                            showHint(3);
                        else
                            showHint(5);
                    }
                    if((cellByte & 0xf0) > 0)
                        if((cellByte & 0x80) == 0)
                            showHint(4);
                        else
                            showHint(5);
                    cellFlags[col][row] = (byte)(cellByte & 0xf0);
                    // The mask clears bits 4 to 7, so after the cast only the low nibble is left.
                    cellTypes[col][row] = (byte)(cellByte & 0xffffff0f);
                    col++;
                    if(cellByte != 0)
                        tileCount++;
                }

            }

            levelIndex = index;
        }
        catch(IOException _ex) { }
        finally
        {
            try
            {
                if(stream != null)
                    stream.close();
            }
            catch(Exception _ex) { }
        }
        // The cursor starts at the centre cell, moved right past any holes, and selectCell runs
        // twice so prevCursor is the same cell.
        int startCol = boardCols / 2;
           int startRow = boardRows / 2;
           for(; cellTypes[startCol][startRow] == 0; startCol++);
           selectCell(startCol, startRow);
           selectCell(startCol, startRow);
           int retries = 0;
           collectedGems = 0;
           updateColumnBounds();
           fillBoard();
           // A fill is tried up to four times; a board with no move after that throws.
           boolean foundMove = findMove();
           for(; !foundMove && retries < 3; foundMove = findMove())
           {
               retries++;
               fillBoard();
           }

           if(!foundMove)
               throw new RuntimeException("Couldn't generate a non-losing level.");
           // The first level of a later world opens hint text 7.
           if(levelIndex == 0 && worldIndex >= 1)
               showHint(7);
           setState(0);
           clearPopups();
           popupFrames = 0;
           bonusFlashFrames = 0;
           moveMade = false;
           JewelQuestCanvas.repaintNeeded = true;
           // The clock starts full but only runs after the first swap.
           timeLeft = totalTime;
           JewelQuestCanvas.saveGame();
    }
    
    /**
     * Scans each column from both ends for the first non-hole cell.
     */
    private static void updateColumnBounds() {
            for(int col = 0; col < boardCols; col++)
            {
                columnTop[col] = -1;
                columnBottom[col] = -1;
                for(int row = 0; row < boardRows;)
                {
                    if(cellTypes[col][row] != 0)
                    {
                        columnTop[col] = row;
                        break;
                    }
                    row++;
                }

                for(int row = boardRows - 1; row >= 0;)
                {
                    if(cellTypes[col][row] != 0)
                    {
                        columnBottom[col] = row;
                        break;
                    }
                    row--;
                }

            }
    }
    
    /**
     * Moves the cursor, remembering the old cell for drawEdges and asking for that repaint.
     */
    private static void selectCell(int col, int row) {
        needsRedraw = true;
        prevCursorRow = cursorRow;
        prevCursorCol = cursorCol;
        cursorRow = row;
        cursorCol = col;
    }
    
    /**
     * Writes a gem byte and marks its cell dirty; gravity uses it for every move.
     */
    private static void setCellTile(int col, int row, int tile) {
        dirtyCells[col][row] = true;
        cellFlags[col][row] = (byte)tile;
    }
    
    /**
     * The level is won when every non-hole cell carries the collected mark 0x80 in cellTypes; a
     * board made only of holes counts as cleared.
     */
    private static boolean isBoardCleared() {
        if(needsShuffle)
        {
            needsShuffle = false;
            return true;
        }
        for(int row = 0; row < boardRows; row++)
        {
            for(int col = 0; col < boardCols;)
            {
                if((cellTypes[col][row] & 0x80) == 0 && cellTypes[col][row] != 0)
                    return false;
                col++;
            }

        }

        return true;
    }
    
    /**
     * One gravity step. Scanning rows from the bottom up and columns right to left, each empty
     * open cell takes the byte from the open cell above it, so a whole column drops one cell in
     * one pass; then each column whose top cell is empty spawns a gem there. Holes and covered
     * cells stop the fall.
     */
    private boolean applyGravity() {
            
            boolean sawFall = false;
            boolean sawSettle = false;
            // The top cell of a column is only filled by spawning.
            for(int row = boardRows - 1; row >= 1; row--)
            {
                    for(int col = boardCols - 1; col >= 0; col--) {
                    
                        if(cellFlags[col][row] == 0 && (cellTypes[col][row] & 7) == 1)
                        {
                            if((cellTypes[col][row - 1] & 7) == 1)
                            {
                                byte above;
                                // Moving an empty byte down records a gap with another gap above
                                // it (sawFall); moving a gem records sawSettle.
                                if((above = cellFlags[col][row - 1]) == 0)
                                    sawFall = true;
                                else
                                {
                                    sawSettle = true;
                                    // A gem landing above an empty or still-falling cell keeps
                                    // 0x20 as a falling mark; landing on a settled cell or the
                                    // column floor clears it.
                                    if(row != boardRows - 1 && cellTypes[col][row + 1] != 0)
                                        if(cellFlags[col][row + 1] == 0 || (cellFlags[col][row + 1] & 0x20) != 0)
                                            above = (byte)(above & 0xffffffdf | 0x20);
                                        else
                                            above &= 0xffffffdf;
                                    else
                                        above &= 0xffffffdf;
                                }
                                // A gem dropping into the selected cell cancels the selection.
                                if(col == cursorCol && row == cursorRow && selecting)
                                    selecting = false;
                                setCellTile(col, row, above);
                                setCellTile(col, row - 1, 0);
                            }
                        } else
                        if((cellTypes[col][row] & 7) != 0)
                            cellFlags[col][row] &= 0xffffffdf;
                    }
            }
            for(int col = boardCols - 1; col >= 0; col--)
                if(columnTop[col] != -1 && (cellTypes[col][columnTop[col]] & 7) == 1 && cellFlags[col][columnTop[col]] == 0)
                {
                    // A spawned gem counts as movement, so the step still reports activity.
                    setCellTile(col, columnTop[col], randomGem());
                    sawSettle = true;
                }

            // Returns false when this pass found no empty open cell below another empty one, or
            // moved and spawned nothing; update then leaves state 2 for 3. Example: a single gap
            // in one column is closed and refilled in one pass, no gap lies under a gap, and the
            // result is false.
            if(!sawFall || !sawSettle)
                return false;
            else
                return true;
    }
    
    /**
     * Picks a spawn kind. The top seven bits of a random int give a roll out of 128: kind 10 wins
     * when bonusPower's low nibble is above the roll and over 25 cells are collected, kind 12 on a
     * roll under 6 except in the first level of the first world, and otherwise an ordinary kind.
     * Example: bonusPower 3 gives kind 10 a 3 in 128 chance.
     */
    private static byte randomGem() {
        if((bonusPower & 0xf) != 0 && collectedGems > 25 && JewelQuestCanvas.random.nextInt() >>> 25 < (bonusPower & 0xf))
        {
            showHint(6);
            return 10;
        }
        int rnd;
        if((rnd = JewelQuestCanvas.random.nextInt()) >>> 25 < 6 && (levelIndex >= 1 || worldIndex > 0))
        {
            showHint(1);
            return 12;
        }
        // rnd >>> 16 is never negative, so the result stays in 1..gemKinds.
        return (byte)((rnd >>> 16) % gemKinds + 1);
    }
    
    /**
     * Tries to swap the selected gem with a neighbour. A target that is an empty open cell sets
     * matchHappened and keeps the swap; if either cell is not open or is locked, the selection
     * just ends through state 2. Otherwise the gems are exchanged and the swap is kept (state 6)
     * when either cell then lies in a run of three, or undone on the board and animated out and
     * back (states 7 and 8).
     */
    private void trySwap(int col1, int row1, int col2, int row2) {
        
        boolean extra = false; 

        // Every attempt, a refused one included, starts the clock.
        moveMade = true;

        if(cellFlags[col2][row2] == 0 && cellTypes[col2][row2] != 0)
        {
                extra = true;
                matchHappened = true;
        }

                
        if((cellTypes[col1][row1] & 7) != 1 || (cellFlags[col1][row1] & 0x40) != 0 || (cellFlags[col1][row1] & 0x80) != 0 || (cellTypes[col2][row2] & 7) != 1 || (cellFlags[col2][row2] & 0x40) != 0 || (cellFlags[col2][row2] & 0x80) != 0)
        {
            dirtyCells[col1][row1] = true;
            setState(2);
            return;
        }
        byte savedA = cellFlags[col1][row1];
        setCellTile(col1, row1, cellFlags[col2][row2]);
        setCellTile(col2, row2, savedA);
        swapCol = col1 < col2 ? col1 : col2;
        swapRow = row1 < row2 ? row1 : row2;
        // Read after the exchange, so swapTileA is the gem now in the top-left cell.
        swapTileA = cellFlags[swapCol][swapRow];
        
        if(row1 == row2)
        {
            swapTileB = cellFlags[swapCol + 1][swapRow];
            swapHorizontal = true;
        } else
        {
            swapTileB = cellFlags[swapCol][swapRow + 1];
            swapHorizontal = false;
        }
        selecting = false;
        
        // hasLineMatch also sets 0x20 on any cell it finds in a run.
        if(!hasLineMatch(col1, row1) && !hasLineMatch(col2, row2) && !extra)
        {
            byte savedB = cellFlags[col1][row1];
            setCellTile(col1, row1, cellFlags[col2][row2]);
            setCellTile(col2, row2, savedB);
            setState(7);
        } else
        {
            setState(6);
        }
    }
    
    /**
     * Moves the cursor onto the other cell of the swapped pair so it follows the picked gem;
     * called once per half of a swap animation.
     */
    private static void swapCells() {
        if(swapHorizontal)
        {
            if(cursorCol == swapCol)
                selectCell(cursorCol + 1, cursorRow);
            else
                selectCell(cursorCol - 1, cursorRow);
        } else
        if(cursorRow == swapRow)
            selectCell(cursorCol, cursorRow + 1);
        else
            selectCell(cursorCol, cursorRow - 1);
    }
    
    /**
     * Marks a cell collected (0x80 together with 0x20) and counts it, only the first time.
     */
    private static void markCollected(int col, int row) {
        if((cellTypes[col][row] & 0x80) == 0)
        {
            collectedGems++;
            cellTypes[col][row] |= 0xa0;
        }
    }
    
    /**
     * One scoring pass. It builds the next gem board in pendingFlags from cellFlags and then swaps
     * the two arrays, so cellFlags holds the result and pendingFlags the old board that state 5
     * animates. It returns false when nothing was affected, which ends the cascade and resets
     * comboCount.
     */
    private boolean collectMatches() {
        int bonusCount = 0;
        int collectedScore = 0;
        int scoredCount = 0;
        boolean sawFailed = false;
        for(int row = 0; row < boardRows; row++)
        {
            for(int col = 0; col < boardCols;)
            {
                boolean skipBonus = false;
                int kind = cellFlags[col][row] & 0x1f;
                // Kinds 10 and 12 leave the board when they sit on their column's bottom cell,
                // matched or not.
                if(row == columnBottom[col] && (kind == 10 || kind == 12))
                {
                    pendingFlags[col][row] = 0;
                    dirtyCells[col][row] = true;
                    bonusCount++;
                } else
                if(kind != 0 && hasLineMatch(col, row))
                {
                    // A matched open cell: a locked gem loses one lock level and stays; otherwise
                    // the gem is removed and the cell scores.
                    if((cellTypes[col][row] & 7) == 1)
                    {
                        boolean bonusHit = false;
                        if((cellFlags[col][row] & 0x40) != 0)
                        {
                            pendingFlags[col][row] = (byte)(cellFlags[col][row] & 0xffffffbf);
                            bonusHit = true;
                        } else
                        if((cellFlags[col][row] & 0x80) != 0)
                        {
                            pendingFlags[col][row] = (byte)(cellFlags[col][row] & 0xffffff7f);
                            pendingFlags[col][row] = (byte)(pendingFlags[col][row] | 0x40);
                            bonusHit = true;
                        } else
                        {
                            pendingFlags[col][row] = 0;
                        }
                        popupValues[col][row] = 0;
                        if(bonusHit)
                        {
                            dirtyCells[col][row] = true;
                            bonusCount++;
                        } else
                        if(kind == 12)
                        {
                            // A kind-12 gem pays out on the next state 2 and collects its cell.
                            pendingBonus = true;
                            markCollected(col, row);
                        } else
                        if(kind == 10 && comboCount == 0)
                        {
                            // Kind 10 matched with no chain running costs 75 points and undoes the
                            // cell's progress: in worlds above 0 a collected cell takes back its
                            // count, otherwise its 0x20 mark is cleared; either way 0x80 goes, and
                            // 0x10 makes state 5 draw image 5 there.
                            popupValues[col][row] = -75;
                            collectedScore -= 75;
                            skipBonus = true;
                            if((cellTypes[col][row] & 0x80) != 0 && worldIndex >= 1)
                                collectedGems--;
                            else
                                cellTypes[col][row] &= 0xffffffdf;
                            cellTypes[col][row] &= 0xffffff7f;
                            cellTypes[col][row] |= 0x10;
                        } else
                        if((cellTypes[col][row] & 0x80) == 0)
                            if(worldIndex >= 1 && (cellTypes[col][row] & 0x20) == 0)
                            {
                                // Uncollected cells: in worlds above 0 the first match only sets
                                // the hit mark for 25 points and the second collects for 50; in
                                // world 0 one match collects.
                                cellTypes[col][row] |= 0x20;
                                collectedScore += 25;
                                popupValues[col][row] += 25;
                            } else
                            {
                                markCollected(col, row);
                                collectedScore += 50;
                                popupValues[col][row] += 50;
                            }
                        // Every affected gem counts toward bonusCount, and, unless it was the
                        // kind-10 penalty, toward scoredCount.
                        bonusCount++;
                        if(!skipBonus)
                            scoredCount++;
                        dirtyCells[col][row] = true;
                    } else
                    {
                        // A covered cell loses one cover layer and keeps its gem; 0x40 starts the
                        // cover animation and the 0x08 bit is cleared.
                        pendingFlags[col][row] = cellFlags[col][row];
                        cellTypes[col][row]--;
                        cellTypes[col][row] |= 0x40;
                        cellTypes[col][row] &= 0xfffffff7;
                        dirtyCells[col][row] = true;
                        bonusCount++;
                    }
                } else
                {
                    // Unmatched gems carry over unchanged. An empty open cell left on a pass that
                    // affects nothing opens hint text 2, unless an empty-cell swap is pending.
                    pendingFlags[col][row] = cellFlags[col][row];
                    if(kind == 0 && cellTypes[col][row] != 0 && !matchHappened)
                        sawFailed = true;
                }
                col++;
            }

        }

        byte[][] swapArr = pendingFlags;
        pendingFlags = cellFlags;
        cellFlags = swapArr;
        if(bonusCount == 0)
        {
            comboCount = 0;
            if(sawFailed)
                showHint(2);
            return false;
        }
        // Example: a first run of three uncollected cells in world 0 gives comboCount 1; each cell
        // scores 50, the popups read 51, and addScore gets 150 + 3 * 1 = 153. A following pass
        // removing four adds 2, making 3.
        comboCount += (bonusCount - 3) + 1;
        if(comboCount > 10)
            comboCount = 10;
        popupFrames = 5;
        // The chain bonus is added to every popup still showing except the -75 penalty.
        for(int col = 0; col < boardCols; col++)
            for(int row = 0; row < boardRows; row++)
                if(popupValues[col][row] >= 0)
                    popupValues[col][row] += comboCount;

        addScore(collectedScore + scoredCount * comboCount);
        return true;
    }
    
    /**
     * Adds points, giving one extra life and an 18-frame message when the score reaches scoreGoal,
     * then raising the goal by 50000; a gain that crosses two goals gives one life. A negative
     * total is clamped to 0 after the goal check.
     */
    public static void addScore(int amount) {
	score += amount;
		
	if (score >= scoreGoal) {
		livesLeft++;
		bonusFlashFrames = 18;
		JewelQuestCanvas.repaintNeeded = true;
		scoreGoal += 50000;
	}
	if (score < 0) score = 0;
    }
    
    /**
     * Sets every popup to -1, meaning nothing to draw.
     */
    private static void clearPopups() {
            for(int row = 0; row < boardRows; row++)
                for(int col = 0; col < boardCols;)
                {
                    popupValues[col][row] = -1;
                    col++;
                }
    }
    
    /**
     * Reports whether the gem at the cell is in a run of three or more of its kind, first along
     * its row and then along its column, and marks it 0x20 when it is; lock bits don't matter
     * since only the low five bits are compared. Despite their names, vertCount counts along the
     * row and horizCount along the column. Example: kind 3 in columns 2 to 4 of a row gives a
     * count of 3 from column 3.
     */
    private static boolean hasLineMatch(int col, int row) {
        int kind;
        if((kind = cellFlags[col][row] & 0x1f) == 0)
            return false;
        int vertCount = 0;
        for(int r = col; r >= 0 && (cellFlags[r][row] & 0x1f) == kind; r--)
            vertCount++;

        for(int r = col + 1; r < boardCols && (cellFlags[r][row] & 0x1f) == kind; r++)
            vertCount++;
        if(vertCount >= 3)
        {
            cellFlags[col][row] |= 0x20;
            return true;
        }
        int horizCount = 0;
        for(int c = row; c >= 0 && (cellFlags[col][c] & 0x1f) == kind; c--)
            horizCount++;

        for(int c = row + 1; c < boardRows && (cellFlags[col][c] & 0x1f) == kind; c++)
            horizCount++;
        if(horizCount >= 3)
        {
            cellFlags[col][row] |= 0x20;
            return true;
        } else
        {
            return false;
        }
    }
    
    /**
     * Returns i + 1 capped at limit - 1; example: nextIndex(7, 8) is 7.
     */
    private static final int nextIndex(int i, int limit) {
        if(i >= limit - 1)
            return limit - 1;
        else
            return i + 1;
    }
    
    /**
     * Opens hint text hintIndex at most once by clearing its bit in hintMask. The text scrolls in
     * a box the board's size, capped at the screen, at the top, and dialogOpen holds update until
     * the scroll finishes. Example: hintIndex 3 uses bit 8 and string 210.
     */
    private static void showHint(int hintIndex) {
        int bit = 1 << hintIndex;
        if((hintMask & bit) == 0)
            return;
        hintMask &= ~bit;
        SequenceScreen.textBuffer.setLength(0);
        SequenceScreen.textBuffer.append(JewelQuestCanvas.mainFont.getString(dummyHintIds[hintIndex]));
        
        int areaW = boardCols * cellSize;
        int areaH = boardRows * cellSize + 0;
        int boxW = areaW > JewelQuestCanvas.screenWidth ? JewelQuestCanvas.screenWidth : areaW;
        int boxH = areaH > JewelQuestCanvas.screenHeight ? JewelQuestCanvas.screenHeight : areaH; 
        
        JewelQuestCanvas.drawText(JewelQuestCanvas.screenWidth - boxW >> 1, 0, boxW + 0, boxH, SequenceScreen.textBuffer, false, false, true);
        
        
        dialogOpen = true;
        JewelQuestCanvas.repaintNeeded = true;
        JewelQuestCanvas.wasVisible = false;
    }
    
    /**
     * Puts a random gem in every non-hole cell in reading order, rejecting any kind that would
     * make a run of three with the two cells to its left or the two above it; holes are emptied.
     * Cells to the right and below are checked when their own turn comes.
     */
    private static void fillBoard() {
        for(int row = 0; row < boardRows; row++)
        {
            for(int col = 0; col < boardCols; col++)
            {
                dirtyCells[col][row] = true;
                if(cellTypes[col][row] != 0)
                {
                    while(true)
                    {
			byte fillGem;
			byte gemKind;
                        // Kinds 12 and 10 are re-rolled on a column's bottom cell, because
                        // collectMatches would remove them there at once.
                        for(gemKind = (byte)((fillGem = randomGem()) & 0x1f); row == columnBottom[col] && (gemKind == 12 || gemKind == 10); gemKind = (byte)((fillGem = randomGem()) & 0x1f));
                        if(col >= 2)
                        {
                            int run = 0;
                            for(int c = col - 1; c >= 0 && (cellFlags[c][row] & 0x1f) == gemKind; c--)
                                run++;

                            if(run == 2)
                                continue;
                        }
                        if(row >= 2)
                        {
                            int run = 0;
                            for(int r = row - 1; r >= 0 && (cellFlags[col][r] & 0x1f) == gemKind; r--)
                                run++;

                            if(run == 2)
                                continue;
                        }
                        // The high nibble loaded from the level stays and the gem of an earlier
                        // fill goes, so a refill gives the same kind of board as the first fill.
                        cellFlags[col][row] = (byte)(cellFlags[col][row] & 0xf0 | fillGem);
                        break;
                    }
                } else
                {
                    cellFlags[col][row] = 0;
                }
            }

        }

    }
    
    /**
     * Finds a swap that makes a run and stores its two cells for the hint marks. For each cell,
     * from the bottom row up, each patternOffsets record is tried as stored and transposed; a
     * record fits when its first two cells are open, unlocked and not both empty, and the first
     * cell's kind matches the third's and fourth's. Failing that, an open pair in one row with
     * exactly one gem counts, and failing that a held hint does, in hintMode; a one-shot
     * shuffleRequested forces false.
     */
    private static boolean findMove() {
        boolean weakFound = false;
                
        hintMode = false;
        if(shuffleRequested)
        {
            shuffleRequested = false;
            return false;
        }
        for(int row = boardRows - 1; row >= 0; row--)
        {
            for(int col = 0; col < boardCols; col++)
                for(int k = 0; k < 8; k++)
                {
                    int off = k * 10;
                    if(col + patternOffsets[off] < boardCols && row + patternOffsets[off + 1] < boardRows)
                    {
                        int c1 = col + patternOffsets[off + 2];
                        int r1 = row + patternOffsets[off + 3];
                        int c2 = col + patternOffsets[off + 4];
                        int r2 = row + patternOffsets[off + 5];
                        int c3 = col + patternOffsets[off + 6];
                        int r3 = row + patternOffsets[off + 7];
                        int c4 = col + patternOffsets[off + 8];
                        int r4 = row + patternOffsets[off + 9];
                        int kind = cellFlags[c1][r1] & 0x1f;
                        if((cellTypes[c1][r1] & 7) == 1 && (cellFlags[c1][r1] != 0 || cellFlags[c2][r2] != 0) && (cellTypes[c2][r2] & 7) == 1 && (cellFlags[c1][r1] & 0x40) == 0 && (cellFlags[c1][r1] & 0x80) == 0 && (cellFlags[c2][r2] & 0x40) == 0 && (cellFlags[c2][r2] & 0x80) == 0 && kind == (cellFlags[c3][r3] & 0x1f) && kind == (cellFlags[c4][r4] & 0x1f) && kind != 0)
                        {
                            hintCol1 = c1;
                            hintRow1 = r1;
                            hintCol2 = c2;
                            hintRow2 = r2;
                            return true;
                        }
                        // A pair holding exactly one gem is a weaker move, swapping a gem into a
                        // gap; it is remembered and the scan goes on for a full match.
                        if(((cellFlags[c1][r1] != 0 ? 1 : 0) ^ (cellFlags[c2][r2] != 0 ? 1 : 0)) != 0)
                        {
                            boolean matchedCells = (cellTypes[c1][r1] & 7) == 1 && (cellFlags[c1][r1] & 0x40) == 0 && (cellFlags[c1][r1] & 0x80) == 0;
                            matchedCells = matchedCells && (cellTypes[c2][r2] & 7) == 1 && (cellFlags[c2][r2] & 0x40) == 0 && (cellFlags[c2][r2] & 0x80) == 0;
                            if(matchedCells && r1 == r2)
                            {
                                weakFound = true;
                                hintCol1 = c1;
                                hintRow1 = r1;
                                hintCol2 = c2;
                                hintRow2 = r2;
                            }
                        }
                    }
                    if(col + patternOffsets[off + 1] < boardCols && row + patternOffsets[off] < boardRows)
                    {
                        int c1 = col + patternOffsets[off + 3];
                        int r1 = row + patternOffsets[off + 2];
                        int c2 = col + patternOffsets[off + 5];
                        int r2 = row + patternOffsets[off + 4];
                        int c3 = col + patternOffsets[off + 7];
                        int r3 = row + patternOffsets[off + 6];
                        int c4 = col + patternOffsets[off + 9];
                        int r4 = row + patternOffsets[off + 8];
                        int kind = cellFlags[c1][r1] & 0x1f;
                        if((cellTypes[c1][r1] & 7) == 1 && (cellTypes[c2][r2] & 7) == 1 && (cellFlags[c1][r1] & 0x40) == 0 && (cellFlags[c1][r1] & 0x80) == 0 && (cellFlags[c2][r2] & 0x40) == 0 && (cellFlags[c2][r2] & 0x80) == 0 && (cellFlags[c1][r1] != 0 || cellFlags[c2][r2] != 0) && kind == (cellFlags[c3][r3] & 0x1f) && kind == (cellFlags[c4][r4] & 0x1f) && kind != 0)
                        {
                            hintCol1 = c1;
                            hintRow1 = r1;
                            hintCol2 = c2;
                            hintRow2 = r2;
                            return true;
                        }
                        if(((cellFlags[c1][r1] != 0 ? 1 : 0) ^ (cellFlags[c2][r2] != 0 ? 1 : 0)) != 0)
                        {
                            boolean matchedCells = (cellTypes[c1][r1] & 7) == 1 && (cellFlags[c1][r1] & 0x40) == 0 && (cellFlags[c1][r1] & 0x80) == 0;
                            matchedCells = matchedCells && (cellTypes[c2][r2] & 7) == 1 && (cellFlags[c2][r2] & 0x40) == 0 && (cellFlags[c2][r2] & 0x80) == 0;
                            if(matchedCells && r1 == r2)
                            {
                                weakFound = true;
                                hintCol1 = c1;
                                hintRow1 = r1;
                                hintCol2 = c2;
                                hintRow2 = r2;
                            }
                        }
                    }
                }

        }

        if(weakFound)
            return true;
        if(hintsLeft > 0)
        {
            hintMode = true;
            return true;
        } else
        {
            return false;
        }
    }
    
    /**
     * True when any of the four cells under the cursor image (its own, right, below, below-right)
     * is dirty, meaning the cursor must be redrawn.
     */
    private static boolean isCursorNear() {
        if(dirtyCells[cursorCol][cursorRow])
            return true;
        if(cursorCol < boardCols - 1 && dirtyCells[cursorCol + 1][cursorRow])
            return true;
        if(cursorRow < boardRows - 1 && dirtyCells[cursorCol][cursorRow + 1])
            return true;
        return cursorCol < boardCols - 1 && cursorRow < boardRows - 1 && dirtyCells[cursorCol + 1][cursorRow + 1];
    }
    
    /**
     * Takes a life, saves, and opens the failure screen with reason 0 (clock below 0, string 127
     * and a sound) or 1 (no moves, string 128).
     */
    private static void onLevelFail(int reason) {
        livesLeft--;
        JewelQuestCanvas.saveGame();
        switch(reason)
        {
        case 0: 
            messageId = 127;
            JewelQuestCanvas.sound.playSound(6);
            break;

        case 1: 
            messageId = 128;
            break;
        }
        setState(-4);
    }
    
    /**
     * Records progress in firstWorld for worlds 0 and 1: a world at or above maxWorld stores both
     * values as given, and a lower world only raises maxLevelReached when the level number is
     * higher.
     */
    private static void recordBest(int w, int l) {
        if(!firstWorld)
            return;
        if(w >= 2)
            return;
        if(w >= maxWorld)
        {
            maxWorld = w;
            maxLevelReached = l;
            return;
        }
        if(l > maxLevelReached)
            maxLevelReached = l;
        return;
    }
    
    /**
     * Completes the level: records progress, advances levelIndex in firstWorld, adds the time
     * bonus, picks the next text and opens the tally (-3). Example: half the clock left gives
     * targetScore 5000.
     */
    private void nextLevelStep() {
        recordBest(worldIndex, levelIndex);
        if(firstWorld)
            levelIndex++;
        targetScore = 10000 * timeLeft / totalTime;
        if(targetScore < 0)
            targetScore = 0;
        displayScore = 0;
        addScore(targetScore);
        // At a world's end the world-end text shows, levelIndex wraps to 0 and worldIndex
        // advances; after world 0 worldStart queues the new level's text, later worlds set
        // bonusDone. When worldIndex reaches 2 it wraps to 0 with secondWorld set.
        if(secondWorld && levelIndex >= 5 || !secondWorld && levelIndex >= 25)
        {
            headerImageId = hintMessageIds[worldIndex];
            headerOverlayId = -1;
            if(worldIndex < 1)
            {
                worldStart = true;
                bonusDone = false;
            } else
            {
                bonusDone = true;
            }
            levelIndex = 0;
            worldIndex++;
            if(worldIndex >= 2)
            {
                secondWorld = worldIndex == 2;
                worldIndex = 0;
            }
        } else
        {
            headerImageId = levelHeaderIds[worldIndex * 25 + levelIndex];
            headerOverlayId = worldTitleIds[worldIndex * 25 + levelIndex];
        }
        JewelQuestCanvas.saveGame();
        setState(-3);
    }
    
    /**
     * Clears bit 0, rounding down to even: 5 gives 4 and -1 gives -2.
     */
    private static int evenFloor(int i) {
        return i & -2;
    }
    
    /**
     * Puts the score into the high-score table under the player's name, or default string 144 when
     * the name is empty, and saves. Returns false in the demo or when the score doesn't place.
     */
    public static boolean saveToSlot(int slotScore) {
        if(JewelQuest2.demo)
            return false;
        String playerName;
        if(JewelQuestCanvas.playerName.length() > 0)
            playerName = JewelQuestCanvas.playerName.toString();
        else
            playerName = JewelQuestCanvas.mainFont.getString(144);
        SequenceScreen.selectedSlot = SequenceScreen.insertScore(slotScore);
        if(SequenceScreen.selectedSlot != -1)
        {
            JewelQuestCanvas.highScoreNames[SequenceScreen.selectedSlot].setLength(0);
            JewelQuestCanvas.highScoreNames[SequenceScreen.selectedSlot].append(playerName);
            JewelQuestCanvas.saveGame();
            return true;
        } else
        {
            return false;
        }
    }
    
    /**
     * Paints the fixed 128 by 101 box at (2, 55) that the -8 dialog text is laid out in.
     */
    private static void drawDialog(Graphics graphics) {
            
            
	JewelQuestCanvas.setClipRect(graphics, 2, 55, 128, 101);
	graphics.setColor(0);
	graphics.fillRect(2, 55, 128, 101);
	graphics.setColor(0x999999);
	graphics.drawRect(2, 55, 127, 100);
        
    }
    
    /**
     * Sets up the gradient: each colour channel changes by a twenty-fifth of its range per stripe,
     * in 16.16 fixed point, and stripes are (height - fromY) / 25 pixels tall. Example: height 200
     * gives 8-pixel stripes, and red from 178 to 251 steps by 2.92.
     */
    private static void initScale(int fromY, int height) {
        
        // fixedDiv(d << 16, 100 << 14) is d / 25 in 16.16, since 100 << 14 equals 25 << 16.
        gradStepR = fixedDiv((gradientTo[0] - gradientFrom[0]) << 16, 100 << 14);
        
        gradStepG = fixedDiv((gradientTo[1] - gradientFrom[1]) << 16, 100 << 14);
        
        gradStepB = fixedDiv((gradientTo[2] - gradientFrom[2]) << 16, 100 << 14);
        
        stripeHeight = fixedDiv(height - fromY << 16, 100 << 14);
        stripeHeight >>= 16;
    }
    
    /**
     * Fills stripes from the one containing y down to y + h, starting the colour at that stripe's
     * place in the full gradient so partial repaints match what is already there.
     */
    private static void drawGradient(Graphics graphics, int x, int y, int w, int h) {
        
        int curR = gradientFrom[0] << 16;
        
        int curG = gradientFrom[1] << 16;
        
        int curB = gradientFrom[2] << 16;
        
        
        
        int startRow = y / stripeHeight;
        
        int accR = curR + fixedMul(gradStepR, startRow << 16);
        
        int accG = curG + fixedMul(gradStepG, startRow << 16);
        
        int accB = curB + fixedMul(gradStepB, startRow << 16);
        
        for(int yy = startRow * stripeHeight; yy <= (y + h); yy += stripeHeight) {
        
            graphics.setColor(accR >> 16, accG >> 16, accB >> 16);
        
            accR += gradStepR;
        
            accG += gradStepG;
        
            accB += gradStepB;
        
            graphics.fillRect(x, yy, (x + w), stripeHeight);
        }
    }
    
    /**
     * 16.16 product, widened to long so the intermediate doesn't overflow.
     */
    private static int fixedMul(int a, int b) {
        return (int)((long)a * b >> 16);
    }
    
    /**
     * 16.16 quotient: a is widened and shifted 32 left before dividing, then shifted 16 back.
     */
    private static int fixedDiv(int a, int b) {
        return (int)(((long)a << 32) / b >> 16);
    }
}
