/*
 * Runs the game's frame loop on its own thread, passes key presses to whichever scene is current,
 * and holds the shared drawing helpers, sound players and save-record code. The constructor fixes
 * a 176 x 208 layout, reads options from the record store, prefetches MIDI players, loads the
 * splash scene and starts the loop. Each pass of run() handles a pending reload, feeds one key,
 * calls update(), then asks for a repaint and polls frameReady until paint() sets it, padding each
 * frame to 125 ms. Scenes are switched through static fields shared with callers: currentScene,
 * previousScene, sceneChanged and pendingSwitch. Saves are tagged records, 12 for options and 16
 * for player state, with ints written big-endian through the shared bufferPos cursor.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Most state is static so scenes and helpers reach it through the class; the instance keeps only
 * the loop flag, the frame handshake, the font, the buffered key and the show counter.
 */
public class MainCanvas extends FullCanvas implements Runnable {
    /**
     * Set in run() to the milliseconds between the starts of the last two frames; before the first
     * frame it holds the absolute start time.
     */
    static long frameDelta;

    /**
     * Saved by switchScene and brought back by restorePreviousScene, which casts it to Game.
     */
    private static GameScreen previousScene;
    /**
     * Scene that run() updates and paint() draws; most uses have no null check, and the
     * constructor sets it through loadScene before the loop thread starts.
     */
    private static GameScreen currentScene;

    private boolean running;

    public static Midlet midlet;
    /**
     * Fixed by the constructor to 176 x 208 rather than read from the canvas.
     */
    public static short screenWidth;
    public static short screenHeight;

    public static int centerX;
    public static int centerY;
    /**
     * Capped at 176 x 200; with the fixed screen size both caps apply.
     */
    public static short clipWidth;
    public static short clipHeight;

    /**
     * Offset that centres the clip area on the screen; with 176 x 208 it is 0 across and 4 down.
     */
    public static int originX;
    public static int originY;

    public static int panelX;
    public static int topRowHeight;
    public static int panelWidth;

    public static int panelHeight;
    /**
     * With clipHeight 200 this is 4 + 200 * 5 / 7 = 146 in integer maths.
     */
    public static int bottomRowY;
    public static final byte modeFive;
    public static byte levelTen;
    public static byte lineHeight;
    public static final byte typeOne = 1;
    public static final byte typeTwo = 2;
    static boolean isLoaded;

    /**
     * Created at the end of the constructor; run() only reads it in inputMode 1, and the
     * constructor sets mode 0 first.
     */
    private static KeyInputTracker inputHandler;
    /**
     * drawNumber uses entries 0 to 9 as digit images, and drawBackground and drawFramedPanel use
     * entry 10 as the tile.
     */
    public static Sprite[] spriteSets;

    static {
        modeFive = 5;
        levelTen = 10;
        lineHeight = 12;
        isLoaded = false;
    }

    final boolean isFirstRun = false;
    /**
     * Switches drawLineOrRect between filled rectangles and plain lines.
     */
    public static boolean useFillLines;
    /**
     * While true, paint() draws only the loading box and skips the scene.
     */
    public static boolean showLoading;
    /**
     * 0 makes playSound do nothing; otherwise the player level is volumeLevel * 20, so the default
     * 2 gives 40.
     */
    public static int volumeLevel;
    public static boolean soundEnabled;
    public static int sceneIndex;
    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    /**
     * Slot i holds the prefetched player for the resource "/i.mid"; slots that were not loaded
     * stay null.
     */
    public static Player[] midiPlayers = new Player[17];
    /**
     * Loading step from 0 to 7; the bar is (loadProgress + 1) * 10 px wide.
     */
    public static int loadProgress;

    /**
     * Frame handshake: cleared before each repaint and set at the end of paint(), while run() and
     * showLoadingStep poll it.
     */
    boolean frameReady;
    private long frameStartTime;
    private long lastFrameTime;


    /**
     * While set, keyPressed ignores keys; run() releases the scene's images, calls showMenu and
     * clears it.
     */
    public static boolean reloadRequested;
    public static int selectedIndex;

    /**
     * Makes the next paint() skip render() once, after which paint() clears it.
     */
    static boolean sceneChanged;
    /**
     * While true, run() skips update(); the next paint() moves to optionScreen and clears it.
     */
    static boolean pendingSwitch;
    /**
     * One-key buffer for inputMode 0: keyPressed fills it and run() empties it, so only one key
     * waits at a time.
     */
    static boolean keyPending = false;
    /**
     * Mode 0 passes one buffered key to the scene's keyPressed; any other value queues keys in
     * inputHandler, which run() reads in mode 1 while the scene reports busy.
     */
    static int inputMode;
    int pendingKey;


    /**
     * Set when the canvas is hidden while the splash screen is current.
     */
    public static boolean interrupted = false;
    /**
     * Counts showNotify calls; the first, from the initial display, does no restore work.
     */
    int showCount;

    /**
     * For any kind but 0, saveRecords and loadRecords open a store only when this equals "story".
     */
    public static String storeName;
    /**
     * One handle used for both the option store and the story store; both save and load set it
     * back to null when done.
     */
    public static RecordStore optionStore = null;
    public static RecordStore charStore = null;
    public static RecordStore byteStore = null;
    public static RecordStore newStore = null;
    public static RecordEnumeration recordEnum;
    /**
     * Shared cursor: writeInt, readInt and the direct byte steps all advance it, and saveRecords
     * and loadRecords reset it to 0 first.
     */
    public static int bufferPos;
    /**
     * Kept only for looping sounds, so showNotify can restart the last background loop.
     */
    static int lastSoundIndex;
    static boolean soundLooping;

    /**
     * -1 until a player starts; stopSound uses it to find the player to stop.
     */
    public static int currentSoundIndex = -1;
    /**
     * Maps stage to the background set number in "/bg1_N.kbm"; loadBackgroundImages only reads
     * indices 0 to 21.
     */
    public static final byte[] backgroundTable = new byte[]{
            0, 0, 0, 0, 2, 2, 2, 2, 1, 1, 1, 1, 2,
            2, 2, 2, 3, 3, 3, 3, 0, 0, 2, 1, 3, 3
    };

