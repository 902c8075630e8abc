/*
 * Runs the menu-style screens from scripted sequences. Each sequence is loaded from a resource,
 * trimmed according to game progress, and shown as a selectable list, a text page, a score table
 * or a name box, and key presses become commands that open, close or leave sequences. The canvas
 * calls update and paint each tick; both switch on screenId, and in state 4 updateSequence reads
 * the loaded seqData and calls runCommand for the chosen step. Almost all state is static and
 * shared with LevelScreen and the canvas, and nested sequences return through a five-entry stack
 * of sequence ids. While loading is set, update only loads images and paint only shows the loading
 * screen.
 */
package unnamed;

import com.iplay.jewelq2.JewelQuest2;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Meant to exist once: the constructor stores itself in instance, which loadSequence and
 * runCommand use to reach changeState, moveSelection and enterResult from static code.
 */
public final class SequenceScreen implements GameScreen {
    /**
     * Ticks left before a held direction key may move the selection or change a stepper again; set
     * to 3 after each such move and counted down once per updateSequence tick.
     */
    public static int cooldown;
    public static boolean textReady = false;
    public static SequenceScreen instance;
    public static boolean loading = true;
    public static boolean firstRun = true;
    /**
     * Pairs of image index and fill colour for the state-1 splash; frameIndex picks pair
     * frameIndex, so length 4 gives two frames.
     */
    public static final int[] loadingFrames = { 10, 16777215, 18, 16777215 };
    /**
     * Splash frame shown in state 1; advanced by any key or after 2000 ms, and state 3 starts once
     * it reaches loadingFrames.length / 2.
     */
    public int frameIndex;
    /**
     * Set while a wipe is animating; drawWipe grows or shrinks the squares only while it is set,
     * and the text-page path of updateSequence ignores input until it clears.
     */
    public static boolean fading = false;
    /**
     * Makes drawScene run drawWipe first. It stays set after a cover wipe finishes, so the full
     * cover keeps being drawn, and clears when an uncover wipe ends or a sequence loads.
     */
    public static boolean wiping = false;
    /**
     * Start time of the timed waits: 2000 ms per splash frame, 10000 ms in state 3 and in sequence
     * 3.
     */
    private static long lastTickMillis = 0L;
    /**
     * Index of the highlighted step, counted among the steps kept by filterSteps.
     */
    public static int currentStep;
    /**
     * First visible row; the list shows rows scrollTop to scrollTop + maxVisible - 1, where
     * maxVisible is 76 / (lineHeight + 1).
     */
    public static int scrollTop;
    /**
     * Header short 0 is read as the sequence's own id, 1 as the screen type, 2 as the title string
     * id, 3 and 4 as the soft key labels, 5 as the step count and 6 as the starting step; each
     * step then holds a label string id, a command, an argument and a condition.
     */
    public static short[] seqData;
    /**
     * Title string id from header short 2; -1 stops drawScene and drawNameEntry from drawing a
     * title.
     */
    public static int currentTextId;
    /**
     * False until updateSequence has set the soft keys for the loaded sequence; a load, finished
     * image loading and a finished uncover wipe clear it to redo that setup. Type-1 sequences set
     * it at load, so they skip that setup.
     */
    public static boolean textShown = false;
    /**
     * Sequence ids to return to, pushed by command 0 and popped by back and command 21; five
     * entries fit, and stackTop -1 means empty.
     */
    public static int[] savedStepStack = new int[5];
    public static int stackTop = -1;
    /**
     * Reused for printing stepper values in drawScene, so no buffer is allocated per row.
     */
    private static final StringBuffer numberBuf = new StringBuffer();
    /**
     * Current state; changeState sets it, and state 71 also sets it to 4 directly.
     */
    public static int screenId;
    /**
     * Name being typed for a high-score row in state 73.
     */
    public static StringBuffer nameInput;
    /**
     * Name being typed on a type-6 screen; confirmName reads it.
     */
    public static StringBuffer playerName;
    /**
     * Set when confirmName rejects a name in sequence 14; string 148 then shows and typing pauses
     * until errorCountdown runs out.
     */
    public static boolean wrongName;
    public static int errorCountdown;
    /**
     * Ticks left in which pressing the same digit again cycles the last character instead of
     * adding one; 10 after each digit press, -1 when idle.
     */
    public static int repeatTimer;
    /**
     * Multi-tap rows indexed by digit key: row 0 gives '_' then '0', row 1 only '1', and each
     * later row ends with its own digit. charsPlain has the same rows without accented letters.
     */
    private static final char[][] charsFull;
    private static final char[][] charsPlain;
    /**
     * Image list loaded when state 1 starts if areImagesLoaded reports it missing; outroScript is
     * checked the same way by enterResult.
     */
    public static short[] introScript;
    public static short[] outroScript;
    /**
     * Visibility of the cursor and the selected-row frame, toggled every 6 ticks by blinkCounter;
     * both the type-6 update and drawNameList advance the counter.
     */
    private static boolean blinkOn;
    private static int blinkCounter;
    /**
     * Set while a full-screen text page from command 6 is up; updateSequence then only scrolls
     * that page and waits for it to be closed.
     */
    public static boolean resultPending;
    /**
     * Set when a type-2 page loads and cleared when one of its commands runs.
     */
    public static boolean showTextWait;
    /**
     * While set, updateSequence ignores confirm, back and up/down keys, and handleNameInput
     * ignores deletion.
     */
    public static boolean inputLocked;
    /**
     * Holds the string handed to the canvas for text layout; cleared and refilled before each
     * layout call.
     */
    public static final StringBuffer textBuffer;
    /**
     * Four groups of value, minimum and maximum; a type-9 step with argument a edits the group at
     * a * 3. Sequence 9 uses group 0 for the level and group 1 for the world; group 2 is the
     * volume, set to 4 within 0..4 on the first run.
     */
    public static int[] stepValues;
    /**
     * High-score row being named in state 73, or -1 once its name is stored.
     */
    public static int selectedSlot;
    public static boolean showTitle;
    /**
     * Set once state 73 has stored a name, which stops further typing there.
     */
    public static boolean nameSaved;
    /**
     * Advanced once per updateSequence tick and wrapped at cycleIndices.length, which is 6.
     */
    public static int cycleIndex;
    public static final int[] cycleIndices;
    /**
     * Horizontal offsets added to the stepper arrows and to the background patches drawn behind
     * them in drawScene.
     */
    public static int slideOffset = 0;
    public static int slideOffsetRight = 0;
    /**
     * Digit key of the previous press, or -1 when the next press must start a new character.
     */
    public static int lastKey;
    /**
     * Position of the last entered character within its key's row.
     */
    public static int charIndex;
    /**
     * Character limit for applyCharKey; 5 at start and set to 10 on every type-6 tick.
     */
    public static int maxNameLength;
    /**
     * 1 enters only each row's digit, 2 uses charsPlain, and any other value uses charsFull with
     * multi-tap.
     */
    public static int inputMode;
    /**
     * Edge length in pixels of each wipe square, from 0 to 44 in steps of 4.
     */
    public static int wipeStep;
    public static int wipeColor;
    public static boolean wipeIn;
    /**
     * Makes the first update call run startSequence once for this instance.
     */
    public boolean initialized;
    /**
     * Cleared by LevelScreen while it draws a sequence over the level.
     */
    public static boolean drawBackdrop = true;
    
    static {
        new StringBuffer(10);
        nameInput = new StringBuffer(5);
        playerName = new StringBuffer(5);
        SequenceScreen.wrongName = false;
        SequenceScreen.errorCountdown = 15;
        SequenceScreen.repeatTimer = -1;
        charsFull = new char[][] { { '_', '0' }, { '1' }, { 'A', 'B', 'C', 'a', 'b', 'c', '\u00c0', '\u00c1', '\u00c2', '\u00c4', '\u00c7', '\u00e0', '\u00e1', '\u00e2', '\u00e4', '\u00e7', '2' }, { 'D', 'E', 'F', 'd', 'e', 'f', '\u00c8', '\u00c9', '\u00ca', '\u00cb', '\u00e8', '\u00e9', '\u00ea', '\u00eb', '3' }, { 'G', 'H', 'I', 'g', 'h', 'i', '\u00cc', '\u00cd', '\u00ce', '\u00cf', '\u00ec', '\u00ed', '\u00ee', '\u00ef', '4' }, { 'J', 'K', 'L', 'j', 'k', 'l', '5' }, { 'M', 'N', 'O', 'm', 'n', 'o', '\u00d1', '\u00d2', '\u00d3', '\u00d4', '\u00d6', '\u00f1', '\u00f2', '\u00f3', '\u00f4', '\u00f6', '6' }, { 'P', 'Q', 'R', 'S', 'p', 'q', 'r', 's', '\u00df', '7' }, { 'T', 'U', 'V', 't', 'u', 'v', '\u00d9', '\u00da', '\u00db', '\u00dc', '\u00f9', '\u00fa', '\u00fb', '\u00fc', '8' }, { 'W', 'X', 'Y', 'Z', 'w', 'x', 'y', 'z', '9' } };
        charsPlain = new char[][] { { '_', '0' }, { '1' }, { 'A', 'B', 'C', 'a', 'b', 'c', '2' }, { 'D', 'E', 'F', 'd', 'e', 'f', '3' }, { 'G', 'H', 'I', 'g', 'h', 'i', '4' }, { 'J', 'K', 'L', 'j', 'k', 'l', '5' }, { 'M', 'N', 'O', 'm', 'n', 'o', '6' }, { 'P', 'Q', 'R', 'S', 'p', 'q', 'r', 's', '7' }, { 'T', 'U', 'V', 't', 'u', 'v', '8' }, { 'W', 'X', 'Y', 'Z', 'w', 'x', 'y', 'z', '9' } };
        SequenceScreen.blinkOn = false;
        SequenceScreen.blinkCounter = 0;
        SequenceScreen.resultPending = false;
        SequenceScreen.showTextWait = false;
        SequenceScreen.inputLocked = false;
        textBuffer = new StringBuffer();
        stepValues = new int[12];
        SequenceScreen.showTitle = true;
        cycleIndices = new int[] { 0, 1, 2, 3, 4, 5 };
        SequenceScreen.lastKey = -1;
        SequenceScreen.charIndex = -1;
        SequenceScreen.maxNameLength = 5;
        SequenceScreen.inputMode = 0;
        SequenceScreen.wipeStep = 0;
        SequenceScreen.wipeColor = 0;
        SequenceScreen.wipeIn = true;
    }
    
    public SequenceScreen() {
        this.initialized = false;
        SequenceScreen.instance = this;
    }
    
    /**
     * changeState(4) always loads sequence 0 first. On the first run the volume group becomes 4
     * within 0..4 and the sequence chosen by selectSequenceSpeed is loaded; later runs call
     * enterResult instead, which goes back to state 4.
     */
    private void startSequence() {
        this.changeState(4);
        if (SequenceScreen.firstRun) {
            SequenceScreen.stepValues[6] = 4;
            SequenceScreen.stepValues[7] = 0;
            SequenceScreen.stepValues[8] = 4;
            SequenceScreen.firstRun = false;
            loadSequence(selectSequenceSpeed());
        }
        else {
            this.enterResult();
        }
    }
    
