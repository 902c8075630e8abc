package unnamed;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's headless launcher (record store in memory) and plays
 * it through the canvas's key callbacks. The game keeps its state in static fields, so each test
 * class runs in a JVM of its own.
 */
final class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, CLEAR = -8, POUND = 35;
    static JewelQuestCanvas canvas;

    interface Check {
        boolean ok() throws Exception;
    }

    /** Starts the game and waits for the first menu of a first run, the language list. */
    static void start() throws Exception {
        Headless.main(new String[] { "--propertiesjad", "src/test/resources/test.jad", "--appclassloader", "system", "com.iplay.jewelq2.JewelQuest2" });
        canvas = (JewelQuestCanvas) Display.getDisplay(JewelQuestCanvas.midlet).getCurrent();
        awaitSequence(4);
        canvas = (JewelQuestCanvas) Display.getDisplay(JewelQuestCanvas.midlet).getCurrent();
    }

    /** First run in English with sound off, through the intro and title, to the main menu. */
    static void startToMainMenu() throws Exception {
        start();
        press(FIRE);
        await("sound question", () -> SequenceScreen.seqData[0] == 3);
        press(FIRE);
        await("intro", () -> SequenceScreen.screenId == 1 && !SequenceScreen.loading);
        press(FIRE);
        press(FIRE);
        await("title", () -> SequenceScreen.screenId == 3);
        press(FIRE);
        awaitSequence(0);
    }

    /** Presses and releases each key, waiting until a frame has taken it. */
    static void press(int... keys) throws Exception {
        for (int key : keys) {
            canvas.keyPressed(key);
            canvas.keyReleased(key);
            long end = System.currentTimeMillis() + 300;
            while (KeyCanvas.keysPressed(-1) == 0 && System.currentTimeMillis() < end) {
                Thread.sleep(1);
            }
            end = System.currentTimeMillis() + 1000;
            while (KeyCanvas.keysPressed(-1) != 0 && System.currentTimeMillis() < end) {
                Thread.sleep(1);
            }
            Thread.sleep(30);
        }
    }

    /** Presses keypad keys; a space presses right, which ends the multi-tap on the current key. */
    static void type(String keys) throws Exception {
        for (char c : keys.toCharArray()) {
            press(c == ' ' ? RIGHT : c);
        }
    }

    /** Enters a debug code: # then its four digits. */
    static void cheat(int code) throws Exception {
        press(POUND);
        type(String.valueOf(code));
    }

    static void await(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            try {
                if (check.ok()) {
                    return;
                }
            } catch (RuntimeException e) {
                // state still being built by the game thread
            }
            Thread.sleep(5);
        }
        fail("timed out waiting for " + what + ": screen " + JewelQuestCanvas.currentScreen + ", sequence state " + SequenceScreen.screenId + " id " + SequenceScreen.seqData[0]
                + ", level state " + LevelScreen.currentState + ", dialog " + LevelScreen.dialogOpen + ", suspended " + JewelQuestCanvas.suspended);
    }

    /** Waits for a menu screen of the sequence screen, out of play. */
    static void awaitSequence(int id) throws Exception {
        await("sequence screen", () -> JewelQuestCanvas.currentScreen == SequenceScreen.instance && JewelQuestCanvas.nextScreen == null && SequenceScreen.screenId == 4);
        awaitMenu(id);
    }

    /** Waits for sequence id to be shown and take keys, out of play or over it. */
    static void awaitMenu(int id) throws Exception {
        await("sequence " + id, () -> !SequenceScreen.loading && SequenceScreen.seqData[0] == id && SequenceScreen.textShown);
        // the sequence's first update forgets the keys pressed before it
        Thread.sleep(40);
    }

    /** Waits for play: a level shown and idle in state 0, after closing the hint texts that come up. */
    static void awaitPlay() throws Exception {
        Check level = () -> JewelQuestCanvas.currentScreen instanceof LevelScreen && JewelQuestCanvas.nextScreen == null && !(Boolean) get(LevelScreen.class, "loading")
                && (Integer) get(LevelScreen.class, "timeLeft") > 0;
        await("play", () -> level.ok() && (LevelScreen.currentState == 0 || LevelScreen.dialogOpen));
        while (LevelScreen.dialogOpen) {
            press(FIRE);
            await("play", () -> level.ok() && (LevelScreen.currentState == 0 || LevelScreen.dialogOpen));
        }
    }

    /** Moves the main-menu highlight to the row labelled label and chooses it. */
    static void choose(int label) throws Exception {
        for (int i = 0; i < SequenceScreen.seqData[5] && label(SequenceScreen.currentStep) != label; ++i) {
            press(DOWN);
        }
        if (label(SequenceScreen.currentStep) != label) {
            fail("no row " + label);
        }
        press(FIRE);
    }

    static int label(int step) {
        return SequenceScreen.seqData[7 + step * 4];
    }

    /** The label ids of the rows of the sequence shown. */
    static String rows() {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < SequenceScreen.seqData[5]; ++i) {
            rows.append(i == 0 ? "" : ",").append(label(i));
        }
        return rows.toString();
    }

    /** New game from the main menu, named by multi-tap keys, to the first level's text. */
    static void newGame(String nameKeys) throws Exception {
        choose(10);
        awaitSequence(16);
        type(nameKeys);
        press(FIRE);
        awaitText();
    }

    /** Waits for the text screen before a level. */
    static void awaitText() throws Exception {
        await("level text", () -> JewelQuestCanvas.currentScreen instanceof LevelScreen && JewelQuestCanvas.nextScreen == null && LevelScreen.currentState == -1);
    }

    /** From play: the pause menu's Main menu row. */
    static void quitToMainMenu() throws Exception {
        press(SOFT_RIGHT);
        awaitMenu(7);
        choose(116);
        awaitSequence(0);
    }

    /** Ends the level with debug code 2008 and goes on through the time bonus and progress screens to the next level's text. */
    static void clearLevel() throws Exception {
        cheat(2008);
        await("time bonus", () -> LevelScreen.currentState == -3);
        press(FIRE, FIRE);
        await("progress", () -> LevelScreen.currentState == -5);
        press(FIRE);
        awaitText();
    }

    /** Moves the frame to a tile of the bottom row that is not gold yet. */
    static void moveToUncollected() throws Exception {
        byte[][] cells = (byte[][]) get(LevelScreen.class, "cellTypes");
        int col = 0;
        while ((cells[col][7] & 0x80) != 0) {
            ++col;
        }
        moveTo(col, 7);
    }

    /** Moves the frame to a cell, one arrow press a step. */
    static void moveTo(int col, int row) throws Exception {
        while ((Integer) get(LevelScreen.class, "cursorCol") != col) {
            press((Integer) get(LevelScreen.class, "cursorCol") < col ? RIGHT : LEFT);
        }
        while ((Integer) get(LevelScreen.class, "cursorRow") != row) {
            press((Integer) get(LevelScreen.class, "cursorRow") < row ? DOWN : UP);
        }
    }

    static Object get(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static Object call(Object target, String name, Object... args) throws Exception {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(target instanceof Class ? null : target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
