/*
 * Runs a MIDP game loop. A thread started by startThread calls update and then render each frame.
 * While loading, update moves through numbered load steps: splash image, save data and fonts,
 * sequence scripts, then sound. After loading, it passes input and drawing to the current
 * GameScreen and swaps in any queued screen at the start of an update. Drawing goes into an
 * off-screen back buffer that paint copies to the display. Static fields hold state shared with
 * the screens: screen size, fonts, the image cache, save values and a scrolling text box.
 * layoutText sets up that box, handleTextScroll moves it and paintText draws it. saveGame and
 * loadGame keep settings and high scores as one record, so both must handle the fields in the same
 * order.
 */
package unnamed;

import com.iplay.jewelq2.JewelQuest2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

public final class JewelQuestCanvas extends KeyCanvas implements Runnable {
    /**
     * Target milliseconds per frame, from the FRAMETIME property or 83 by default; run sleeps for
     * whatever part of it the frame did not use.
     */
    public static int frameTime;
    public static MIDlet midlet;
    public static Thread gameThread;
    public static int screenWidth;
    public static int screenHeight;
    public static boolean forcedWidth;
    public static boolean forcedHeight;
    public static String version;
    public static String soundPresent;
    public static boolean soundOn = false;
    public static boolean repaintNeeded;
    public static boolean fullRedraw;
    public static boolean redrawOnce = false;
    public static boolean suspended = false;
    public static boolean hidden = false;
    public static boolean wasVisible = false;
    public static boolean shownPending = true;
    public static boolean canHide = true;
    /**
     * Soft key ids saved by suspendGame, put back by resumeGame or showNotify; showNotify resets
     * both to -1 after restoring them.
     */
    public static int savedStateA = -1;
    public static int savedStateB = -1;
    /**
     * When false, saveGame returns 0 without writing anything.
     */
    public static boolean saveEnabled = true;
    public static boolean resumeRequested;
    public static boolean messageScreen = false;
    /**
     * Set when the player dismisses the save-failure screen; writeRecord then no longer reopens
     * that screen on later failures.
     */
    public static boolean saveBlocked = false;
    public static BoardModel sound;
    public static Random random = new Random();
    private boolean cheatArmed;
    /**
     * Decimal digits gathered since the arming key; see handleCheatCode.
     */
    private int cheatCode;
    public static boolean showMemory;
    private StringBuffer memoryText = new StringBuffer();
    public static boolean showFps = false;
    private long lastFpsTime;
    private int frameCount;
    private int fps;
    private int lastFps;
    private StringBuffer fpsText = new StringBuffer();
    public boolean exiting;
    /**
     * While exiting is true, each update lowers this by one and exits once it goes below zero;
     * from 2 that is three frames (1, 0, -1).
     */
    public int exitCountdown;
    /**
     * nextScreen is queued by setScreen and moves into currentScreen at the next update; until
     * then render paints nextScreen in its place.
     */
    public static GameScreen currentScreen = null;
    public static GameScreen nextScreen = null;
    public static boolean keepCurrent;
    public static BitmapFont mainFont;
    public static BitmapFont activeFont;
    public static BitmapFont numberFont;
    private static BitmapFont drawFont;
    public static boolean loaded = false;
    public static StringBuffer playerName = new StringBuffer();
    public static long hideTime = 0L;
    public static boolean wasHidden = false;
    public static boolean showingScore = false;
    public static boolean showingIntro = false;
    public static int messageRow = 0;
    public static String messageText;
    public static boolean showingMessage = false;
    public static boolean cheatUnlockAll = false;
    public static boolean cheatInfiniteLives = false;
    public static boolean cheatSkipLevel = false;
    public static boolean cheatMaxScore = false;
    public static boolean cheatNoTimer = false;
    public boolean needsDelay = false;
    public int loadStep = 0;
    /**
     * The high score table has five slots, and saveGame, loadGame and initDefaults all loop over
     * exactly five.
     */
    public static StringBuffer[] highScoreNames = new StringBuffer[5];
    public static int[] highScores = new int[5];
    public static boolean saveFound;
    public static boolean soundChosen = false;
    public static int volume = 4;
    public static int languageIndex = 1;
    /**
     * Copy of the text shown in the text box, laid out by layoutText and scrolled by
     * handleTextScroll.
     */
    public static StringBuffer wrappedText = new StringBuffer();
    /**
     * Value lineOffset returns for scrollLine, passed to drawBufferLines as the starting point of
     * the visible page.
     */
    private static int visibleLine;
    private static int linesPerPage;
    public static int scrollLine;
    public static int textAlign = 4;
    /**
     * 0 means more text follows, 1 means the last page is shown, and 2 means handleTextScroll saw
     * the dismiss input, for the caller to check.
     */
    public static int scrollState;
    public static int textMargin = 4;
    public static int textLeft;
    public static int textTop;
    public static int textRight;
    /**
     * Indices into images for the scroll arrows drawn by paintText.
     */
    public static int downArrowIcon = 37;
    public static int upArrowIcon = 38;
    public static boolean scrollEnabled = false;
    public static boolean cancelAllowed = false;
    public static boolean confirmAllowed = false;
    /**
     * These stay -1 until layoutText records the box.
     */
    public static int textX = -1;
    public static int textY = -1;
    public static int textWidth = -1;
    public static int textHeight = -1;
    /**
     * Fifty slots, but loadImage and the list loaders only fill indices below 49.
     */
    public static Image[] images = new Image[50];
    /**
     * Image load queue: imageList holds indices, loadIndex is the next entry to load, and the two
     * flags show whether loading is pending or done.
     */
    public static int loadIndex;
    public static boolean imageLoadPending = false;
    public static boolean imagesLoaded = false;
    public static short[] imageList = null;
    public static int progressColor = 13408614;
    public static boolean loadingScreen = false;
    /**
     * Created on the first render at the canvas size, then reused for every frame.
     */
    public Image backBuffer;
    /**
     * Last clip size passed to setClipRect, returned by the getters.
     */
    public static int clipWidth;
    public static int clipHeight;
    /**
     * Nothing sets it, so LevelScreen always draws the speaker above a level text.
     */
    public static int frameOverlayId;