    // Sequence data: a 7-short header followed by 4 shorts per step; a non-zero
    // condition in the fourth short decides whether the step is kept.
    private static short[] filterSteps(final short[] in) {
        // Pass one walks each step's condition short. When the local named remove is true the
        // condition is cleared to 0, and cleared steps are the ones copied out in pass two; a step
        // whose condition stays non-zero is subtracted from keptCount and dropped.
        short stepCount = in[5];
        int keptCount = stepCount;
        int base = 7;
        for (int i = 0; i < stepCount; ++i) {
            final short condA = in[base + 3];
            // Label short of the same step, since base equals 7 + i * 4; it only matters for label
            // 20 under condition 1.
            final short condB = in[7 + i * 4 + 0];
            if (condA != 0) {
                boolean remove = false;
                // Condition 1 keeps a step once play is past the first level of the first world or
                // in the second world, except a label-20 step, which is dropped at the second
                // world's first level; at the very first level the step is dropped.
                if (condA == 1) {
                    if (LevelScreen.levelIndex != 0 || LevelScreen.worldIndex != 0 || LevelScreen.secondWorld) {
                        remove = true;
                        if (condB == 20 && LevelScreen.secondWorld && LevelScreen.levelIndex == 0 && LevelScreen.worldIndex == 0) {
                            remove = false;
                        }
                    }
                }
                else if (condA == 10) {
                    // Conditions 10, 13 and 15 set remove on every path, so those steps are always
                    // kept; condition 14 is kept outside demo mode and dropped in it.
                    remove = true;
                    if (JewelQuest2.demo) {
                        remove = true;
                    }
                }
                else if (condA == 2 && LevelScreen.levelIndex == 0 && LevelScreen.worldIndex == 0 && !LevelScreen.secondWorld) {
                    // Condition 2 is kept only at the first level of the first world outside the
                    // second world, and dropped elsewhere.
                    remove = true;
                }
                else if (condA == 15) {
                    remove = true;
                    if (JewelQuest2.demo) {
                        remove = true;
                    }
                }
                else if (condA == 11 && (LevelScreen.maxLevelReached > 0 || LevelScreen.maxWorld > 0)) {
                    // Condition 11 is kept once any later level or world has been reached, 16 only
                    // at the second world's first level, 17 only while firstWorld is set and 18
                    // only while it is clear; any other non-zero condition is dropped.
                    remove = true;
                }
                else if (condA == 13) {
                    remove = true;
                }
                else if (condA == 14) {
                    remove = true;
                    if (JewelQuest2.demo) {
                        remove = false;
                    }
                }
                else if (condA == 16 && LevelScreen.secondWorld && LevelScreen.levelIndex == 0 && LevelScreen.worldIndex == 0) {
                    remove = true;
                }
                else if (condA == 17 && LevelScreen.firstWorld) {
                    remove = true;
                }
                else if (condA == 18 && !LevelScreen.firstWorld) {
                    remove = true;
                }
                if (remove) {
                    // Clearing the condition changes the input array in place, and a later pass
                    // over it keeps this step whatever the progress.
                    in[base + 3] = 0;
                }
                else {
                    --keptCount;
                }
            }
            base += 4;
        }
        short[] out;
        // Pass two runs only when something was dropped: it copies the header, patches the step
        // count and packs the zero-condition steps in order. Example: 5 steps with 2 dropped give
        // 7 + 3 * 4 = 19 shorts.
        if (keptCount != stepCount) {
            out = new short[7 + keptCount * 4];
            System.arraycopy(in, 0, out, 0, 7);
            out[5] = (short)keptCount;
            int writeIdx = 7;
            int srcIdx = 7;
            for (int j = 0; j < stepCount; ++j) {
                final short f = in[srcIdx + 3];
                if (f == 0) {
                    System.arraycopy(in, srcIdx, out, writeIdx, 4);
                    writeIdx += 4;
                }
                srcIdx += 4;
            }
        }
        else {
            // Nothing was dropped, so the same array, with its conditions cleared, is returned.
            out = in;
        }
        return out;
    }
    
    /**
     * Loads sequence id from /seq.bin, filters it, then resets the selection, scrolling, title and
     * per-type text layout, and finally clears keys. A negative id only requests a repaint and
     * stops any wipe.
     */
    public static void loadSequence(final int id) {
        JewelQuestCanvas.repaintNeeded = true;
        SequenceScreen.wiping = false;
        if (id < 0) {
            return;
        }
        // Sequence 3 starts its 10-second timer here and lays string 140 out across the bottom
        // quarter of the screen; drawScene paints it later through paintText.
        if (id == 3) {
            lastTickMillis = System.currentTimeMillis();
            JewelQuestCanvas.wasHidden = false;
            SequenceScreen.textBuffer.setLength(0);
            SequenceScreen.textBuffer.append(JewelQuestCanvas.mainFont.getString(140));
            JewelQuestCanvas.drawTextLines(0, JewelQuestCanvas.screenHeight - (JewelQuestCanvas.screenHeight >> 2), JewelQuestCanvas.screenWidth, JewelQuestCanvas.screenHeight, SequenceScreen.textBuffer, false, false, false, 1);
        }
        // In demo mode sequence 16 is not loaded; a new game starts through state 33 instead.
        if (id == 16 && JewelQuest2.demo) {
            SequenceScreen.instance.changeState(33);
        }
        else {
            SequenceScreen.cycleIndex = 0;
            slideOffset = 0;
            SequenceScreen.cooldown = 0;
            // Rows, cycling, slide offset and cooldown restart for the new sequence before its
            // data is read.
            SequenceScreen.seqData = filterSteps(JewelQuestCanvas.loadShortsFromResource("/seq.bin", id));
            for (short totalSteps = SequenceScreen.seqData[5], i = 0; i < totalSteps; ++i) {
                final int typeOffset = 7 + i * 4 + 0;
                if (SequenceScreen.seqData[typeOffset] == 2) {
                    // A step labelled 2 is shown as 1 while sound is off; runCommand case
                    // 2 flips the label between 1 and 2 as it toggles sound, so the label
                    // tracks the sound setting.
                    SequenceScreen.seqData[typeOffset] = (short)(JewelQuestCanvas.sound.enabled ? 2 : 1);
                }
            }
            // The volume stepper shows 0 while sound is off and the stored volume otherwise.
            if (!JewelQuestCanvas.sound.enabled) {
                SequenceScreen.stepValues[6] = 0;
            }
            else {
                SequenceScreen.stepValues[6] = JewelQuestCanvas.volume;
            }
            // Starts at the header's step and moves forward past type-8 steps, which can never be
            // selected.
            SequenceScreen.currentStep = SequenceScreen.seqData[6];
            while (SequenceScreen.currentStep < SequenceScreen.seqData[5] && hasStepType(SequenceScreen.currentStep, 8)) {
                ++SequenceScreen.currentStep;
            }
            SequenceScreen.scrollTop = 0;
            // Sequence 3 starts on step 1 when sound is on, otherwise step 0, overriding
            // the header.
            if (id == 3) {
                if (JewelQuestCanvas.soundOn) {
                    SequenceScreen.currentStep = 1;
                }
                else {
                    SequenceScreen.currentStep = 0;
                }
            }
            else if (id == 9) {
                // Sequence 9 sets the level and world steppers to 1. The level maximum is 25 once
                // a later world is unlocked, else one past the highest level reached; the world
                // maximum is maxWorld + 1. Example: maxWorld 0 and maxLevelReached 6 allow levels
                // 1 to 7 in world 1.
                SequenceScreen.stepValues[0] = 1;
                SequenceScreen.stepValues[1] = 1;
                SequenceScreen.stepValues[2] = ((LevelScreen.maxWorld > 0) ? 25 : (LevelScreen.maxLevelReached + 1));
                SequenceScreen.stepValues[3] = 1;
                SequenceScreen.stepValues[4] = 1;
                SequenceScreen.stepValues[5] = LevelScreen.maxWorld + 1;
                JewelQuestCanvas.sound.clear();
            }
            SequenceScreen.currentTextId = SequenceScreen.seqData[2];
            SequenceScreen.textShown = false;
            JewelQuestCanvas.fullRedraw = true;
            JewelQuestCanvas.repaintNeeded = true;
            // Header short 1 picks the layout: 1 lays out the first step's label string as a
            // scrolling page, 2 and 6 lay out the title string in different areas, and 4 only
            // changes the font colour.
            final int textType = SequenceScreen.seqData[1];
            if (textType == 4) {
                JewelQuestCanvas.mainFont.colorIndex = 6;
            }
            if (textType == 1) {
                SequenceScreen.textShown = true;
                SequenceScreen.textBuffer.setLength(0);
                SequenceScreen.textBuffer.append(JewelQuestCanvas.mainFont.getString(SequenceScreen.seqData[7]));
                JewelQuestCanvas.drawText(0, 25, JewelQuestCanvas.screenWidth - 0, (JewelQuestCanvas.screenHeight >> 2) * 3, SequenceScreen.textBuffer, false, true, true);
            }
            else if (textType == 2) {
                SequenceScreen.showTextWait = true;
                SequenceScreen.textBuffer.setLength(0);
                SequenceScreen.textBuffer.append(JewelQuestCanvas.mainFont.getString(SequenceScreen.currentTextId));
                JewelQuestCanvas.drawTextLines(4 - JewelQuestCanvas.textMargin, 25, JewelQuestCanvas.screenWidth - 8 + (JewelQuestCanvas.textMargin << 1), JewelQuestCanvas.screenHeight - 25, SequenceScreen.textBuffer, false, false, false, 1);
            }
            else if (textType == 6) {
                SequenceScreen.textBuffer.setLength(0);
                SequenceScreen.textBuffer.append(JewelQuestCanvas.mainFont.getString(SequenceScreen.currentTextId));
                JewelQuestCanvas.drawTextLines(0, 55, JewelQuestCanvas.screenWidth, (JewelQuestCanvas.screenHeight >> 1) - 55 + 20, SequenceScreen.textBuffer, false, false, false, 1);
            }
            // A stepper whose minimum equals its maximum cannot change, so the selection moves
            // down off it.
            if (hasStepType(SequenceScreen.currentStep, 9)) {
                final int idx = SequenceScreen.seqData[7 + SequenceScreen.currentStep * 4 + 2] * 3;
                if (SequenceScreen.stepValues[idx + 1] == SequenceScreen.stepValues[idx + 2]) {
                    SequenceScreen.instance.moveSelection(2);
                }
            }
            // Clears keys so the press that opened this sequence is not handled again by it.
            KeyCanvas.resetKeys();
        }
    }
    
