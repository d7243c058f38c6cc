/*
 * Runs the title menu. keyPressed turns keys into selector results, or hands them to
 * Midlet.menuScreen in the help and options states, and moves between states through the show
 * methods; each show method recentres the box and raises dirty and needsRepaint. render paints
 * only while needsRepaint is set and clips to the full screen when dirty, and update drives the
 * character-pick animation. Leaving for the story takes two steps: key handling or update sets
 * MainCanvas.reloadRequested and nextScene, and showMenu later enters Midlet.storyScreen.
 * loadImages must fill the sprites before the main list or the character screen is drawn, and
 * enter must store canvas before releaseImages runs.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.control.VolumeControl;

/**
 * Title menu screen. state is 0 for the main list, 1 for new/continue, 2 for help, 3 for options
 * (2 and 3 are drawn and driven by Midlet.menuScreen), STATE_DETAIL for a message, STATE_ABOUT for the
 * about screen, and STATE_CHARACTER for character selection.
 */
public class MainMenuScreen extends GameScreen {

    // === Constants ===
    // World menu coordinates and dimensions
    int originX, originY, screenWidth, screenHeight;
    /**
     * Top-left corner and size of the box for the current state. Every show method recentres it on
     * the screen, and render clips to it, plus 10 px of width, when dirty is clear.
     */
    int itemX, itemY, boxWidth, boxHeight;
    /**
     * layout is read only in reset, where it picks lineHeight. The main list's row spacing and the
     * box heights of the main and about screens scale with lineHeight.
     */
    int layout, lineHeight;
    /**
     * state selects the branch that render and keyPressed take. menuIndex keeps the last confirmed
     * main-list row, so showMainMenu reopens on it.
     */
    int state, menuIndex;
    int spareR, spareCount;
    /**
     * When set, render clips to the whole screen and clears the flag at the end of that pass.
     */
    boolean dirty;
    static byte spareByte;

    static final byte STATE_NEW_MENU = 1;
    static final byte STATE_CONTINUE_MENU = 2;
    static final byte STATE_OPTIONS_MENU = 3;
    static final byte STATE_DETAIL = 4;
    static final byte STATE_ABOUT = 5;
    static final byte STATE_CHARACTER = 6;
    static byte savedSlot;

    // Layout modes
    static final byte LAYOUT_COMPACT = 1;
    static final byte LAYOUT_WIDE = 2;

    // === Navigation ===
    MenuSelector selector;
    MenuScreen menuScreen;

    // === Character and Weapon Display ===
    Sprite[] heroSprites;
    Sprite[] weaponSprites;

    Sprite[] menuSprites;

    MainCanvas canvas;
    Image[] images;
    /**
     * render draws nothing while this is false. Every state except the character screen clears it
     * after drawing, so only that screen keeps repainting for its animation.
     */
    boolean needsRepaint;
    int spareValue;
    // === Asset IDs ===
    int[] heroSpriteIds = {0, 3, 5, 11};   // Hero sprite sheet
    /**
     * The same frame picking for the weapon sheet, whose sprites draw mirrored.
     */
    int[] weaponSpriteIds = {2, 3, 4, 11}; // Weapon sprite sheet

    // === Animation Frames ===
    int[] heroFrames = {0, 0, 0, 1, 2, 2, 3};
    /**
     * The sequence shown while continueMode runs. Its length minus one is the tick at which update
     * requests the story scene.
     */
    int[] weaponFrames = {0, 0, 0, 3, 3, 3, 3};

    // === Character Panel (Character Selection) ===
    int selectedCharacter;
    int charWidth;   // Character panel width
    int charHeight;  // Character panel height
    int weaponX;

    // === Dialog ===
    int detailIndex;
    /**
     * The row is chosen by detailIndex: row 0 appears after a character is confirmed, row 1 when
     * continue finds no save.
     */
    private static final String[][] DETAIL_TEXT = {
            {"重新保存信息", "继续：中间键"},
            {"没有保存的", "数据."}
    };

    // === Animation State ===
    int spareTick;
    boolean spareFlag;