    public JewelQuestCanvas(MIDlet app) {
        midlet = app;

        // Integer.parseInt throws NumberFormatException for a missing (null) or non-numeric
        // property, so either case falls back to the real canvas width.
        try {
            screenWidth = Integer.parseInt(app.getAppProperty("FORCESCREENWIDTH"));
            // forcedWidth stops sizeChanged from replacing this value later.
            forcedWidth = true;
        } catch (NumberFormatException e) {
            screenWidth = this.getWidth();
            forcedWidth = false;
        }

        try {
            screenHeight = Integer.parseInt(app.getAppProperty("FORCESCREENHEIGHT"));
            forcedHeight = true;
        } catch (NumberFormatException e) {
            forcedHeight = false;
            screenHeight = this.getHeight();
        }

        app.getAppProperty("MIDlet-Name");
        version = app.getAppProperty("MIDlet-Version");
        app.getAppProperty("MIDlet-Vendor");
        String soundProperty;
        if((soundProperty = app.getAppProperty("SOUNDPRESENT")) != null) {
            soundProperty.equals("N");
        }

        soundEnabled = true;

        try {
            // Without FRAMETIME the loop aims at 83 ms, about 12 frames per second.
            frameTime = Integer.parseInt(app.getAppProperty("FRAMETIME"));
        } catch (NumberFormatException e) {
            frameTime = 83;
        }

        // Every name slot needs a buffer before loadGame or initDefaults calls setLength and
        // append on it.
        for(int i = 0; i < highScoreNames.length; ++i) {
            highScoreNames[i] = new StringBuffer();
        }

        currentScreen = new SequenceScreen();
    }

    /**
     * Synchronized, and only starts a thread when none is stored, so a second call while the loop
     * runs does not start a second loop.
     */
    public final synchronized void startThread() {
        if(gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }

    }

    public static synchronized void stopThread() {
        // The run loop tests gameThread on each pass, so clearing it ends the loop after the
        // current frame.
        gameThread = null;
    }

