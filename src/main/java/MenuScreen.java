/*
 * Draws and drives two full-screen panels: screen type 0 pages through eight help pages with a
 * page counter, and any other type shows a sound setting with a five-bar volume meter. open must
 * run first, because it builds the boxes, the MenuSelector cursor and the item icons that paint
 * and handleKey use. handleKey passes keys to the cursor, changes MainCanvas.volumeLevel on the
 * options row and marks the screen for repaint. paint draws only while repaintPending is set and
 * then clears it. playSound starts a MIDI player at the current volume.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.control.VolumeControl;

public class MenuScreen {
    int layoutMode;
    int lineHeight;
    int indent;
    private int screen;
    static final int LEVEL_MIN = 1;
    static final int LEVEL_STEP = 1;
    private DirtyRegion titleBox;
    private DirtyRegion bodyBox;
    private MenuSelector cursor;
    private boolean needsRedraw;
    boolean repaintPending;
    int areaWidth, areaHeight;
    /**
     * Item icons drawn beside the text of the item help page; open fills this array.
     */
    Sprite[] items;

    // ===== Data Tables =====
    private static final String[] menuLabels = {
            "[游戏介绍",
            "[开始游戏",
            "[地图",
            "[基本操作",
            "[人物操作",
            "[经验值",
            "[武器，盔甲",
            "[物品",
    };

    /**
     * Eight pages of exactly six lines each, because paint always draws six lines of the current
     * page. Empty strings pad the short pages to that size.
     */
    private static final String[][] helpLines = {
            {
                    "修罗传游戏让玩家",
                    "从两名武士中选择",
                    "一名武士，救出被",
                    "修罗魔王抓去做祭",
                    "物的巫女，并阻止",
                    "修罗的阴谋。"
            },
            {
                    "开始游戏后从两名",
                    "主人公中选择一个",
                    "人物作主角。重新",
                    "开始游戏的话以前",
                    "的数据会被删除。",
                    ""
            },
            {
                    "开始游戏后地图里",
                    "用方向键移动人物",
                    "可进入素盏鸣尊之",
                    "界（奖励关卡）。",
                    "",
                    ""
            },
            {
                    "文字跳过：#",
                    "菜单：左软键/*",
                    "暂停：右软键/#",
                    "角色菜单：0",
                    "角色菜单返回：0",
                    ""
            },
            {
                    "移动 :方向键",
                    "2(上), 8(下)",
                    "4(左), 6(右)",
                    "攻击: 确认键, 5",
                    "技能组合键: 3",
                    "7(加血),9(补气)"
            },
            {
                    "杀敌积累经验可以",
                    "升级，升级后恢复",
                    "生命和精气，提高",
                    "能力值并激活各种",
                    "技能。人物不同提",
                    "高的能力值不同。"
            },
            {
                    "游戏中得到的宝石",
                    "，可以提高装备等",
                    "级。升级和使用武",
                    "器，在武器、盔甲",
                    "窗口进行。",
                    ""
            },
            {
                    ": 少量恢复生命",
                    "(恢复键: 7)",
                    ": 少量恢复精气",
                    "(恢复键: 9)",
                    ": 升级武器及盔甲",
                    " 时使用."
            }
    };

    /**
     * Only the first label is drawn, because the options loop in paint runs once.
     */
    private static final String[] optionLabels = {
            "1.声   音",
            "2.速   度",
    };

    private static final String[] toggleLabels = {
            "打开",
            "关闭",
    };
    static int tick;
    static int sourceIndex;

    // ===== Lifecycle =====
    public void open(int type) {
        screen = type;
        titleBox = new DirtyRegion();
        bodyBox = new DirtyRegion();
        areaWidth = MainCanvas.screenWidth;
        areaHeight = MainCanvas.screenHeight;
        // layoutMode is fixed at 1, so lineHeight is always 20 and the branch that sets 30 does
        // not run.
        layoutMode = 1;
        if (layoutMode == 1) {
            lineHeight = 20;
        } else if (layoutMode == 2) {
            lineHeight = 30;
        }
        // titleBox spans the whole screen, and the help and option boxes are centred inside it, so
        // it must be set before showMenu or showOptions runs.
        titleBox.set(0, 0, areaWidth, areaHeight);
        if (screen == 0) {
            showMenu(0);
        } else {
            showOptions(0);
        }
        needsRedraw = true;
        items = SpriteLoader.sliceSprites(MainCanvas.spriteSets);
    }

    // ===== Menu Navigation =====
    private void showMenu(int current) {
        cursor = null;
        cursor = new MenuSelector(
                current, 8, 1);
        // The box is eight lines tall, since 20 << 3 is 160. On a 176 by 208 screen, the 136-wide
        // box starts at x 20 and y 24.
        int totalHeight = lineHeight << 3;
        int startY = titleBox.y + (titleBox.height - totalHeight) / 2;
        int startX = titleBox.x + (titleBox.width - 136) / 2;
        bodyBox.set(startX, startY, 136, totalHeight);
        repaintPending = true;
    }

    // ===== Rendering =====
    public void requestRepaint(Graphics g) {
        repaintPending = true;
        paint(g);
    }

    public void paint(Graphics g) {
        if (repaintPending) {
            // The clip covers the full screen, so the background and panel repaint everything.
            g.setClip(titleBox.x, titleBox.y, titleBox.width, titleBox.height);
            MainCanvas.drawBackground(g);
            int idx = cursor.getIndex();
            if (screen == 0) {
                MainCanvas.drawPanel(g, 0, 0, areaWidth, areaHeight, 0);
                g.setColor(255, 255, 255);
                // The title goes at the top of the box, with the counter drawn at its right edge;
                // index 2, for example, shows 3/8].
                g.drawString(menuLabels[idx],
                        bodyBox.x + 10, bodyBox.y, 0);
                MainCanvas.drawNumber(g, bodyBox.x + bodyBox.width - 34 - 4,
                        bodyBox.y + 5, 1, idx + 1);
                g.drawString("/",
                        bodyBox.x + bodyBox.width - 28, bodyBox.y, 0);
                MainCanvas.drawNumber(g, bodyBox.x + bodyBox.width - 22, bodyBox.y + 5, 1, 8);
                g.drawString("]",
                        bodyBox.x + bodyBox.width - 13, bodyBox.y, 0);
                MainCanvas.drawArrow(g, bodyBox.x + 2, bodyBox.y + 5,
                        2);
                MainCanvas.drawArrow(g,
                        bodyBox.x + bodyBox.width - 5, bodyBox.y + 5, 3);

                // The item page shows item icons to the left of the text.
                int imgSpace = 0;
                if (idx == 7) {
                    imgSpace = 20;
                    int sy = lineHeight;

                    for (int i = 0; i < 3; i++) {
                        items[i]
                                .drawWithOffset(g, bodyBox.x,
                                        bodyBox.y + lineHeight + i
                                                * (lineHeight + sy),
                                        0);
                    }
                }
                // Line i is drawn one line below the title plus i lines, which is 20 to 120 px
                // down when lineHeight is 20.
                for (int i = 0; i < 6; i++) {
                    g.drawString(helpLines[idx][i],
                            bodyBox.x + imgSpace, bodyBox.y
                                    + lineHeight + i * lineHeight,
                            Graphics.TOP | Graphics.LEFT);
                }
                MainCanvas.drawSoftKeys(g, 1);
                repaintPending = false;
            } else {
                MainCanvas.drawPanel(g, bodyBox.x, bodyBox.y,
                        bodyBox.width, bodyBox.height - 15, 1);
                g.setColor(255, 255, 128);
                // The highlight sits behind row idx + 1, the same row offset used for the option
                // labels below.
                g.fillRect(bodyBox.x + indent - 1, bodyBox.y
                                + lineHeight * (idx + 1) - 1,
                        57, 18);

                for (int i = 0; i < 1; i++) {
                    // The selected row is drawn in black on the highlight and the other rows in
                    // white.
                    if (idx == i) {
                        g.setColor(0, 0, 0);
                    } else {
                        g.setColor(255, 255, 255);
                    }
                    g.drawString(optionLabels[i],
                            bodyBox.x + indent,
                            bodyBox.y + (i + 1) * lineHeight,
                            Graphics.TOP | Graphics.LEFT);
                    MainCanvas.drawArrow(g, bodyBox.x
                            + (indent << 1) + 55, bodyBox.y
                            + (i + 1) * lineHeight + 3,
                            2);
                    MainCanvas.drawArrow(g, bodyBox.x
                                    + bodyBox.width - indent - 5,
                            bodyBox.y + (i + 1) * lineHeight + 3,
                            3);
                }
                // Volume bars
                for (int i = 0; i < 5; i++) {
                    // Bar i is 4 px wide and 7 + i px tall, with its bottom fixed at 13 px below
                    // the row, so the five bars rise from left to right.
                    g.setColor(255, 255, 255);
                    g.fillRect(bodyBox.x + (indent << 1)
                            + 65 + i * 5,
                            bodyBox.y + lineHeight + 6 - i, 4,
                            7 + i);
                    // Bars below volumeLevel get two inner lines, coloured from (255,120,120) at i
                    // 0 down to (255,0,0) at i 4.
                    if (i < MainCanvas.volumeLevel) {
                        g.setColor(255,
                                120 - i * 30, 120 - i * 30);
                        MainCanvas.drawLineOrRect(g, bodyBox.x + (indent << 1)
                                        + 66 + i * 5,
                                bodyBox.y + lineHeight + 7 - i,
                                bodyBox.x + (indent << 1) + 66 + i * 5,
                                bodyBox.y + lineHeight + 11);
                        MainCanvas.drawLineOrRect(g, bodyBox.x + (indent << 1)
                                        + 67 + i * 5,
                                bodyBox.y + lineHeight + 7 - i,
                                bodyBox.x + (indent << 1) + 67 + i * 5,
                                bodyBox.y + lineHeight + 11);
                    }
                }
                MainCanvas.drawSoftKeys(g, 1);
                repaintPending = false;
            }
            needsRedraw = false;
        }
    }

    public int handleKey(int keyCode, boolean lockInput) {
        int code;
        // Digit keys still move the cursor, but they always return 1 and discard the cursor's own
        // result.
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            cursor.handleKey(keyCode);
            code = 1;
        } else {
            code = cursor.handleKey(keyCode);
        }
        if ((keyCode == -3) | (keyCode == -4) | (keyCode == Canvas.KEY_NUM1) | (keyCode == Canvas.KEY_NUM2)
                | (keyCode == Canvas.KEY_NUM3)) {
            // The volume changes only when lockInput is set and the cursor is on row 0. Keys 2 and
            // 3 pass the test above but leave the level as it is, while the level is still applied
            // and sound 13 still plays.
            if (lockInput) {
                switch (cursor.getIndex()) {
                    case 0:
                        if (keyCode == -3) {
                            // Left steps the level down and wraps 0 to 5. Right or key 1 steps it
                            // up modulo 6, so 5 wraps to 0.
                            if (MainCanvas.volumeLevel == 0) {
                                MainCanvas.volumeLevel = 5;
                            } else {
                                MainCanvas.volumeLevel = (MainCanvas.volumeLevel - 1)
                                        % 6;
                            }
                        } else if ((keyCode == -4) | (keyCode == Canvas.KEY_NUM1)) {
                            MainCanvas.volumeLevel = (MainCanvas.volumeLevel + 1)
                                    % 6;
                        }
                        MainCanvas.setVolumeLevel(
                                MainCanvas.volumeLevel);
                        // Plays only if the new level is not zero, since playSound checks for
                        // that.
                        playSound(13, false);
                        repaintPending = true;
                        break;
                    default:
                        break;
                }
            }
        }
        // Every key marks the screen for repaint, whatever the cursor returned.
        repaintPending = true;
        return code;
    }

    /**
     * After this call, open must run again before paint or handleKey, since both use the cursor
     * and boxes.
     */
    public void release() {
        cursor = null;
        titleBox = null;
        bodyBox = null;
        items = null;
    }

    // ===== Options Screen =====
    private void showOptions(int current) {
        cursor = null;
        cursor = new MenuSelector(
                current, 1);
        // With lineHeight 20 the panel is 140 by 80 px, and indent is (140 - 100) / 3 = 13.
        int panelWidth = lineHeight * 7;
        int panelHeight = lineHeight << 2;
        int startY = titleBox.y + (titleBox.height - panelHeight) / 2;
        int startX = titleBox.x + (titleBox.width - panelWidth) / 2;
        indent = (panelWidth - 100) / 3;
        bodyBox.set(startX, startY, panelWidth, panelHeight);
        repaintPending = true;
    }

    // ===== Sound =====
    public void playSound(int id, boolean loop) {
        // Level 0 skips everything, including the loop record.
        if (MainCanvas.volumeLevel != 0) {
            try {
                // Levels 1 to 5 become VolumeControl levels 20 to 100 below, and a looping sound
                // gets a loop count of 255.
                MainCanvas.stopSound();
                if (loop) {
                    MainCanvas.midiPlayers[id]
                            .setLoopCount(255);
                }
                ((VolumeControl) MainCanvas.midiPlayers[id]
                        .getControl("VolumeControl"))
                        .setLevel(
                                MainCanvas.volumeLevel
                                        * 20);
                MainCanvas.midiPlayers[id].start();
                MainCanvas.currentSoundIndex = id;
            } catch (Exception eu) {
            }
            // Any exception above is ignored. The loop record is written after the try, so it is
            // set even when starting the player threw.
            if (loop) {
                MainCanvas.lastSoundIndex = id;
                MainCanvas.soundLooping = loop;
            }
        }
    }
}