    int animTick;
    /**
     * While true, the selected character plays heroFrames. update clears it after one pass, and a
     * change of selection sets it again.
     */
    boolean swapped = true;

    // === Continue Mode ===
    boolean continueMode;

    // === Menu Text Strings ===
    private static final String[] MENU_ITEMS = {
            "1.开始游戏", "2.帮    助", "3.选    项", "4.关    于", "5.退出游戏"
    };


    // === About screen image ===
    public Image aboutImage;
    int nextScene; // 1 = continue saved game, 2 = new game
    /**
     * Loaded from the story record store when the new/continue menu opens; null means continue has
     * nothing to resume.
     */
    PlayerState savedState;

    // === Public Interface ===
    public void enter(MainCanvas canvas, boolean dirty) {
        this.canvas = canvas;
        super.visible = dirty;

        reset();
    }

    public void resume(boolean dirty) {
        super.visible = dirty;
        reset();
    }

    /**
     * Switches to input mode 0 and sizes the menu to the full canvas. layout is fixed to compact
     * here, so lineHeight is 20.
     */
    public void reset() {
        MainCanvas.setInputMode(0);

        // Screen and layout setup
        originX = 0;
        originY = 0;
        screenWidth = MainCanvas.screenWidth;
        screenHeight = MainCanvas.screenHeight;
        layout = MainMenuScreen.LAYOUT_COMPACT;
        if (layout == MainMenuScreen.LAYOUT_COMPACT) {
            lineHeight = 20;
        } else if (layout == MainMenuScreen.LAYOUT_WIDE) {
            lineHeight = 30;
        }

        showMainMenu();
    }

    /**
     * When MainCanvas.interrupted is set, the flag is cleared and no track starts; otherwise track
     * 1 loops if the volume is nonzero.
     */
    private void showMainMenu() {
        // Sound setup
        if (!MainCanvas.interrupted) {
            if (MainCanvas.volumeLevel != 0) {
                playMusic(1, true);
            }
        } else {
            MainCanvas.interrupted = false;
        }
        state = 0;

        // The old selector is dropped before gc so it can be collected before its replacement is
        // allocated.
        selector = null;
        System.gc();

        // Navigation setup
        selector = new MenuSelector(menuIndex, 5);
        boxWidth = 70;
        // The box is six rows tall, 120 px at lineHeight 20; on a 176x208 canvas it centres at
        // itemX 53, itemY 44.
        boxHeight = lineHeight * 6;
        itemY = originY + (screenHeight - boxHeight) / 2;
        itemX = originX + (screenWidth - boxWidth) / 2;

        dirty = true;
        needsRepaint = true;
    }

    private void showStoryMenu() {
        // Menu setup
        state = 1;
        selector = null;
        System.gc();

        // Navigation setup: default to "continue" when a save exists
        int initialIndex = (savedState == null) ? 0 : 1;
        // Two vertical rows in a 62x32 box, which centres at 57, 88 on a 176x208 canvas.
        selector = new MenuSelector(initialIndex, 2);
        boxWidth = 62;
        boxHeight = 32;
        itemY = originY + (screenHeight - boxHeight) / 2;
        itemX = originX + (screenWidth - boxWidth) / 2;

        dirty = true;
        needsRepaint = true;
    }

    /**
     * continueMode true means the choice is already made, so only the closing animation plays
     * before a new game starts.
     */
    private void showCharacterSelect(boolean continueMode, int selectedIndex) {
        state = STATE_CHARACTER;
        animTick = 0;

        // Horizontal selector over the two characters, starting at the one shown.
        selectedCharacter = selectedIndex;
        // Wrap mode 1 makes the selector respond to the left/right codes -3 and -4 instead of
        // up/down.
        selector = new MenuSelector(selectedIndex, 2, 1);

        // 面板布局
        if (1 == 1) {
            boxWidth = 120;
            boxHeight = 50;
            charWidth = 80;
            charHeight = 60;
        } else if (1 == 2) {
            boxWidth = 180;
            boxHeight = 100;
            charWidth = 100;
            charHeight = 80;
        }
        itemY = originY + (screenHeight - boxHeight) / 2;
        itemX = originX + (screenWidth - boxWidth) / 2;
        // Right edge for the second character's sprite: itemX + 50 + 80 - 10, for example 148 when
        // itemX is 28 on a 176-wide canvas.
        weaponX = itemX
                + (50 + (1 - 1) * 50)
                + charWidth - 10;

        this.continueMode = continueMode;

        dirty = true;
        needsRepaint = true;
    }