    /**
     * Enters the given state and runs its one-time setup; wasVisible is set first and most states
     * clear it, and keys are cleared so the triggering press is not reused.
     */
    public final void changeState(final int state) {
        SequenceScreen.screenId = state;
        JewelQuestCanvas.wasVisible = true;
        KeyCanvas.resetKeys();
        switch (state) {
            case 1: {
                this.frameIndex = 0;
                lastTickMillis = System.currentTimeMillis();
                JewelQuestCanvas.wasVisible = false;
                // Splash images are loaded first when needed; update restarts lastTickMillis once
                // loading ends, so load time does not count toward the first frame.
                if (!JewelQuestCanvas.areImagesLoaded(SequenceScreen.introScript)) {
                    JewelQuestCanvas.setImageList(SequenceScreen.introScript);
                    SequenceScreen.loading = true;
                    break;
                }
                break;
            }
            case 3: {
                // State 3 starts its 10-second wait and plays sound 8.
                lastTickMillis = System.currentTimeMillis();
                JewelQuestCanvas.wasVisible = false;
                JewelQuestCanvas.sound.playSound(8);
                break;
            }
            case 4: {
                JewelQuestCanvas.wasVisible = false;
                // State 4 empties the return stack and loads sequence 0.
                SequenceScreen.stackTop = -1;
                loadSequence(0);
                break;
            }
            case 6: {
                JewelQuestCanvas.wasVisible = false;
                JewelQuestCanvas.exitGame();
                break;
            }
            case 33: {
                JewelQuestCanvas.wasVisible = false;
                // State 33 starts a new game at world 0, level 0, with score 0, goal 50000, three
                // lives, no hints, saving on and normal mode, saves, switches to a new LevelScreen
                // and plays sound 1.
                LevelScreen.worldIndex = 0;
                LevelScreen.levelIndex = 0;
                LevelScreen.score = 0;
                LevelScreen.scoreGoal = 50000;
                LevelScreen.livesLeft = 3;
                LevelScreen.secondWorld = false;
                LevelScreen.hintsLeft = 0;
                LevelScreen.hintMask = 255;
                LevelScreen.firstWorld = true;
                JewelQuestCanvas.saveEnabled = true;
                LevelScreen.hardMode = false;
                JewelQuestCanvas.saveGame();
                JewelQuestCanvas.fullRedraw = true;
                JewelQuestCanvas.setScreen(new LevelScreen(), true);
                JewelQuestCanvas.sound.clear();
                JewelQuestCanvas.sound.playSound(1);
                break;
            }
            case 52: {
                // State 52 continues the saved game in hard mode; a save with no lives left
                // resumes with three.
                JewelQuestCanvas.loadGame();
                JewelQuestCanvas.wasVisible = false;
                JewelQuestCanvas.fullRedraw = true;
                JewelQuestCanvas.saveEnabled = true;
                if (LevelScreen.livesLeft <= 0) {
                    LevelScreen.livesLeft = 3;
                }
                LevelScreen.hardMode = true;
                LevelScreen.firstWorld = true;
                JewelQuestCanvas.setScreen(new LevelScreen(), true);
                JewelQuestCanvas.sound.clear();
                JewelQuestCanvas.sound.playSound(1);
                break;
            }
            case 74: {
                KeyCanvas.resetKeys();
                JewelQuestCanvas.repaintNeeded = true;
                JewelQuestCanvas.wasVisible = false;
                SequenceScreen.textReady = false;
                SequenceScreen.textBuffer.setLength(0);
                SequenceScreen.textBuffer.append(JewelQuestCanvas.mainFont.getString(14));
                // State 74 lays string 14 out in a box inset by a sixteenth of the screen on each
                // side, so a 128-pixel wide screen gives x 8 and width 112. paint sets textReady
                // after drawing it, and the next update then runs command 16, which does nothing.
                JewelQuestCanvas.drawText(JewelQuestCanvas.screenWidth >> 4, JewelQuestCanvas.screenHeight >> 4, JewelQuestCanvas.screenWidth - (JewelQuestCanvas.screenWidth >> 4 << 1), JewelQuestCanvas.screenHeight - (JewelQuestCanvas.screenHeight >> 4 << 1), SequenceScreen.textBuffer, false, false, false);
                break;
            }
            case 70: {
                JewelQuestCanvas.wasVisible = false;
                // Reads the current step's label: 18 turns sound on at the stored volume and plays
                // sound 2, any other label turns it off; the choice is saved before the splash of
                // state 1.
                final int offset = 7 + SequenceScreen.currentStep * 4;
                final short val = SequenceScreen.seqData[offset + 0];
                JewelQuestCanvas.sound.setValue(JewelQuestCanvas.volume);
                JewelQuestCanvas.sound.setEnabled(val == 18);
                JewelQuestCanvas.soundOn = (val == 18);
                JewelQuestCanvas.saveGame();
                if (val == 18) {
                    JewelQuestCanvas.sound.playSound(2);
                }
                this.changeState(1);
                JewelQuestCanvas.repaintNeeded = true;
                break;
            }
            case 71: {
                JewelQuestCanvas.wasVisible = false;
                final int offset = 7 + SequenceScreen.currentStep * 4 + 0;
                // Labels 5 to 9 load the en, fr, it, de and es string files and set languageIndex
                // 1 to 5; any other label keeps the current strings.
                switch (SequenceScreen.seqData[offset]) {
                    case 5: {
                        JewelQuestCanvas.mainFont.loadStrings("/en.dat");
                        JewelQuestCanvas.languageIndex = 1;
                        break;
                    }
                    case 6: {
                        JewelQuestCanvas.mainFont.loadStrings("/fr.dat");
                        JewelQuestCanvas.languageIndex = 2;
                        break;
                    }
                    case 7: {
                        JewelQuestCanvas.mainFont.loadStrings("/it.dat");
                        JewelQuestCanvas.languageIndex = 3;
                        break;
                    }
                    case 8: {
                        JewelQuestCanvas.mainFont.loadStrings("/de.dat");
                        JewelQuestCanvas.languageIndex = 4;
                        break;
                    }
                    case 9: {
                        JewelQuestCanvas.mainFont.loadStrings("/es.dat");
                        JewelQuestCanvas.languageIndex = 5;
                        break;
                    }
                }
                JewelQuestCanvas.numberFont.shareStrings(JewelQuestCanvas.mainFont, 114);
                // screenId is set to 4 directly rather than through changeState, so sequence 0 is
                // not loaded; the id on top of the stack is loaded instead, or sequence 3 when the
                // stack is empty.
                SequenceScreen.screenId = 4;
                JewelQuestCanvas.saveGame();
                if (SequenceScreen.stackTop >= 0) {
                    loadSequence(SequenceScreen.savedStepStack[SequenceScreen.stackTop]);
                    --SequenceScreen.stackTop;
                }
                else {
                    loadSequence(3);
                }
                JewelQuestCanvas.repaintNeeded = true;
                break;
            }
            case 73: {
                JewelQuestCanvas.wasVisible = false;
                KeyCanvas.resetKeys();
                // State 73 starts naming a high-score row: label 3 on the left soft key, an empty
                // name and nameSaved cleared.
                KeyCanvas.setSoftKey(3, 0);
                SequenceScreen.nameInput.setLength(0);
                SequenceScreen.nameSaved = false;
                break;
            }
        }
    }
    
