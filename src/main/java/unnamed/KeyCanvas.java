package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen canvas that records key presses as bit masks and holds the two soft-key labels.
 * Bits: 0-3 up, down, left, right; 4 fire; 5 star; 6 key 0; 7 pound; 8-16 keys 1-9; 17 left
 * soft key; 18 right soft key; 22 clear; 23 right from a non-digit key; 28 fire from a non-digit
 * key. Keypad 2, 4, 6, 8 and 5 also set the direction and fire bits.
 */
public abstract class KeyCanvas extends Canvas {
    /**
     * Slot 0, the hint key in play, is drawn on the right and the score moves to the left.
     */
    public static boolean alignRight = false;
    /**
     * The device has sound; BoardModel plays nothing when false.
     */
    public static boolean soundEnabled;
    private static final Object lock = new Object();
    private static int down;
    private static int latched;
    private static int pressed;
    private static int held;
    private static int latchedDigit = -1;
    private static int digit = -1;
    private static final int[] softKeys = { -1, -1 };

    protected KeyCanvas() {
        setFullScreenMode(true);
    }

    protected void keyPressed(int keyCode) {
        int bits = keyBits(keyCode);
        synchronized (lock) {
            down |= bits;
            latched |= bits;
            if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
                latchedDigit = keyCode - KEY_NUM0;
            }
        }
    }

    protected void keyReleased(int keyCode) {
        int bits = keyBits(keyCode);
        synchronized (lock) {
            down &= ~bits;
        }
    }

    private int keyBits(int keyCode) {
        switch (keyCode) {
        case KEY_STAR:
            return 1 << 5;
        case KEY_NUM0:
            return 1 << 6;
        case KEY_POUND:
            return 1 << 7;
        case KEY_NUM2:
            return 1 << 9 | 1;
        case KEY_NUM4:
            return 1 << 11 | 4;
        case KEY_NUM5:
            return 1 << 12 | 16;
        case KEY_NUM6:
            return 1 << 13 | 8;
        case KEY_NUM8:
            return 1 << 15 | 2;
        case -6:
            return 1 << 17;
        case -7:
            return 1 << 18;
        case -8:
            return 1 << 22;
        }
        if (keyCode >= KEY_NUM1 && keyCode <= KEY_NUM9) {
            return 1 << (7 + keyCode - KEY_NUM0);
        }
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
        }
        switch (action) {
        case UP:
            return 1;
        case DOWN:
            return 2;
        case LEFT:
            return 4;
        case RIGHT:
            return 8 | 1 << 23;
        case FIRE:
            return 16 | 1 << 28;
        }
        return 0;
    }

    /**
     * Publishes the keys pressed since the last call; called once per frame.
     */
    public static void updateKeys() {
        synchronized (lock) {
            pressed = latched;
            latched = 0;
            held = down | pressed;
            digit = latchedDigit;
            latchedDigit = -1;
        }
    }

    public static int keysPressed(int mask) {
        return pressed & mask;
    }

    /**
     * Keys down now or pressed this frame, so a tap shorter than a frame still counts.
     */
    public static int heldKeys(int mask) {
        return held & mask;
    }

    /**
     * The digit 0-9 newly pressed this frame, or -1.
     */
    public static int lastDigit() {
        return digit;
    }

    public static void resetKeys() {
        synchronized (lock) {
            down = 0;
            latched = 0;
            pressed = 0;
            held = 0;
            digit = -1;
            latchedDigit = -1;
        }
    }

    /**
     * label is a mainFont string id, -1 for none; slot 0 is the left soft key, 1 the right. A
     * changed label asks for the next frame to be drawn again, so a label taken away is not left.
     */
    public static void setSoftKey(int label, int slot) {
        if (softKeys[slot] != label) {
            JewelQuestCanvas.repaintNeeded = true;
        }
        softKeys[slot] = label;
    }

    public static int getSoftKey(int slot) {
        return softKeys[slot];
    }

    public static void clearSoftKeys() {
        softKeys[0] = -1;
        softKeys[1] = -1;
    }

    /**
     * Draws each label on the bottom line over a black box: slot 0 at the left, slot 1 at the
     * right (swapped when alignRight is set). An empty slot draws nothing.
     */
    public static void drawSoftKeys(Graphics graphics) {
        int width = JewelQuestCanvas.screenWidth;
        JewelQuestCanvas.setClipRect(graphics, 0, 0, width, JewelQuestCanvas.screenHeight);
        drawSoftKey(graphics, alignRight ? softKeys[1] : softKeys[0], 0);
        drawSoftKey(graphics, alignRight ? softKeys[0] : softKeys[1], width);
    }

    private static void drawSoftKey(Graphics graphics, int label, int edge) {
        if (label < 0) {
            return;
        }
        BitmapFont font = JewelQuestCanvas.mainFont;
        int boxWidth = font.textWidth(label) + 2;
        int x = edge == 0 ? 0 : edge - boxWidth;
        int y = JewelQuestCanvas.screenHeight - font.lineHeight;
        graphics.setColor(0);
        graphics.fillRect(x, y, boxWidth, font.lineHeight);
        font.drawString(graphics, x + 1, y, label);
    }

    /**
     * Asks the device to open url (command 20). Returns 2 when the MIDlet must exit first, 1 when
     * the request was made and 0 when it could not be.
     */
    public static int waitFor(String url) {
        try {
            return JewelQuestCanvas.midlet.platformRequest(url) ? 2 : 1;
        } catch (Exception e) {
            return 0;
        }
    }
}