    private void showSettings() {
        // The about screen reuses the generic box; its height is eight rows, 160 px at lineHeight
        // 20.
        state = STATE_ABOUT;

        boxWidth = 90;
        boxHeight = lineHeight << 3;
        itemY = originY + (screenHeight - boxHeight) / 2;
        itemX = originX + (screenWidth - boxWidth) / 2;

        dirty = true;
        needsRepaint = true;
    }

    /**
     * detailType must be 0 or 1 to index DETAIL_TEXT.
     */
    private void showDetail(int detailType) {
        state = STATE_DETAIL;
        boxWidth = 110;
        boxHeight = 55;
        itemY = originY + (screenHeight - boxHeight) / 2;
        itemX = originX + (screenWidth - boxWidth) / 2;


        dirty = true;
        detailIndex = detailType;

        needsRepaint = true;
    }

    /**
     * An outside repaint invalidates everything: the full-screen clip, this screen's draw flag and
     * the help/options screen's pending flag.
     */
    public void paint(Graphics g) {
        needsRepaint = true;
        Midlet.menuScreen.repaintPending = true;
        dirty = true;
        render(g);
    }

    /**
     * Only the character screen advances here; every other state stays still between key presses.
     */
    public void update() {
        if (state != STATE_CHARACTER) {
            return;
        }

        // Advance the character animation
        animTick++;
        // In continueMode, reaching tick 6, the last index of weaponFrames, asks MainCanvas to
        // reload, and nextScene 2 makes showMenu start a new game.
        if (continueMode) {
            if (animTick == weaponFrames.length - 1) {
                MainCanvas.reloadRequested = true;
                nextScene = 2;
            }
        } else if (animTick == heroFrames.length - 1) {
            animTick = 0;
            swapped = false;
        }
    }