    /**
     * Does none of the setup: no layout values, players, scene or loop thread.
     */
    public MainCanvas() {
    }

    /**
     * Order matters: layout first, then options so volumeLevel is known, then players, then
     * sprites and the splash scene, and the loop thread only once currentScene is set.
     */
    public MainCanvas(Midlet midlet) {
        System.gc();

        // Every layout value below follows from these two numbers.
        MainCanvas.screenWidth = 176;
        MainCanvas.screenHeight = 208;
        MainCanvas.centerX = MainCanvas.screenWidth >> 1;
        MainCanvas.centerY = MainCanvas.screenHeight >> 1;
        if (MainCanvas.screenWidth < 176) {
            MainCanvas.clipWidth = MainCanvas.screenWidth;
        } else {
            MainCanvas.clipWidth = 176;
        }
        if (MainCanvas.screenHeight < 200) {
            MainCanvas.clipHeight = MainCanvas.screenHeight;
        } else {
            MainCanvas.clipHeight = 200;
        }

        // Shift binds weaker than minus, so the difference is halved: (208 - 200) >> 1 = 4.
        MainCanvas.originX = MainCanvas.screenWidth - MainCanvas.clipWidth >> 1;
        MainCanvas.originY = MainCanvas.screenHeight - MainCanvas.clipHeight >> 1;

        MainCanvas.panelX = MainCanvas.originX;
        MainCanvas.panelWidth = MainCanvas.clipWidth;
        // Integer maths: 200 * 5 / 7 = 142, so bottomRowY is 146 and topRowHeight is 200 - 142 =
        // 58.
        MainCanvas.bottomRowY = MainCanvas.originY + MainCanvas.clipHeight * 5 / 7;
        MainCanvas.topRowHeight = MainCanvas.clipHeight - MainCanvas.clipHeight * 5 / 7;
        MainCanvas.panelHeight = MainCanvas.clipHeight;

        MainCanvas.midlet = midlet;
        // Sets volumeLevel and soundEnabled, writing defaults 2 and true when no option record can
        // be read.
        loadRecords(0);

        try {
            // 只加载 0-3 和 13-15 号音乐
            for (int i = 0; i < 17; i++) {
                if (i <= 3 || i >= 13) {
                    if (i != 16) {
                        // Realizing and prefetching here moves that work ahead of playSound's
                        // start call.
                        final InputStream stream = this.getClass().getResourceAsStream("/" + i + ".mid");
                        MainCanvas.midiPlayers[i] = Manager.createPlayer(stream, "audio/midi");
                        MainCanvas.midiPlayers[i].realize();
                        MainCanvas.midiPlayers[i].prefetch();
                        stream.close();
                    }
                }
            }
        } catch (Exception e5) {
            // One failing file ends the loop, so it and every later slot stay null.
            System.out.println("Load Sound Error: " + e5);
        }
        // Only stores the value; players get their level when playSound starts them.
        setVolumeLevel(MainCanvas.volumeLevel);

        MainCanvas.sceneIndex = 0;
        // Starts in single-key mode with an empty key buffer.
        setInputMode(0);

        // Sprites load before the splash scene is set up and its images loaded.
        MainCanvas.spriteSets = SpriteLoader.loadSpriteSet(0);
        Midlet.splashScreen.setup(this);
        loadScene(Midlet.splashScreen);
        Thread thread = new Thread(this);
        // Set before start() so the loop does not exit on its first check.
        this.running = true;
        thread.start();
        // Made after the thread starts; safe for run() because mode 0 keeps it from being read
        // until setInputMode(1).
        MainCanvas.inputHandler = new KeyInputTracker();
    }