    public final void run() {
        try {
            while(gameThread != null) {
                long frameStart = System.currentTimeMillis();

                // showNotify sets needsDelay, so the first frame after the canvas becomes visible
                // again waits 100 ms and then forces a repaint.
                if(this.needsDelay) {
                    try {
                        Thread.sleep(100L);
                    } catch (Exception e) {
                    }

                    this.needsDelay = false;
                    repaintNeeded = true;
                }

                // While hidden, the loop keeps running but only sleeps, with no update or drawing.
                if(!hidden) {
                    this.update();

                    try {
                        // render ignores its argument and draws into the back buffer; repaint and
                        // serviceRepaints then make paint copy that buffer to the screen. A failed
                        // frame is dropped and the loop goes on.
                        this.render((Graphics)null);
                        this.repaint();
                        this.serviceRepaints();
                    } catch (Exception e) {
                    }
                }

                long elapsed = System.currentTimeMillis() - frameStart;
                int delay;
                // The sleep is never shorter than 20 ms. With frameTime 83, a 30 ms frame sleeps
                // 53 ms, and a 70 ms frame sleeps 20 ms instead of 13.
                if((delay = Math.max(20, (int)(frameTime - elapsed))) > 0) {
                    try {
                        Thread.sleep(delay);
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception e) {
        }

    }

    public final void hideNotify() {
        // canHide is cleared here and set again only by showNotify, so repeated hide notifications
        // are handled once per hide/show pair.
        if (!canHide) {
            return;
        }

        canHide = false;
        hideTime = System.currentTimeMillis();
        wasHidden = true;
        hidden = true;
        suspendGame();
        repaintNeeded = true;
        fullRedraw = true;
        KeyCanvas.resetKeys();
        // Arms showNotify, which ignores calls unless a hide came first.
        shownPending = true;
    }

    public static void suspendGame() {
        // The current soft keys are saved before the suspended check, so they are overwritten even
        // when the game is already suspended.
        savedStateA = KeyCanvas.getSoftKey(0);
        savedStateB = KeyCanvas.getSoftKey(1);
        if(suspended) {
            return;
        } else {
            // The suspend state and the resume request are only set when wasVisible is true; the
            // repaint and sound stop happen either way.
            if(wasVisible) {
                suspended = true;
                KeyCanvas.clearSoftKeys();
                resumeRequested = true;
            }
            repaintNeeded = true;

            // sound exists only after load step 4, hence the null check.
            if (sound != null) {
                sound.stop();
            }
        }
    }

    /**
     * Puts back the soft key pair saved by suspendGame and asks for a full black redraw on the
     * next frame.
     */
    public static void resumeGame() {
        KeyCanvas.setSoftKey(savedStateA, 0);
        KeyCanvas.setSoftKey(savedStateB, 1);
        suspended = false;
        repaintNeeded = true;
        fullRedraw = true;
        KeyCanvas.resetKeys();
    }

    public final void showNotify() {
        if (!shownPending) {
            return;
        }

        shownPending = false;
        hidden = false;
        repaintNeeded = true;
        fullRedraw = true;
        KeyCanvas.resetKeys();
        // Puts back the saved soft keys and marks them used with -1, so a later restore does not
        // reapply stale ids.
        if (wasVisible || suspended) {
            KeyCanvas.setSoftKey(savedStateA, 0);
            KeyCanvas.setSoftKey(savedStateB, 1);
            savedStateA = -1;
            savedStateB = -1;
        }

        this.needsDelay = true;
        canHide = true;
    }

    /**
     * Drawing modes are checked in a fixed order: score overlay, intro, message row, loading,
     * message screen and finally the normal screen. Every mode before the normal one returns
     * early, so only the normal path clears repaintNeeded.
     */
    private synchronized void render(Graphics graphics) {
        try {
            if(this.backBuffer == null) {
                int width = this.getWidth();
                int height = this.getHeight();
                this.backBuffer = createBackBuffer(width, height);
            }

            Graphics bufferGraphics = this.backBuffer.getGraphics();
            if(showingScore) {
                bufferGraphics.setColor(0);
                setClipRect(bufferGraphics, 0, 0, screenWidth, screenHeight);
                bufferGraphics.fillRect(0, 0, JewelQuestCanvas.screenWidth, JewelQuestCanvas.screenHeight);
                mainFont.rightEdge = JewelQuestCanvas.screenWidth;
                mainFont.maxLines = 10;
                int textWidth = mainFont.textWidth(14);
                // Centered using the width textWidth reports for 14, placed two text lines plus
                // one pixel above the bottom 15-pixel band.
                mainFont.drawWrapped(bufferGraphics, (JewelQuestCanvas.screenWidth - textWidth) / 2, JewelQuestCanvas.screenHeight - 15 - mainFont.lineHeight * 2 - 1, 14, 0);
                return;
            }

            if(showingIntro) {
                SequenceScreen.drawScene(bufferGraphics);
                KeyCanvas.drawSoftKeys(bufferGraphics);
                mainFont.drawStrings(bufferGraphics, 27, 65, 75, -1, 0);
                return;
            }

            if(showingMessage) {
                bufferGraphics.setColor(0);
                // Only one text row is cleared and redrawn, at y = messageRow * lineHeight; row 2
                // with 12-pixel lines starts at y 24.
                bufferGraphics.fillRect(0, messageRow * mainFont.lineHeight, JewelQuestCanvas.screenWidth, mainFont.lineHeight);
                mainFont.drawText(bufferGraphics, 0, messageRow * mainFont.lineHeight, JewelQuestCanvas.screenWidth, messageText, 0);
                return;
            }

            if(!loaded) {
                bufferGraphics.setColor(0);
                setClipRect(bufferGraphics, 0, 0, screenWidth, screenHeight);
                bufferGraphics.fillRect(0, 0, JewelQuestCanvas.screenWidth, JewelQuestCanvas.screenHeight);
                // Subtraction binds tighter than >>, so this is (screenWidth - imageWidth) / 2,
                // which centers the splash image.
                if(images[35] != null) {
                    bufferGraphics.drawImage(images[35], JewelQuestCanvas.screenWidth - images[35].getWidth() >> 1, JewelQuestCanvas.screenHeight - images[35].getHeight() >> 1, 20);
                }

                // Once a list longer than 11 entries is queued, progress follows that list;
                // otherwise it follows the 11 load steps. At loadStep 5 the bar fills 100 * 5 / 11
                // = 45 pixels.
                if(imageList != null && imageList.length > 11) {
                    drawLoadingScreen(bufferGraphics);
                    return;
                }

                drawProgressBar(bufferGraphics, 11, this.loadStep);
                return;
            }

            // Save-failure screen raised by writeRecord: left soft key 3, right soft key cleared,
            // text 86 wrapped inside 1/16-width side margins. On a 176-pixel screen the text runs
            // from x 11 to 165.
            if(messageScreen) {
                bufferGraphics.setColor(0);
                setClipRect(bufferGraphics, 0, 0, screenWidth, screenHeight);
                bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
                mainFont.rightEdge = screenWidth;
                KeyCanvas.setSoftKey(3, 0);
                KeyCanvas.setSoftKey(-1, 1);
                KeyCanvas.drawSoftKeys(bufferGraphics);
                mainFont.rightEdge = screenWidth - (screenWidth >> 4);
                mainFont.maxLines = 10;
                mainFont.drawWrapped(bufferGraphics, screenWidth >> 4, 20, 86, 0);
                return;
            }

            // Clearing to black also sets repaintNeeded, so the soft keys are redrawn over the new
            // frame further down.
            if(fullRedraw || redrawOnce) {
                bufferGraphics.setColor(0);
                setClipRect(bufferGraphics, 0, 0, screenWidth, screenHeight);
                bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
                repaintNeeded = true;
                fullRedraw = false;
            }

            if(currentScreen != null) {
                // While a screen is queued, its paint runs in place of the current one until
                // update swaps them.
                if (nextScreen == null) {
                    currentScreen.paint(bufferGraphics);
                    if(!loadingScreen) {
                        mainFont.rightEdge = screenWidth;
                        KeyCanvas.drawSoftKeys(bufferGraphics);
                    }
                } else {
                    nextScreen.paint(bufferGraphics);
                }
            }

            if(showFps) {
                this.drawFps(bufferGraphics);
            }

            if(showMemory) {
                this.drawMemory(bufferGraphics);
            }

            // Soft keys are drawn again last, on frames that ask for a repaint, so the FPS and
            // memory overlays cannot cover them.
            if(repaintNeeded && !loadingScreen) {
                mainFont.rightEdge = screenWidth;
                KeyCanvas.drawSoftKeys(bufferGraphics);
            }

            // redrawOnce keeps repaintNeeded for one extra frame: this frame only clears
            // redrawOnce, and the next frame clears repaintNeeded.
            if(redrawOnce) {
                redrawOnce = false;
            } else {
                repaintNeeded = false;
            }
        } catch (IOException e) {
            // An IOException from creating the back buffer becomes a RuntimeException, which the
            // per-frame catch in run swallows.
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * Counts frames until more than 1000 ms have passed, then stores the count as fps and starts
     * again; the frame that triggers the reset is not counted.
     */
    private void updateFps() {
        if(System.currentTimeMillis() - this.lastFpsTime > 1000L) {
            this.lastFpsTime = System.currentTimeMillis();
            this.fps = this.frameCount;
            this.frameCount = 0;
        } else {
            ++this.frameCount;
        }
    }

    private void drawFps(Graphics graphics) {
        // The text is rebuilt only when the value changes, so frames with the same rate create no
        // new string content.
        if(this.lastFps != this.fps) {
            this.lastFps = this.fps;
            this.fpsText.setLength(0);
            this.fpsText.append(this.fps);
        }

        setClipRect(graphics, 0, 0, screenWidth, screenHeight);
        int width = mainFont.bufferWidth(this.fpsText);
        graphics.setColor(0);
        graphics.fillRect(0, 0, width, mainFont.lineHeight);
        mainFont.drawBuffer(graphics, 0, 0, this.fpsText);
    }

    /**
     * Free heap in bytes, cast to int and drawn right-aligned in the top corner over a black box;
     * rebuilt every frame.
     */
    private void drawMemory(Graphics graphics) {
        this.memoryText.setLength(0);
        this.memoryText.append((int)Runtime.getRuntime().freeMemory());
        int width = mainFont.bufferWidth(this.memoryText);
        graphics.setColor(0);
        graphics.fillRect(screenWidth - width, 0, width, mainFont.lineHeight);
        mainFont.drawBuffer(graphics, screenWidth - width, 0, this.memoryText);
    }

    // Key 128 arms the entry; the next digits form a four-digit debug code
    private void handleCheatCode() {
        if(KeyCanvas.keysPressed(128) != 0) {
            this.cheatArmed = true;
            this.cheatCode = 0;
            return;
        }

        if(this.cheatArmed && KeyCanvas.keysPressed(130880) != 0) {
            // Each digit shifts the code one decimal place left, and the code is checked once it
            // reaches 1000. For example 2, 0, 0, 5 gives 2, 20, 200 and then 2005, which toggles
            // showFps and disarms entry.
            this.cheatCode = this.cheatCode * 10 + KeyCanvas.lastDigit();
            if(this.cheatCode >= 1000) {
                this.cheatArmed = false;
                if(this.cheatCode == 2005) {
                    showFps = !showFps;
                }

                if(this.cheatCode == 2006) {
                    showMemory = !showMemory;
                }

                if(this.cheatCode == 2007) {
                    System.gc();
                }

                if(this.cheatCode == 2008) {
                    cheatUnlockAll = true;
                }

                if(this.cheatCode == 2009) {
                    cheatInfiniteLives = true;
                }

                if(this.cheatCode == 2010) {
                    cheatSkipLevel = true;
                }

                if(this.cheatCode == 2011) {
                    cheatMaxScore = true;
                }

                if(this.cheatCode == 2012) {
                    LevelScreen.addScore(10000);
                }

                if(this.cheatCode == 2013) {
                    cheatNoTimer = true;
                }

                // Sets progress to world 1 and level 24, then saves it right away.
                if(this.cheatCode == 2014) {
                    LevelScreen.maxWorld = 1;
                    LevelScreen.maxLevelReached = 24;
                    saveGame();
                }

                // Writes an empty name into the separate pcsname record store.
                if(this.cheatCode == 3000) {
                    clearPlayerName();
                }

                if(this.cheatCode == 2015) {
                    LevelScreen.secondWorld = true;
                    LevelScreen.levelIndex = 0;
                    LevelScreen.worldIndex = 0;
                }

                if(this.cheatCode == 2016) {
                    LevelScreen.showScoreTextFlag = !LevelScreen.showScoreTextFlag;
                }
            }
        }

    }

    public static void exitGame() {
        // sound must already exist, since it is created in load step 4.
        sound.stop();
        ((JewelQuest2)midlet).quit();
    }

    /**
     * Until loaded, each frame runs one load step. Steps 3 and 5 to 9 do nothing, but they still
     * count, so loading takes 11 frames (steps 0 to 10), which matches the 11 passed to
     * drawProgressBar in render.
     */
    private synchronized void update() {
        if(!loaded) {
            loadingScreen = true;
            loadNextImage();
            switch(this.loadStep) {
            case 0:
                loadImage(35);
                break;
            case 1:
                // The save is read before the fonts are built, so saveFound and languageIndex are
                // known when the string table is chosen.
                loadGame();
                mainFont = new BitmapFont(32, "/mainfont.font");
                numberFont = new BitmapFont(43, "/numbers.font");
                activeFont = mainFont;
                boolean defaultsCreated = false;
                // On a first run the English strings must be loaded before initDefaults, which
                // takes names from mainFont.getString. saveGame then creates the record.
                if(!saveFound) {
                    mainFont.loadStrings("/en.dat");
                    numberFont.shareStrings(mainFont, 114);
                    defaultsCreated = true;
                    initDefaults();
                    saveGame();
                }

                if(!defaultsCreated) {
                    // Language indices 0 and 1 both load English; any other unknown index loads no
                    // string table.
                    switch(JewelQuestCanvas.languageIndex) {
                    case 0:
                    case 1:
                        mainFont.loadStrings("/en.dat");
                        break;
                    case 2:
                        mainFont.loadStrings("/fr.dat");
                        break;
                    case 3:
                        mainFont.loadStrings("/it.dat");
                        break;
                    case 4:
                        mainFont.loadStrings("/de.dat");
                        break;
                    case 5:
                        mainFont.loadStrings("/es.dat");
                        break;
                    default:
                        break;
                    }
                }

                // numberFont takes its strings from mainFont after the language is chosen; on a
                // first run this call repeats the one made above.
                numberFont.shareStrings(mainFont, 114);
                break;
            case 2:
                // The intro and outro scripts are entries 31 and 32 of seq.bin. The outro list is
                // then queued as image indices for loadNextImage.
                SequenceScreen.introScript = loadShortsFromResource("/seq.bin", 31);
                SequenceScreen.outroScript = loadShortsFromResource("/seq.bin", 32);
                setImageList(SequenceScreen.outroScript);
                break;
            case 4:
                // init sizes the object for every entry of BoardModel.entries before each entry is
                // set.
                sound = new BoardModel();
                sound.init(BoardModel.entries.length);

                for(int i = 0; i < BoardModel.entries.length; ++i) {
                    sound.setEntry(i, BoardModel.entries[i]);
                }
                break;
            case 10:
                // The last step ends loading; from the next frame update takes the input path
                // below.
                loaded = true;
                loadingScreen = false;
                break;
            default:
                break;
            }

            ++this.loadStep;
        } else {
            // After loading, keys are polled each frame, and then one path runs: exit countdown,
            // save-failure screen, or the normal screen update.
            KeyCanvas.updateKeys();
            if(this.exiting) {
                --this.exitCountdown;
                if(this.exitCountdown < 0) {
                    exitGame();
                }

            } else if (messageScreen) {
                if (KeyCanvas.keysPressed(131088) != 0) {
                    messageScreen = false;
                    // Dismissing the message sets saveBlocked, so later write failures stop
                    // reopening this screen.
                    saveBlocked = true;
                    KeyCanvas.clearSoftKeys();
                    repaintNeeded = true;
                }

            } else {
                // The queued screen becomes current at the start of the frame, before input
                // reaches it; keepCurrent is reset either way.
                if(nextScreen != null) {
                    if(keepCurrent) {
                        keepCurrent = false;
                    } else {
                        currentScreen = null;
                    }
                    currentScreen = nextScreen;
                    nextScreen = null;
                    repaintNeeded = true;
                }

                this.handleCheatCode();
                if(currentScreen != null && nextScreen == null) {
                    currentScreen.update();
                }

                this.updateFps();
            }
        }
    }

    /**
     * Only queues the screen. The swap happens at the next update, so a screen calling this from
     * its own update finishes that frame first.
     */
    public static void setScreen(GameScreen screen, boolean keep) {
        keepCurrent = keep;
        nextScreen = screen;
        System.gc();
    }

    public static int saveGame() {
        // Returns 0 without writing when firstWorld is false, saving is disabled or storage is
        // disabled; otherwise it returns the writeRecord code.
        if(!LevelScreen.firstWorld) {
            return 0;
        } else if(!saveEnabled) {
            return 0;
        } else {
            if(JewelQuest2.storageDisabled) {
                return 0;
            }

            ByteArrayOutputStream bytes = null;
            DataOutputStream out = null;
            int result = 0;

            try {
                bytes = new ByteArrayOutputStream();
                (out = new DataOutputStream(bytes)).writeInt(soundOn ? 1 : 0);
                out.writeInt(languageIndex);
                out.writeInt(volume);
                out.writeInt(LevelScreen.levelIndex);
                out.writeInt(LevelScreen.worldIndex);
                out.writeBoolean(LevelScreen.secondWorld);
                out.writeInt(LevelScreen.maxLevelReached);
                out.writeInt(LevelScreen.maxWorld);
                out.writeInt(LevelScreen.score);
                out.writeInt(LevelScreen.livesLeft);
                out.writeInt(LevelScreen.hintMask);
                out.writeInt(LevelScreen.secondWorld ? 1 : 0);
                out.writeInt(LevelScreen.hintsLeft);

                int i;
                for(i = 0; i < 5; ++i) {
                    out.writeInt(highScores[i]);
                }

                for(i = 0; i < 5; ++i) {
                    out.writeUTF(highScoreNames[i].toString());
                }

                out.writeUTF(playerName.toString());
                // 0 on success; the negative codes are assigned in writeRecord.
                result = writeRecord("save.dat", bytes);
            } catch (IOException e) {
                ;
            } finally {
                // Each stream is closed in its own try, so a failure closing the first still lets
                // the second close.
                for(int step = 0; step < 2; ++step) {
                    try {
                        switch(step) {
                        case 0:
                            if(bytes != null) {
                                bytes.close();
                                bytes = null;
                            }
                            break;
                        case 1:
                            if(out != null) {
                                out.close();
                                out = null;
                            }
                        }
                    } catch (IOException e) {
                    }
                }
            }

            return result;
        }
    }

    public static void loadGame() {
        // With storage disabled the defaults are set directly and saveFound keeps its earlier
        // value.
        if(JewelQuest2.storageDisabled) {
            soundOn = false;
            languageIndex = 0;
            volume = 4;
            LevelScreen.levelIndex = 0;
            LevelScreen.maxLevelReached = 0;
            LevelScreen.worldIndex = 0;
            LevelScreen.maxWorld = 0;
            LevelScreen.score = 0;
            LevelScreen.scoreGoal = 50000;
            LevelScreen.livesLeft = 5;

            LevelScreen.secondWorld = false;
            LevelScreen.hintsLeft = 0;
        } else {
            ByteArrayInputStream bytes = null;
            DataInputStream in = null;

            try {
                // readRecord returns null when the record cannot be read, and that case takes the
                // defaults branch below.
                saveFound = (bytes = readRecord("save.dat")) != null;
                if(saveFound) {
                    soundOn = (in = new DataInputStream(bytes)).readInt() != 0;
                    languageIndex = in.readInt();
                    volume = in.readInt();
                    LevelScreen.levelIndex = in.readInt();
                    LevelScreen.worldIndex = in.readInt();
                    LevelScreen.secondWorld = in.readBoolean();
                    LevelScreen.maxLevelReached = in.readInt();
                    LevelScreen.maxWorld = in.readInt();
                    LevelScreen.score = in.readInt();
                    LevelScreen.livesLeft = in.readInt();
                    // Rounds score up to the next multiple of 50000: 73000 gives 100000, 100000
                    // stays 100000, and 0 gives 0.
                    LevelScreen.scoreGoal = LevelScreen.score % 50000 != 0 ? (LevelScreen.score / 50000 + 1) * 50000 : LevelScreen.score / 50000 * 50000;
                    LevelScreen.hintMask = in.readInt();
                    // The int copy of secondWorld is read after the boolean, so the int decides
                    // the final value.
                    LevelScreen.secondWorld = in.readInt() != 0;
                    LevelScreen.hintsLeft = in.readInt();

                    int i;
                    for(i = 0; i < 5; ++i) {
                        highScores[i] = in.readInt();
                    }

                    for(i = 0; i < 5; ++i) {
                        highScoreNames[i].setLength(0);
                        highScoreNames[i].append(in.readUTF());
                    }

                    playerName.setLength(0);
                    playerName.append(in.readUTF());
                } else {
                    soundOn = false;
                    languageIndex = 0;
                    volume = 4;
                    LevelScreen.levelIndex = 0;
                    LevelScreen.maxLevelReached = 0;
                    LevelScreen.worldIndex = 0;
                    LevelScreen.maxWorld = 0;
                    LevelScreen.score = 0;
                    LevelScreen.scoreGoal = 50000;
                    LevelScreen.livesLeft = 5;

                    LevelScreen.secondWorld = false;
                    LevelScreen.hintsLeft = 0;
                }
            } catch (IOException e) {
                ;
            } finally {
                for(int step = 0; step < 2; ++step) {
                    try {
                        switch(step) {
                        case 0:
                            if(bytes != null) {
                                bytes.close();
                                bytes = null;
                            }
                            break;
                        case 1:
                            if(in != null) {
                                in.close();
                                in = null;
                            }
                        }
                    } catch (IOException e) {
                    }
                }

            }
        }
    }

    /**
     * Opens the store, creating it if needed, and reads record 1. It returns null if the store
     * could not open (the null store throws and is caught), if the record is missing, or if
     * closing fails.
     */
    private static ByteArrayInputStream readRecord(String name) {
        boolean found = false;
        ByteArrayInputStream stream = null;
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore(name, true);
        } catch (RecordStoreException e) {
            ;
        }

        try {
            stream = new ByteArrayInputStream(store.getRecord(1));
            found = true;
        } catch (RecordStoreException e) {
            ;
        } catch (Exception e) {
            ;
        } finally {
            try {
                if(store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
                // the record only counts as read when the store also closed cleanly
                found = false;
            }

        }

        return found ? stream : null;
    }

    /**
     * Overwrites record 1. If record 1 does not exist yet, it adds a record and expects that
     * record to get id 1. Codes: 0 ok, -1 unexpected id or other failure, -2 add failed, -3 store
     * full.
     */
    private static int writeRecord(String name, ByteArrayOutputStream bytes) {
        int result = 0;
        RecordStore store = null;

        try {
            (store = RecordStore.openRecordStore(name, true)).setRecord(1, bytes.toByteArray(), 0, bytes.size());
        } catch (InvalidRecordIDException e) {
            try {
                int recordId = store.addRecord(bytes.toByteArray(), 0, bytes.size());
                if(recordId != 1) {
                    result = -1;
                }
            } catch (RecordStoreFullException e2) {
                result = -3;
            } catch (Exception e2) {
                result = -2;
            }
        } catch (RecordStoreFullException e) {
            result = -3;
        } catch (Exception e) {
            result = -1;
        } finally {
            if(store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e) {
                }
            }

        }

        System.gc();
        // Any failure shows the save-failure screen, unless the player has already dismissed it
        // once.
        if(result != 0 && !saveBlocked) {
            KeyCanvas.setSoftKey(3, 0);
            messageScreen = true;
        }

        return result;
    }

    /**
     * Turns each byte pair into a little-endian short; the bytes 0x34, 0x12 give 0x1234. With an
     * odd byte count the last byte is dropped.
     */
    public static short[] loadShortsFromResource(String path, int index) {
        byte[] data = readResourceBytes(path, index);
        short[] values = new short[data.length >> 1];
        for(int i = 0; i < values.length; ++i) {
            values[i] = (short)(data[i << 1] & 255 | data[(i << 1) + 1] << 8 & 0xff00);
        }

        return values;
    }

    // Skips to the entry in the index table, reads the skip distance to the entry, then its length and bytes
    private static byte[] readResourceBytes(String path, int index) {
        byte[] skipBuffer = new byte[4096];
        InputStream stream = null;
        byte[] data = null;

        try {
            stream = midlet.getClass().getResourceAsStream(path);

            // Skips the 4-byte header and index earlier 4-byte table entries; index 31 skips 128
            // bytes. read may return fewer bytes than asked, so the loop subtracts what it
            // actually read.
            for(int remaining = 4 + (index << 2); remaining > 0; remaining -= stream.read(skipBuffer, 0, remaining < skipBuffer.length?remaining:skipBuffer.length)) {
                ;
            }

            // Big-endian offset from the end of this table entry to the entry's length field.
            int offset = (stream.read() & 255) << 24 | (stream.read() & 255) << 16 | (stream.read() & 255) << 8 | stream.read() & 255;

            for(int remaining = offset; remaining > 0; remaining -= stream.read(skipBuffer, 0, remaining < skipBuffer.length?remaining:skipBuffer.length)) {
                ;
            }

            // Big-endian byte count of the entry, which sizes the returned array.
            int length = (stream.read() & 255) << 24 | (stream.read() & 255) << 16 | (stream.read() & 255) << 8 | stream.read() & 255;
            data = new byte[length];

            int position = 0;
            // Reads until the array is full or read returns nothing more.
            for(int read = 1; position < data.length && read > 0; read = stream.read(data, position, data.length - position), position += read) {
                ;
            }

            System.gc();
        } catch (Exception e) {
            // Any failure, such as a missing resource, gives null.
            data = null;
            System.gc();
        } finally {
            try {
                if(stream != null) {
                    stream.close();
                    System.gc();
                }
            } catch (IOException e) {
                ;
            }

        }

        return data;
    }

    /**
     * Replaces the pcsname record with one holding an empty UTF name.
     */
    private static void clearPlayerName() {
        ByteArrayOutputStream bytes = null;
        DataOutputStream out = null;

        try {
            bytes = new ByteArrayOutputStream(30);
            (out = new DataOutputStream(bytes)).writeUTF("");
            writeRecord("pcsname", bytes);
        } catch (IOException e) {
            ;
        } finally {
            for(int step = 0; step < 2; ++step) {
                try {
                    switch(step) {
                    case 0:
                        if(bytes != null) {
                            bytes.close();
                            bytes = null;
                        }
                        break;
                    case 1:
                        if(out != null) {
                            out.close();
                            out = null;
                        }
                    }
                } catch (IOException e) {
                }
            }

        }

    }

    private static void initDefaults() {
        // On a first run this runs after loadGame has set 5 lives, so a new game starts with 3.
        LevelScreen.livesLeft = 3;
        LevelScreen.score = 0;
        LevelScreen.scoreGoal = 50000;
        highScores[0] = 10000;
        highScores[1] = 8000;
        highScores[2] = 5000;
        highScores[3] = 2000;
        highScores[4] = 1000;

        int i;
        int j;
        for(i = 0; i < 5; ++i) {
            for(j = 0; j < 15; ++j) {
                highScoreNames[i].setLength(0);
            }
        }

        // Default names are strings 103 to 107 and the player name is string 144, so mainFont
        // strings must already be loaded.
        highScoreNames[0].append(mainFont.getString(103));
        highScoreNames[1].append(mainFont.getString(104));
        highScoreNames[2].append(mainFont.getString(105));
        highScoreNames[3].append(mainFont.getString(106));
        highScoreNames[4].append(mainFont.getString(107));
        playerName.setLength(0);
        playerName.append(mainFont.getString(144));
    }

    /**
     * Text box with mainFont and alignment 4.
     */
    public static void drawText(int x, int y, int width, int height, StringBuffer text, boolean scrollable, boolean cancel, boolean confirm) {
        layoutText(mainFont, x, y, width, height, text, scrollable, cancel, confirm, 4);
    }

    public static void drawTextWithFont(BitmapFont font, int x, int y, int width, int height, StringBuffer text, boolean scrollable, boolean cancel, boolean confirm) {
        layoutText(font, x, y, width, height, text, scrollable, cancel, confirm, 4);
    }

    public static void drawTextLines(int x, int y, int width, int height, StringBuffer text, boolean scrollable, boolean cancel, boolean confirm, int align) {
        layoutText(mainFont, x, y, width, height, text, scrollable, cancel, confirm, align);
    }

    /**
     * Copies the text unless it is already wrappedText, goes back to the first line, and fits
     * whole lines into the box. For y 20, height 100, margin 4 and 12-pixel lines: linesPerPage =
     * 92 / 12 = 7, and textTop = 20 + (100 - 84) / 2 = 28.
     */
    private static void layoutText(BitmapFont font, int x, int y, int width, int height, StringBuffer text, boolean scrollable, boolean cancel, boolean confirm, int align) {
        drawFont = font;
        if(text != wrappedText) {
            wrappedText.setLength(0);
            wrappedText.append(text.toString());
        }

        visibleLine = 0;
        scrollLine = 0;
        textAlign = align;
        cancelAllowed = cancel;
        confirmAllowed = confirm;
        scrollEnabled = scrollable;
        textX = x;
        textY = y;
        textWidth = width;
        textHeight = height;
        // Scrollable boxes clear the local cancel flag, so the right soft key is used for
        // scrolling (145) and not for cancel (0).
        if(scrollEnabled) {
            cancel = false;
        }

        textLeft = x + textMargin;
        textRight = x + width - textMargin;
        drawFont.rightEdge = textRight;
        linesPerPage = (height - textMargin * 2) / drawFont.lineHeight;
        textTop = y + (height - linesPerPage * drawFont.lineHeight >> 1);
        drawFont.maxLines = linesPerPage;
        // A -1 from lineOffset for the next scroll position is taken to mean the text fits on one
        // page.
        if(drawFont.lineOffset(textLeft, wrappedText, scrollLine + 1) == -1) {
            scrollState = 1;
        } else {
            scrollState = 0;
        }

        // Both soft keys are cleared first. More text gives left 47 if confirm and right 145 if
        // scrollable. Text that fits gives left 3 if confirm and turns scrolling off.
        KeyCanvas.setSoftKey(-1, 1);
        KeyCanvas.setSoftKey(-1, 0);
        if(scrollState == 0) {
            if(confirm) {
                KeyCanvas.setSoftKey(47, 0);
            }

            if(scrollEnabled) {
                KeyCanvas.setSoftKey(145, 1);
            }
        } else {
            scrollEnabled = false;
            if(confirm) {
                KeyCanvas.setSoftKey(3, 0);
            }
        }

        if(cancel) {
            KeyCanvas.setSoftKey(0, 1);
        }

        repaintNeeded = true;
    }

    public static void scrollText() {
        handleTextScroll(true, true);
    }

    /**
     * Meant to be called once per frame by the screen that showed the box. Forward input moves one
     * line down unless the last page is showing. Confirm on the last page, or the right soft key
     * while scrolling, sets scrollState to 2. Up input moves one line back.
     */
    public static void handleTextScroll(boolean useSoftKeys, boolean useFire) {
        // The font's string 4 is set to the version text on every call, before the keys are read.
        drawFont.setString(4, version);
        drawFont.rightEdge = textRight;
        drawFont.maxLines = linesPerPage;
        if((useSoftKeys && KeyCanvas.keysPressed(131072) != 0 || useFire && KeyCanvas.keysPressed(16) != 0 || KeyCanvas.keysPressed(2) != 0) && scrollState != 1) {
            repaintNeeded = true;
            ++scrollLine;
            visibleLine = drawFont.lineOffset(textLeft, wrappedText, scrollLine);
            // Moving down may reach the end, which changes the left key to 3 and clears the right
            // key; otherwise the scrolling keys stay.
            if(drawFont.lineOffset(textLeft, wrappedText, scrollLine + 1) == -1) {
                scrollState = 1;
                if(useSoftKeys) {
                    KeyCanvas.setSoftKey(3, 0);
                }

                if(scrollEnabled) {
                    KeyCanvas.setSoftKey(-1, 1);
                }
            } else {
                scrollState = 0;
                if(useSoftKeys) {
                    KeyCanvas.setSoftKey(47, 0);
                }

                if(scrollEnabled) {
                    KeyCanvas.setSoftKey(145, 1);
                }
            }
        } else if (KeyCanvas.keysPressed(131088) != 0 && scrollState == 1 || scrollEnabled && scrollState != 1 && KeyCanvas.keysPressed(262144) != 0) {
            scrollState = 2;
        } else if(KeyCanvas.keysPressed(1) != 0 && scrollLine > 0) {
            repaintNeeded = true;
            scrollState = 0;
            if (useSoftKeys) {
                KeyCanvas.setSoftKey(47, 0);
            }

            if (scrollEnabled) {
                KeyCanvas.setSoftKey(145, 1);
            }

            // Going back always leaves more text below, so scrollState returns to 0 before the
            // line moves.
            --scrollLine;
            visibleLine = drawFont.lineOffset(textLeft, wrappedText, scrollLine);
        }

    }

    /**
     * Saves and restores the font's rightEdge and align, because the font is shared with other
     * drawing; maxLines is left at the page size.
     */
    public static void paintText(Graphics graphics) {
        int savedRightEdge = drawFont.rightEdge;
        int savedAlign = drawFont.align;
        drawFont.align = textAlign;
        drawFont.rightEdge = textRight;
        drawFont.maxLines = linesPerPage;

        setClipRect(graphics, 0, 0, screenWidth, screenHeight);
        int x = textLeft;
        // With align bit 1 set, drawing starts at the box center; textLeft 4 and textRight 172
        // give x 88.
        if((drawFont.align & 1) != 0) {
            x += textRight - textLeft >> 1;
        }

        drawFont.drawBufferLines(graphics, x, textTop, wrappedText, visibleLine);
        // The down arrow sits under the last line while more text remains, and the up arrow sits
        // above the box once it has scrolled.
        if(scrollState != 1 && images[downArrowIcon] != null) {
            graphics.drawImage(images[downArrowIcon], textRight + textMargin - images[downArrowIcon].getWidth() - 4, textTop + drawFont.lineHeight * linesPerPage + 0, 20);
        }

        if(scrollLine > 0 && images[upArrowIcon] != null) {
            graphics.drawImage(images[upArrowIcon], textRight + textMargin - images[upArrowIcon].getWidth() - 4, textTop - textMargin - 0, 20);
        }

        drawFont.rightEdge = savedRightEdge;
        drawFont.align = savedAlign;
    }

    public static void loadImage(int index) {
        // Indices 49 and above are ignored, and an image already loaded is not loaded again.
        if(index < 49 && images[index] == null) {
            images[index] = loadImageAt(index);
        }

    }

    /**
     * Resets the queue so loadNextImage starts again from the first entry.
     */
    public static void setImageList(short[] list) {
        imageList = list;
        imagesLoaded = false;
        loadIndex = 0;
        imageLoadPending = true;
    }

    /**
     * Queues the current image list again, for a list that ended with images missing.
     */
    public static void continueLoading() {
        setImageList(imageList);
    }

    public static boolean areImagesLoaded(short[] list) {
        for(int i = 0; i < list.length; ++i) {
            // Entries 49 and above count as loaded, since loadImage never fills them.
            if(list[i] < 49 && images[list[i]] == null) {
                return false;
            }
        }

        return true;
    }

    public static void loadNextImage() {
        if(imageList != null) {
            if(imageLoadPending) {
                try {
                    // On the loading screen one entry is loaded per call, so the progress bar
                    // moves each frame; otherwise the whole list is loaded in one call.
                    if(loadingScreen) {
                        if(imageList[loadIndex] < 49 && images[imageList[loadIndex]] == null) {
                            loadImage(imageList[loadIndex]);
                        }

                        ++loadIndex;
                        if(loadIndex >= imageList.length) {
                            imageLoadPending = false;
                            imagesLoaded = true;
                            loadingScreen = false;
                        }
                    } else {
                        for(int i = 0; i < imageList.length; ++i) {
                            if(imageList[i] < 49 && images[imageList[i]] == null) {
                                loadImage(imageList[i]);
                            }
                        }

                        imageLoadPending = false;
                        imagesLoaded = true;
                    }
                } catch (Exception e) {
                    // A failure stops the queue with imagesLoaded false; continueLoading can queue
                    // the list again from the start.
                    imageLoadPending = false;
                    imagesLoaded = false;
                }

            }
        }
    }

    public static void drawLoadingScreen(Graphics graphics) {
        if(loadingScreen) {
            // Soft keys are cleared while loading so no key labels are drawn over the progress
            // screen.
            if(KeyCanvas.getSoftKey(0) != -1 || KeyCanvas.getSoftKey(1) != -1) {
                KeyCanvas.clearSoftKeys();
            }

            if(images[35] != null) {
                graphics.drawImage(images[35], screenWidth - images[35].getWidth() >> 1, screenHeight - images[35].getHeight() >> 1, 20);
            }

            drawProgressBar(graphics, imageList.length, loadIndex);
        }
    }

    /**
     * Draws a centered 100-pixel bar filled to the percentage done, under the font's text 117. On
     * a 176-pixel screen with 5 of 11 done: left 38, filled 45, so columns 38 to 82 are filled.
     */
    private static void drawProgressBar(Graphics graphics, int total, int done) {
        int top = screenHeight - 15;
        int left = screenWidth - 100 >> 1;
        int filled = 100 * done / total;
        graphics.setColor(0);
        graphics.fillRect(left - 2, top, 103, 6);
        graphics.setColor(progressColor);
        graphics.drawRect(left - 2, top, 103, 6);
        if(mainFont != null) {
            mainFont.drawString(graphics, (screenWidth >> 1) - (mainFont.textWidth(117) >> 1), top - mainFont.lineHeight - 1, 117);
        }

        for(int x = left; x < left + filled; ++x) {
            // The color brightens with x and each channel is capped at 255; column 38 is (138, 59,
            // 53).
            graphics.setColor(Math.min(100 + x, 255), Math.min(21 + x, 255), Math.min(15 + x, 255));
            graphics.drawLine(x, top + 2, x, top + 4);
        }

    }

    private static Image loadImageAt(int index) {
        try {
            // Tries the image file named in ImageNames first, then the entry with the same index
            // in img.bin; it returns null if both fail.
            return loadImageFromFile(ImageNames.paths[index]);
        } catch (Exception e) {
            try {
                byte[] data = readResourceBytes("/img.bin", index);
                return createImageFromBytes(data, 0, data.length);
            } catch (Exception e2) {
                return null;
            }
        }
    }

    public final void sizeChanged(int width, int height) {
        // Dimensions forced by the properties keep their values through size changes.
        if(!forcedWidth) {
            screenWidth = width;
        }

        if(!forcedHeight) {
            screenHeight = height;
        }

    }

    public final void paint(Graphics graphics) {
        // Anchor 20 is TOP | LEFT in MIDP. Before the first frame there is no back buffer yet.
        if(this.backBuffer != null) {
            graphics.drawImage(this.backBuffer, 0, 0, 20);
        }
    }

    // Draws the image once onto a scratch image so it is decoded right away
    private static void forceDecode(Image image) {
        Image scratch = Image.createImage(3, 3);
        Graphics graphics = scratch.getGraphics();
        graphics.drawImage(image, 0, 0, 20);
    }

    /**
     * Image.createImage throws IOException for a path it cannot load, which sends loadImageAt to
     * its fallback.
     */
    private static Image loadImageFromFile(String path) throws IOException {
        Image image = Image.createImage(path);
        forceDecode(image);
        image.getWidth();
        return image;
    }

    private static Image createBackBuffer(int width, int height) throws IOException {
        // A blank mutable image, so getGraphics can draw into it as the back buffer.
        Image image = Image.createImage(width, height);
        forceDecode(image);
        image.getWidth();
        return image;
    }

    private static Image createImageFromBytes(byte[] data, int offset, int length) {
        Image image = Image.createImage(data, offset, length);
        forceDecode(image);
        image.getWidth();
        return image;
    }

    public static int getClipHeight() {
        return clipHeight;
    }

    public static int getClipWidth() {
        return clipWidth;
    }

    /**
     * Records the width and height for getClipWidth and getClipHeight; x and y are not kept.
     */
    public static void setClipRect(Graphics graphics, int x, int y, int width, int height) {
        clipWidth = width;
        clipHeight = height;
        graphics.setClip(x, y, width, height);
    }
}