    /**
     * Help and options are delegated on every call; the other states are drawn only when
     * needsRepaint is set.
     */
    public void render(Graphics g) {

        // Help and options screens draw themselves
        if (state == 2 || state == 3) {
            Midlet.menuScreen.paint(g);
            return;
        }

        if (!needsRepaint) {
            return;
        }

        // Graphics setup
        if (dirty) {
            g.setClip(originX, originY, screenWidth, screenHeight);
        } else {
            g.setClip(itemX, itemY, boxWidth + 10, boxHeight);
        }
        // The main list paints a black 176x208 field with one menu sprite ending at the screen
        // centre and the other starting there. The other states paint the shared background and a
        // full-screen panel.
        if (state == 0) {
            // Draw menu background
            g.setColor(0x000000);
            g.fillRect(0, 0, 176, 208);
            menuSprites[0].drawCentered(g);
            menuSprites[1].drawCenterAlt(g);
        } else {
            // Background
            MainCanvas.drawBackground(g);
            MainCanvas.drawPanel(g, 0, 0, screenWidth, screenHeight, 0);
        }
        // Grab selector once for all branches
        int index = selector.getIndex();

        // Paint per-state UI
        switch (state) {
            case 0:
                // Highlight bar
                g.setColor(182, 149, 243);
                // The highlight moves lineHeight per row, so index 2 puts the 75x19 bar at itemY +
                // 41.
                g.fillRect(itemX, itemY + index * lineHeight + 1, 75, 19);
                for (int i = 0; i < 5; i++) {
                    g.setColor(0x000000);
                    g.drawString(MENU_ITEMS[i], itemX + 2, itemY + 3 + i * lineHeight, 0);
                }
                MainCanvas.drawSoftKeys(g, 0);
                needsRepaint = false;
                break;

            case 1:
                // Draw background box
                MainCanvas.drawButton(g, itemX - 20, itemY - 10, boxWidth + 40, boxHeight + 20, 1);
                g.setColor(0xffff80);
                // Rows here sit a fixed 19 px apart rather than lineHeight.
                g.fillRect(itemX, itemY + index * 19, 62, 18);
                // Each label is drawn white when the other row is highlighted and black when its
                // own row is.
                if (index == 1) {
                    g.setColor(0xFFFFFF);
                } else {
                    g.setColor(0x000000);
                }
                g.drawString("1.新游戏", itemX + 1, itemY + 1, 0);
                if (index == 0) {
                    g.setColor(0xFFFFFF);
                } else {
                    g.setColor(0x000000);
                }
                g.drawString("2.继续", itemX + 1, itemY + 20, 0);
                MainCanvas.drawSoftKeys(g, 2);
                needsRepaint = false;
                break;

            case STATE_DETAIL:
                MainCanvas.drawPanel(g, itemX, itemY, boxWidth, boxHeight, 1);
                g.setColor(0xFFFFFF);
                // Each text line sits 17 px below the last, inside a 6 px inset.
                for (int i = 0; i < DETAIL_TEXT[detailIndex].length; i++) {
                    g.drawString(DETAIL_TEXT[detailIndex][i], itemX + 6, itemY + 6 + i * 17, Graphics.LEFT | Graphics.TOP);
                }
                MainCanvas.drawSoftKeys(g, 2);
                needsRepaint = false;
                break;

            case STATE_ABOUT:
                g.drawImage(aboutImage, MainCanvas.centerX, itemY + 10, Graphics.TOP | Graphics.HCENTER);
                MainCanvas.drawSoftKeys(g, 1);
                needsRepaint = false;
                break;

            // This case leaves needsRepaint set, so the animation is redrawn on every call.
            case STATE_CHARACTER:
                // Title bar gradient
                for (int i = 0; i < 18; i++) {
                    g.setColor(0xff, 0xff - 10 * i, 0xff);
                    g.drawLine(screenWidth / 2 - 38, itemY - 44 + i, screenWidth / 2 + 38, itemY - 44 + i);
                }
                g.setColor(0x000000);
                g.drawString("选择人物", screenWidth / 2 - 32, itemY - 43, 0);

                // Selection panel
                MainCanvas.drawButton(g, itemX + selectedCharacter * (50 + (1 - 1) * 50), itemY, charWidth, charHeight, 5);

                // Labels
                g.setColor(234, 223, 181);
                g.drawString("龙马", itemX + 10, itemY + charHeight + 10, 0);
                g.drawString("清司", itemX + boxWidth - 30, itemY + charHeight + 10, 0);

                // Paint animated character(s)
                if (selectedCharacter == 0) {
                    if (continueMode) {
                        heroSprites[weaponFrames[animTick]].draw(g, itemX + 10, itemY + charHeight - 10);
                        weaponSprites[heroFrames[0]].drawTopRight(g, weaponX, itemY + charHeight - 10);
                    } else if (swapped) {
                        heroSprites[heroFrames[animTick]].draw(g, itemX + 10, itemY + charHeight - 10);
                        weaponSprites[heroFrames[0]].drawTopRight(g, weaponX, itemY + charHeight - 10);
                    } else {
                        heroSprites[heroFrames[0]].draw(g, itemX + 10, itemY + charHeight - 10);
                        weaponSprites[heroFrames[0]].drawTopRight(g, weaponX, itemY + charHeight - 10);
                    }
                } else if (selectedCharacter == 1) {
                    if (continueMode) {
                        weaponSprites[weaponFrames[animTick]].drawTopRight(g, weaponX, itemY + charHeight - 10);
                        heroSprites[heroFrames[0]].draw(g, itemX + 10, itemY + charHeight - 10);
                    } else if (swapped) {
                        if (heroFrames[animTick] == 2) {
                            weaponSprites[heroFrames[animTick]].drawTopRight(g, weaponX, itemY + charHeight - 10);
                        } else {
                            weaponSprites[heroFrames[animTick]].drawTopRight(g, weaponX, itemY + charHeight - 10);
                        }
                        heroSprites[heroFrames[0]].draw(g, itemX + 10, itemY + charHeight - 10);
                    } else {
                        weaponSprites[heroFrames[0]].drawTopRight(g, weaponX, itemY + charHeight - 10);
                        heroSprites[heroFrames[0]].draw(g, itemX + 10, itemY + charHeight - 10);
                    }
                }
                MainCanvas.drawSoftKeys(g, 2);
                break;

            default:

                break;
        }

        // Clear the dirty flag after a paint cycle if set
        if (dirty) {
            dirty = false;
        }
    }

