package com.iplay.jewelq2;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.JewelQuestCanvas;

/**
 * The MIDlet: creates the one game canvas, shows it and starts its thread. All game state is
 * static, so the canvas is made only once, whatever the life cycle calls.
 */
public class JewelQuest2 extends MIDlet {
    /**
     * Trial build: play stops after level 1, no score is saved, the name entry and condition-14
     * menu steps are left out. Nothing sets it.
     */
    public static boolean demo;
    /**
     * When set, loadGame uses defaults and saveGame writes nothing. Nothing sets it.
     */
    public static boolean storageDisabled;
    private JewelQuestCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            canvas = new JewelQuestCanvas(this);
        }
        Display.getDisplay(this).setCurrent(canvas);
        canvas.startThread();
    }

    protected void pauseApp() {
        // The thread keeps running: hideNotify and showNotify stop and resume the updates.
        JewelQuestCanvas.suspendGame();
    }

    protected void destroyApp(boolean unconditional) {
        JewelQuestCanvas.stopThread();
        if (JewelQuestCanvas.sound != null) {
            JewelQuestCanvas.sound.stop();
        }
    }

    public void quit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