    /**
     * Shows the loading screen at the given step and blocks until a frame has been painted. An interrupt
     * returns early.
     */
    public void showLoadingStep(final int step) {
        // Makes paint() draw the loading box instead of the scene.
        MainCanvas.showLoading = true;
        this.frameReady = false;
        try {
            this.repaint();
        } catch (Exception e2) {
        }
        // repaint() only queues a paint, so the step stored here is normally what the next loading
        // frame draws.
        MainCanvas.loadProgress = step;
        try {
            // Polls every 10 ms until paint() sets frameReady.
            while (!this.frameReady) {
                Thread.sleep(10L);
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Draws a 100 x 40 box centred on screen with a bar that grows by 10 px per step; step 0 is 10
     * px wide and step 7 is 80 px, running from centerX - 40 to centerX + 39.
     */
    public void drawLoadingScreen(final Graphics graphics) {
        try {
            // Narrows the clip to the box; paint() widens it to the full screen again on the next
            // frame.
            graphics.setClip(MainCanvas.centerX - 50, MainCanvas.centerY - 20, 100, 40);
            drawPanel(graphics, MainCanvas.centerX - 50, MainCanvas.centerY - 20, 100, 40, 1);

            graphics.setColor(213, 69, 0);
            graphics.drawString("载入中 ...", MainCanvas.centerX - 34, MainCanvas.centerY - 12, 0);
            graphics.setColor(255, 61, 2);
            graphics.fillRect(MainCanvas.centerX - 40, MainCanvas.centerY + 8, (MainCanvas.loadProgress + 1) * 10, 3);
            graphics.setColor(254, 174, 2);
            // Two highlight lines sit above the bar and end on its last pixel: at step 7 that is
            // centerX - 41 + 80 = centerX + 39.
            graphics.drawLine(MainCanvas.centerX - 40, MainCanvas.centerY + 7, MainCanvas.centerX - 41 + (MainCanvas.loadProgress + 1) * 10, MainCanvas.centerY + 7);
            graphics.setColor(242, 227, 175);
            graphics.drawLine(MainCanvas.centerX - 40, MainCanvas.centerY + 6, MainCanvas.centerX - 41 + (MainCanvas.loadProgress + 1) * 10, MainCanvas.centerY + 6);
            // Step 7 ends the loading display so the next paint draws the scene; lower steps
            // advance one per paint; values above 7 keep the box showing.
            if (MainCanvas.loadProgress == 7) {
                MainCanvas.showLoading = false;
            } else if (MainCanvas.loadProgress < 7) {
                ++MainCanvas.loadProgress;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Frees the current scene's images but keeps it current, and flags the next paint to skip
     * render(); does nothing when no scene is set.
     */
    public static void releaseCurrentScene() {
        if (MainCanvas.currentScene != null) {
            MainCanvas.currentScene.releaseImages();
            System.gc();
            MainCanvas.sceneChanged = true;
        }
    }

    /**
     * Dropping the old reference before gc lets its memory be collected before the new scene's
     * images load; a loading failure is only printed and the scene stays current.
     */
    public static void loadScene(final GameScreen currentScene) {
        MainCanvas.currentScene = null;
        System.gc();
        MainCanvas.currentScene = currentScene;
        try {
            MainCanvas.currentScene.loadImages();
        } catch (Exception e) {
            System.out.println("LoadImages()...exception");
        }
    }

    /**
     * Loads no images and frees none; it remembers the old scene for restorePreviousScene and
     * flags the next paint to skip render().
     */
    public static void switchScene(final GameScreen currentScene) {
        MainCanvas.previousScene = MainCanvas.currentScene;
        MainCanvas.sceneChanged = true;
        MainCanvas.currentScene = currentScene;
    }

    /**
     * Loads no images; a true flag stops update() in run() until the next paint moves to
     * optionScreen.
     */
    public static void setScene(final GameScreen currentScene, final boolean pendingSwitch) {
        MainCanvas.currentScene = currentScene;
        MainCanvas.pendingSwitch = pendingSwitch;
    }

    /**
     * Frees the current scene's images, then brings back previousScene, which must be a Game
     * because of the cast and the resume call.
     */
    public static void restorePreviousScene() {
        if (MainCanvas.currentScene != null) {
            MainCanvas.currentScene.releaseImages();
            MainCanvas.currentScene = null;
            System.gc();
            MainCanvas.sceneChanged = true;
        }
        MainCanvas.currentScene = MainCanvas.previousScene;
        ((Game) MainCanvas.currentScene).resume();
    }

    /**
     * Stops the playing sound before telling the MIDlet to end.
     */
    public static void exitGame() {
        stopSound();
        MainCanvas.midlet.notifyDestroyed();
    }

    /**
     * Loop body order: reload, queued key in mode 1, buffered key in mode 0, update, paint
     * handshake, then sleep to fill 125 ms.
     */
    public void run() {
        this.frameStartTime = System.currentTimeMillis();
        // lastFrameTime starts at 0, so the first measured delta is the whole clock value and the
        // first frame never sleeps.
        MainCanvas.frameDelta = this.frameStartTime;
        while (this.running) {
            try {
                // releaseCurrentScene also sets sceneChanged, so render() is skipped on the frame
                // that follows showMenu.
                if (MainCanvas.reloadRequested) {
                    releaseCurrentScene();
                    MainCanvas.currentScene.showMenu();
                    MainCanvas.reloadRequested = false;
                }
                // Delivers at most one queued key per frame, and only while the scene reports
                // busy.
                if (MainCanvas.inputMode == 1 && MainCanvas.currentScene.isBusy()) {
                    final int pending;
                    if ((pending = MainCanvas.inputHandler.takePending()) != -1) {
                        MainCanvas.currentScene.onTick(pending);
                    }
                }
                if (MainCanvas.inputMode == 0 && MainCanvas.keyPending) {
                    // The second argument is always 0 here; clearing keyPending afterwards lets
                    // keyPressed take the next key.
                    MainCanvas.currentScene.keyPressed(pendingKey, 0);
                    MainCanvas.keyPending = false;
                }
                if (!MainCanvas.pendingSwitch) {
                    MainCanvas.currentScene.update();
                }
                // repaint() only queues a paint, so the loop polls every 50 ms until paint() sets
                // frameReady.
                this.frameReady = false;
                this.repaint();
                while (!this.frameReady) {
                    Thread.sleep(50L);
                }
                this.frameStartTime = System.currentTimeMillis();
                // Example: if frames start 40 ms apart the loop sleeps 85 ms, giving about eight
                // frames a second.
                MainCanvas.frameDelta = this.frameStartTime - this.lastFrameTime;
                this.lastFrameTime = this.frameStartTime;
                if (MainCanvas.frameDelta < 125L) {
                    Thread.sleep(125L - MainCanvas.frameDelta);
                }
            } catch (Exception e) {
                // Any exception, from scene code or an interrupted sleep, is printed and the loop
                // goes on to the next frame.
                System.out.println("run()..exception" + e);
            }
            Thread.yield();
        }
    }

    /**
     * A scene marked inactive gets one full paint() before render(); showNotify clears the mark to
     * force this after the canvas returns.
     */
    public synchronized void paint(final Graphics graphics) {
        graphics.setFont(this.font);
        // Restores the full-screen clip each frame, since helpers such as drawLoadingScreen narrow
        // it.
        graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        if (MainCanvas.showLoading) {
            drawLoadingScreen(graphics);
        } else {
            if (!MainCanvas.currentScene.isActive()) {
                MainCanvas.currentScene.paint(graphics);
                MainCanvas.currentScene.setActive(true);
                // A reload asked for at this point turns on the loading box from the next frame.
                if (MainCanvas.reloadRequested) {
                    MainCanvas.showLoading = true;
                }
            }
            if (!MainCanvas.sceneChanged) {
                MainCanvas.currentScene.render(graphics);
            }
            // The move to optionScreen happens after this frame is drawn; passing false clears the
            // flag so run() calls update() again.
            if (MainCanvas.pendingSwitch) {
                setScene(Midlet.optionScreen, false);
            }
            MainCanvas.sceneChanged = false;
        }
        // Set on the loading path too, so the polling threads are released either way.
        this.frameReady = true;
        this.notify();
    }

    /**
     * Clears the key buffer so a key held from the old mode is not delivered in the new one.
     */
    public static void setInputMode(final int mode) {
        MainCanvas.inputMode = mode;
        MainCanvas.keyPending = false;
    }

    /**
     * Dropped entirely while a reload is pending.
     */
    public void keyPressed(final int keyCode) {
        System.out.println("keymode: " + MainCanvas.inputMode);
        if (!MainCanvas.reloadRequested) {
            if (MainCanvas.inputMode == 0) {
                // Keys pressed before run() delivers the buffered one are logged and dropped.
                if (MainCanvas.keyPending) {
                    Midlet.logObject("key ignored> " + keyCode);
                    return;
                }
                MainCanvas.keyPending = true;
                this.pendingKey = keyCode;
            } else {
                // The two pushes need opposite isFinished results, so each key is queued at most
                // once: normally while the scene is running, or after it finished while the game
                // is paused.
                if (!MainCanvas.currentScene.isFinished() && !MainCanvas.reloadRequested) {
                    MainCanvas.inputHandler.pushKey(keyCode);
                }

                if (Midlet.game.paused) {
                    if (MainCanvas.currentScene.isFinished()) {
                        MainCanvas.inputHandler.pushKey(keyCode);
                    }
                }
            }
        }
    }

    /**
     * Stops sound; hiding during the splash sets interrupted and drops the loading box, and hiding
     * during the game pauses it.
     */
    public void hideNotify() {
        stopSound();
        if (MainCanvas.currentScene.equals(Midlet.splashScreen)) {
            MainCanvas.interrupted = true;
            MainCanvas.showLoading = false;
        }
        if (MainCanvas.currentScene.equals(Midlet.game)) {
            Midlet.game.paused = true;
        }
    }

    /**
     * Skips the first call; later calls force a full scene repaint, close the loading box, and
     * restart the last looping sound unless one of the five listed scenes is current.
     */
    public void showNotify() {
        if (this.showCount > 0) {
            MainCanvas.currentScene.setActive(false);
            if (MainCanvas.soundLooping && !MainCanvas.currentScene.equals(Midlet.optionScreen) && !MainCanvas.currentScene.equals(Midlet.game) && !MainCanvas.currentScene.equals(Midlet.mainMenu) && !MainCanvas.currentScene.equals(Midlet.splashScreen) && !MainCanvas.currentScene.equals(Midlet.storyScreen)) {
                playSound(MainCanvas.lastSoundIndex, MainCanvas.soundLooping);
            }
            if (MainCanvas.showLoading) {
                MainCanvas.showLoading = false;
            }
        }
        ++this.showCount;
    }

    public static void setStoreName(final String storeName) {
        MainCanvas.storeName = storeName;
    }

    /**
     * kind 0 saves volume and sound flag to the "option" store. Any other kind saves playerState,
     * which must then be non-null. Every failure is swallowed, and the static handles are cleared either
     * way.
     */
    public static void saveRecords(final int kind, final PlayerState playerState) {
        try {
            if (kind == 0) {
                // Created if missing, unlike in loadRecords.
                MainCanvas.optionStore = RecordStore.openRecordStore("option", true);
            } else if (MainCanvas.storeName.equals("story")) {
                MainCanvas.optionStore = RecordStore.openRecordStore(MainCanvas.storeName, true);
            }
            MainCanvas.recordEnum = MainCanvas.optionStore.enumerateRecords(null, null, false);
            while (MainCanvas.recordEnum.hasNextElement()) {
                final int nextRecordId;
                final byte tag = MainCanvas.optionStore.getRecord(nextRecordId = MainCanvas.recordEnum.nextRecordId())[0];
                // Kind 0 removes the first record tagged 12 and kind 1 the first tagged 16; any
                // other kind removes nothing and adds a new record.
                if ((kind != 0 || tag != 12) && (kind != 1 || tag != 16)) {
                    continue;
                }
                MainCanvas.optionStore.deleteRecord(nextRecordId);
                break;
            }
            // The full 1024 bytes are stored; a player record uses 192 of them (1 tag + 8 ints + 5
            // slots of 23 bytes + 4 ints + 3 ints + 4 ints) and an option record 3.
            final byte[] array = new byte[1024];
            MainCanvas.bufferPos = 0;
            if (kind != 0) {
                // Tag byte first; loadRecords picks records by it.
                array[MainCanvas.bufferPos++] = 16;
                writeInt(MainCanvas.bufferPos, array, playerState.stage);
                writeInt(MainCanvas.bufferPos, array, playerState.progress);
                writeInt(MainCanvas.bufferPos, array, playerState.heroLevel);
                writeInt(MainCanvas.bufferPos, array, playerState.experience);
                writeInt(MainCanvas.bufferPos, array, playerState.nextLevelExp);
                writeInt(MainCanvas.bufferPos, array, playerState.bonusPoints);
                writeInt(MainCanvas.bufferPos, array, playerState.characterIndex);
                writeInt(MainCanvas.bufferPos, array, playerState.upgradeCharges);
                // Each slot writes 23 bytes: one int, three flag bytes, then four ints, in the
                // order loadRecords reads them back.
                for (int i = 0; i < 5; ++i) {
                    writeInt(MainCanvas.bufferPos, array, playerState.skillLevels[i]);
                    if (playerState.skillUnlocked[i]) {
                        array[MainCanvas.bufferPos++] = 1;
                    } else {
                        array[MainCanvas.bufferPos++] = 0;
                    }
                    if (playerState.weaponOwned[i]) {
                        array[MainCanvas.bufferPos++] = 1;
                    } else {
                        array[MainCanvas.bufferPos++] = 0;
                    }
                    if (playerState.armorOwned[i]) {
                        array[MainCanvas.bufferPos++] = 1;
                    } else {
                        array[MainCanvas.bufferPos++] = 0;
                    }
                    writeInt(MainCanvas.bufferPos, array, playerState.weaponLevels[i]);
                    writeInt(MainCanvas.bufferPos, array, playerState.armorLevels[i]);
                    writeInt(MainCanvas.bufferPos, array, playerState.weaponProgress[i]);
                    writeInt(MainCanvas.bufferPos, array, playerState.armorProgress[i]);
                }
                for (int j = 0; j < 2; ++j) {
                    writeInt(MainCanvas.bufferPos, array, playerState.baseStats[j]);
                    writeInt(MainCanvas.bufferPos, array, playerState.equipped[j]);
                }
                for (int k = 0; k < 3; ++k) {
                    writeInt(MainCanvas.bufferPos, array, playerState.potionCounts[k]);
                }
                for (int l = 0; l < 4; ++l) {
                    writeInt(MainCanvas.bufferPos, array, playerState.stats[l]);
                }
            } else {
                // Option layout: tag 12, volume byte, sound flag byte.
                array[MainCanvas.bufferPos++] = 12;
                array[MainCanvas.bufferPos++] = (byte) MainCanvas.volumeLevel;
                if (MainCanvas.soundEnabled) {
                    array[MainCanvas.bufferPos] = 1;
                } else {
                    array[MainCanvas.bufferPos] = 0;
                }
            }
            MainCanvas.optionStore.addRecord(array, 0, array.length);
            MainCanvas.recordEnum.destroy();
            MainCanvas.optionStore.closeRecordStore();
        } catch (Exception ex) {
        }
        // Both handles end as null whether or not the save worked.
        MainCanvas.optionStore = null;
        MainCanvas.recordEnum = null;
    }

    /**
     * kind 0 loads volume and sound flag. kind 1 to 3 all match player-state records tagged 16,
     * but only kind 1 copies the fields into Midlet.playerState. Returns Midlet.playerState when a
     * matching record is found, null otherwise.
     */
    public static PlayerState loadRecords(final int kind) {
        try {
            if (kind == 0) {
                // Opened without creating it, so a missing store throws and the catch writes the
                // kind 0 defaults.
                MainCanvas.optionStore = RecordStore.openRecordStore("option", false);
            } else if (MainCanvas.storeName.equals("story")) {
                MainCanvas.optionStore = RecordStore.openRecordStore(MainCanvas.storeName, false);
            }
            MainCanvas.recordEnum = MainCanvas.optionStore.enumerateRecords(null, null, false);
            MainCanvas.bufferPos = 0;
            while (true) {
                // No matching record: close the store, write defaults 2 and true for kind 0, and
                // return null.
                if (!MainCanvas.recordEnum.hasNextElement()) {
                    MainCanvas.recordEnum.destroy();
                    MainCanvas.optionStore.closeRecordStore();
                    if (kind == 0) {
                        MainCanvas.volumeLevel = 2;
                        MainCanvas.soundEnabled = true;
                        saveRecords(0, null);
                    }
                    return null;
                }

                final byte[] record;
                final byte tag = (record = MainCanvas.optionStore.getRecord(MainCanvas.recordEnum.nextRecordId()))[MainCanvas.bufferPos++];
                // Kind 0 matches tag 12, kinds 1 to 3 match tag 16; any other kind matches nothing
                // and returns null.
                if ((kind != 0 || tag != 12) && (kind != 1 || tag != 16) && (kind != 2 || tag != 16) && (kind != 3 || tag != 16)) {
                    continue;
                }
                if (kind == 0) {
                    // Read as a signed byte, matching the (byte) cast used when saving.
                    MainCanvas.volumeLevel = record[MainCanvas.bufferPos++];
                    if (record[MainCanvas.bufferPos++] == 1) {
                        MainCanvas.soundEnabled = true;
                    } else {
                        MainCanvas.soundEnabled = false;
                    }
                }
                if (kind == 1) {
                    // Fields are read in exactly the order saveRecords writes them; a change to
                    // one must be made in the other.
                    Midlet.playerState.stage = readInt(MainCanvas.bufferPos, record);
                    Midlet.playerState.progress = readInt(MainCanvas.bufferPos, record);
                    Midlet.playerState.heroLevel = readInt(MainCanvas.bufferPos, record);
                    Midlet.playerState.experience = readInt(MainCanvas.bufferPos, record);
                    Midlet.playerState.nextLevelExp = readInt(MainCanvas.bufferPos, record);
                    Midlet.playerState.bonusPoints = readInt(MainCanvas.bufferPos, record);
                    Midlet.playerState.characterIndex = readInt(MainCanvas.bufferPos, record);
                    Midlet.playerState.upgradeCharges = readInt(MainCanvas.bufferPos, record);
                    for (int i = 0; i < 5; ++i) {
                        Midlet.playerState.skillLevels[i] = readInt(MainCanvas.bufferPos, record);
                        if (record[MainCanvas.bufferPos++] == 1) {
                            Midlet.playerState.skillUnlocked[i] = true;
                        } else {
                            Midlet.playerState.skillUnlocked[i] = false;
                        }
                        if (record[MainCanvas.bufferPos++] == 1) {
                            Midlet.playerState.weaponOwned[i] = true;
                        } else {
                            Midlet.playerState.weaponOwned[i] = false;
                        }
                        if (record[MainCanvas.bufferPos++] == 1) {
                            Midlet.playerState.armorOwned[i] = true;
                        } else {
                            Midlet.playerState.armorOwned[i] = false;
                        }
                        Midlet.playerState.weaponLevels[i] = readInt(MainCanvas.bufferPos, record);
                        Midlet.playerState.armorLevels[i] = readInt(MainCanvas.bufferPos, record);
                        Midlet.playerState.weaponProgress[i] = readInt(MainCanvas.bufferPos, record);
                        Midlet.playerState.armorProgress[i] = readInt(MainCanvas.bufferPos, record);
                    }
                    for (int j = 0; j < 2; ++j) {
                        Midlet.playerState.baseStats[j] = readInt(MainCanvas.bufferPos, record);
                        Midlet.playerState.equipped[j] = readInt(MainCanvas.bufferPos, record);
                    }
                    for (int k = 0; k < 3; ++k) {
                        Midlet.playerState.potionCounts[k] = readInt(MainCanvas.bufferPos, record);
                    }
                    for (int l = 0; l < 4; ++l) {
                        Midlet.playerState.stats[l] = readInt(MainCanvas.bufferPos, record);
                    }
                }
                // Stops at the first matching record.
                break;
            }
            MainCanvas.recordEnum.destroy();
            MainCanvas.optionStore.closeRecordStore();
            MainCanvas.optionStore = null;
            MainCanvas.recordEnum = null;
            return Midlet.playerState;
        } catch (Exception ex) {
            // On any failure, kind 0 falls back to volume 2 with sound on and writes those back.
            if (kind == 0) {
                MainCanvas.volumeLevel = 2;
                MainCanvas.soundEnabled = true;
                saveRecords(0, null);
            }
        }
        return null;
    }

    // 大端序读取 int
    public static int readInt(final int offset, final byte[] array) {
        // Big-endian read of array[offset..offset+3]. bufferPos advances by 4 whatever offset is, so
        // sequential reads only line up when offset is bufferPos.
        final int value = (array[0 + offset] & 0xFF) << 24 | (array[1 + offset] & 0xFF) << 16 | (array[2 + offset] & 0xFF) << 8 | (array[3 + offset] & 0xFF);
        // Example: bytes 0, 0, 1, 2 read at offset 5 give 258 and move bufferPos from 5 to 9.
        MainCanvas.bufferPos += 4;
        return value;
    }

    /**
     * Writes value big-endian into array[offset..offset+3] and advances bufferPos by 4, so callers
     * pass bufferPos as offset to append fields in sequence. Example: writing 258 at position 1 stores 0, 0,
     * 1, 2 in bytes 1 to 4 and leaves bufferPos at 5.
     */
    public static void writeInt(final int offset, final byte[] array, final int value) {
        // The shifts take the value apart in two's complement, so -1 becomes four 0xFF bytes.
        array[0 + offset] = (byte) (value >> 24 & 0xFF);
        array[1 + offset] = (byte) (value >> 16 & 0xFF);
        array[2 + offset] = (byte) (value >> 8 & 0xFF);
        array[3 + offset] = (byte) (value >> 0 & 0xFF);
        MainCanvas.bufferPos += 4;
    }

    /**
     * Only records the level; playSound applies it when a player starts.
     */
    public static void setVolumeLevel(final int volumeLevel) {
        try {
            MainCanvas.volumeLevel = volumeLevel;
        } catch (Exception ex) {

        }
    }

    /**
     * Volume 0 skips everything, including remembering a looping sound.
     */
    public void playSound(final int index, final boolean loop) {
        if (MainCanvas.volumeLevel != 0) {
            try {
                // Stops and rewinds the last player first, so only one sound plays at a time.
                stopSound();
                if (loop) {
                    // Loop count 255 plays the MIDI 255 times rather than forever.
                    MainCanvas.midiPlayers[index].setLoopCount(255);
                }
                ((VolumeControl) MainCanvas.midiPlayers[index].getControl("VolumeControl")).setLevel(MainCanvas.volumeLevel * 20);
                MainCanvas.midiPlayers[index].start();
                MainCanvas.currentSoundIndex = index;
            } catch (Exception ex) {
            }
            // Runs even when starting failed, for example on a null slot; a non-looping sound
            // leaves the remembered loop unchanged.
            if (loop) {
                MainCanvas.lastSoundIndex = index;
                MainCanvas.soundLooping = loop;
            }
        }
    }

    /**
     * Rewinds the player to the start so its next start plays from the beginning;
     * currentSoundIndex keeps its value.
     */
    public static void stopSound() {
        try {
            if (MainCanvas.currentSoundIndex != -1) {
                MainCanvas.midiPlayers[MainCanvas.currentSoundIndex].stop();
                MainCanvas.midiPlayers[MainCanvas.currentSoundIndex].setMediaTime(0L);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * In fill mode the rectangle covers both end points: (2, 3) to (5, 3) fills 4 x 1 px, so x2
     * and y2 should not be below x1 and y1.
     */
    public static void drawLineOrRect(final Graphics graphics, final int x1, final int y1, final int x2, final int y2) {
        if (MainCanvas.useFillLines) {
            graphics.fillRect(x1, y1, x2 - x1 + 1, y2 - y1 + 1);
        } else {
            graphics.drawLine(x1, y1, x2, y2);
        }
    }

    /**
     * Draws a three-line white triangle inside x..x+5, y..y+5. Direction 0 points up, 1 down, 2
     * left, and any other value right.
     */
    public static void drawArrow(final Graphics graphics, final int x, final int y, final int direction) {
        graphics.setColor(250, 250, 250);
        // Example for direction 0: lines from x+3 to x+3 at y, x+2 to x+4 at y+1, and x+1 to x+5
        // at y+2, tip at the top.
        if (direction == 0 | direction == 2) {
            for (int i = 3; i > 0; --i) {
                if (direction == 0) {
                    graphics.drawLine(x + i, y + 3 - i, x + 6 - i, y + 3 - i);
                } else {
                    graphics.drawLine(x + 3 - i, y + i, x + 3 - i, y + 6 - i);
                }
            }
        } else {
            // Direction 1 mirrors it: the widest line x+1 to x+5 at y+1 and the tip at x+3, y+3.
            for (int j = 1; j < 4; ++j) {
                if (direction == 1) {
                    graphics.drawLine(x + j, y + j, x + 6 - j, y + j);
                } else {
                    graphics.drawLine(x + j, y + j, x + j, y + 6 - j);
                }
            }
        }
    }

    /**
     * Clears the screen to black and tiles sprite 10 every 16 px; 176 / 16 + 1 = 12 columns and
     * 208 / 16 + 1 = 14 rows, the extra one covering a partial edge.
     */
    public static void drawBackground(final Graphics graphics) {
        graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        final int columns = MainCanvas.screenWidth / 16 + 1;
        final int rows = MainCanvas.screenHeight / 16 + 1;
        for (int i = 0; i < columns; ++i) {
            for (int j = 0; j < rows; ++j) {
                MainCanvas.spriteSets[10].drawWithOffset(graphics, i * 16, j * 16, 0);
            }
        }
    }

    /**
     * Three 1 px frames from the outside in: white, black, blue-grey. A non-zero filled value fills the
     * inside, inset 3 px.
     */
    public static void drawPanel(final Graphics graphics, final int x, final int y, final int width, final int height, final int filled) {
        if (filled != 0) {
            graphics.setColor(0, 0, 0);
            // The fill is drawn first and inset 3 px on each side, so the three frames drawn next
            // stay visible.
            graphics.fillRect(x + 3, y + 3, width - 6, height - 6);
        }
        graphics.setColor(250, 250, 250);
        // drawRect with width - 1 covers exactly width pixels, so each frame sits one pixel inside
        // the last.
        graphics.drawRect(x, y, width - 1, height - 1);
        graphics.setColor(0, 0, 0);
        graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
        graphics.setColor(82, 90, 124);
        graphics.drawRect(x + 2, y + 2, width - 5, height - 5);
    }

    /**
     * Three frames, then an inner brown frame or overlay, then for styles other than 0 a fill
     * inset 3 px; style 3 is blue and grey, style 4 black and blue-grey, others black and yellow.
     */
    public static void drawButton(final Graphics graphics, final int x, final int y, final int width, final int height, final int style) {
        if (style == 3) {
            graphics.setColor(38, 58, 251);
        } else if (style == 4) {
            graphics.setColor(0, 0, 0);
        } else {
            graphics.setColor(0, 0, 0);
        }
        graphics.drawRect(x, y, width - 1, height - 1);
        if (style == 3) {
            graphics.setColor(38, 58, 251);
        } else if (style == 4) {
            graphics.setColor(0, 0, 0);
        } else {
            graphics.setColor(0, 0, 0);
        }
        graphics.drawRect(x + 1, y + 1, width - 3, height - 3); // 画按钮边框
        if (style == 3) {
            graphics.setColor(131, 142, 161);
        } else if (style == 4) {
            graphics.setColor(82, 90, 124);
        } else {
            graphics.setColor(255, 255, 0);
        }
        graphics.drawRect(x + 2, y + 2, width - 5, height - 5);
        if (style != 3 | style != 4) {
            // Style 6 repaints the second frame brown; other styles add a brown frame 3 px in.
            if (style == 6) {
                graphics.setColor(123, 56, 8);
                graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
            } else {
                graphics.setColor(123, 56, 8);
                graphics.drawRect(x + 3, y + 3, width - 7, height - 7);
            }
        }
        // The fill covers the inset brown frame, so that frame shows only with style 0; values
        // above 6 fill with the brown still set.
        if (style != 0) {
            if (style == 1 | style == 6) {
                graphics.setColor(0, 0, 0);
            } else if (style == 2) {
                graphics.setColor(100, 100, 100);
            } else if (style == 3 | style == 4) {
                graphics.setColor(255, 255, 255);
            } else if (style == 5) {
                graphics.setColor(202, 253, 246);
            }
            graphics.fillRect(x + 3, y + 3, width - 6, height - 6);
        }
    }

    /**
     * Style 0 blacks out the inside, style 2 clears the whole screen to a tiled backdrop, then the
     * border is drawn.
     */
    public static void drawFramedPanel(final Graphics graphics, final int x, final int y, final int width, final int height, final int style) {
        if (style == 0) {
            graphics.setColor(0, 0, 0); // 画背景
            graphics.fillRect(x + 3, y + 3, width - 6, height - 6);
        } else if (style == 2) {
            graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            graphics.setColor(0, 0, 0); // 画背景
            graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            // 40 x 29 tiles centred: 176 / 40 = 4 columns, 208 / 29 = 7 rows, offset by (176 % 40)
            // / 2 = 8 across and (208 % 29) / 2 = 2 down.
            final int columns = MainCanvas.screenWidth / 40;
            final int rows = MainCanvas.screenHeight / 29;
            final int left = MainCanvas.screenWidth % 40 >> 1;
            final int top = MainCanvas.screenHeight % 29 >> 1;
            for (int i = 0; i < columns; ++i) {
                for (int j = 0; j < rows; ++j) {
                    MainCanvas.spriteSets[10].drawWithOffset(graphics, left + i * 40, top + j * 29, 0);
                }
            }
        }
        // drawBorder sets colours only for styles 0 and 1, so style 2 frames use whatever colour
        // the graphics context holds.
        drawBorder(graphics, x, y, width, height, style);
    }

    /**
     * Three nested 1 px frames: style 0 white, black, blue-grey; style 1 black, brown, yellow.
     */
    public static void drawBorder(final Graphics graphics, final int x, final int y, final int width, final int height, final int style) {
        if (style == 0) {
            graphics.setColor(250, 250, 250);
        } else if (style == 1) {
            graphics.setColor(0, 0, 0);
        }
        graphics.drawRect(x, y, width - 1, height - 1);
        if (style == 0) {
            graphics.setColor(0, 0, 0);
        } else if (style == 1) {
            graphics.setColor(123, 56, 8);
        }
        graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
        if (style == 0) {
            graphics.setColor(82, 90, 124); // 设置画笔颜色
        } else if (style == 1) {
            graphics.setColor(255, 255, 0); // 设置画笔颜色
        }
        graphics.drawRect(x + 2, y + 2, width - 5, height - 5); // 画按钮边框
    }

    /**
     * Labels sit 17 px above the bottom edge, and the right one starts at screenWidth - 31 = 145.
     * Case 7 is centred.
     */
    public static void drawSoftKeys(final Graphics graphics, final int labels) {
        // Width 14 per character reserves 28 px for a two-character label.
        final int labelHeight = 16;
        final int charWidth = 14;
        graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        graphics.setColor(255, 255, 255);
        switch (labels) {
            case 0: {
                // Case 0 sits 4 px higher than the usual bottom line, at 208 - 21 = 187, and case
                // 2 sits 2 px higher at 189.
                graphics.drawString("确定", 2, MainCanvas.screenHeight - (labelHeight + 1 + 4), 0);
                break;
            }
            case 1: {
                graphics.drawString("返回", MainCanvas.screenWidth - (charWidth << 1) - 3, MainCanvas.screenHeight - (labelHeight + 1), 0);
                break;
            }
            case 2: {
                graphics.drawString("选择", 2, MainCanvas.screenHeight - (labelHeight + 1) - 2, 0);
                graphics.drawString("返回", MainCanvas.screenWidth - (charWidth << 1) - 3, MainCanvas.screenHeight - (labelHeight + 1) - 2, 0);
                break;
            }
            case 3: {
                graphics.drawString("升级", 2, MainCanvas.screenHeight - (labelHeight + 1), 0);
                graphics.drawString("返回", MainCanvas.screenWidth - (charWidth << 1) - 3, MainCanvas.screenHeight - (labelHeight + 1), 0);
                break;
            }
            case 4: {
                // Case 4 uses the top row at y = 1, and its three-character label moves 6 px
                // further left to 139.
                graphics.drawString("确定", 2, 1, 0);
                graphics.drawString("#跳过", MainCanvas.screenWidth - (charWidth << 1) - 3 - 6, 1, 0);
                break;
            }
            case 5: {
                graphics.drawString("#跳过", MainCanvas.screenWidth - (charWidth << 1) - 3 - 6, MainCanvas.screenHeight - (labelHeight + 1), 0);
                break;
            }
            case 6: {
                graphics.drawString("返回", MainCanvas.screenWidth - (charWidth << 1) - 3, MainCanvas.screenHeight - (labelHeight + 1), 0);
                break;
            }
            case 7: {
                // Unlisted values draw nothing; cases 1 and 6 draw the same label.
                graphics.drawString("#使用", MainCanvas.screenWidth / 2, MainCanvas.screenHeight - (labelHeight + 1), Graphics.TOP | Graphics.HCENTER);
                break;
            }
        }
    }

    /**
     * stage selects a background set through backgroundTable, and four images are read from its file
     * in order. Values above 21 return null. On a read error the array may be null or partly
     * filled.
     */
    public static Image[] loadBackgroundImages(int stage) {
        Image[] array = null;
        // Checked before the table lookup; stage must not be negative, since the lookup sits
        // outside the try.
        if (stage > 21) return null;
        final byte set = MainCanvas.backgroundTable[stage];
        try {
            // Example: stage 4 reads set 2 from "/bg1_2.kbm".
            final ResourceReader resourceReader = new ResourceReader("/bg1_" + set + ".kbm");
            array = new Image[4];
            array[0] = resourceReader.readImage();
            array[1] = resourceReader.readImage();
            array[2] = resourceReader.readImage();
            array[3] = resourceReader.readImage();
            if (resourceReader != null) {
                resourceReader.close();
                System.gc();
            }
        } catch (Exception ex) {
        }

        return array;
    }

    /**
     * Computes value * scale / max while keeping the product within 32767, halving value and max
     * together so the ratio holds. Example: 1000, 2000, 100 halves twice to 250 * 100 / 500 = 50. scale must be
     * non-zero.
     */
    public static int scaleValue(int value, int max, final int scale) {
        while (value > 32767 / scale) {
            value /= 2;
            max /= 2;
        }
        return value * scale / max;
    }

    /**
     * Returns 10 to the power i by repeated multiplication; pow10(0) is 1, and drawNumber needs i
     * only up to 5.
     */
    private static int pow10(int i) {
        int r = 1;
        for (int j = 0; j < i; j++) {
            r *= 10;
        }
        return r;
    }

    /**
     * Only the low 8 bits of value are stored.
     */
    public static void fillBytes(final byte[] array, final int value) {
        for (int i = 0; i < array.length; ++i) array[i] = (byte) value;
    }

    /**
     * Draws non-negative value right-aligned in a field of digits places, each 6 px wide, with
     * spriteSets[0..9] as digit images. Example: 47 with digits 3 draws 7 at x + 12 and 4 at x + 6. At
     * most five digits are drawn.
     */
    public static void drawNumber(final Graphics graphics, final int x, final int y, final int digits, final int value) {
        int length = 0;
        // Values of 100000 and above still count as five digits, so only their low five digits are
        // drawn.
        if (value < 10) {
            length = 1;
        } else if (value < 100) {
            length = 2;
        } else if (value < 1000) {
            length = 3;
        } else if (value < 10000) {
            length = 4;
        } else {
            length = 5;
        }
        int digit = 0;
        for (int i = 0; i < length; ++i) {
            // Subtracting the previous digit keeps the remainder between 0 and 10^i, so integer
            // division gives digit i: 347 gives 7, then (47 - 7) / 10 = 4, then (347 - 4) / 100 =
            // 3.
            if ((digit = (value % pow10(i + 1) - digit) / pow10(i)) == 20) {
                digit -= 9;
            }
            // Digit i goes at x + 6 * (digits - 1 - i), so a field narrower than the number spills
            // left of x.
            MainCanvas.spriteSets[digit].drawWithOffset(graphics, x + 6 * (digits - 1) - i * 6, y, 0);
        }
    }

    /**
     * Wraps text into lines for the given width, counting every character as 12 px against
     * width - 48. width -1 turns width wrapping off. Example: width 176 gives a limit of 128, so
     * 10 characters per line. Holds at most 50 lines.
     */
    public static final String[] wrapText(final String text, final int width, final int pageLines) {
        final String[] array = new String[50];
        int len = 0;
        final char[] seq = text.toCharArray();
        // Line buffer of width / 6 + 5 chars, 34 for width 176; with width -1 it holds the whole
        // text.
        final char[] arr = new char[width == -1 ? seq.length : width / 6 + 5];
        int idx2 = 0;
        int lineWidth = 0;
        for (int i = 0; i < seq.length; i++) {
            int charWidth = 12;
            // '[' is dropped entirely and ']' becomes a full-width colon.
            if (seq[i] != '[') {
                if (seq[i] == ']') {
                    seq[i] = '：';
                }
                // Breaks on a newline or when the next character would pass width - 48; the
                // character that overflowed then starts the new line.
                if (seq[i] == '\n' || (width != -1 && lineWidth + charWidth > width - 48)) {
                    lineWidth = 0;
                    array[len++] = new String(arr, 0, idx2);
                    idx2 = 0;
                    if (seq[i] == '\n') {
                        // 换行后补空行，使行数对齐到 pageLines 的倍数
                        while (len % pageLines != 0) {
                            len++;
                            array[len - 1] = "";
                        }
                        continue;
                    }
                }
                // Skips spaces at the start of a wrapped line, except one at the very start of the
                // text.
                if (seq[i] == ' ' && lineWidth == 0 && i != 0) {
                    continue;
                }
                lineWidth += charWidth;
                arr[idx2++] = seq[i];
            }
        }
        // A last fragment that is only one '.' or '。' is dropped instead of getting its own line.
        if (idx2 > 0 && (idx2 > 1 || arr[0] != '.' && arr[0] != '。')) {
            len++;
            array[len - 1] = new String(arr, 0, idx2);
        }
        // Copies the used lines into an array of the exact count.
        final String[] returnStrs = new String[len];
        System.arraycopy(array, 0, returnStrs, 0, len);
        System.gc();
        return returnStrs;

    }
}