    public void hideMenu() {
    }


    /**
     * Loads the images used by the menu screens.
     */
    public void loadImages() {
        // A missing or unreadable about.png is ignored and leaves aboutImage null.
        try {


            aboutImage = Image.createImage("/about.png");
        } catch (Exception e) {
        }

        // Sheet 8 is read whole; its frameCounts entry gives the two sprites that state 0 draws.
        menuSprites = SpriteLoader.loadSpriteSet(8);


        // Sheets 6 and 7 give four sprites each, and loadSprites marks the sheet 7 sprites for
        // mirrored drawing.
        heroSprites = SpriteLoader.loadSprites(6, heroSpriteIds, 1, 14);
        weaponSprites = SpriteLoader.loadSprites(7, weaponSpriteIds, 1, 14);
    }

    /**
     * Releases the images used by the menu screens.
     */
    public void releaseImages() {
        // Each array is released only if it was loaded, so the sprite steps do nothing when
        // loadImages never ran.
        if (images != null) {
            images = null;
        }
        if (menuSprites != null) {
            SpriteLoader.releaseSprites(menuSprites);
        }
        if (heroSprites != null) {
            SpriteLoader.releaseSprites(heroSprites);
        }
        if (weaponSprites != null) {
            SpriteLoader.releaseSprites(weaponSprites);
        }


        aboutImage = null;
        // canvas is the one stored by enter, so enter must come first.
        canvas.showLoadingStep(0);
        selector = null;
        System.gc();
    }

