/*
 * Draws and drives two in-game menus on one set of shared layout fields: a pause menu laid over
 * the running game (gameType 0, modes 11 and 12) and a character menu (gameType 1) whose pages are
 * the main list (0), status (1), item list (2), skill demo (6), weapon page (7), armor page (8),
 * result screen (9) and popup message (14). Each setup method picks a mode, recomputes
 * frameX/frameY/frameWidth/frameHeight, colGap and rowHeight, and raises repaintPending and often
 * needsFullRedraw. render reads those flags to choose the clip and then dispatches to
 * drawTitleMenu or drawBattleScreen. update advances per-page animation. keyPressed routes keys by
 * mode into the setup methods, so every page change goes through a setup call that rewrites the
 * shared geometry.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.control.VolumeControl;

public class GameScene extends GameScreen {
    /**
     * Copied from MainCanvas in attachGame. Every layout formula below offsets from these, so
     * attachGame must run before any setup method.
     */
    int originX;
    int originY;
    int clipWidth;
    int clipHeight;
    /**
     * Rectangle of the current page. Each setup method overwrites all four values, and render uses
     * them as the clip when no full redraw is pending. In showMessage the width and height fields
     * hold the right and bottom edges rather than sizes.
     */
    int frameX;
    int frameY;
    int frameWidth;
    int frameHeight;
    int screenWidth;
    int screenHeight;
    /**
     * Per-page spacing that each setup method recomputes. Draw code multiplies them to place
     * columns and rows, so they are only meaningful for the page that last set them.
     */
    int colGap;
    int rowHeight;
    int lineHeight;
    int boxWidth;
    /**
     * Page selector read by render, update and keyPressed: 0, 1, 2, 6, 7, 8, 9 and 14 belong to
     * the character menu, 10 is the status wait handled in update, and 11 and 12 belong to the
     * pause menu.
     */
    int mode;
    /**
     * Type 2, as set by attachGame, reaches neither drawing branch in render nor either branch of
     * keyPressed, and it takes the non-character path in update.
     */
    int gameType; // 0 = pause menu, 1 = character menu; attachGame sets 2
    /**
     * When true, the next render clips to the whole screen and repaints the background instead of
     * clipping to the frame. render clears it after use.
     */
    boolean needsFullRedraw;
    static byte unusedByte;
    static final byte VALUE_1 = 1;
    static final byte VALUE_2 = 2;
    static final byte VALUE_3 = 3;
    static final byte VALUE_4 = 4;
    static final byte VALUE_5 = 5;
    static final byte VALUE_6 = 6;
    static final byte VALUE_7 = 7;
    static final byte VALUE_8 = 8;
    static final byte VALUE_9 = 9;
    static final byte VALUE_10 = 10;
    static final byte VALUE_11 = 11;
    static final byte VALUE_12 = 12;
    static final byte VALUE_13 = 13;
    static final byte VALUE_14 = 14;
    static final byte VALUE_8_ALT = 8;
    static final byte VALUE_4_ALT = 4;
    static final byte VALUE_10_ALT = 10;
    Game game;
    /**
     * Hero built only by enter with type 1. The status, demo and result pages draw it, while the
     * numbers on those pages come from game.hero through getHero.
     */
    Hero previewHero;
    /**
     * Row selection for the current list. List setups replace it with a new selector, and drawing
     * reads its index into selectedRow each frame.
     */
    MenuSelector cursor;
    MenuScreen soundState;
    /**
     * Shared icon set loaded from set 11. drawBattleScreen reads indices 0 to 6 and 8 to 10, so
     * the set needs at least eleven entries.
     */
    Sprite[] sprites;
    /**
     * Item pictures indexed by list row. They are loaded when a weapon or armor page opens and
     * released by that page's back key.
     */
    Sprite[] swordImages;
    Sprite[] armorImages;
    /**
     * render draws nothing while this is false. paint forces it true, so it only gates render
     * calls that do not come through paint.
     */
    boolean repaintPending;
    int unusedCounterA;
    int unusedCounterB;
    int unusedCounterC;
    /**
     * Category of the item list: 3 skills, 4 weapons, 5 armor. Back from the list calls
     * setupMenu(itemCategory - 2), which lands on main rows 1, 2 and 3, the rows that opened these
     * lists.
     */
    int itemCategory;
    /**
     * Skill shown on the demo page. It also seeds the skill list's starting row when returning
     * from the main menu or from the demo.
     */
    int selectedIndex;
    /**
     * Height reserved above frameY on the demo and item pages. In mode 6, render starts the clip
     * this far above frameY so the hero and the numbers drawn above the frame are repainted.
     */
    int topOffset;
    /**
     * Popup state. showMessage saves the page it interrupted and that page's row, and
     * reopenPrevious uses both to rebuild that page when the popup closes.
     */
    int messageIndex;
    int previousMode;
    int messageParam;
    /**
     * Throttle for the skill demo. checkCooldown adds frameDelta to cooldownCounter until the
     * counter passes cooldownFrames.
     */
    int cooldownFrames;
    int cooldownCounter;
    /**
     * Counts update ticks spent in mode 10 while game.gameStatus is 1. At the eleventh tick
     * continueGame runs.
     */
    int idleCounter;
    /**
     * Drives the sliding description text on pages 7 and 8. The text's x position drops 5 px per
     * update tick, and the value resets on page entry and whenever the cursor moves.
     */
    int scrollTimer;
    /**
     * Demo timeline counter. It advances only on ticks where checkCooldown passes.
     */
    int animCounter;
    /**
     * Five labels of the character main list. Their count sets the row count and the height of the
     * setupMenu frame.
     */
    private static final String[] mainMenuLabels = {"1.\u72b6\u6001", "2.\u6280\u80fd", "3.\u6b66\u5668", "4.\u76d4\u7532", "5.\u8fd4\u56de"};
    /**
     * Pause menu labels drawn by drawTitleMenu. Row 2 leaves a bracketed gap that the current
     * volume digit fills.
     */
    private static final String[] battleMenuLabels = {"1.\u7ee7\u7eed", "2.\u6e38\u620f\u65b9\u6cd5", " 3.\u58f0\u97f3[   ]", "4.\u4e3b\u83dc\u5355", "5.\u9000\u51fa\u6e38\u620f"};
    /**
     * Nine entries drawn 10 px apart on the result screen. The empty entries leave blank cells in
     * the title.
     */
    private static final String[] gameTitleChars = {"\u6e38", "", "\u620f", "", " ", "\u7ed3", "", "\u675f", ""};
    /**
     * Ten skill names, five per character, read at idx + characterIndex * 5. For example,
     * character 1 on row 2 reads entry 7.
     */
    private final String[] skillNames = {"\u62d4\u5200\u672f", "\u95ea\u5149\u70ed\u6ce2", "\u8d85\u8fde\u65a9", "\u8d85\u6c14\u53d1", "\u767e\u82b1\u65a9", "\u62d4\u5200\u672f", "\u6781\u5149\u70ed\u6ce2", "\u8d85\u4e71\u821e\u65a9", "\u66b4\u70c8\u7206\u7834", "\u964d\u9f99\u65a9"};
    /**
     * Entries 0 to 4 match list rows. Entry 5 is the tag drawn beside the equipped item;
     * armorNames uses the same layout.
     */
    private final String[] swordNames = {"\u65e5\u672c\u5200", "\u5b88\u62a4\u5929\u5200", "\u4e03\u667a\u5200", "\u4f55\u6781\u5200", "\u767d\u4e91\u9b54\u5200", "(\u5df2\u88c5\u5907)"};
    private final String[] armorNames = {"\u821e\u5973\u8863", "\u767d\u5f71\u8f7b\u7532", "\u9b54\u5929\u7532", "\u9752\u6708\u94c1\u7532", "\u9738\u738b\u6b66\u7532", "(\u5df2\u88c5\u5907)"};
    /**
     * One description per row, scrolled along the bottom strip of the weapon and armor pages.
     * armorDescriptions follows the same order.
     */
    private final String[] swordDescriptions = {"\u6613\u7528\u7684\u666e\u901a\u7684\u5200", "\u63d0\u9ad8\u57fa\u672c\u4f53\u529b\u3001\u529b\u91cf\u3001\u9632\u5fa1\u529b", "\u5927\u5e45\u63d0\u9ad8\u57fa\u672c\u529b\u91cf\u3002\u800c\u4e14\uff0c\u7528\u5251\u653b\u51fb\u6280\u63d0\u9ad830%\u7684\u653b\u51fb\u529b", "\u5200\u7684\u653b\u51fb\u529b\u5f88\u9ad8\uff0c\u6210\u529f\u653b\u51fb\u540e\u6062\u590d\u4e24\u500d\u7684\u7cbe\u6c14", "\u7edd\u5bf9\u540d\u5251\uff0c\u62e5\u6709\u6700\u9ad8\u653b\u51fb\u529b\u3002\u589e\u52a050%\u7684\u6280\u80fd\u4f24\u5bb3"};
    private final String[] armorDescriptions = {"\u666e\u901a\u7684\u8f7b\u578b\u76d4\u7532", "\u63d0\u9ad8\u57fa\u672c\u4f53\u529b\uff0c\u9632\u5fa1\u529b\u3002\u53e6\uff0c\u964d\u4f4e\u5f13\u7bad\u624b20%\u7684\u653b\u51fb\u529b", "\u63d0\u9ad8\u57fa\u672c\u4f53\u529b\uff0c\u9632\u5fa1\u529b\u3002\u53e6\uff0c\u589e\u52a020%\u5bf9\u9b54\u5934\u7684\u653b\u51fb\u529b", "\u5927\u5e45\u63d0\u9ad8\u529b\u91cf\u548c\u9632\u5fa1\u529b\u3002\u53e6\uff0c\u63d0\u9ad830%\u7684\u6280\u80fd\u653b\u51fb", "\u7edd\u5bf9\u540d\u7532\uff0c\u62e5\u6709\u6700\u9ad8\u7684\u4f53\u529b\u548c\u9632\u5fa1\u529b\u3002\u53e6\uff0c\u964d\u4f4e\u9b54\u593450%\u7684\u9b54\u6cd5\u653b\u51fb"};
    /**
     * Popup texts chosen by showMessage's index: 0 after a failed skill upgrade, 1 when
     * potionCounts[2] is zero, 2 after an upgrade result of 1, 3 after an equipment change, 4 for
     * an item not owned, 6 for an upgrade result of -1. Entry 5 is drawn as the second line of
     * every popup.
     */
    private final String[] messageTexts = {"\u5c5e\u6027\u70b9\u4e0d\u591f", "\u5b9d\u77f3\u4e0d\u591f", "\u5df2\u5347\u7ea7", "\u66f4\u6362\u88c5\u5907", "\u65e0\u6b64\u88c5\u5907", "\u786e\u8ba4\u952e\uff1a\u786e\u5b9a", "\u88c5\u5907\u6ee1\u7ea7"};
    int unusedCounterD;
    /**
     * Snapshot of the cursor index taken at the start of each draw, so one frame uses a single row
     * throughout.
     */
    int selectedRow;
    /**
     * Top of the 40 px item picture on the weapon and armor pages. The slot bar and its icons are
     * placed relative to it.
     */
    int itemY;
    /**
     * Upgrade slots drawn under the item picture: slotCount empty markers, with the first
     * filledSlots of them overlaid by the filled marker.
     */
    int slotCount;
    int filledSlots;
    /**
     * Binds this scene to the game and copies the canvas metrics that every layout formula uses.
     * enter overrides the gameType 2 set here.
     */
    public void attachGame(Game game) {
        MainCanvas.setInputMode(0);
        originX = MainCanvas.originX;
        originY = MainCanvas.originY;
        clipWidth = MainCanvas.clipWidth;
        clipHeight = MainCanvas.clipHeight;
        screenWidth = MainCanvas.screenWidth;
        screenHeight = MainCanvas.screenHeight;
        lineHeight = MainCanvas.lineHeight;
        this.game = game;
        // Clears the first effect so the skill demo does not start with one left over. Mode 6
        // draws that effect only while it is active.
        this.game.effects[0].active = false;
        gameType = 2;
    }

    /**
     * Only type 1 builds the preview Hero, its Enemy shot and the sprite set. Everything that
     * uses previewHero or reads sprites relies on the menu having been entered with type 1.
     */
    public void enter(Game game, int type) {
        // attachGame has to come first because setupMenu's layout reads the metrics it copies.
        attachGame(game);
        gameType = type;
        if (gameType == 1) {
            // The frame set is offset by characterIndex, so the preview animates as the currently
            // chosen character.
            previewHero = new Hero(game, new AnimatedSprite(
                    game.heroSheet, Game.heroFrameSets[0 + game.characterIndex], 0, 0, 0, 100));
            previewHero.shot = new Enemy(game, new AnimatedSprite(
                    game.enemySheet, Game.enemyFrames[0], 0, 0, 0, 70));
            // Sprites are loaded before setupMenu, since the status and list pages index this set
            // as soon as they are drawn.
            loadImages();
        }
        setupMenu(0);
    }

    /**
     * Opens the top list of either menu with the cursor on startIndex. Callers pass 0 on entry and
     * itemCategory - 2 (1, 2 or 3) when backing out of a list.
     */
    private void setupMenu(int startIndex) {
        if (gameType == 0) {
            mode = 11;
        } else {
            mode = 0;
        }
        // Dropping the old selector before the collector runs leaves it unreachable, so its memory
        // can be reclaimed before the replacement is built.
        cursor = null;
        System.gc();
        if (gameType == 0) {
            cursor = new MenuSelector(startIndex, 5);
        } else {
            cursor = new MenuSelector(startIndex, 5);
            // Spreads the five labels evenly over the clip height. With clipHeight 200 and
            // lineHeight 12 this gives (200 - 10 - 60) / 6 = 21. The pause menu keeps whatever
            // rowHeight was last set.
            rowHeight = (clipHeight - 10 - mainMenuLabels.length * MainCanvas.lineHeight)
                    / (mainMenuLabels.length + 1);
        }
        // With lineHeight 12 and rowHeight 21, frameHeight is (12 + 21) * 5 + 12 = 177. With
        // clipWidth 176, frameX is originX + (176 - 65) / 2 = originX + 55, which centres the 65
        // px frame.
        frameWidth = 65;
        frameHeight = (lineHeight + rowHeight) * mainMenuLabels.length + lineHeight;
        frameY = originY + rowHeight;
        frameX = originX + (clipWidth - frameWidth) / 2;
        // A full redraw is requested only for startIndex 1. Other non-zero values keep the flag as
        // the previous page left it, and 0 clears it.
        if (startIndex == 1) {
            needsFullRedraw = true;
        } else if (startIndex == 0) {
            needsFullRedraw = false;
        }
        repaintPending = true;
    }

    /**
     * Status page (mode 1). Eight rows split the clip height; for example, clipHeight 200 gives
     * rowHeight 23 and frameHeight 184, and clipWidth 176 gives colGap 16 and frameWidth 95 + 48 =
     * 143.
     */
    private void setupBattle(int index) {
        try {
            boxWidth = 95;
            mode = 1;
            rowHeight = (clipHeight - 10) / 8;
            colGap = (clipWidth - boxWidth) / 5;
            frameWidth = boxWidth + colGap * 3;
            frameHeight = rowHeight << 3;
            frameY = (clipHeight - 10) / 8;
            this.frameX = originX + colGap;
            // The preview hero is reset, placed at the left of the frame and has its shot stopped,
            // so the status page shows a still fighter.
            previewHero.resetState();
            previewHero.sprite.setPosition(this.frameX + 10, frameY + 50);
            previewHero.shot.stop();
            needsFullRedraw = true;
            repaintPending = true;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Five-row list for the category, with the cursor on index. For example, clipHeight 200 gives
     * rowHeight (200 - 60) / 5 = 28 and clipWidth 176 gives colGap (176 - 80) / 4 = 24, with the
     * list starting 50 px below originY to leave room for the header.
     */
    private void setupItemList(int index, int category) {
        boxWidth = 110;
        mode = 2;
        cursor = null;
        System.gc();
        this.itemCategory = category;
        cursor = new MenuSelector(index, 5);
        colGap = (clipWidth - 50 - 30) / 4;
        rowHeight = (clipHeight - 10 - 50) / 5;
        frameWidth = boxWidth + (rowHeight << 1);
        frameHeight = rowHeight * skillNames.length;
        frameY = originY + 50;
        this.frameX = originX + colGap;
        needsFullRedraw = true;
        repaintPending = true;
    }

    /**
     * Skill demo page (mode 6) for skill index. For example, clipHeight 200 gives rowHeight (200 -
     * 70 - 10) / 4 = 30; the frame starts topOffset below originY, and the hero stands 15 px above
     * it.
     */
    private void setupDetail(int index) {
        boxWidth = 70;
        topOffset = 70;
        mode = 6;
        colGap = (clipWidth - boxWidth) / 5;
        rowHeight = (clipHeight - topOffset - 10) / 4;
        frameWidth = boxWidth + colGap * 5;
        frameHeight = originY + topOffset;
        frameY = originY + topOffset;
        this.frameX = originX + colGap;
        previewHero.resetState();
        previewHero.sprite.setPosition(this.frameX + 10, frameY - 15);
        previewHero.shot.stop();
        // Restarting the timeline and setting a 100-unit cooldown makes update space the demo
        // steps by accumulated frameDelta rather than by update calls.
        animCounter = 0;
        cooldownFrames = 100;
        selectedIndex = index;
        needsFullRedraw = true;
        repaintPending = true;
    }

    /**
     * Weapon page (mode 7) for the weapon at index. For example, clipHeight 200 gives rowHeight
     * (200 - 30) / 8 = 21, leaving room for rows 1 to 6 plus the description strip at row 7.
     */
    private void setupWeaponList(int index) {
        scrollTimer = 0;
        boxWidth = 80;
        topOffset = 20;
        mode = 7;
        cursor = null;
        System.gc();
        cursor = new MenuSelector(index, 5, 1);
        colGap = (clipWidth - boxWidth) / 4;
        rowHeight = (clipHeight - topOffset - 10) / 8;
        frameWidth = boxWidth + (colGap << 2);
        frameHeight = originY + clipHeight;
        frameY = originY + topOffset;
        this.frameX = originX + colGap;
        // The pictures are reloaded on every entry because the back key releases them when leaving
        // this page.
        loadSwordImages();
        needsFullRedraw = true;
        repaintPending = true;
    }

    /**
     * Armor page (mode 8), laid out exactly like setupWeaponList but loading picture set 10 into
     * armorImages.
     */
    private void setupArmorList(int index) {
        scrollTimer = 0;
        boxWidth = 80;
        topOffset = 20;
        mode = 8;
        cursor = null;
        System.gc();
        cursor = new MenuSelector(index, 5, 1);
        colGap = (clipWidth - boxWidth) / 4;
        rowHeight = (clipHeight - topOffset - 10) / 8;
        frameWidth = boxWidth + (colGap << 2);
        frameHeight = originY + clipHeight;
        frameY = originY + topOffset;
        this.frameX = originX + colGap;
        loadArmorImages();
        needsFullRedraw = true;
        repaintPending = true;
    }

    /**
     * Result screen (mode 9): an 84 x 80 panel centred 10 px above the middle, with the fighter
     * fixed on frame 10 and its shot stopped.
     */
    public void showResultMenu() {
        // Plays sound 15 once; playSound does nothing while the volume level is 0.
        playSound(15, false);
        mode = 9;
        frameWidth = 84;
        frameHeight = 80;
        // With clipHeight 200, frameY is originY + (200 - 80) / 2 - 10 = originY + 50.
        frameY = originY + (clipHeight - frameHeight) / 2 - 10;
        frameX = originX + (clipWidth - frameWidth) / 2;
        previewHero.sprite.setPosition(frameX + 43, frameY + 55);
        previewHero.sprite.setFrame(10);
        previewHero.shot.stop();
        needsFullRedraw = true;
        repaintPending = true;
    }

    /**
     * Turns the current page into a popup showing messageTexts[index]. param is the row that
     * reopenPrevious restores once the popup is dismissed.
     */
    public void showMessage(int index, int param) {
        System.out.println("Initmessage...........(" + index + ", " + param);
        playSound(13, false);
        // The interrupted mode has to be saved before mode is overwritten, or reopenPrevious would
        // see 14.
        previousMode = mode;
        messageParam = param;
        mode = 14;
        // With clipWidth 176, frameX is 28 and frameWidth is 148, the right edge. The clip
        // therefore runs from x 28 to the end of the clip area, covering the 120 px panel drawn in
        // mode 14.
        frameX = (clipWidth - 120) / 2;
        frameY = (clipHeight - 34) / 2;
        frameWidth = (clipWidth - 120) / 2 + 120;
        frameHeight = (clipHeight - 34) / 2 + 34;
        messageIndex = index;
        // No full redraw is requested, so the page underneath stays visible around the popup.
        needsFullRedraw = false;
        repaintPending = true;
    }

    /**
     * Rebuilds the page that showMessage interrupted, with its row restored. In this class
     * showMessage is only called from modes 6, 7 and 8, the three cases handled here.
     */
    public void reopenPrevious() {
        switch (previousMode) {
            case 6:
                setupDetail(messageParam);
                break;
            case 7:
                setupWeaponList(messageParam);
                break;
            case 8:
                setupArmorList(messageParam);
        }

    }

    /**
     * Full-screen status wait (mode 10). drawBattleScreen has no case for it; update uses it to
     * call continueGame after a short delay.
     */
    public void showStatus() {
        mode = 10;
        frameWidth = screenWidth;
        frameHeight = screenHeight;
        frameY = originY + (clipHeight - frameHeight) / 2 - 10;
        frameX = originX + (clipWidth - frameWidth) / 2;
        needsFullRedraw = true;
        repaintPending = true;
    }

    /**
     * In the pause menu the game is painted first so the menu panel overlays it. While the help
     * screen (mode 12) is open, that screen is only flagged for repaint.
     */
    public void paint(Graphics graphics) {
        if (gameType == 0) {
            if (mode == 12) {
                Midlet.menuScreen.repaintPending = true;
            } else {
                Midlet.game.paint(graphics);
                Midlet.game.render(graphics);
            }
        }

        // Forcing the flag means every paint call redraws the page, whatever a draw routine left
        // in repaintPending.
        repaintPending = true;
        render(graphics);
    }

    /**
     * Returns true once per cooldown period and false while time is still accumulating. For
     * example, with cooldownFrames 100 and frameDelta 40, the counter goes 40, 80 and 120 on three
     * false calls, and the fourth call resets it and returns true. A frameDelta above
     * cooldownFrames, or cooldownFrames 0, returns true on every call.
     */
    public boolean checkCooldown() {
        if (cooldownFrames != 0) {
            if (MainCanvas.frameDelta <= cooldownFrames && cooldownCounter < cooldownFrames) {
                cooldownCounter += MainCanvas.frameDelta;
                return false;
            }

            cooldownCounter = 0;
            return true;
        }

        return true;
    }

    public void update() {
        // Outside the character menu only the status wait advances. idleCounter passes 10 on the
        // eleventh qualifying tick, and then the saved game resumes.
        if (gameType != 1) {
            if (game.gameStatus == 1 && mode == 10) {
                ++idleCounter;
                if (idleCounter > 10) {
                    continueGame();
                    idleCounter = 0;
                }
            }
        } else {
            switch (mode) {
                case 1:
                    previewHero.refreshFrame();
                    break;
                // Demo loop: at step 4 the hero faces forward and performs the selected skill, a
                // plain attack for skill 0 or combo selectedIndex - 1 otherwise. The hero is put
                // back in place after 50 steps for skill 2, whose move presumably needs longer,
                // and after 25 for the others, and then the cycle repeats.
                case 6:
                    if (checkCooldown()) {
                        if (animCounter == 4) {
                            previewHero.facing = 0;
                            if (selectedIndex == 0) {
                                previewHero.queueAttack(0, 0, true);
                            } else if (selectedIndex - 1 >= 0) {
                                previewHero.startCombo(selectedIndex - 1, true);
                            }
                        } else if (animCounter > 50 && selectedIndex == 2) {
                            previewHero.sprite.setPosition(frameX + 15, frameY - 15);
                            animCounter = 0;
                        } else if (animCounter > 25 && selectedIndex != 2) {
                            previewHero.sprite.setPosition(frameX + 15, frameY - 15);
                            animCounter = 0;
                        }

                        ++animCounter;
                    }

                    // The battle tick and frame refresh run on every update, even when the
                    // cooldown blocks the step counter, so attacks and shots keep animating
                    // between steps.
                    game.tickBattle();
                    previewHero.refreshFrame();
                    break;
                case 7:
                // Only the scroll timer moves on the item pages; drawing derives the description's
                // x position from it.
                case 8:
                    ++scrollTimer;
                    break;
                default:
                    // Every other page zeroes the demo counter.
                    animCounter = 0;
                    break;
            }
        }

    }

    /**
     * Draws the current page if repaintPending is set. The help screen (mode 12) is delegated
     * entirely to Midlet.menuScreen.
     */
    public void render(Graphics graphics) {
        if (mode == 12) {
            Midlet.menuScreen.paint(graphics);
        } else {
            if (repaintPending) {
                // A full redraw clears to the background over the whole screen. Otherwise the clip
                // is the page frame, raised by topOffset in mode 6 so the hero and the numbers
                // drawn above frameY are included.
                if (needsFullRedraw) {
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    MainCanvas.drawBackground(graphics);
                    needsFullRedraw = false;
                } else if (mode == 6) {
                    graphics.setClip(frameX, frameY - topOffset, frameWidth, frameHeight);
                } else {
                    graphics.setClip(frameX, frameY, frameWidth, frameHeight);
                }

                // The result screen blacks out the whole clip area before drawing, hiding the game
                // behind it.
                if (mode == 9) {
                    graphics.setColor(0, 0, 0);
                    graphics.fillRect(originX, originY, clipWidth, clipHeight);
                }

                if (gameType == 0) {
                    drawTitleMenu(graphics);
                } else if (gameType == 1) {
                    drawBattleScreen(graphics);
                }

                if (needsFullRedraw) {
                    needsFullRedraw = false;
                }
            }

        }
    }

    /**
     * Pause menu panel, 88 x 115 px, fixed at the left edge 135 px above the screen bottom. Rows
     * are 20 px apart, and the highlight bar starts 1 px above its row; for example, row 3 is
     * highlighted from textY + 59.
     */
    public void drawTitleMenu(Graphics graphics) {
        graphics.setClip(originX, screenHeight - 135, 88, 115);
        MainCanvas.drawPanel(graphics, originX, screenHeight - 135, 88, 115, 1);
        selectedRow = cursor.getIndex();
        int textX = originX + 80 / 2;
        int textY = screenHeight - 135 + 10;
        graphics.setColor(255, 255, 128);
        graphics.fillRect(originX + 4, textY + selectedRow * 20 - 1, 74, 18);

        for (int row = 0; row < 5; ++row) {
            if (selectedRow == row) {
                graphics.setColor(0, 0, 0);
            } else {
                graphics.setColor(255, 255, 255);
            }

            graphics.drawString(battleMenuLabels[row], textX, textY + row * 20, Graphics.TOP | Graphics.HCENTER);
            if (row == 2) {
                // The volume digit is drawn 24 px right of the label centre, over the bracketed
                // gap in the row 2 label.
                graphics.drawString(Integer.toString(MainCanvas.volumeLevel), textX + 24, textY + row * 20, Graphics.TOP | Graphics.HCENTER);
            }
        }

    }

    public void drawBattleScreen(Graphics graphics) {
        // The popup (mode 14) skips the background so it overlays whichever page was last drawn.
        if (mode != 14) {
            MainCanvas.drawBackground(graphics);
        }

        switch (mode) {
            // Row pitch is lineHeight + rowHeight. With a pitch of 33, row 2's highlight starts at
            // frameY + 64, 2 px above its label.
            case 0:
                selectedRow = cursor.getIndex();
                graphics.setColor(255, 255, 128);
                graphics.fillRect(this.frameX, frameY + selectedRow * (lineHeight + rowHeight) - 2, frameWidth, 19);

                for (int idx = 0; idx < mainMenuLabels.length; ++idx) {
                    if (selectedRow == idx) {
                        graphics.setColor(0, 0, 0);
                    } else {
                        graphics.setColor(255, 255, 255);
                    }

                    graphics.drawString(mainMenuLabels[idx], MainCanvas.centerX, frameY + idx * (lineHeight + rowHeight), Graphics.TOP | Graphics.HCENTER);
                }

                MainCanvas.drawSoftKeys(graphics, 2);
                break;
            // Status page. Rows are rowHeight apart and columns are multiples of colGap from
            // frameX: row 0 shows level, row 1 experience with nextLevelExp in the third column,
            // rows 2 to 5 show stats[0..3] with baseStats[0..1] beside the first two, and row 6
            // shows potionCounts[2].
            case 1:
                try {
                    sprites[4].drawWithOffset(graphics, this.frameX + 30 + colGap, frameY - 3, 0);
                    MainCanvas.drawNumber(graphics, this.frameX + 70 + (colGap << 1), frameY, 1, getHero().heroLevel);
                    sprites[5].drawWithOffset(graphics, this.frameX + 30 + colGap, frameY + rowHeight - 3, 0);
                    MainCanvas.drawNumber(graphics, this.frameX + 70 + (colGap << 1), frameY + rowHeight, 1, getHero().experience);
                    sprites[10].drawWithOffset(graphics, this.frameX + 85 + (colGap << 1), frameY + rowHeight, 0);
                    // The shift binds after the addition, so the y value is frameY + (rowHeight +
                    // 3) * 2 - 3; for example, rowHeight 23 gives frameY + 49.
                    sprites[10].drawWithOffset(graphics, this.frameX + 85 + (colGap << 1), frameY + (rowHeight + 3 << 1) - 3, 0);
                    sprites[10].drawWithOffset(graphics, this.frameX + 85 + (colGap << 1), frameY + (rowHeight + 3) * 3 - 6, 0);
                    MainCanvas.drawNumber(graphics, this.frameX + 95 + colGap * 3, frameY + rowHeight, 1, getHero().nextLevelExp);
                    previewHero.sprite.draw(graphics);
                    graphics.setColor(252, 208, 101);
                    graphics.drawLine(this.frameX, frameY + 55, this.frameX + 30, frameY + 55);
                    graphics.setColor(254, 241, 1);
                    graphics.drawLine(this.frameX, frameY + 56, this.frameX + 30, frameY + 56);
                    graphics.setColor(255, 255, 255);
                    // The caption under the hero is chosen by characterIndex: one string for
                    // character 0, another for any other index.
                    if (game.characterIndex == 0) {
                        graphics.drawString("\u9f99\u9a6c", this.frameX, frameY + 60, 0);
                    } else {
                        graphics.drawString("\u6e05\u53f8", this.frameX, frameY + 60, 0);
                    }

                    for (int idx = 0; idx < 4; ++idx) {
                        sprites[idx].drawWithOffset(graphics, this.frameX + 30 + colGap, frameY + rowHeight * (idx + 2), 0);
                        MainCanvas.drawNumber(graphics, this.frameX + 70 + (colGap << 1), frameY + rowHeight * (idx + 2) + 3, 1, getHero().stats[idx]);
                    }

                    for (int idx = 0; idx < 2; ++idx) {
                        MainCanvas.drawNumber(graphics, this.frameX + 95 + colGap * 3, frameY + rowHeight * (idx + 2) + 3, 1, getHero().baseStats[idx]);
                    }

                    MainCanvas.spriteSets[14].drawWithOffset(graphics, this.frameX + 30 + colGap, frameY + rowHeight * 6, 0);
                    MainCanvas.drawNumber(graphics, this.frameX + 70 + (colGap << 1), frameY + rowHeight * 6 + 3, 1, getHero().potionCounts[2]);
                    MainCanvas.drawSoftKeys(graphics, 6);
                } catch (Exception ex) {
                    return;
                }
                break;
            case 2:
                selectedRow = cursor.getIndex();

                // Twenty one-pixel lines form a header band 76 px wide, with green dropping by 10
                // per line; for example, the last line, step 19, uses green 65.
                for (int step = 0; step < 20; ++step) {
                    graphics.setColor(255, 255 - 10 * step, 255);
                    graphics.drawLine(screenWidth / 2 - 38, (frameY - 18) / 2 + step, screenWidth / 2 + 38, (frameY - 18) / 2 + step);
                }

                graphics.setColor(0, 0, 0);
                switch (this.itemCategory) {
                    case 3:
                        graphics.drawString("\u6280    \u80fd", screenWidth / 2 - 27, (frameY - 18) / 2 + 3, 0);
                        break;
                    case 4:
                        graphics.drawString("\u6b66    \u5668", screenWidth / 2 - 27, (frameY - 18) / 2 + 3, 0);
                        break;
                    case 5:
                        graphics.drawString("\u76d4    \u7532", screenWidth / 2 - 27, (frameY - 18) / 2 + 3, 0);
                }

                graphics.setColor(58, 105, 152);
                // The arrow marks the selected row, at frameY + 2 + selectedRow * rowHeight.
                MainCanvas.drawArrow(graphics, this.frameX - 10, frameY + 2 + selectedRow * rowHeight, 3);

                // Each of the five rows shows its number. A locked skill or unowned item shows "?"
                // instead of its name, level and level icon.
                for (int idx = 0; idx < 5; ++idx) {
                    MainCanvas.drawNumber(graphics, this.frameX, frameY + idx * rowHeight + 2, 1, idx + 1);
                    if (this.itemCategory == 3) {
                        if (getHero().skillUnlocked[idx]) {
                            graphics.drawString(skillNames[idx + game.characterIndex * 5], this.frameX + 10, frameY + idx * rowHeight, 0);
                            MainCanvas.drawNumber(graphics, this.frameX + 50 + 40 + colGap, frameY + idx * rowHeight + 5, 1, getHero().skillLevels[idx]);
                            sprites[4].drawWithOffset(graphics, this.frameX + 50 + colGap, frameY + idx * rowHeight + 5 - 3, 0);
                        } else {
                            graphics.drawString("?", this.frameX + 25, frameY + idx * rowHeight, 0);
                        }
                    } else if (this.itemCategory == 4) {
                        if (getHero().weaponOwned[idx]) {
                            graphics.drawString(swordNames[idx], this.frameX + 10, frameY + idx * rowHeight, 0);
                            MainCanvas.drawNumber(graphics, this.frameX + 50 + 40 + colGap, frameY + idx * rowHeight + 5, 1, getHero().weaponLevels[idx]);
                            sprites[4].drawWithOffset(graphics, this.frameX + 50 + colGap, frameY + idx * rowHeight + 5 - 3, 0);
                        } else {
                            graphics.drawString("?", this.frameX + 25, frameY + idx * rowHeight, 0);
                        }
                    } else if (this.itemCategory == 5) {
                        if (getHero().armorOwned[idx]) {
                            graphics.drawString(armorNames[idx], this.frameX + 10, frameY + idx * rowHeight - 1, 0);
                            MainCanvas.drawNumber(graphics, this.frameX + 50 + 40 + colGap, frameY + idx * rowHeight + 5, 1, getHero().armorLevels[idx]);
                            sprites[4].drawWithOffset(graphics, this.frameX + 50 + colGap, frameY + idx * rowHeight + 5 - 3, 0);
                        } else {
                            graphics.drawString("?", this.frameX + 25, frameY + idx * rowHeight, 0);
                        }
                    }
                }

                MainCanvas.drawSoftKeys(graphics, 2);
                // Clearing the flag stops repeated redraws of this static list on render calls
                // outside paint until a key sets it again.
                repaintPending = false;
                break;
            // Skill demo page. The hero, its shot while active and the first game effect are drawn
            // each frame, followed by the skill's name between double lines, its level, two values
            // from getStatValue and upgradeCharges on rows 1 to 3.
            case 6:
                previewHero.sprite.draw(graphics);
                if (previewHero.shot.isActive()) {
                    previewHero.shot.sprite.draw(graphics);
                }

                if (game.effects[0].active) {
                    game.effects[0].draw(graphics);
                }

                graphics.setColor(166, 149, 244);
                graphics.drawString(skillNames[selectedIndex + game.characterIndex * 5], this.frameX + colGap - 14, frameY, Graphics.TOP | Graphics.LEFT);
                graphics.setColor(234, 146, 250);
                graphics.drawLine(this.frameX, frameY - 5, boxWidth + (colGap << 2), frameY - 5);
                graphics.drawLine(this.frameX, frameY + lineHeight + 4, boxWidth + (colGap << 2), frameY + lineHeight + 4);
                graphics.setColor(221, 63, 250);
                graphics.drawLine(this.frameX, frameY - 4, boxWidth + (colGap << 2), frameY - 4);
                graphics.drawLine(this.frameX, frameY + lineHeight + 5, boxWidth + (colGap << 2), frameY + lineHeight + 5);
                sprites[4].drawWithOffset(graphics, this.frameX + 30 + (colGap << 1), frameY + 5 - 3, 0);
                MainCanvas.drawNumber(graphics, this.frameX + 50 + colGap * 3, frameY + 5, 1, getHero().skillLevels[selectedIndex]);
                if (getHero().skillLevels[selectedIndex] > 4) {
                    sprites[6].drawWithOffset(graphics, this.frameX + colGap, frameY + rowHeight * 3 - 3, 0);
                }

                sprites[2].drawWithOffset(graphics, this.frameX + colGap, frameY + rowHeight * 1 - 3, 0);
                sprites[1].drawWithOffset(graphics, this.frameX + colGap, frameY + (rowHeight << 1) - 3, 0);
                sprites[6].drawWithOffset(graphics, this.frameX + colGap, frameY + rowHeight * 3 - 3, 0);
                MainCanvas.drawNumber(graphics, this.frameX + 35 + (colGap << 1), frameY + rowHeight * 1, 1, getHero().getStatValue(selectedIndex, 1));
                MainCanvas.drawNumber(graphics, this.frameX + 35 + (colGap << 1), frameY + (rowHeight << 1), 1, getHero().getStatValue(selectedIndex, 0));
                MainCanvas.drawNumber(graphics, this.frameX + 35 + (colGap << 1), frameY + rowHeight * 3, 1, getHero().upgradeCharges);
                // Skill 0 shows two arrows and a fixed 5 above the frame. Other skills show
                // columns 2 and 3 of equipStats for that skill.
                if (selectedIndex == 0) {
                    MainCanvas.drawArrow(graphics, this.frameX + 50 + (colGap << 1), frameY - 14, 3);
                    MainCanvas.drawArrow(graphics, this.frameX + 50 + (colGap << 1) + 9, frameY - 14, 3);
                    MainCanvas.drawNumber(graphics, this.frameX + 50 + (colGap << 1) + 18, frameY - 15, 1, 5);
                } else {
                    MainCanvas.drawNumber(graphics, this.frameX + 40 + (colGap << 1), frameY - 15, 1, getHero().equipStats[selectedIndex][2]);
                    MainCanvas.drawNumber(graphics, this.frameX + 58 + (colGap << 1), frameY - 15, 1, getHero().equipStats[selectedIndex][3]);
                }

                MainCanvas.drawSoftKeys(graphics, 3);
                // Keeping the flag raised makes render draw this page every frame, so the demo
                // animates.
                repaintPending = true;
                break;
            // Weapon page. It shows the name (or "?") and the equipped tag for equipped[0], the
            // level, four costs from getCostFor(0, idx, row) and the potion count, then the
            // picture, slot bar and scrolling description.
            case 7:
                try {
                    selectedRow = cursor.getIndex();
                    graphics.setColor(255, 255, 244);
                    if (getHero().weaponOwned[selectedRow]) {
                        graphics.drawString(swordNames[selectedRow], this.frameX + 5, frameY, 0);
                    } else {
                        graphics.drawString("?", this.frameX + 20, frameY, 0);
                    }

                    if (getHero().equipped[0] == selectedRow) {
                        graphics.drawString(swordNames[5], this.frameX + 70, frameY, 0);
                    }

                    graphics.setColor(234, 146, 250);
                    graphics.drawLine(this.frameX, frameY - 5, boxWidth + colGap * 3, frameY - 5);
                    graphics.drawLine(this.frameX, frameY + lineHeight + 4, boxWidth + colGap * 3, frameY + lineHeight + 4);
                    graphics.setColor(221, 63, 250);
                    graphics.drawLine(this.frameX, frameY - 4, boxWidth + colGap * 3, frameY - 4);
                    graphics.drawLine(this.frameX, frameY + lineHeight + 5, boxWidth + colGap * 3, frameY + lineHeight + 5);
                    sprites[4].drawWithOffset(graphics, this.frameX + 40 + colGap, frameY + rowHeight * 1, 0);
                    MainCanvas.drawNumber(graphics, this.frameX + 60 + (colGap << 1), frameY + rowHeight * 1 + 3, 1, getHero().weaponLevels[selectedRow]);

                    for (int idx = 0; idx < 4; ++idx) {
                        sprites[idx].drawWithOffset(graphics, this.frameX + 40 + colGap, frameY + rowHeight * (idx + 2), 0);
                        MainCanvas.drawNumber(graphics, this.frameX + 60 + (colGap << 1), frameY + rowHeight * (idx + 2) + 3, 1, getHero().getCostFor(0, idx, selectedRow));
                    }

                    MainCanvas.spriteSets[14].drawWithOffset(graphics, this.frameX + 40 + colGap, frameY + rowHeight * 6, 0);
                    MainCanvas.drawNumber(graphics, this.frameX + 60 + (colGap << 1), frameY + rowHeight * 6 + 3, 1, getHero().potionCounts[2]);
                    // Centres the 40 px picture in the five rows below row 1. For example,
                    // rowHeight 21 gives itemY = frameY + 21 + (105 - 40) / 2 = frameY + 53.
                    this.itemY = frameY + rowHeight + (rowHeight * 5 - 40) / 2;

                    // The picture has its own catch, so a failed picture draw, such as a set that
                    // failed to load, skips only the picture and the rest of the page still draws.
                    try {
                        if (getHero().weaponOwned[selectedRow]) {
                            swordImages[selectedRow].drawWithOffset(graphics, this.frameX, this.itemY, 0);
                        } else {
                            graphics.setColor(0, 0, 0);
                            graphics.fillRect(this.frameX + 1, this.itemY + 1, 38, 38);
                            graphics.setColor(140, 140, 140);
                            graphics.drawString("?", this.frameX + 18, this.itemY + 14, 0);
                        }
                    } catch (Exception ex) {
                    }

                    // Arrows on both sides of the picture mark the left and right keys for
                    // stepping through items.
                    MainCanvas.drawArrow(graphics, this.frameX - 6, this.itemY + 20 - 2, 2);
                    MainCanvas.drawArrow(graphics, this.frameX + 40 + 1, this.itemY + 20 - 2, 3);
                    sprites[6].drawWithOffset(graphics, this.frameX, this.itemY + 40 + 3 - 3, 0);
                    if (getHero().weaponOwned[selectedRow]) {
                        int level;
                        // The level is capped at 13 before indexing upgradeThresholds, so higher
                        // levels reuse the threshold for level 13. An item not owned shows one
                        // empty slot.
                        if ((level = getHero().weaponLevels[cursor.getIndex()]) >= 13) {
                            level = 13;
                        }

                        this.slotCount = getHero().upgradeThresholds[level];
                        this.filledSlots = getHero().weaponProgress[cursor.getIndex()];
                    } else {
                        this.slotCount = 1;
                        this.filledSlots = 0;
                    }

                    // Slots are 6 px apart, and each filled marker sits 3 px above its empty
                    // marker.
                    for (int slot = 0; slot < this.slotCount; ++slot) {
                        sprites[8].drawWithOffset(graphics, this.frameX + slot * 6, this.itemY + 40 + 13 + 3, 0);
                        if (slot < this.filledSlots) {
                            sprites[9].drawWithOffset(graphics, this.frameX + slot * 6, this.itemY + 40 + 13, 0);
                        }
                    }

                    graphics.setColor(0, 0, 0);
                    // Description strip at row 7: a black 20 px band edged by two gold lines, with
                    // text starting at screenWidth + 20 - scrollTimer * 5. For example,
                    // screenWidth 176 and scrollTimer 10 give x 146.
                    graphics.fillRect(0, frameY + rowHeight * 7 - 4, screenWidth, 20);
                    graphics.setColor(254, 204, 50);
                    graphics.drawLine(0, frameY + rowHeight * 7 - 5, screenWidth, frameY + rowHeight * 7 - 5);
                    graphics.drawLine(0, frameY + rowHeight * 7 + 17, screenWidth, frameY + rowHeight * 7 + 17);
                    graphics.setColor(255, 255, 255);
                    if (getHero().weaponOwned[selectedRow]) {
                        graphics.drawString(swordDescriptions[selectedRow], screenWidth + 20 - scrollTimer * 5, frameY + rowHeight * 7, 0);
                    } else {
                        graphics.drawString(messageTexts[4], screenWidth + 20 - scrollTimer * 5, frameY + rowHeight * 7, 0);
                    }

                    MainCanvas.drawSoftKeys(graphics, 3);
                    MainCanvas.drawSoftKeys(graphics, 7);
                } catch (Exception ex) {
                    System.out.println("Inword back error: " + ex);
                    return;
                }
                break;
            // Armor page. It mirrors the weapon page using the armor arrays, equipped[1],
            // getCostFor(1, idx, row) and armorProgress, but without an outer catch around the
            // page.
            case 8:
                selectedRow = cursor.getIndex();
                graphics.setColor(255, 255, 244);
                if (getHero().armorOwned[selectedRow]) {
                    graphics.drawString(armorNames[selectedRow], this.frameX + 5, frameY - 1, 0);
                } else {
                    graphics.drawString("?", this.frameX + 20, frameY, 0);
                }

                if (getHero().equipped[1] == selectedRow) {
                    graphics.drawString(armorNames[5], this.frameX + 70, frameY - 1, 0);
                }

                graphics.setColor(234, 146, 250);
                graphics.drawLine(this.frameX, frameY - 5, boxWidth + colGap * 3, frameY - 5);
                graphics.drawLine(this.frameX, frameY + lineHeight + 4, boxWidth + colGap * 3, frameY + lineHeight + 4);
                graphics.setColor(221, 63, 250);
                graphics.drawLine(this.frameX, frameY - 4, boxWidth + colGap * 3, frameY - 4);
                graphics.drawLine(this.frameX, frameY + lineHeight + 5, boxWidth + colGap * 3, frameY + lineHeight + 5);
                sprites[4].drawWithOffset(graphics, this.frameX + 40 + colGap, frameY + rowHeight * 1, 0);
                MainCanvas.drawNumber(graphics, this.frameX + 60 + (colGap << 1), frameY + rowHeight * 1 + 3, 1, getHero().armorLevels[selectedRow]);

                for (int idx = 0; idx < 4; ++idx) {
                    sprites[idx].drawWithOffset(graphics, this.frameX + 40 + colGap, frameY + rowHeight * (idx + 2), 0);
                    MainCanvas.drawNumber(graphics, this.frameX + 60 + (colGap << 1), frameY + rowHeight * (idx + 2) + 3, 1, getHero().getCostFor(1, idx, selectedRow));
                }

                MainCanvas.spriteSets[14].drawWithOffset(graphics, this.frameX + 40 + colGap, frameY + rowHeight * 6, 0);
                MainCanvas.drawNumber(graphics, this.frameX + 60 + (colGap << 1), frameY + rowHeight * 6 + 3, 1, getHero().potionCounts[2]);
                this.itemY = frameY + rowHeight + (rowHeight * 5 - 40) / 2;

                try {
                    if (getHero().armorOwned[selectedRow]) {
                        armorImages[selectedRow].drawWithOffset(graphics, this.frameX, this.itemY, 0);
                    } else {
                        graphics.setColor(0, 0, 0);
                        graphics.fillRect(this.frameX + 1, this.itemY + 1, 38, 38);
                        graphics.setColor(140, 140, 140);
                        graphics.drawString("?", this.frameX + 18, this.itemY + 14, 0);
                    }
                } catch (Exception ex) {
                }

                MainCanvas.drawArrow(graphics, this.frameX - 6, this.itemY + 20 - 2, 2);
                MainCanvas.drawArrow(graphics, this.frameX + 40 + 1, this.itemY + 20 - 2, 3);
                sprites[6].drawWithOffset(graphics, this.frameX, this.itemY + 40 + 3 - 3, 0);
                if (getHero().armorOwned[selectedRow]) {
                    int level;
                    if ((level = getHero().armorLevels[cursor.getIndex()]) >= 13) {
                        level = 13;
                    }

                    this.slotCount = getHero().upgradeThresholds[level];
                    this.filledSlots = getHero().armorProgress[cursor.getIndex()];
                } else {
                    this.slotCount = 1;
                    this.filledSlots = 0;
                }

                for (int slot = 0; slot < this.slotCount; ++slot) {
                    sprites[8].drawWithOffset(graphics, this.frameX + slot * 6, this.itemY + 40 + 13 + 3, 0);
                    if (slot < this.filledSlots) {
                        sprites[9].drawWithOffset(graphics, this.frameX + slot * 6, this.itemY + 40 + 13, 0);
                    }
                }

                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, frameY + rowHeight * 7 - 4, screenWidth, 20);
                graphics.setColor(254, 204, 50);
                graphics.drawLine(0, frameY + rowHeight * 7 - 5, screenWidth, frameY + rowHeight * 7 - 5);
                graphics.drawLine(0, frameY + rowHeight * 7 + 17, screenWidth, frameY + rowHeight * 7 + 17);
                graphics.setColor(255, 255, 255);
                if (getHero().armorOwned[selectedRow]) {
                    graphics.drawString(armorDescriptions[selectedRow], screenWidth + 20 - scrollTimer * 5, frameY + rowHeight * 7, 0);
                } else {
                    graphics.drawString(messageTexts[4], screenWidth + 20 - scrollTimer * 5, frameY + rowHeight * 7, 0);
                }

                MainCanvas.drawSoftKeys(graphics, 3);
                MainCanvas.drawSoftKeys(graphics, 7);
                break;
            // The title is drawn three times, in red, black and then orange, each pass 1 px
            // further up and left, so the orange pass lies on top of a layered shadow.
            case 9:
                graphics.setColor(227, 37, 22);

                for (int idx = 0; idx < 9; ++idx) {
                    graphics.drawString(gameTitleChars[idx], this.frameX + idx * 10, frameY + 10, 0);
                }

                graphics.setColor(0, 0, 0);

                for (int idx = 0; idx < 9; ++idx) {
                    graphics.drawString(gameTitleChars[idx], this.frameX - 1 + idx * 10, frameY + 9, 0);
                }

                graphics.setColor(255, 105, 33);

                for (int idx = 0; idx < 9; ++idx) {
                    graphics.drawString(gameTitleChars[idx], this.frameX - 2 + idx * 10, frameY + 8, 0);
                }

                previewHero.sprite.draw(graphics);
                // The three option labels are 18 px apart under the hero and match keys 1, 2 and 3
                // in keyPressed's mode 9.
                int lineGap = 18;
                graphics.setColor(255, 255, 255);
                graphics.drawString("1.\u91cd\u8bd5", MainCanvas.centerX, frameY + 80, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString("2.\u5730\u56fe", MainCanvas.centerX, frameY + 80 + lineGap, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString("3.\u83dc\u5355", MainCanvas.centerX, frameY + 80 + (lineGap << 1), Graphics.TOP | Graphics.HCENTER);
                break;
            case 14:
                MainCanvas.drawFramedPanel(graphics, (clipWidth - 120) / 2, (clipHeight - 34) / 2, 120, 42, 0);
                graphics.setColor(255, 255, 255);
                graphics.drawString(messageTexts[this.messageIndex], (clipWidth - 120) / 2 + 4, (clipHeight - 34) / 2 + 4, 0);
                graphics.drawString(messageTexts[5], (clipWidth - 90) / 2 + 4, (clipHeight - 34) / 2 + 4 + 18, 0);
        }

    }

    /**
     * Health bar: a 53 x 9 grey border, black and white inner bands, then two red lines running
     * from frameX + 55 to frameX + 54 + barWidth. A full barWidth of 49 ends at frameX + 103, the
     * last pixel of the white band. baseStats[0] is printed at the right.
     */
    public void drawHealthBar(Graphics graphics) {
        int barWidth = getHero().getBarLength(0, 49);
        graphics.setColor(200, 200, 200);
        graphics.fillRect(frameX + 53, frameY + 59, 53, 9);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(frameX + 54, frameY + 61, 51, 5);
        graphics.setColor(255, 255, 255);
        graphics.fillRect(frameX + 55, frameY + 62, 49, 3);
        graphics.setColor(215, 19, 19);
        MainCanvas.drawLineOrRect(graphics, frameX + 55, frameY + 64, frameX + 54 + barWidth, frameY + 64);
        graphics.setColor(255, 87, 87);
        MainCanvas.drawLineOrRect(graphics, frameX + 55, frameY + 63, frameX + 54 + barWidth, frameY + 63);
        graphics.setColor(255, 255, 255);
        graphics.drawString(Integer.toString(getHero().baseStats[0]), frameX + 104, frameY + 58, 0);
    }

    /**
     * Energy bar drawn like drawHealthBar but 14 px lower, in blue, filled from getBarLength(1,
     * 49), with baseStats[1] printed at the right.
     */
    public void drawEnergyBar(Graphics graphics) {
        int barWidth = getHero().getBarLength(1, 49);
        graphics.setColor(200, 200, 200);
        graphics.fillRect(frameX + 53, frameY + 73, 53, 9);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(frameX + 54, frameY + 75, 51, 5);
        graphics.setColor(255, 255, 255);
        graphics.fillRect(frameX + 55, frameY + 76, 49, 3);
        graphics.setColor(44, 52, 212);
        MainCanvas.drawLineOrRect(graphics, frameX + 55, frameY + 78, frameX + 54 + barWidth, frameY + 78);
        graphics.setColor(81, 85, 255);
        MainCanvas.drawLineOrRect(graphics, frameX + 55, frameY + 77, frameX + 54 + barWidth, frameY + 77);
        graphics.setColor(255, 255, 255);
        graphics.drawString(Integer.toString(getHero().baseStats[1]), frameX + 104, frameY + 72, 0);
    }

    /**
     * Numbers on every page come from the live game.hero; previewHero is only drawn.
     */
    private Hero getHero() {
        return game.hero;
    }

    /**
     * On failure swordImages keeps its previous value. The picture draw on the weapon page catches
     * errors, so the page still appears.
     */
    public void loadSwordImages() {
        try {
            swordImages = SpriteLoader.loadSpriteSet(9);
        } catch (Exception ex) {
            return;
        }

    }

    /**
     * On failure armorImages keeps its previous value, and the armor page skips the picture
     * through its own catch.
     */
    public void loadArmorImages() {
        try {
            armorImages = SpriteLoader.loadSpriteSet(10);
        } catch (Exception ex) {
            return;
        }

    }

    /**
     * On failure sprites keeps its previous value. The status page then stops at its own catch,
     * while pages without one propagate the error.
     */
    public void loadImages() {
        try {
            sprites = SpriteLoader.loadSpriteSet(11);
        } catch (Exception ex) {
            return;
        }

    }

    /**
     * The shot is cleared through previewHero before previewHero itself is dropped. Only the
     * shared sprite set is released here; the sword and armor pictures are released by the back
     * keys on their pages.
     */
    public void releaseImages() {
        if (gameType == 1 && previewHero.shot != null) {
            previewHero.shot = null;
        }

        if (gameType == 1 && previewHero != null) {
            previewHero = null;
        }

        // The pause menu never loads this set, so the null check skips the release there.
        if (sprites != null) {
            SpriteLoader.releaseSprites(sprites);
        }

        cursor = null;
        System.gc();
    }

    public int mapKeyCode(int keyCode) {
        switch (keyCode) {
            case -4:
                return -2;
            case -3:
                return -1;
            default:
                return keyCode;
        }
    }

    /**
     * Only eventType 0 is handled. In the character menu, cursor.handleKey turns the key into an
     * action first; in the branches below, -2 leads back a level, -1 acts on the row, 1 only asks
     * for a repaint, and -3 with the pound key equips on the item pages. Modes 6, 9 and 14 read
     * the raw keyCode instead.
     */
    public void keyPressed(int keyCode, int eventType) {
        keyHandling:
        {
            switch (eventType) {
                case 0:
                    if (gameType == 1) {
                        int action = cursor.handleKey(keyCode);
                        switch (mode) {
                            case 0:
                                switch (action) {
                                    case -2:
                                        game.returnToMenu();
                                        MainCanvas.restorePreviousScene();
                                        break;
                                    case -1:
                                        // Confirm on the main list: row 0 opens status, row 1 the
                                        // skill list at the last shown skill, rows 2 and 3 the
                                        // weapon and armor lists at the equipped item, and row 4
                                        // leaves the menu.
                                        switch (cursor.getIndex()) {
                                            case 0:
                                                setupBattle(0);
                                                return;
                                            case 1:
                                                setupItemList(selectedIndex, 3);
                                                return;
                                            case 2:
                                                setupItemList(getHero().equipped[0], 4);
                                                return;
                                            case 3:
                                                setupItemList(getHero().equipped[1], 5);
                                                return;
                                            case 4:
                                                game.returnToMenu();
                                                MainCanvas.restorePreviousScene();
                                        }
                                        break;
                                    case 1:
                                        repaintPending = true;
                                }
                                break;
                            case 1:
                                switch (action) {
                                    case -2:
                                        setupMenu(0);
                                        break;
                                }
                                break;
                            case 2:
                                switch (action) {
                                    case -2:
                                        setupMenu(itemCategory - 2);
                                        break;
                                    case -1:
                                        // A row opens its page only when the skill is unlocked or
                                        // the item is owned. Otherwise confirm just repaints the
                                        // list.
                                        if (itemCategory == 3) {
                                            if (getHero().skillUnlocked[cursor.getIndex()]) {
                                                setupDetail(cursor.getIndex());
                                            }
                                        } else if (itemCategory == 4) {
                                            if (getHero().weaponOwned[cursor.getIndex()]) {
                                                setupWeaponList(cursor.getIndex());
                                            }
                                        } else if (itemCategory == 5) {
                                            if (getHero().armorOwned[cursor.getIndex()]) {
                                                setupArmorList(cursor.getIndex());
                                            }
                                        }

                                        repaintPending = true;
                                        return;
                                    case 1:
                                        repaintPending = true;
                                }
                                break;
                            case 6:
                                switch (keyCode) {
                                    // Back returns to the skill list with this skill selected. A
                                    // failed upgrade shows message 0, and passing selectedIndex
                                    // lets the popup reopen this same skill.
                                    case -7:
                                    case Canvas.KEY_NUM0:
                                        setupItemList(selectedIndex, 3);
                                        break keyHandling;
                                    case -6:
                                    case -5:
                                        if (!getHero().upgradeSkill(selectedIndex)) {
                                            showMessage(0, selectedIndex);
                                        }
                                    default:
                                        break keyHandling;
                                }
                            case 7:
                                switch (action) {
                                    case -3:
                                        // Equipping needs the pound key on an owned weapon. The
                                        // popup reopens this page on the same row.
                                        if (keyCode == Canvas.KEY_POUND && getHero().weaponOwned[cursor.getIndex()]) {
                                            getHero().changeEquipment(0, cursor.getIndex(), 0);
                                            showMessage(3, cursor.getIndex());
                                        }
                                        break keyHandling;
                                    case -2:
                                        // The pictures are released before leaving because
                                        // setupWeaponList reloads them on every entry. The row is
                                        // passed so the list selects this weapon.
                                        SpriteLoader.releaseSprites(swordImages);
                                        setupItemList(cursor.getIndex(), 4);
                                        return;
                                    case -1:
                                        try {
                                            // An upgrade needs the weapon owned and
                                            // potionCounts[2] above 0. upgradeEquipment returning
                                            // 1 shows message 2 and returning -1 shows message 6;
                                            // any other result shows nothing.
                                            if (getHero().weaponOwned[cursor.getIndex()]) {
                                                if (getHero().potionCounts[2] > 0) {
                                                    int upgradeResult;
                                                    if ((upgradeResult = getHero().upgradeEquipment(0, cursor.getIndex())) == 1) {
                                                        showMessage(2, cursor.getIndex());
                                                        return;
                                                    }

                                                    if (upgradeResult == -1) {
                                                        showMessage(6, cursor.getIndex());
                                                        return;
                                                    }
                                                } else {
                                                    showMessage(1, cursor.getIndex());
                                                }
                                            } else {
                                                showMessage(4, cursor.getIndex());
                                            }
                                        } catch (Exception ex) {
                                            System.out.println("sword up error: " + ex);
                                            return;
                                        }
                                        break keyHandling;
                                    case 1:
                                        // Moving the cursor restarts the description scroll so the
                                        // new text enters from the right edge.
                                        scrollTimer = 0;
                                        repaintPending = true;
                                        return;
                                    default:
                                        return;
                                }
                            case 8:
                                switch (action) {
                                    // Same rules as the weapon page, applied to armor slot 1 and
                                    // armorImages.
                                    case -3:
                                        if (keyCode == Canvas.KEY_POUND && getHero().armorOwned[cursor.getIndex()]) {
                                            getHero().changeEquipment(1, cursor.getIndex(), 0);
                                            showMessage(3, cursor.getIndex());
                                        }
                                        break keyHandling;
                                    case -2:
                                        SpriteLoader.releaseSprites(armorImages);
                                        setupItemList(cursor.getIndex(), 5);
                                        return;
                                    case -1:
                                        if (getHero().armorOwned[cursor.getIndex()]) {
                                            System.out.println("item[2]: " + getHero().potionCounts[2]);
                                            if (getHero().potionCounts[2] > 0) {
                                                int upgradeResult;
                                                if ((upgradeResult = getHero().upgradeEquipment(1, cursor.getIndex())) == 1) {
                                                    showMessage(2, cursor.getIndex());
                                                    return;
                                                }

                                                if (upgradeResult == -1) {
                                                    showMessage(6, cursor.getIndex());
                                                    return;
                                                }
                                            } else {
                                                showMessage(1, cursor.getIndex());
                                            }
                                        } else {
                                            showMessage(4, cursor.getIndex());
                                        }
                                        break keyHandling;
                                    case 1:
                                        scrollTimer = 0;
                                        repaintPending = true;
                                        return;
                                    default:
                                        return;
                                }
                            case 9:
                                switch (keyCode) {
                                    case Canvas.KEY_NUM1:
                                        PlayerState loaded;
                                        // Retry happens only when record 1 loads and
                                        // game.gameStatus is 0; otherwise the key does nothing.
                                        // The scene is restored before the level is prepared,
                                        // loaded and started.
                                        if ((loaded = MainCanvas.loadRecords(1)) != null && game.gameStatus == 0) {
                                            MainCanvas.restorePreviousScene();
                                            game.prepareLevel();
                                            game.loadState(loaded);
                                            game.startLevel();
                                        }
                                    default:
                                        break keyHandling;
                                    // Key 2 restores and releases the menu scene before restarting
                                    // the game. Key 3 does the same before resuming the main menu.
                                    case Canvas.KEY_NUM2:
                                        MainCanvas.restorePreviousScene();
                                        MainCanvas.releaseCurrentScene();
                                        game.restartRequested = true;
                                        game.startGame();
                                        return;
                                    case Canvas.KEY_NUM3:
                                        MainCanvas.restorePreviousScene();
                                        MainCanvas.releaseCurrentScene();
                                        Midlet.mainMenu.resume(true);
                                        MainCanvas.loadScene(Midlet.mainMenu);
                                }
                                break;
                            case 14:
                                // Either -5 or -7 closes the popup and rebuilds the page it
                                // covered.
                                if (keyCode == -5 || keyCode == -7) {
                                    reopenPrevious();
                                }
                        }
                    } else if (gameType == 0) {
                        // Outside the help screen, -7 and the star key are rewritten as key 1
                        // before reaching the selector. The non-short-circuit OR gives the same
                        // result here.
                        if ((keyCode == -7 | keyCode == Canvas.KEY_STAR) && mode != 12) {
                            keyCode = Canvas.KEY_NUM1;
                        }

                        int result;
                        if (mode == 12) {
                            result = Midlet.menuScreen.handleKey(keyCode, false);
                        } else {
                            result = cursor.handleKey(keyCode);
                        }

                        switch (mode) {
                            case 11:
                                // On the volume row, keys -5, -6 and 3 step the level through 0 to
                                // 5 and wrap from 5 to 0. Any key on this row then reapplies the
                                // level and plays sound 13, which stays silent at level 0.
                                if (cursor.getIndex() == 2) {
                                    if ((keyCode == -5 | keyCode == -6 | keyCode == Canvas.KEY_NUM3)) {
                                        MainCanvas.volumeLevel = (MainCanvas.volumeLevel + 1) % 6;
                                    }

                                    MainCanvas.setVolumeLevel(MainCanvas.volumeLevel);
                                    playSound(13, false);
                                    repaintPending = true;
                                }

                                switch (result) {
                                    // Confirm on the pause menu: row 0 resumes the game, row 1
                                    // opens help (mode 12), row 2 is handled by the volume code,
                                    // row 3 goes to the main menu, and row 4 saves record 0 and
                                    // exits.
                                    case -1:
                                        switch (cursor.getIndex()) {
                                            case 0:
                                                game.returnToMenu();
                                                MainCanvas.restorePreviousScene();
                                                return;
                                            case 1:
                                                mode = 12;
                                                Midlet.menuScreen.open(0);
                                                break;
                                            case 2:
                                                break;
                                            case 3:
                                                MainCanvas.restorePreviousScene();
                                                MainCanvas.releaseCurrentScene();
                                                Midlet.mainMenu.resume(true);
                                                MainCanvas.loadScene(Midlet.mainMenu);
                                                return;
                                            case 4:
                                                MainCanvas.saveRecords(0, null);
                                                MainCanvas.exitGame();
                                                return;
                                            default:
                                                return;
                                        }
                                        break;
                                    case 1:
                                        repaintPending = true;
                                }
                                break keyHandling;
                            case 12:
                                switch (result) {
                                    // Backing out of help releases it, shows the game scene again
                                    // and returns to the pause list.
                                    case -2:
                                        Midlet.menuScreen.release();
                                        MainCanvas.setScene(Midlet.game, true);
                                        mode = 11;
                                        repaintPending = true;
                                }
                        }
                    }
            }
        }

    }

    /**
     * Resumes from record 2. The menu scene is restored and released before the stage sound plays
     * and the state loads, and the game scene is shown last.
     */
    public void continueGame() {
        PlayerState record = MainCanvas.loadRecords(2);
        MainCanvas.restorePreviousScene();
        MainCanvas.releaseCurrentScene();
        game.playSound(record.stage);
        game.loadState(record);
        MainCanvas.loadScene(Midlet.game);
    }

    /**
     * Resumes the main menu and makes it the current scene, without releasing this one.
     */
    public void showMenu() {
        Midlet.mainMenu.resume(true);
        MainCanvas.loadScene(Midlet.mainMenu);
    }

    /**
     * Plays one MIDI player only while the volume is not 0. Whatever is playing is stopped first,
     * and the player's level is volumeLevel * 20, so level 5 plays at 100.
     */
    public void playSound(int soundIndex, boolean loop) {
        if (MainCanvas.volumeLevel != 0) {
            try {
                MainCanvas.stopSound();
                if (loop) {
                    // Looping sounds repeat 255 times.
                    MainCanvas.midiPlayers[soundIndex].setLoopCount(255);
                }

                ((VolumeControl) MainCanvas.midiPlayers[soundIndex].getControl("VolumeControl")).setLevel(MainCanvas.volumeLevel * 20);
                MainCanvas.midiPlayers[soundIndex].start();
                MainCanvas.currentSoundIndex = soundIndex;
            } catch (Exception ex) {
            }

            // Looping requests are recorded even if starting the player threw, since the catch
            // above swallows the error.
            if (loop) {
                MainCanvas.lastSoundIndex = soundIndex;
                MainCanvas.soundLooping = loop;
            }
        }

    }
}