    public final void update() {
        // The first tick runs startSequence before anything else.
        if (!this.initialized) {
            this.startSequence();
            this.initialized = true;
        }
        JewelQuestCanvas.fullRedraw = true;
        // While loading, each tick loads one more image and nothing else runs. Once no load is
        // pending, a full set resumes the current state and an incomplete one exits the game.
        if (SequenceScreen.loading) {
            JewelQuestCanvas.loadNextImage();
            if (!JewelQuestCanvas.imageLoadPending) {
                if (JewelQuestCanvas.imagesLoaded) {
                    SequenceScreen.loading = false;
                    // textShown is cleared, except in states 12 and 45, so updateSequence sets the
                    // soft keys again; states 1 and 3 restart their timers.
                    if (SequenceScreen.screenId != 12 && SequenceScreen.screenId != 45) {
                        SequenceScreen.textShown = false;
                    }
                    if (SequenceScreen.screenId == 1 || SequenceScreen.screenId == 3) {
                        lastTickMillis = System.currentTimeMillis();
                    }
                    JewelQuestCanvas.repaintNeeded = true;
                }
                else {
                    JewelQuestCanvas.exitGame();
                }
            }
            return;
        }
        switch (SequenceScreen.screenId) {
            case 4: {
                this.updateSequence();
                break;
            }
            case 1: {
                // Any key or 2000 ms advances the splash; after the second frame state 3 begins.
                if (KeyCanvas.keysPressed(-1) != 0 || System.currentTimeMillis() - lastTickMillis >= 2000L) {
                    ++this.frameIndex;
                    if (this.frameIndex >= SequenceScreen.loadingFrames.length >> 1) {
                        this.changeState(3);
                        break;
                    }
                    lastTickMillis = System.currentTimeMillis();
                    break;
                }
                break;
            }
            case 3: {
                // State 3 moves on by itself after 10000 ms, or at once on any key.
                if (System.currentTimeMillis() - lastTickMillis >= 10000L) {
                    this.enterResult();
                }
                if (KeyCanvas.keysPressed(-1) != 0) {
                    this.enterResult();
                    this.changeState(4);
                    break;
                }
                break;
            }
            case 73: {
                this.updateNameEntry();
                break;
            }
            case 74: {
                if (SequenceScreen.textReady) {
                    this.runCommand(16, -1);
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * Runs a step command cmdType with argument arg, taken from a step's command and argument
     * shorts or passed by the caller.
     */
    public final void runCommand(final int cmdType, final int arg) {
        switch (cmdType) {
            case 16: {
                break;
            }
            case 20: {
                // Command 20 waits through KeyCanvas.waitFor; a result of 2 exits the game,
                // anything else returns to state 4.
                final int result = KeyCanvas.waitFor(JewelQuestCanvas.soundPresent);
                if (result == 2) {
                    JewelQuestCanvas.wasVisible = false;
                    JewelQuestCanvas.exitGame();
                    break;
                }
                this.changeState(4);
                break;
            }
            case 0: {
                // Command 0 opens sequence arg, first pushing the current sequence id so back
                // returns to it; sequence 1 is never pushed.
                if (SequenceScreen.seqData[0] != 1) {
                    ++SequenceScreen.stackTop;
                    SequenceScreen.savedStepStack[SequenceScreen.stackTop] = SequenceScreen.seqData[0];
                }
                loadSequence(arg);
                break;
            }
            case 21: {
                // Command 21 pops arg entries, with 0 counted as 1, and loads the deepest one
                // popped. Example: ids {3, 9, 12} with stackTop 2 and arg 2 load 9 and leave
                // stackTop 0. With too few entries it calls enterResult.
                int popCount = (arg == 0) ? 1 : arg;
                --popCount;
                if (SequenceScreen.stackTop >= popCount) {
                    loadSequence(SequenceScreen.savedStepStack[SequenceScreen.stackTop - popCount]);
                    SequenceScreen.stackTop -= popCount + 1;
                    break;
                }
                this.enterResult();
                break;
            }
            case 1: {
                this.changeState(arg);
                break;
            }
            case 22: {
                // Command 22 stores whether arg is 1 in bonusShown. When it is and saveToSlot
                // accepts the score, LevelScreen goes to state -8; otherwise it goes on to
                // nextState.
                LevelScreen.bonusShown = (arg == 1);
                if (LevelScreen.bonusShown) {
                    if (LevelScreen.saveToSlot(LevelScreen.score)) {
                        LevelScreen.setState(-8);
                    }
                    else {
                        LevelScreen.setState(LevelScreen.nextState);
                    }
                    break;
                }
                LevelScreen.setState(LevelScreen.nextState);
                break;
            }
            case 2: {
                if (JewelQuestCanvas.sound != null) {
                    // Command 2 toggles sound, clearing queued sounds, and plays sound 2 when
                    // turning it on.
                    final int wordOffset = 7 + SequenceScreen.currentStep * 4 + 0;
                    if (JewelQuestCanvas.sound.enabled) {
                        JewelQuestCanvas.sound.clear();
                        JewelQuestCanvas.sound.setEnabled(false);
                        SequenceScreen.seqData[wordOffset] = 1;
                    }
                    else {
                        JewelQuestCanvas.sound.setEnabled(true);
                        JewelQuestCanvas.sound.clear();
                        JewelQuestCanvas.sound.playSound(2);
                        SequenceScreen.seqData[wordOffset] = 2;
                    }
                    // soundChosen and soundOn follow the sound setting and are saved at once.
                    JewelQuestCanvas.soundChosen = JewelQuestCanvas.sound.enabled;
                    JewelQuestCanvas.soundOn = JewelQuestCanvas.soundChosen;
                    JewelQuestCanvas.saveGame();
                    JewelQuestCanvas.repaintNeeded = true;
                    break;
                }
                break;
            }
            case 4: {
                // Command 4 resumes the interrupted game.
                JewelQuestCanvas.resumeGame();
                JewelQuestCanvas.wasVisible = true;
                break;
            }
            case 5: {
                // Command 5 resumes and saves, reloads the save unless firstWorld is set, then
                // puts this screen back through enterResult.
                JewelQuestCanvas.resumeGame();
                JewelQuestCanvas.saveGame();
                if (!LevelScreen.firstWorld) {
                    JewelQuestCanvas.loadGame();
                }
                SequenceScreen.instance.enterResult();
                JewelQuestCanvas.setScreen(SequenceScreen.instance, false);
                break;
            }
            case 6: {
                // Command 6 shows string arg as a full-screen page, with the version placed in
                // string slot 4. When not suspended a cover wipe starts, and drawWipe lays the
                // text out again once the cover is complete.
                SequenceScreen.resultPending = true;
                SequenceScreen.textBuffer.setLength(0);
                SequenceScreen.textBuffer.append(JewelQuestCanvas.mainFont.getString(arg));
                JewelQuestCanvas.mainFont.setString(4, JewelQuestCanvas.version);
                if (!JewelQuestCanvas.suspended) {}
                JewelQuestCanvas.drawText(0, 25, JewelQuestCanvas.screenWidth - 0, 131, SequenceScreen.textBuffer, false, true, true);
                if (!JewelQuestCanvas.suspended) {
                    startWipeIn(0);
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * True when step idx exists and its command short equals type; type 8 marks rows that cannot
     * be selected and type 9 marks steppers. A negative idx is not checked.
     */
    private static boolean hasStepType(final int idx, final int type) {
        return idx < SequenceScreen.seqData[5] && SequenceScreen.seqData[7 + idx * 4 + 1] == type;
    }
    
    /**
     * Same existence check against the step's argument short.
     */
    private static boolean hasStepAux(final int idx, final int aux) {
        return idx < SequenceScreen.seqData[5] && SequenceScreen.seqData[7 + idx * 4 + 2] == aux;
    }
    
    /**
     * One tick of state 4, in order: the text page, back, per-type handling, stepper changes, up
     * and down moves, confirm keys, and the sequence 3 timeout.
     */
    public final void updateSequence() {
        // First tick after a load sets both soft keys; the left one is hidden on a stepper in
        // sequences 2 and 7.
        if (!SequenceScreen.textShown) {
            SequenceScreen.textShown = true;
            KeyCanvas.resetKeys();
            if ((SequenceScreen.seqData[0] == 2 || SequenceScreen.seqData[0] == 7) && hasStepType(SequenceScreen.currentStep, 9)) {
                KeyCanvas.setSoftKey(-1, 0);
            }
            else {
                KeyCanvas.setSoftKey(SequenceScreen.seqData[3], 0);
            }
            KeyCanvas.setSoftKey(SequenceScreen.seqData[4], 1);
        }
        JewelQuestCanvas.fullRedraw = false;
        // While a text page is up, input waits for the wipe. The page scrolls until scrollState
        // reaches 2 or mask 262144 is pressed, then the selection returns to the header's start
        // step. When suspended the page closes at once; otherwise an uncover wipe closes it when
        // it finishes.
        if (SequenceScreen.resultPending) {
            if (SequenceScreen.fading) {
                return;
            }
            JewelQuestCanvas.scrollText();
            if (JewelQuestCanvas.scrollState == 2 || KeyCanvas.keysPressed(262144) != 0) {
                if (JewelQuestCanvas.suspended) {
                    SequenceScreen.resultPending = false;
                }
                SequenceScreen.scrollTop = (SequenceScreen.currentStep = SequenceScreen.seqData[6]);
                KeyCanvas.resetKeys();
                KeyCanvas.setSoftKey(SequenceScreen.seqData[3], 0);
                KeyCanvas.setSoftKey(SequenceScreen.seqData[4], 1);
                JewelQuestCanvas.repaintNeeded = true;
                if (!JewelQuestCanvas.suspended) {
                    startWipeOut(0);
                }
            }
        }
        else {
            ++SequenceScreen.cycleIndex;
            if (SequenceScreen.cycleIndex >= SequenceScreen.cycleIndices.length) {
                SequenceScreen.cycleIndex = 0;
            }
            final int stepType = SequenceScreen.seqData[1];
            // Right soft key: label 0 acts as back, popping the stack or, on a type-5 screen with
            // an empty stack, calling enterResult; label 19 on a type-2 page runs the first step's
            // command. Both return so nothing else runs this tick.
            if (KeyCanvas.keysPressed(262144) != 0 && !SequenceScreen.inputLocked) {
                switch (KeyCanvas.getSoftKey(1)) {
                    case 0: {
                        if (14 == SequenceScreen.seqData[0]) {
                            SequenceScreen.wrongName = false;
                        }
                        if (SequenceScreen.stackTop >= 0) {
                            loadSequence(SequenceScreen.savedStepStack[SequenceScreen.stackTop]);
                            --SequenceScreen.stackTop;
                            return;
                        }
                        if (stepType == 5) {
                            this.enterResult();
                        }
                        return;
                    }
                    case 19: {
                        if (stepType == 2) {
                            SequenceScreen.showTextWait = false;
                            this.runCommand(SequenceScreen.seqData[8], SequenceScreen.seqData[9]);
                        }
                        return;
                    }
                }
            }
            // A type-1 page scrolls and, once finished, returns to the id on top of the stack, so
            // it expects the stack to hold one.
            if (stepType == 1) {
                JewelQuestCanvas.scrollText();
                if (JewelQuestCanvas.scrollState == 2) {
                    loadSequence(SequenceScreen.savedStepStack[SequenceScreen.stackTop]);
                    --SequenceScreen.stackTop;
                }
                return;
            }
            else if (stepType == 6) {
                // On a name screen the left soft key shows label 3 only while a name is typed.
                if (KeyCanvas.getSoftKey(0) != 3) {
                    if (SequenceScreen.playerName.length() > 0) {
                        KeyCanvas.setSoftKey(3, 0);
                        JewelQuestCanvas.repaintNeeded = true;
                    }
                }
                else if (SequenceScreen.playerName.length() <= 0) {
                    KeyCanvas.setSoftKey(-1, 0);
                    JewelQuestCanvas.repaintNeeded = true;
                }
                ++SequenceScreen.blinkCounter;
                if (SequenceScreen.blinkCounter == 6) {
                    SequenceScreen.blinkCounter = 0;
                    SequenceScreen.blinkOn = !SequenceScreen.blinkOn;
                }
                // When the repeat window runs out, multi-tap ends and the next press adds a new
                // character.
                if (SequenceScreen.repeatTimer >= 0) {
                    --SequenceScreen.repeatTimer;
                    if (SequenceScreen.repeatTimer < 0) {
                        SequenceScreen.lastKey = -1;
                    }
                }
                SequenceScreen.maxNameLength = 10;
                SequenceScreen.inputMode = 0;
                // After a rejected name, typing pauses for 15 ticks while the error shows, then
                // the counter resets.
                if (SequenceScreen.wrongName) {
                    --SequenceScreen.errorCountdown;
                    if (SequenceScreen.errorCountdown <= 0) {
                        JewelQuestCanvas.repaintNeeded = true;
                        SequenceScreen.wrongName = false;
                        SequenceScreen.errorCountdown = 15;
                    }
                    return;
                }
                handleNameInput(SequenceScreen.playerName);
            }
            else if (stepType == 2) {
                JewelQuestCanvas.handleTextScroll(false, false);
            }
            // Left and right (mask 12, left being 4) change a stepper on type-0 and type-5
            // screens, clamped to its range; changed stays true only when the value moved.
            if (KeyCanvas.heldKeys(12) != 0 && SequenceScreen.cooldown == 0 && (stepType == 5 || stepType == 0) && hasStepType(SequenceScreen.currentStep, 9)) {
                SequenceScreen.cooldown = 3;
                final int base = SequenceScreen.seqData[7 + SequenceScreen.currentStep * 4 + 2] * 3;
                boolean changed = true;
                if (KeyCanvas.heldKeys(4) != 0) {
                    --SequenceScreen.stepValues[base];
                    if (SequenceScreen.stepValues[base] < SequenceScreen.stepValues[base + 1]) {
                        SequenceScreen.stepValues[base] = SequenceScreen.stepValues[base + 1];
                        changed = false;
                    }
                }
                else {
                    ++SequenceScreen.stepValues[base];
                    if (SequenceScreen.stepValues[base] > SequenceScreen.stepValues[base + 2]) {
                        SequenceScreen.stepValues[base] = SequenceScreen.stepValues[base + 2];
                        changed = false;
                    }
                }
                // On level select, changing the world (base 3) resets the level maximum: the last
                // unlocked world allows maxLevelReached + 1, earlier worlds allow 25, and the
                // level value is clamped. Example: maxWorld 1, maxLevelReached 4 and level 20
                // moved to world 2 give maximum 5 and level 5.
                if (SequenceScreen.seqData[1] == 5) {
                    if (base == 3) {
                        if (SequenceScreen.stepValues[base] == LevelScreen.maxWorld + 1) {
                            SequenceScreen.stepValues[2] = LevelScreen.maxLevelReached + 1;
                            if (SequenceScreen.stepValues[0] > SequenceScreen.stepValues[2]) {
                                SequenceScreen.stepValues[0] = SequenceScreen.stepValues[2];
                            }
                        }
                        else {
                            SequenceScreen.stepValues[2] = ((SequenceScreen.stepValues[base] < LevelScreen.maxWorld + 1) ? 25 : (LevelScreen.maxLevelReached + 1));
                            if (SequenceScreen.stepValues[0] > SequenceScreen.stepValues[2]) {
                                SequenceScreen.stepValues[0] = SequenceScreen.stepValues[2];
                            }
                        }
                    }
                    JewelQuestCanvas.repaintNeeded = true;
                }
                // The volume stepper takes effect at once: above 0 turns sound on at that volume
                // and 0 turns it off. The setting is saved on each change, and the test sound
                // plays only if the value moved.
                if (hasStepAux(SequenceScreen.currentStep, 2) && JewelQuestCanvas.sound != null) {
                    final int val = SequenceScreen.stepValues[base];
                    if (val > 0) {
                        JewelQuestCanvas.sound.setEnabled(true);
                        JewelQuestCanvas.sound.setValue(val);
                        JewelQuestCanvas.volume = val;
                        JewelQuestCanvas.soundChosen = true;
                        JewelQuestCanvas.soundOn = true;
                    }
                    else {
                        JewelQuestCanvas.sound.setEnabled(false);
                        JewelQuestCanvas.soundChosen = false;
                        JewelQuestCanvas.soundOn = false;
                    }
                    JewelQuestCanvas.saveGame();
                    if (changed) {
                        JewelQuestCanvas.sound.clear();
                        JewelQuestCanvas.sound.playSound(2);
                    }
                }
                JewelQuestCanvas.repaintNeeded = true;
            }
            // Counted down after the stepper check, so each move blocks the next one for three
            // ticks.
            if (SequenceScreen.cooldown > 0) {
                --SequenceScreen.cooldown;
            }
            // Up (mask 1) and down (mask 2) move the selection on list screens of type 0 and 5;
            // the cooldown is re-armed on other types too.
            if (KeyCanvas.heldKeys(1) != 0 && !SequenceScreen.inputLocked && SequenceScreen.cooldown == 0) {
                if (stepType == 0 || stepType == 5) {
                    this.moveSelection(1);
                }
                SequenceScreen.cooldown = 3;
            }
            if (KeyCanvas.heldKeys(2) != 0 && !SequenceScreen.inputLocked && SequenceScreen.cooldown == 0) {
                if (stepType == 0 || stepType == 5) {
                    this.moveSelection(2);
                }
                SequenceScreen.cooldown = 3;
            }
            // Confirm keys: soft key label 116 leaves through enterResult, a type-2 page runs the
            // second step's command, and a name screen confirms only when mask 131072 is also
            // pressed.
            if (KeyCanvas.keysPressed(268566544) != 0 && !SequenceScreen.inputLocked) {
                if (KeyCanvas.getSoftKey(0) == 116) {
                    this.enterResult();
                }
                else if (stepType == 2) {
                    SequenceScreen.showTextWait = false;
                    this.runCommand(SequenceScreen.seqData[12], SequenceScreen.seqData[13]);
                    return;
                }
                else if (stepType == 6 && KeyCanvas.keysPressed(131072) != 0) {
                    this.confirmName();
                }
            }
            // Sequence 3's timer moves forward by the time spent hidden. Example: hidden at 5000
            // ms and shown at 8000 ms, a start of 1000 becomes 4000, so the timeout fires at 14000
            // instead of 11000.
            if (JewelQuestCanvas.wasHidden && SequenceScreen.seqData[0] == 3) {
                final long now = System.currentTimeMillis();
                lastTickMillis += now - JewelQuestCanvas.hideTime;
                JewelQuestCanvas.wasHidden = false;
            }
            // Activation comes from mask 16, the sequence 3 timeout, or mask 131072 while the left
            // soft key shows label 3.
            if ((KeyCanvas.keysPressed(16) != 0 && !SequenceScreen.inputLocked) || (SequenceScreen.seqData[0] == 3 && System.currentTimeMillis() - lastTickMillis >= 10000L) || (KeyCanvas.keysPressed(131072) != 0 && !SequenceScreen.inputLocked && KeyCanvas.getSoftKey(0) == 3)) {
                // Timeout path: applies the saved sound settings as state 70 does, then goes to
                // state 1.
                if (SequenceScreen.seqData[0] == 3 && System.currentTimeMillis() - lastTickMillis >= 10000L) {
                    JewelQuestCanvas.sound.setValue(JewelQuestCanvas.volume);
                    JewelQuestCanvas.sound.setEnabled(JewelQuestCanvas.soundOn);
                    JewelQuestCanvas.saveGame();
                    if (JewelQuestCanvas.soundOn) {
                        JewelQuestCanvas.sound.playSound(2);
                    }
                    this.changeState(1);
                    JewelQuestCanvas.repaintNeeded = true;
                }
                else if (KeyCanvas.getSoftKey(0) == 116) {
                    this.enterResult();
                }
                else if (stepType == 5) {
                    // Level select starts a game at the chosen world and level, both shown
                    // counting from 1, with score 0, three lives and no hints; saving is turned
                    // off and firstWorld cleared for that game.
                    final int newLevel = SequenceScreen.stepValues[0];
                    final int newWorld = SequenceScreen.stepValues[3];
                    LevelScreen.levelIndex = newLevel - 1;
                    LevelScreen.worldIndex = newWorld - 1;
                    LevelScreen.hintsLeft = 0;
                    LevelScreen.score = 0;
                    LevelScreen.livesLeft = 3;
                    LevelScreen.scoreGoal = 50000;
                    LevelScreen.secondWorld = false;
                    LevelScreen.lastChoice = SequenceScreen.currentStep;
                    JewelQuestCanvas.fullRedraw = true;
                    LevelScreen.hintMask = 0;
                    JewelQuestCanvas.setScreen(new LevelScreen(), true);
                    LevelScreen.firstWorld = false;
                    JewelQuestCanvas.saveEnabled = false;
                }
                else if (stepType == 6) {
                    // A name screen confirms unless mask 4096 is also pressed.
                    if (KeyCanvas.keysPressed(4096) == 0) {
                        this.confirmName();
                    }
                }
                else {
                    if (stepType == 2) {
                        SequenceScreen.showTextWait = false;
                    }
                    // Any other screen runs the highlighted step's command with its argument.
                    final int nOffset = 7 + SequenceScreen.currentStep * 4;
                    this.runCommand(SequenceScreen.seqData[nOffset + 1], SequenceScreen.seqData[nOffset + 2]);
                }
            }
        }
    }
    
    /**
     * Finds the smallest index whose score is below newScore; equal scores stay above the new one.
     * Example: {500, 300, 100} and 350 give index 1 and {500, 350, 300}, with names shifted
     * alongside. Returns -1, leaving the table unchanged, when newScore beats no entry.
     */
    public static int insertScore(final int newScore) {
        int length = JewelQuestCanvas.highScores.length;
        // Scans from the end, so the last match is the smallest index whose score is lower.
        for (int i = JewelQuestCanvas.highScores.length - 1; i >= 0; --i) {
            if (newScore > JewelQuestCanvas.highScores[i]) {
                length = i;
            }
        }
        if (length <= JewelQuestCanvas.highScores.length - 1) {
            // Moves lower entries down one place; the last score and name drop off the table.
            for (int j = JewelQuestCanvas.highScores.length - 1; j > length; --j) {
                JewelQuestCanvas.highScores[j] = JewelQuestCanvas.highScores[j - 1];
                JewelQuestCanvas.highScoreNames[j].setLength(0);
                JewelQuestCanvas.highScoreNames[j].append(JewelQuestCanvas.highScoreNames[j - 1].toString());
            }
            JewelQuestCanvas.highScores[length] = newScore;
            // The new entry's name is left empty; the table is saved at once.
            JewelQuestCanvas.highScoreNames[length].setLength(0);
            JewelQuestCanvas.saveGame();
            return length;
        }
        return -1;
    }
    
    public final void paint(final Graphics graphics) {
        // While images load, only the loading screen is drawn.
        if (SequenceScreen.loading) {
            JewelQuestCanvas.drawLoadingScreen(graphics);
            return;
        }
        // The background is redrawn only when a repaint was requested; otherwise earlier pixels
        // stay and only the moving parts are redrawn.
        if (JewelQuestCanvas.repaintNeeded) {
            drawBackground(graphics);
        }
        switch (SequenceScreen.screenId) {
            case 4: {
                drawScene(graphics);
                KeyCanvas.drawSoftKeys(graphics);
                break;
            }
            case 74: {
                drawBackground(graphics);
                JewelQuestCanvas.paintText(graphics);
                SequenceScreen.textReady = true;
                break;
            }
            case 1: {
                // The splash fills with its frame's colour, centres the frame image and prints
                // string 28 on a black strip just above the bottom. The shift applies after the
                // subtraction, giving (screenWidth - width) / 2, and anchor 20 is Graphics.TOP |
                // Graphics.LEFT.
                graphics.setColor(SequenceScreen.loadingFrames[(this.frameIndex << 1) + 1]);
                graphics.fillRect(0, 0, JewelQuestCanvas.screenWidth, JewelQuestCanvas.screenHeight);
                final Image img = JewelQuestCanvas.images[SequenceScreen.loadingFrames[this.frameIndex << 1]];
                graphics.drawImage(img, JewelQuestCanvas.screenWidth - img.getWidth() >> 1, JewelQuestCanvas.screenHeight - img.getHeight() >> 1, 20);
                final int textW = JewelQuestCanvas.mainFont.textWidth(28);
                graphics.setColor(0);
                graphics.fillRect(0, JewelQuestCanvas.screenHeight - JewelQuestCanvas.mainFont.lineHeight - 2, JewelQuestCanvas.screenWidth, JewelQuestCanvas.mainFont.lineHeight);
                JewelQuestCanvas.mainFont.drawString(graphics, JewelQuestCanvas.screenWidth - textW >> 1, JewelQuestCanvas.screenHeight - JewelQuestCanvas.mainFont.lineHeight - 2, 28);
                break;
            }
            case 3: {
                // State 3 shows image 35 centred on black, with strings 28 and 119 centred on the
                // last two text lines.
                graphics.setColor(0);
                JewelQuestCanvas.setClipRect(graphics, 0, 0, JewelQuestCanvas.screenWidth, JewelQuestCanvas.screenHeight);
                graphics.fillRect(0, 0, JewelQuestCanvas.screenWidth, JewelQuestCanvas.screenHeight);
                final int mx = JewelQuestCanvas.screenWidth - JewelQuestCanvas.images[35].getWidth() >> 1;
                final int my = JewelQuestCanvas.screenHeight - JewelQuestCanvas.images[35].getHeight() >> 1;
                graphics.drawImage(JewelQuestCanvas.images[35], mx, my, 20);
                graphics.setColor(0);
                graphics.fillRect(0, JewelQuestCanvas.screenHeight - (JewelQuestCanvas.mainFont.lineHeight << 1), JewelQuestCanvas.screenWidth, JewelQuestCanvas.mainFont.lineHeight);
                JewelQuestCanvas.mainFont.colorIndex = 2;
                final int loadW = JewelQuestCanvas.mainFont.textWidth(28);
                JewelQuestCanvas.mainFont.drawString(graphics, JewelQuestCanvas.screenWidth - loadW >> 1, JewelQuestCanvas.screenHeight - (JewelQuestCanvas.mainFont.lineHeight << 1), 28);
                final int instrW = JewelQuestCanvas.mainFont.textWidth(119);
                JewelQuestCanvas.mainFont.drawString(graphics, JewelQuestCanvas.screenWidth - instrW >> 1, JewelQuestCanvas.screenHeight - JewelQuestCanvas.mainFont.lineHeight, 119);
                break;
            }
            case 73: {
                drawNameList(graphics);
                break;
            }
        }
    }
    
    /**
     * Fills the screen with one colour and draws image 35 centred at y 2; used as the base layer
     * and to erase the patches behind the arrows.
     */
    public static void drawBackground(final Graphics graphics) {
        graphics.setColor(13133870);
        graphics.fillRect(0, 0, JewelQuestCanvas.screenWidth, JewelQuestCanvas.screenHeight);
        final int mx = JewelQuestCanvas.screenWidth - JewelQuestCanvas.images[35].getWidth() >> 1;
        graphics.drawImage(JewelQuestCanvas.images[35], mx, 2, 20);
    }
    
    /**
     * Cuts sb one character at a time, appending suffix each time, until it fits maxWidth; sb
     * itself is changed and returned. Example: a seven-letter name too wide is tried as its first
     * six letters plus the suffix, then five plus the suffix, and so on.
     */
    private static StringBuffer trimToWidth(final StringBuffer sb, final int maxWidth, final StringBuffer suffix) {
        int len = sb.length();
        StringBuffer out = sb;
        while (JewelQuestCanvas.mainFont.bufferWidth(out) > maxWidth) {
            out = sb;
            --len;
            sb.setLength(len);
            out.append(suffix);
        }
        return out;
    }
    
    /**
     * Wraps the String suffix in a StringBuffer for the overload above.
     */
    private static StringBuffer trimToWidth(final StringBuffer sb, final int maxWidth, final String suffix) {
        return trimToWidth(sb, maxWidth, new StringBuffer(suffix));
    }
    
    /**
     * Draws the high-score table: a black panel with striped bands, each row's rank, name and
     * right-aligned score, header string 22, and in state 73 a blinking frame and cursor on
     * selectedSlot, whose name shows nameInput.
     */
    public static void drawNameList(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(2, 55, 128, 101);
        graphics.setColor(6174210);
        for (int i = 1; i < JewelQuestCanvas.highScores.length - 1; ++i) {
            // Bands 11 pixels high every 22 pixels from y 80, for indices 1 to length - 2.
            graphics.fillRect(2, 56 + i * 2 * 11 + 2, 128, 11);
        }
        final StringBuffer sb = new StringBuffer();
        StringBuffer tmp = new StringBuffer();
        final StringBuffer scoreBuf = new StringBuffer();
        ++SequenceScreen.blinkCounter;
        if (SequenceScreen.blinkCounter == 6) {
            SequenceScreen.blinkCounter = 0;
            SequenceScreen.blinkOn = !SequenceScreen.blinkOn;
        }
        for (int idx = 0; idx < JewelQuestCanvas.highScores.length; ++idx) {
            // Rows are 11 pixels apart, starting at y 78 for index 0.
            final int y = 56 + (idx + 2) * 11;
            tmp.setLength(0);
            if (SequenceScreen.screenId == 73 && idx == SequenceScreen.selectedSlot && SequenceScreen.blinkOn) {
                graphics.setColor(9043968);
                graphics.drawRect(12, y, 118, 11);
            }
            if (SequenceScreen.screenId == 73 && idx == SequenceScreen.selectedSlot) {
                tmp.append(SequenceScreen.nameInput.toString());
            }
            else {
                tmp.append(JewelQuestCanvas.highScoreNames[idx].toString());
            }
            scoreBuf.setLength(0);
            scoreBuf.append(JewelQuestCanvas.highScores[idx]);
            sb.setLength(0);
            sb.append(idx + 1);
            final int spaceW = JewelQuestCanvas.mainFont.stringWidth("\u00a0");
            // The name gets the room from x 12, past the rank and a non-breaking space, up to the
            // score, which ends at x 120. Example: rank 8 px, space 3 px and score 30 px give 90 -
            // 23 = 67 px for the name.
            final int numberW = 12 + JewelQuestCanvas.mainFont.bufferWidth(sb) + spaceW;
            final int scoreW = 120 - JewelQuestCanvas.mainFont.bufferWidth(scoreBuf);
            final int maxNameW = scoreW - numberW;
            int tx = 12;
            tmp = trimToWidth(tmp, maxNameW, "...");
            JewelQuestCanvas.mainFont.drawBuffer(graphics, tx, y + 0, sb);
            tx += JewelQuestCanvas.mainFont.bufferWidth(sb) + spaceW;
            if (SequenceScreen.screenId == 73 && idx == SequenceScreen.selectedSlot && SequenceScreen.blinkOn) {
                graphics.setColor(9043968);
                // Blinking cursor block 5 px wide, 10 px left of the score column.
                graphics.fillRect(120 - JewelQuestCanvas.mainFont.bufferWidth(scoreBuf) - 10, y, 5, 11);
            }
            JewelQuestCanvas.mainFont.drawBuffer(graphics, tx, y + 0, tmp);
            JewelQuestCanvas.mainFont.drawBuffer(graphics, 120 - JewelQuestCanvas.mainFont.bufferWidth(scoreBuf), y + 0, scoreBuf);
        }
        graphics.setColor(10066329);
        graphics.drawRect(2, 55, 127, 100);
        final int headerW = JewelQuestCanvas.mainFont.textWidth(22);
        JewelQuestCanvas.mainFont.drawString(graphics, JewelQuestCanvas.screenWidth - headerW >> 1, 56, 22);
    }
    
    /**
     * Draws state 4 by the screen type in header short 1: wrapped text for 2, the scrolling page
     * for 1, the score table for 3, name entry for 6, and otherwise a menu with title, rows, a
     * highlight or stepper arrows, and a scrollbar.
     */
    public static void drawScene(final Graphics g2d) {
        if (SequenceScreen.wiping) {
            drawWipe(g2d);
        }
        final short stepType = SequenceScreen.seqData[1];
        switch (stepType) {
            case 2: {
                final int w = JewelQuestCanvas.mainFont.textWidth(SequenceScreen.currentTextId);
                // Text wider than the screen is drawn from the canvas's wrapped layout; otherwise
                // it is centred both ways, with align set to 1 for this call only and then back to
                // 4. The y is (screenHeight - h) >> 1.
                if (w > JewelQuestCanvas.screenWidth) {
                    JewelQuestCanvas.paintText(g2d);
                    break;
                }
                final int[] lines = JewelQuestCanvas.mainFont.wrap(SequenceScreen.currentTextId, JewelQuestCanvas.screenWidth, 1, 0);
                final int h = lines[0] * JewelQuestCanvas.mainFont.lineHeight;
                JewelQuestCanvas.mainFont.align = 1;
                JewelQuestCanvas.mainFont.drawString(g2d, (JewelQuestCanvas.screenWidth >> 1) + 0, JewelQuestCanvas.screenHeight - h >> 1 + 0, SequenceScreen.currentTextId);
                JewelQuestCanvas.mainFont.align = 4;
                break;
            }
            case 1: {
                if (SequenceScreen.fading) {
                    break;
                }
                JewelQuestCanvas.paintText(g2d);
                break;
            }
            case 3: {
                drawNameList(g2d);
                break;
            }
            case 6: {
                drawNameEntry(g2d);
                break;
            }
            default: {
                // During a text page only that page is drawn, and only once the wipe has finished.
                if (SequenceScreen.resultPending) {
                    if (SequenceScreen.fading) {
                        break;
                    }
                    JewelQuestCanvas.mainFont.setString(4, JewelQuestCanvas.version);
                    JewelQuestCanvas.paintText(g2d);
                    break;
                }
                else {
                    // The selection marker is skipped on type-4 screens and while image 12 is not
                    // loaded.
                    if (JewelQuestCanvas.images[12] != null && SequenceScreen.seqData[1] != 4) {
                        if (hasStepType(SequenceScreen.currentStep, 9)) {
                            final int stepBase = SequenceScreen.seqData[7 + SequenceScreen.currentStep * 4 + 2] * 3;
                            final int leftX = 33;
                            final int rightX = 99;
                            final int arrowW = JewelQuestCanvas.images[19].getWidth() >> 1;
                            final int arrowH = JewelQuestCanvas.images[19].getHeight() >> 1;
                            // Arrows are centred on the selected row; rows start at y 80 and are
                            // lineHeight + 1 apart. Sequence 7, and sequence 8 while suspended,
                            // move everything up 30 pixels.
                            final int y = 80 + (SequenceScreen.currentStep - SequenceScreen.scrollTop) * (JewelQuestCanvas.mainFont.lineHeight + 1) + (JewelQuestCanvas.mainFont.lineHeight + 1 >> 1) - (arrowH >> 1);
                            int arrowY = y + 0;
                            if (SequenceScreen.seqData[0] == 7 || (SequenceScreen.seqData[0] == 8 && JewelQuestCanvas.suspended)) {
                                arrowY -= 30;
                            }
                            if (JewelQuestCanvas.currentScreen == SequenceScreen.instance) {
                                // Background patches erase the arrows' earlier positions, but only
                                // when this screen is the current one.
                                JewelQuestCanvas.setClipRect(g2d, leftX - SequenceScreen.slideOffsetRight, arrowY, arrowW, arrowH);
                                drawBackground(g2d);
                            }
                            // The left arrow shows only while the value can still go down, the
                            // right one while it can go up.
                            if (SequenceScreen.stepValues[stepBase] > SequenceScreen.stepValues[stepBase + 1]) {
                                JewelQuestCanvas.setClipRect(g2d, leftX - SequenceScreen.slideOffset, arrowY, arrowW, arrowH);
                                g2d.drawImage(JewelQuestCanvas.images[19], leftX - arrowW - SequenceScreen.slideOffset, arrowY, 20);
                            }
                            if (JewelQuestCanvas.currentScreen == SequenceScreen.instance) {
                                JewelQuestCanvas.setClipRect(g2d, rightX + SequenceScreen.slideOffsetRight, arrowY, arrowW, arrowH);
                                drawBackground(g2d);
                            }
                            if (SequenceScreen.stepValues[stepBase] < SequenceScreen.stepValues[stepBase + 2]) {
                                JewelQuestCanvas.setClipRect(g2d, rightX + SequenceScreen.slideOffset, arrowY, arrowW, arrowH);
                                g2d.drawImage(JewelQuestCanvas.images[19], rightX + SequenceScreen.slideOffset, arrowY, 20);
                            }
                        }
                        else {
                            final int arrowH2 = JewelQuestCanvas.images[12].getHeight();
                            int startY = 80 + (SequenceScreen.currentStep - SequenceScreen.scrollTop) * (JewelQuestCanvas.mainFont.lineHeight + 1) + (JewelQuestCanvas.mainFont.lineHeight + 1 >> 1) - (arrowH2 >> 1);
                            if (SequenceScreen.seqData[0] == 7 || (SequenceScreen.seqData[0] == 8 && JewelQuestCanvas.suspended)) {
                                startY -= 30;
                            }
                            // A plain row gets a highlight bar 132 pixels wide and one row high.
                            if (JewelQuestCanvas.repaintNeeded) {
                                JewelQuestCanvas.setClipRect(g2d, 0, startY, 132, JewelQuestCanvas.mainFont.lineHeight + 1);
                                g2d.setColor(10053171);
                                g2d.fillRect(0, startY, 132, JewelQuestCanvas.mainFont.lineHeight + 1);
                            }
                        }
                    }
                    if (JewelQuestCanvas.repaintNeeded) {
                        JewelQuestCanvas.setClipRect(g2d, 0, 0, JewelQuestCanvas.screenWidth, JewelQuestCanvas.screenHeight);
                        JewelQuestCanvas.mainFont.rightEdge = JewelQuestCanvas.screenWidth;
                        if (SequenceScreen.currentTextId != -1 && SequenceScreen.showTitle) {
                            final int titleW = JewelQuestCanvas.mainFont.textWidth(SequenceScreen.currentTextId);
                            JewelQuestCanvas.mainFont.drawString(g2d, 0 + (JewelQuestCanvas.screenWidth - titleW >> 1), 55 + 0, SequenceScreen.currentTextId);
                        }
                        // Rows fit in 76 pixels; the list clip is as tall as the rows actually
                        // shown.
                        final int maxVisible = 76 / (JewelQuestCanvas.mainFont.lineHeight + 1);
                        final int totalSteps = SequenceScreen.seqData[5];
                        int lineY = 80;
                        if (SequenceScreen.seqData[0] == 7 || (SequenceScreen.seqData[0] == 8 && JewelQuestCanvas.suspended)) {
                            lineY -= 30;
                        }
                        final int listH = (totalSteps < maxVisible) ? (totalSteps * (JewelQuestCanvas.mainFont.lineHeight + 1)) : (maxVisible * (JewelQuestCanvas.mainFont.lineHeight + 1));
                        JewelQuestCanvas.setClipRect(g2d, 0, lineY, 132, listH);
                        for (int i = SequenceScreen.scrollTop; i < totalSteps && i < SequenceScreen.scrollTop + maxVisible; ++i) {
                            final int labelIdx = 7 + i * 4 + 0;
                            if (labelIdx >= 0) {
                                if (SequenceScreen.seqData[labelIdx] > 0) {
                                    JewelQuestCanvas.mainFont.textWidth(SequenceScreen.seqData[labelIdx]);
                                }
                                // Stepper rows show their current value centred; other rows show
                                // their label string when its id is positive.
                                if (hasStepType(i, 9)) {
                                    SequenceScreen.numberBuf.setLength(0);
                                    final int sb = SequenceScreen.seqData[7 + i * 4 + 2] * 3;
                                    SequenceScreen.numberBuf.append(SequenceScreen.stepValues[sb]);
                                    final int numW = JewelQuestCanvas.mainFont.bufferWidth(SequenceScreen.numberBuf);
                                    JewelQuestCanvas.mainFont.drawBuffer(g2d, 0 + (132 - numW >> 1), lineY + 0, SequenceScreen.numberBuf);
                                }
                                else if (SequenceScreen.seqData[labelIdx] > 0) {
                                    final int labelW = JewelQuestCanvas.mainFont.textWidth(SequenceScreen.seqData[labelIdx]);
                                    JewelQuestCanvas.mainFont.drawString(g2d, 0 + (132 - labelW >> 1), lineY + 0, SequenceScreen.seqData[labelIdx]);
                                }
                            }
                            lineY += JewelQuestCanvas.mainFont.lineHeight + 1;
                        }
                        // Sequence 3 also paints the text laid out for it by loadSequence.
                        if (SequenceScreen.seqData[0] == 3) {
                            JewelQuestCanvas.setClipRect(g2d, 0, 0, JewelQuestCanvas.screenWidth, JewelQuestCanvas.screenHeight);
                            JewelQuestCanvas.paintText(g2d);
                        }
                        // The scrollbar shows when rows are hidden above or below. Example:
                        // lineHeight 12 gives maxVisible 5; 8 steps give listH 65, track 61, unit
                        // 7 and thumb 7 * 5 + 61 % 8 = 40 px at 82 + scrollTop * 7, so scrollTop 3
                        // ends it at 143, the end of the track.
                        if (SequenceScreen.scrollTop > 0 || totalSteps > SequenceScreen.scrollTop + maxVisible) {
                            if (!JewelQuestCanvas.suspended) {
                                JewelQuestCanvas.setClipRect(g2d, 132 - 10, 80, 8, listH);
                                g2d.setColor(0);
                                g2d.fillRect(132 - 10, 80, 7, listH - 1);
                                g2d.setColor(10053171);
                                g2d.drawRect(132 - 10, 80, 7, listH - 1);
                                final int trackLen = listH - 4;
                                final int thumbUnit = trackLen / totalSteps;
                                final int thumbSize = thumbUnit * maxVisible + trackLen % totalSteps;
                                final int thumbPos = 80 + 2 + SequenceScreen.scrollTop * thumbUnit + 0;
                                g2d.fillRect(132 - 8, thumbPos, 4, thumbSize);
                            }
                            else {
                                // While suspended the bar is drawn at y 50 instead of 80.
                                final int listY2 = 50;
                                JewelQuestCanvas.setClipRect(g2d, 132 - 10, listY2, 8, listH);
                                g2d.setColor(0);
                                g2d.fillRect(132 - 10, listY2, 7, listH - 1);
                                g2d.setColor(10053171);
                                g2d.drawRect(132 - 10, listY2, 7, listH - 1);
                                final int trackLen2 = listH - 4;
                                final int thumbUnit2 = trackLen2 / totalSteps;
                                final int thumbSize2 = thumbUnit2 * maxVisible + trackLen2 % totalSteps;
                                final int thumbPos2 = listY2 + 2 + SequenceScreen.scrollTop * thumbUnit2 + 0;
                                g2d.fillRect(132 - 8, thumbPos2, 4, thumbSize2);
                            }
                        }
                        break;
                    }
                    break;
                }
            }
        }
    }
    
    // Moves the highlighted step up (1) or down (2), skipping type-8 steps and fixed-range values.
    private void moveSelection(final int direction) {
        final int maxVisible = 76 / (JewelQuestCanvas.mainFont.lineHeight + 1);
        final int total = SequenceScreen.seqData[5];
        if (direction == 1) {
            --SequenceScreen.currentStep;
            // Moving above the first step wraps to the last and scrolls so it becomes the bottom
            // row. Example: 8 steps with 5 visible give currentStep 7 and scrollTop 3.
            if (SequenceScreen.currentStep < 0) {
                SequenceScreen.currentStep = total - 1;
                if (SequenceScreen.currentStep >= maxVisible) {
                    SequenceScreen.scrollTop = SequenceScreen.currentStep - (maxVisible - 1);
                }
            }
            else if (SequenceScreen.currentStep < SequenceScreen.scrollTop) {
                --SequenceScreen.scrollTop;
            }
            // Also scrolls up past type-8 rows just above the window, so they show above the
            // selection.
            for (int s = SequenceScreen.currentStep - 1; s >= 0 && s < SequenceScreen.scrollTop && hasStepType(s, 8); --s) {
                --SequenceScreen.scrollTop;
            }
        }
        else if (direction == 2) {
            ++SequenceScreen.currentStep;
            // Moving past the last step wraps to the top and resets scrolling; otherwise the
            // window follows one row at a time.
            if (SequenceScreen.currentStep >= total) {
                SequenceScreen.scrollTop = (SequenceScreen.currentStep = 0);
            }
            if (SequenceScreen.currentStep >= SequenceScreen.scrollTop + maxVisible) {
                ++SequenceScreen.scrollTop;
            }
        }
        // Landing on a type-8 row or on a stepper whose minimum equals its maximum moves again in
        // the same direction.
        if (hasStepType(SequenceScreen.currentStep, 8)) {
            this.moveSelection(direction);
        }
        if (hasStepType(SequenceScreen.currentStep, 9)) {
            final int idx = SequenceScreen.seqData[7 + SequenceScreen.currentStep * 4 + 2] * 3;
            if (SequenceScreen.stepValues[idx + 1] == SequenceScreen.stepValues[idx + 2]) {
                this.moveSelection(direction);
            }
        }
        // The left soft key is hidden on steppers in sequences 2 and 7, as in updateSequence.
        if ((SequenceScreen.seqData[0] == 2 || SequenceScreen.seqData[0] == 7) && hasStepType(SequenceScreen.currentStep, 9)) {
            KeyCanvas.setSoftKey(-1, 0);
        }
        else {
            KeyCanvas.setSoftKey(SequenceScreen.seqData[3], 0);
        }
        JewelQuestCanvas.repaintNeeded = true;
    }
    
    /**
     * Returns to state 4, which reloads sequence 0, and queues the outro images when they are not
     * in memory; update and paint then show the loading screen until they are.
     */
    public final void enterResult() {
        JewelQuestCanvas.repaintNeeded = true;
        this.changeState(4);
        if (!JewelQuestCanvas.areImagesLoaded(SequenceScreen.outroScript)) {
            JewelQuestCanvas.setImageList(SequenceScreen.outroScript);
            JewelQuestCanvas.loadingScreen = true;
            SequenceScreen.loading = true;
        }
    }
    
    /**
     * One tick of name typing into nameBuffer: deletion keys, then the key that ends multi-tap,
     * then a digit key.
     */
    private static void handleNameInput(final StringBuffer nameBuffer) {
        if (KeyCanvas.keysPressed(4456448) != 0 && !SequenceScreen.inputLocked) {
            if (nameBuffer.length() >= 1) {
                // Deleting the last character puts label 0 on the right soft key.
                nameBuffer.setLength(nameBuffer.length() - 1);
                if (nameBuffer.length() == 0) {
                    KeyCanvas.setSoftKey(0, 1);
                    JewelQuestCanvas.repaintNeeded = true;
                }
            }
            SequenceScreen.lastKey = -1;
        }
        if (KeyCanvas.keysPressed(8388608) != 0) {
            SequenceScreen.lastKey = -1;
        }
        final int pressedCode = KeyCanvas.lastDigit();
        if (pressedCode != -1) {
            // A press of the same digit as lastKey counts as a repeat and cycles the last
            // character, and each press restarts the 10-tick window; inputMode 1 never repeats.
            int pressed = 0;
            if (SequenceScreen.inputMode != 1) {
                if (pressedCode == SequenceScreen.lastKey) {
                    pressed = 1;
                }
                SequenceScreen.repeatTimer = 10;
                SequenceScreen.lastKey = pressedCode;
            }
            applyCharKey(nameBuffer, pressedCode, pressed != 0);
        }
        if (nameBuffer.length() > 0) {
            // Label 219 shows on the right soft key while anything is typed.
            KeyCanvas.setSoftKey(219, 1);
            JewelQuestCanvas.repaintNeeded = true;
        }
    }
    
    // Multi-tap entry: repeated presses of the same key cycle through its characters.
    private static void applyCharKey(final StringBuffer nameBuffer, final int keyCode, final boolean repeat) {
        // Example with charsFull: key 2 pressed three times inside the window appends 'A', then
        // turns it into 'B', then 'C'; the 17th press gives '2' and the 18th wraps back to 'A'.
        // inputMode 1 always picks the row's last entry, its digit.
        char finalChar = '\0';
        final char[][] table = (SequenceScreen.inputMode == 2) ? SequenceScreen.charsPlain : SequenceScreen.charsFull;
        final char[] chars = table[keyCode];
        if (SequenceScreen.inputMode == 1) {
            SequenceScreen.charIndex = chars.length - 1;
        }
        else if (repeat) {
            ++SequenceScreen.charIndex;
            if (SequenceScreen.charIndex >= chars.length) {
                SequenceScreen.charIndex = 0;
            }
        }
        else {
            SequenceScreen.charIndex = 0;
        }
        finalChar = chars[SequenceScreen.charIndex];
        // A repeat replaces the last character; a new key appends until maxNameLength, and at the
        // limit lastKey is cleared so the next press is not a repeat.
        if (repeat && nameBuffer.length() >= 1) {
            nameBuffer.setCharAt(nameBuffer.length() - 1, finalChar);
        }
        else if (nameBuffer.length() < SequenceScreen.maxNameLength) {
            nameBuffer.append(finalChar);
        }
        else {
            SequenceScreen.lastKey = -1;
        }
    }
    
    /**
     * Returns 4 when languageIndex is 0 and 3 otherwise; startSequence loads the returned sequence
     * on the first run.
     */
    private static int selectSequenceSpeed() {
        int speed = 3;
        if (JewelQuestCanvas.languageIndex == 0) {
            speed = 4;
        }
        return speed;
    }
    
    /**
     * Acts on the typed playerName according to the sequence id: 14 compares it with a fixed name
     * and 16 keeps it for a new game; other sequences do nothing.
     */
    private void confirmName() {
        switch (SequenceScreen.seqData[0]) {
            case 14: {
                // A match starts the second world at world index 2, level 0, with saving on and
                // normal mode, and saves; a non-matching non-empty name is cleared and marked
                // wrong.
                if (SequenceScreen.playerName.toString().compareTo("EMMA") == 0) {
                    LevelScreen.secondWorld = true;
                    LevelScreen.levelIndex = 0;
                    LevelScreen.worldIndex = 2;
                    JewelQuestCanvas.fullRedraw = true;
                    JewelQuestCanvas.saveEnabled = true;
                    LevelScreen.hardMode = false;
                    LevelScreen.firstWorld = true;
                    JewelQuestCanvas.sound.clear();
                    JewelQuestCanvas.setScreen(new LevelScreen(), true);
                    SequenceScreen.playerName.setLength(0);
                    JewelQuestCanvas.saveGame();
                    break;
                }
                if (SequenceScreen.playerName.length() > 0) {
                    SequenceScreen.playerName.setLength(0);
                    SequenceScreen.wrongName = true;
                    KeyCanvas.setSoftKey(0, 1);
                    JewelQuestCanvas.repaintNeeded = true;
                    break;
                }
                break;
            }
            case 16: {
                // A non-empty name is copied into the canvas's playerName and a new game starts
                // through state 33; an empty name does nothing.
                if (SequenceScreen.playerName.length() > 0) {
                    JewelQuestCanvas.playerName.setLength(0);
                    JewelQuestCanvas.playerName.append(SequenceScreen.playerName);
                    SequenceScreen.playerName.setLength(0);
                    this.changeState(33);
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * Draws the title text, an input box 20 pixels below mid-screen with the name centred in it,
     * string 148 below after a rejected name, and a blinking cursor just after the name.
     */
    private static void drawNameEntry(final Graphics g) {
        if (SequenceScreen.currentTextId != -1 && SequenceScreen.showTitle) {
            JewelQuestCanvas.textTop += 0;
            JewelQuestCanvas.paintText(g);
            JewelQuestCanvas.textTop -= 0;
        }
        final int y = (JewelQuestCanvas.screenHeight >> 1) + 20;
        if (SequenceScreen.wrongName) {
            final int nameW = JewelQuestCanvas.mainFont.textWidth(148);
            final int n2 = y + JewelQuestCanvas.mainFont.lineHeight + 6;
            JewelQuestCanvas.mainFont.drawString(g, JewelQuestCanvas.screenWidth - nameW >> 1, n2, 148);
        }
        final int inputH = JewelQuestCanvas.mainFont.lineHeight + 0;
        g.setColor(0);
        g.fillRect(4, y, JewelQuestCanvas.screenWidth - 8, inputH);
        g.setColor(9043968);
        g.drawRect(3, y - 1, JewelQuestCanvas.screenWidth - 8 + 1, inputH + 1);
        final int txtW = JewelQuestCanvas.mainFont.bufferWidth(SequenceScreen.playerName);
        JewelQuestCanvas.mainFont.drawBuffer(g, JewelQuestCanvas.screenWidth - txtW >> 1, y + 0, SequenceScreen.playerName);
        final int cursorX = JewelQuestCanvas.mainFont.bufferWidth(SequenceScreen.playerName);
        final int cursorY = y + 0;
        if (SequenceScreen.blinkOn) {
            // The name is centred, so it ends at screenWidth / 2 + width / 2. Example: a 40-pixel
            // name on a 128-pixel screen ends, and the cursor starts, at x 84.
            g.fillRect((JewelQuestCanvas.screenWidth >> 1) + (cursorX >> 1), cursorY, 5, JewelQuestCanvas.mainFont.lineHeight);
        }
    }
    
    /**
     * Opens the clip to the whole screen and draws the text page or the scene; nothing is drawn
     * while a resume is requested.
     */
    public static void drawFrame(final Graphics g) {
        if (JewelQuestCanvas.resumeRequested) {
            return;
        }
        JewelQuestCanvas.setClipRect(g, 0, 0, JewelQuestCanvas.screenWidth, JewelQuestCanvas.screenHeight);
        if (SequenceScreen.resultPending) {
            JewelQuestCanvas.paintText(g);
        }
        else {
            drawScene(g);
        }
    }
    
    /**
     * On a pending resume request it clears keys and the stack, loads sequence 7 and clears the
     * request; otherwise it runs one updateSequence tick.
     */
    public static void resumeSequence() {
        if (JewelQuestCanvas.resumeRequested) {
            KeyCanvas.resetKeys();
            SequenceScreen.stackTop = -1;
            loadSequence(7);
            JewelQuestCanvas.resumeRequested = false;
            JewelQuestCanvas.repaintNeeded = true;
        }
        else {
            SequenceScreen.instance.updateSequence();
        }
    }
    
    /**
     * One tick of state 73: typing into nameInput for selectedSlot, and storing the name when
     * confirmed.
     */
    private void updateNameEntry() {
        JewelQuestCanvas.fullRedraw = true;
        JewelQuestCanvas.repaintNeeded = true;
        // Confirming with an empty name stores string 144 in the row, saves and leaves through
        // enterResult; nameSaved then skips the typing block below.
        if (SequenceScreen.nameInput.length() <= 0 && KeyCanvas.keysPressed(131072) != 0 && SequenceScreen.nameInput.length() == 0) {
            SequenceScreen.nameSaved = true;
            JewelQuestCanvas.highScoreNames[SequenceScreen.selectedSlot].setLength(0);
            JewelQuestCanvas.highScoreNames[SequenceScreen.selectedSlot].append(JewelQuestCanvas.mainFont.getString(144));
            JewelQuestCanvas.saveGame();
            SequenceScreen.selectedSlot = -1;
            this.enterResult();
        }
        if (!SequenceScreen.nameSaved && SequenceScreen.selectedSlot != -1) {
            if (SequenceScreen.repeatTimer >= 0) {
                --SequenceScreen.repeatTimer;
                if (SequenceScreen.repeatTimer < 0) {
                    SequenceScreen.lastKey = -1;
                }
            }
            handleNameInput(SequenceScreen.nameInput);
            if (SequenceScreen.nameInput.length() > 0) {
                // Label 3 is always on the left soft key, and label 0 goes on the right once
                // something is typed.
                KeyCanvas.setSoftKey(3, 0);
                KeyCanvas.setSoftKey(0, 1);
            }
            else {
                KeyCanvas.resetKeys();
                KeyCanvas.setSoftKey(3, 0);
            }
            // Confirming with a name stores it without leading or trailing spaces, saves and
            // leaves through enterResult.
            if (KeyCanvas.keysPressed(268566528) != 0 && SequenceScreen.nameInput.length() != 0) {
                SequenceScreen.nameSaved = true;
                JewelQuestCanvas.highScoreNames[SequenceScreen.selectedSlot].setLength(0);
                JewelQuestCanvas.highScoreNames[SequenceScreen.selectedSlot].append(SequenceScreen.nameInput.toString().trim());
                JewelQuestCanvas.saveGame();
                SequenceScreen.selectedSlot = -1;
                this.enterResult();
            }
        }
    }
    
    /**
     * Starts a cover wipe from size 0 in the given colour; pending presses are dropped.
     */
    private static void startWipeIn(final int color) {
        SequenceScreen.wipeIn = true;
        SequenceScreen.fading = true;
        SequenceScreen.wiping = true;
        SequenceScreen.wipeStep = 0;
        SequenceScreen.wipeColor = color;
        KeyCanvas.resetKeys();
    }
    
    /**
     * Starts an uncover wipe from full 44-pixel squares; pending presses are dropped.
     */
    private static void startWipeOut(final int color) {
        SequenceScreen.wipeIn = false;
        SequenceScreen.fading = true;
        SequenceScreen.wiping = true;
        SequenceScreen.wipeStep = 44;
        SequenceScreen.wipeColor = color;
        KeyCanvas.resetKeys();
    }
    
    // Grows or shrinks a grid of 44-pixel squares to cover or uncover the screen.
    private static void drawWipe(final Graphics g) {
        if (SequenceScreen.fading) {
            // Each drawn frame changes the size by 4, so a wipe takes 11 frames.
            SequenceScreen.wipeStep += (SequenceScreen.wipeIn ? 4 : -4);
        }
        int startY;
        // Offset that centres each square in its 44-pixel cell on both axes. Example: size 20
        // gives offset 12, so each square covers 12 to 31 of its cell.
        startY = (44 - SequenceScreen.wipeStep >> 1);
        if (!SequenceScreen.wipeIn) {
            // An uncover wipe repaints the background each frame so the shrinking squares reveal
            // it.
            drawBackground(g);
        }
        g.setColor(SequenceScreen.wipeColor);
        final int size = SequenceScreen.wipeStep;
        for (int y = startY; y < JewelQuestCanvas.screenHeight; y += 44) {
            for (int x = startY + 0; x < JewelQuestCanvas.screenWidth; x += 44) {
                g.fillRect(x, y, SequenceScreen.wipeStep, size);
            }
        }
        // At the end the size is clamped; a finished cover leaves wiping and resultPending set,
        // and a finished uncover clears both.
        if (SequenceScreen.wipeStep >= 44 || SequenceScreen.wipeStep <= 0) {
            SequenceScreen.wipeStep = (SequenceScreen.wipeIn ? 44 : 0);
            SequenceScreen.wiping = SequenceScreen.wipeIn;
            SequenceScreen.resultPending = SequenceScreen.wipeIn;
            JewelQuestCanvas.repaintNeeded = true;
            if (SequenceScreen.resultPending && SequenceScreen.fading) {
                // Lays the text out again from JewelQuestCanvas's current text fields once the cover is
                // complete.
                JewelQuestCanvas.drawTextLines(JewelQuestCanvas.textX, JewelQuestCanvas.textY, JewelQuestCanvas.textWidth, JewelQuestCanvas.textHeight, JewelQuestCanvas.wrappedText, JewelQuestCanvas.scrollEnabled, JewelQuestCanvas.cancelAllowed, JewelQuestCanvas.confirmAllowed, JewelQuestCanvas.textAlign);
            }
            else if (SequenceScreen.fading) {
                // A finished uncover clears textShown so the next updateSequence tick sets the
                // soft keys again.
                SequenceScreen.textShown = false;
            }
            SequenceScreen.fading = false;
        }
    }
}