    // === Input Handler ===
    public void keyPressed(int key, int type) {
        switch (type) {

            case 0: {
                // Shadows the state field and holds the key result; for the selector that is -1
                // confirm, -2 back, 1 cursor moved and -3 any other key.
                int state;
                // Help and options screens handle their own keys
                if (this.state == 2) {
                    state = Midlet.menuScreen.handleKey(key, false);
                } else if (this.state == 3) {
                    state = Midlet.menuScreen.handleKey(key, true);
                } else {
                    state = selector.handleKey(key);
                }

                switch (this.state) {

                    case 0:
                        switch (state) {
                            case -1:
                                // Remembered so that showMainMenu reopens on this row.
                                menuIndex = selector.getIndex();
                                switch (selector.getIndex()) {
                                    case 0:
                                        MainCanvas.stopSound();

                                        // The save is read before the new/continue menu opens,
                                        // because both its default row and the continue branch
                                        // test savedState.
                                        MainCanvas.setStoreName("story");
                                        savedState = MainCanvas.loadRecords(1);
                                        showStoryMenu();
                                        return;
                                    case 1:
                                        this.state = 2;
                                        MainCanvas.stopSound();
                                        Midlet.menuScreen.open(0);
                                        return;
                                    case 2:
                                        this.state = 3;
                                        MainCanvas.stopSound();
                                        Midlet.menuScreen.open(1);
                                        return;
                                    case 3:
                                        MainCanvas.stopSound();
                                        showSettings();
                                        return;
                                    case 4:
                                        MainCanvas.exitGame();
                                        return;
                                }
                                return;
                            // Moving the cursor only requests a redraw, then falls through to
                            // return.
                            case 1:
                                needsRepaint = true;
                            default:
                                return;
                        }

                    case 1:
                        switch (state) {
                            case -1:
                                switch (selector.getIndex()) {
                                    case 0:
                                        // A new game goes to character selection, starting on the
                                        // first figure.
                                        showCharacterSelect(false, 0);

                                        return;
                                    case 1:
                                        // With a save, continue goes straight to the story through
                                        // a reload with nextScene 1; without one, the no-save
                                        // message appears.
                                        if (savedState != null) {
                                            MainCanvas.reloadRequested = true;
                                            nextScene = 1;
                                            return;
                                        }
                                        showDetail(1);
                                        return;
                                }
                                return;

                            case 1:
                                needsRepaint = true;
                                return;

                            case -2:
                                showMainMenu();
                                return;
                            default:
                                return;
                        }

                    case 2:
                        switch (state) {
                            case -2:
                                Midlet.menuScreen.release();
                                showMainMenu();
                                return;
                            default:
                                return;
                        }

                    case 3:
                        switch (state) {
                            case -2:
                                // Leaving options writes slot 0 with a null argument before
                                // Midlet.menuScreen.release and the rebuilt main list.
                                MainCanvas.saveRecords(0, null);
                                Midlet.menuScreen.release();
                                showMainMenu();
                                return;
                            default:
                                return;
                        }

                    case STATE_DETAIL:
                        switch (state) {
                            // After the confirm message, back returns to an idle character pick on
                            // the same figure, while confirm reopens it in continueMode to play
                            // the closing animation. The no-save message returns to the
                            // new/continue menu on either key.
                            case -2:
                                if (detailIndex == 0) {
                                    showCharacterSelect(false, selectedCharacter);
                                    return;
                                }
                                showStoryMenu();
                                return;

                            case -1:
                                if (detailIndex == 0) {
                                    showCharacterSelect(true, selectedCharacter);
                                    return;
                                }
                                showStoryMenu();
                                return;

                            case 1:
                                needsRepaint = true;
                                return;
                            default:
                                return;
                        }

                    case STATE_ABOUT:
                        // The raw codes -5 and -7 close the about screen without consulting the
                        // selector.
                        if (key == -5 || key == -7) {
                            showMainMenu();

                            return;
                        }
                        return;

                    case STATE_CHARACTER:

                        // While the closing animation runs, confirm and back are ignored.
                        switch (state) {
                            case -1:
                                if (!continueMode) {
                                    showDetail(0);
                                }
                                return;

                            case -2:
                                if (!continueMode) {
                                    showStoryMenu();
                                }
                                return;
                            // Changing figure restarts its animation from tick 0.
                            case 1:
                                animTick = 0;
                                swapped = true;
                                selectedCharacter = selector.getIndex();
                                needsRepaint = true;
                                return;
                            default:
                                return;

                        }

                    default:
                        return;
                }
            }
            default:
                return;
        }
    }


    /**
     * Acts on nextScene set earlier by key handling. 1 resumes from savedState's fields. 2 starts
     * fresh, with selectedCharacter in the argument that carries savedState.characterIndex on a
     * resume.
     */
    public void showMenu() {


        // Any other value, including the initial 0, does nothing.
        switch (nextScene) {
            case 1:
                Midlet.storyScreen
                        .enter(canvas, savedState.stage, savedState.progress, savedState, savedState.characterIndex, true);
                MainCanvas.loadScene(Midlet.storyScreen);
                return;
            case 2:
                Midlet.storyScreen
                        .enter(canvas, 0, 0, null, selectedCharacter, false);
                MainCanvas.loadScene(Midlet.storyScreen);
                return;
            default:
                return;
        }
    }

    /**
     * Nothing happens at volume 0. Otherwise the current sound stops and track music starts at
     * volume level times 20, so level 3 plays at 60.
     */
    public void playMusic(int music, boolean repeat) {
        if (MainCanvas.volumeLevel != 0) {
            try {
                MainCanvas.stopSound();
                if (repeat) {
                    // Repeat means a loop count of 255.
                    MainCanvas.midiPlayers[music].setLoopCount(255);
                }
                ((VolumeControl) MainCanvas.midiPlayers[music].getControl("VolumeControl")).setLevel(MainCanvas.volumeLevel * 20);
                MainCanvas.midiPlayers[music].start();
                MainCanvas.currentSoundIndex = music;
            } catch (Exception e) {
            }
            // For a repeating track, lastSoundIndex and soundLooping are recorded even if starting
            // it threw.
            if (repeat) {
                MainCanvas.lastSoundIndex = music;
                MainCanvas.soundLooping = repeat;
            }
        }
    }
}
