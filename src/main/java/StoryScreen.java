/*
 * Runs the story screens shown around each stage: a scrolling story text, a title card, a stage
 * intro text, a stage label card, a portrait dialog and a stage-selection map, each one a value of
 * the state field. enter picks the first screen from the stage index and the replay flag.
 * keyPressed moves between screens, update advances the two scrolling texts on a timer, and render
 * draws the current state whenever needsRepaint is set. Text comes from bundled UTF-8 resources,
 * cut at '#' markers and '---' terminators, and dialog parsing fills per-line speaker arrays plus
 * the static id lists that decide which portraits load. The screen ends by setting
 * MainCanvas.reloadRequested and nextScene, which showMenu turns into the main menu or the game.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.control.VolumeControl;

/**
 * Most mutable state lives in instance fields. The character-id lists, charCount and the area
 * rectangle are static, so every instance shares them.
 */
public class StoryScreen extends GameScreen {

    /**
     * Current screen: 0 story text, 1 title card, 2 stage intro text, 3 stage label card, 4
     * dialog, 6 map. render and keyPressed switch on it, and update acts only on 0 and 2.
     */
    int state;
    static byte spareByte;
    /**
     * These match the state values that the show methods set, although those methods write the
     * literals. The scrolling story text uses 0, which has no constant.
     */
    static final byte MODE_CHAPTER_TITLE = 1;
    static final byte MODE_STAGE_INTRO = 2;
    static final byte MODE_STAGE_CLEAR = 3;
    static final byte MODE_DIALOG = 4;
    static final byte MODE_MAP = 6;
    static byte lastAction;
    static final byte FLAG_ON = 1;
    /**
     * Zero-based for regular stages (0 to 19 for stages 1 to 20) and 20 for the last story block.
     * Bonus stages use the map cell value itself, 21 to 24.
     */
    int stageIndex;
    /**
     * Zero-based like stageIndex: map cells up to progress + 1 count as reached.
     */
    int progress;
    /**
     * Set by enter to the group number for indices 0, 4, 8, 12, 16 and 20, and -1 for every other
     * index.
     */
    int chapterIndex;
    /**
     * Selects the dialog files, the story block for index 20 and the map cursor sprite 5 +
     * chapter.
     */
    int chapter;
    /**
     * Copied from MainCanvas on each enter. Every show method centres its frame in this rectangle.
     */
    public static int areaX;
    public static int areaY;
    public static int areaWidth;
    public static int areaHeight;
    /**
     * The box the current state draws in. render clips to it when a full redraw is not requested.
     */
    int frameX;
    int frameY;
    int frameWidth;
    int frameHeight;
    int anchorX;
    /**
     * Pixel step between text rows in drawTextLines, which also divides the box height by it to
     * count visible rows.
     */
    int lineSpacing;
    /**
     * Map cursor position in stageLayout; only moves that canMoveTo accepts change it.
     */
    int cursorCol;
    int cursorRow;
    /**
     * One-based stage number for the map: stageIndex + 1 for regular stages and the cell value for
     * bonus stages, so index 5 gives 6 and 22 stays 22. canMoveTo rewrites it as the cursor moves.
     */
    int stageNumber;
    /**
     * Makes the next render clip to the whole screen instead of the frame; render clears it after
     * drawing.
     */
    boolean needsFullRedraw;
    /**
     * When false, finishing a dialog opens the map or the index-20 story. When true, finishing a
     * dialog ends the screen and starts the game.
     */
    boolean isReplay = false;
    boolean autoAdvance;
    /**
     * Kept only to pass on to the game screen in showMenu.
     */
    PlayerState previousState;
    MainCanvas canvas;
    Sprite[] mapSprites;
    String[] storyLines;
    String[] stageLines;
    String[] extraLines;
    String lastText;
    static boolean debugEnabled;
    /**
     * render draws only while this is set. Each state branch clears it after drawing, and a branch
     * whose catch breaks early leaves it set, so the next render tries again.
     */
    boolean needsRepaint;
    /**
     * stageIndex as it was on enter. Map selection compares its group of four with the chosen
     * stage to decide whether to reload the backgrounds.
     */
    int entryStage;
    int spareCounter;
    public static final int MAX_LINES = 30;
    /**
     * Parsed dialog arrays of 30 entries each, indexed by dialog line; only the first lineCount
     * entries are filled.
     */
    public String[] speakerLines;
    public String[] speakerNames;
    /**
     * Per line, column 0 holds the left portrait id and column 1 the right one, with -1 when that
     * side has no speaker.
     */
    public int[][] speakerSprites;
    /**
     * parseDialog appends at this index, so it must be 0 before each parse, as showDialog ensures.
     */
    public int lineCount;
    public int spareIndex;
    int unusedOffset;
    public int[] rightSpeakerIds;
    public int[] leftSpeakerIds;
    /**
     * The distinct portrait ids of the current dialog, sorted, in an array sized by charCount
     * whose tail past uniqueCharCount stays 0. sortedCharIds is the trimmed copy passed to the
     * sprite loader.
     */
    public static int[] allCharIds;
    public static int[] sortedCharIds;
    /**
     * Raised by every successful name lookup, repeats included, so it is never smaller than the
     * number of distinct ids collectCharIds stores.
     */
    public static int charCount;
    public static int uniqueCharCount;
    /**
     * The current dialog line wrapped to the box width; two of its rows show at a time, starting
     * at dialogScroll.
     */
    public String[] dialogText;
    public int dialogLine = 0;
    boolean spareFlag;
    int textStartX;
    int spareTextY;
    // Map grid: 1-20 regular stages, 21-24 bonus stages, 25 and 26 are scenery tiles
    int[][] stageLayout = {{0, 0, 0, 0, 0, 0, 0}, {0, 1, 2, 3, 4, 21, 26}, {0, 25, 25, 0, 5, 25, 25}, {0, 22, 8, 7, 6, 0, 25}, {0, 25, 9, 0, 25, 25, 26}, {0, 26, 10, 11, 12, 0, 0}, {0, 25, 25, 0, 13, 23, 26}, {0, 24, 16, 15, 14, 0, 25}, {0, 25, 17, 0, 25, 26, 26}, {0, 26, 18, 19, 20, 0, 0}, {0, 0, 0, 0, 0, 0, 0}};
    int hintX;
    int hintY;
    /**
     * Indexed on the map by (stageNumber - 1) / 4, one entry per group of four stages.
     */
    private String[] areaNames = {"\u6885\u4e4b\u5c4b\u6751", "\u5149\u4e4b\u68ee\u6797", "\u9ed1\u65e5\u57ce", "\u9ed1\u6697\u68ee\u6797", "\u77e2\u9505\u795e\u6bbf"};
    /**
     * Indexed on the map by stageNumber - 1 for regular stages.
     */
    private String[] mapLabels = {"\u6885\u4e4b\u5c4b\u6751", "\u6751\u5165\u53e3", "\u6885\u4e4b\u5c4b\u9644\u8fd1", "\u6708\u9759\u5927\u9053", "\u68ee\u6797\u5165\u53e3", "\u5927\u6811\u6811\u6869", "\u5ca9\u77f3\u659c\u5761", "\u9ece\u660e\u4e4b\u8def", "\u9ed1\u65e5\u57ce\u95e8", "\u9ed1\u65e5\u57ce\u5ead\u56ed", "\u5175\u5668\u5e93", "\u9ed1\u65e5\u57ce\u91cc\u8fb9", "\u9ed1\u6697\u68ee\u6797\u5c71\u8109", "\u9ed1\u6697\u5c71\u8c37", "\u4ea1\u5b50\u7684\u5893\u5730", "\u4ea4\u53c9\u8def", "\u795e\u6bbf\u5165\u53e3", "\u796d\u575b\u4e4b\u5c4b", "\u5c38\u4f53\u7814\u7a76\u5ba4", "\u79d8\u5bc6\u5730\u4e0b\u5ba4", "\u5956\u52b1\u5173\u5361"};
    final boolean enabledAtStart;
    int partNumber;
    /**
     * Timer period for update: 500 for the story text and 800 for the stage intro. elapsedTime
     * adds up MainCanvas.frameDelta against it.
     */
    int autoAdvanceDelay;
    int elapsedTime;
    /**
     * Toggled on each timer tick while text scrolls. scrollIndex advances only on ticks where it
     * was already true, so a new row appears every two ticks.
     */
    public boolean textBlink;
    /**
     * Index of the newest visible row in drawTextLines.
     */
    int scrollIndex;
    /**
     * Counts the timer ticks after the last row is shown; the fifth tick moves on.
     */
    int pageCount;
    /**
     * Left-side names. lookupCharacterA returns position + 12, so these ids run 12 to 19 and never
     * clash with table B's ids, 0 to 11.
     */
    private static final String[] characterNamesA = {"\u5c0f\u91ce", "\u9f99\u9a6c", "\u6e05\u53f8", "\u548c\u6c5f", "\u6751\u4eba", "\u9b3c\u5175", "\u5b97\u9b3c", "\u4fee\u7f57\u5b97\u9b3c"};
    private static final String[] characterNamesB = {"\u9f99\u9a6c", "\u6e05\u53f8", "\u548c\u6c5f", "\u4f50\u85e4", "\u4e00\u5200\u658b", "\u6b66\u58eb\u4e00", "\u6b66\u58eb\u4e8c", "\u5b97\u4e5f", "\u6c34\u6811", "\u4f50\u4f50\u6728", "\u5fcd\u8005", "\u9b3c\u5175"};
    /**
     * Indexed by stageIndex / 4 on the title card. Its five entries cover indices 0 to 19.
     */
    private String[] chapterTitles = {"\u60b2\u5267\u7684\u5f00\u59cb", "\u9634\u8c0b\u4e0e\u771f\u5b9e", "\u6551\u4eba", "\u9003\u8dd1", "\u51b3\u6218"};
    /**
     * Indexed by stageIndex on the stage label card for regular stages.
     */
    private String[] stageNames = {"\u7ed1    \u67b6", "\u51b3    \u5fc3", "\u6b3a    \u9a97", "\u5077    \u88ad", "\u5251    \u5723", "\u795e\u79d8\u5973\u4eba", "\u88ad    \u51fb", "\u79d8    \u5bc6", "\u653b    \u51fb", "\u9677    \u9631", "\u5c38    \u4f53", "\u518d    \u89c1", "\u9003    \u907f", "\u5371    \u673a", "\u89e3    \u6551", "\u5f3a    \u654c", "\u727a \u7272 \u54c1", "\u963b    \u6b62", "\u727a    \u7272", "\u62a5    \u5e94"};
    int menuCursor;
    int dialogScroll;
    boolean spareFlagC;
    boolean ready;
    int spareCountF;
    Sprite[] sprites;
    boolean imagesLoaded;
    /**
     * Loaded per group of four stages. Entry 0 is drawn behind the stage cards and the dialog, and
     * showMenu hands the array to the game screen.
     */
    Image[] backgroundImages;
    /**
     * Read by showMenu: 0 leads to the main menu, 1 to the game.
     */
    int nextScene;
    static int spareStatic;
    static final int ACTION_NEXT = 1;
    static final int ACTION_BACK = 2;

    /**
     * Only sets defaults. enter must run before any drawing, because it sets canvas, the area
     * rectangle and the stage fields.
     */
    public StoryScreen() {
        this.enabledAtStart = true;
        this.textBlink = false;
        this.scrollIndex = 0;
        this.pageCount = 0;
        this.menuCursor = 0;
        this.ready = true;
    }

    /**
     * Runs each time the screen is shown. Stage 0 opens with the story and marks the run as a
     * replay; a replay on any other stage opens the map, and otherwise a regular stage opens its
     * end dialog. Exceptions are swallowed, so the screen keeps whatever state it had reached.
     */
    public void enter(MainCanvas canvas, int stage, int progressValue, PlayerState previous, int chapterNumber, boolean replay) {
        try {
            this.canvas = canvas;
            if (1 == 1) {
                this.lineSpacing = 20;
            } else if (1 == 2) {
                this.lineSpacing = 25;
            }
            super.visible = true;
            this.stageIndex = stage;
            this.entryStage = this.stageIndex;
            this.progress = progressValue;
            // Bonus indices already match their cell values; regular indices are shifted to
            // one-based, so index 19 becomes 20.
            if (this.stageIndex > 20) {
                this.stageNumber = this.stageIndex;
            } else {
                this.stageNumber = this.stageIndex + 1;
            }
            this.chapter = chapterNumber;
            switch (this.stageIndex) {
                case 0:
                    this.chapterIndex = 0;
                    break;
                case 4:
                    this.chapterIndex = 1;
                    break;
                case 8:
                    this.chapterIndex = 2;
                    break;
                case 12:
                    this.chapterIndex = 3;
                    break;
                case 16:
                    this.chapterIndex = 4;
                    break;
                case 20:
                    this.chapterIndex = 5;
                    break;
                default:
                    this.chapterIndex = -1;
                    break;
            }
            MainCanvas.setInputMode(0);
            areaX = MainCanvas.originX;
            areaY = MainCanvas.originY;
            areaWidth = MainCanvas.clipWidth;
            areaHeight = MainCanvas.clipHeight;
            this.anchorX = MainCanvas.centerX;
            if (previous != null) {
                this.previousState = previous;
            } else {
                this.previousState = null;
            }
            // Stage 0 has no stage before it, so there is no end dialog. Setting isReplay makes
            // the start dialog that follows lead straight into the game.
            if (this.stageIndex == 0) {
                beginStage();
                this.isReplay = true;
                return;
            }
            this.scrollIndex = 0;
            this.isReplay = replay;
            // A replay skips the end dialog and opens the map on the current stage.
            if (this.isReplay) {
                showMap();
                return;
            }
            // Indices up to 20 show the end dialog (type 0) first.
            if (this.stageIndex <= 20) {
                showDialog(0);
            }
        } catch (Exception exc) {
        }
    }

    /**
     * Picks the first card after a stage is chosen. Indices 0, 4, 8, 12, 16 and 20 open with the
     * story text; any other index, bonus stages included, goes straight to the label card. For
     * example, 8 gives the story, while 9 and 22 give the label card.
     */
    public void beginStage() {
        try {
            if (this.stageIndex % 4 == 0 && this.stageIndex < 21) {
                showStoryIntro();
            } else {
                showStageClear();
            }
        } catch (Exception exc) {
        }
    }

    /**
     * Cuts this stage's block out of /story.txt: from the line after the '#' marker to two
     * characters before the next '---'. The marker is stageIndex + 1, e.g. '#5' for index 4,
     * except that index 20 adds chapter, so chapter 1 reads '#22'. The block is wrapped to the
     * area width minus 8, which leaves the same 4-pixel margin that textStartX uses.
     */
    public void loadStory() {
        System.out.println("get Story");
        Midlet.logMemory(0);
        String text = readResourceText("/story.txt");
        Midlet.logMemory(0);
        int indexOf;
        if (this.stageIndex == 20) {
            indexOf = text.indexOf("#" + (this.stageIndex + 1 + this.chapter));
        } else {
            indexOf = text.indexOf("#" + (this.stageIndex + 1));
        }
        int start = text.indexOf("\n", indexOf) + 1;
        // indexOf takes the first '---' after the marker, so each block must be closed before the
        // next marker begins.
        int end = text.indexOf("---", indexOf);
        end -= 2;
        this.storyLines = MainCanvas.wrapText(text.substring(start, end), areaWidth - 8, 2);
        System.gc();
    }

    /**
     * Cuts the stage intro block out of /stage.txt the same way loadStory does, always using
     * marker stageIndex + 1.
     */
    public void loadStage() {
        String text;
        int indexOf = (text = readResourceText("/stage.txt")).indexOf("#" + (this.stageIndex + 1));
        int start = text.indexOf("\n", indexOf) + 1;
        int end = text.indexOf("---", indexOf);
        end -= 2;
        this.stageLines = MainCanvas.wrapText(text.substring(start, end), areaWidth - 8, 2);
        System.gc();
    }

    /**
     * Reads the start dialog file (type 1) or the end dialog file (type 0) for the chapter and
     * part; chapter 2, part 3 gives '/2_start3.txt'. Start files use marker stageIndex + 1 for
     * regular stages and stageIndex for bonus stages, and end files use stageIndex. Any exception,
     * including one during parsing, is swallowed and leaves lineCount at the number of lines
     * parsed so far.
     */
    public void loadDialog(int type) {
        String text = null;
        try {
            if (type == 1) {
                Midlet.logMemory(101);
                text = readResourceText("/" + this.chapter + "_start" + this.partNumber + ".txt");
                System.out.println("Get Dialog " + this.chapter + "_Start" + this.partNumber + ".txt");
                Midlet.logMemory(101);
            } else if (type == 0) {
                text = readResourceText("/" + this.chapter + "_end" + this.partNumber + ".txt");
                System.out.println("get end======" + this.chapter + "_end" + this.partNumber);
            }
            int index = 0;
            if (type == 1) {
                if (this.stageIndex > 20) {
                    index = text.indexOf("#" + this.stageIndex);
                } else {
                    index = text.indexOf("#" + (this.stageIndex + 1));
                }
                System.out.println("stroy getDlg stage : " + this.stageIndex + 1);
            } else if (type == 0) {
                index = text.indexOf("#" + this.stageIndex);
                System.out.println("ENDLG : " + index + "=====#" + this.stageIndex);
            }
            int start = text.indexOf("\n", index) + 1;
            System.out.println("START INdex: " + start);
            int end = text.indexOf("---", index);
            System.out.println("END INdex: " + end);
            // The block runs right up to '---', so its last line keeps the newline that
            // parseDialog needs to end it.
            String block = text.substring(start, end);
            try {
                System.gc();
                parseDialog(block);
                Midlet.logMemory(111);
                System.gc();
            } catch (Exception exc) {
            }
        } catch (Exception exc) {
        }
    }

    /**
     * Splits the block into lines. A line may start with '(s,NAME)', where s is 0 or 1; this sets
     * the speaking side for that line and the lines after it. A '[NAME]' right after the ')' names
     * the speaker on that side. Left ids always come from table A and right ids from table B,
     * whichever side is speaking. Every line must end in a newline, and more than 30 lines throws.
     * Afterwards the id list is built and the first line is wrapped.
     */
    public void parseDialog(String text) {
        this.speakerLines = null;
        this.speakerNames = null;
        this.speakerSprites = null;
        this.rightSpeakerIds = null;
        this.leftSpeakerIds = null;
        // Fresh arrays mean no ids are left over from an earlier dialog.
        this.speakerLines = new String[30];
        this.speakerNames = new String[30];
        this.speakerSprites = new int[30][2];
        this.rightSpeakerIds = new int[30];
        this.leftSpeakerIds = new int[30];
        int pos = 0;
        int pos2 = 0;
        int side = 0;
        while (pos < text.length() - 1) {
            // The assignment inside the call moves pos to the line's newline, and pos++ below
            // steps past it.
            this.speakerLines[this.lineCount] = text.substring(pos, pos = text.indexOf("\n", pos)).trim();
            // pos2 walks the same line starts as pos, and the start offset is computed before pos2
            // is reassigned. The shown text begins at the line's first '[', so the bracketed name
            // is part of what the dialog box displays.
            this.speakerNames[this.lineCount] = text.substring(pos2 + this.speakerLines[this.lineCount].indexOf("["), pos2 = text.indexOf("\n", pos2)).trim();
            if (this.speakerLines[this.lineCount].charAt(0) == '(') {
                // The side is the number between '(' and the first ','.
                side = Integer.parseInt(this.speakerLines[this.lineCount].substring(1, this.speakerLines[this.lineCount].indexOf(",")));
            }
            // Without parentheses, indexOf(')') is -1, so this tests the first character. A line
            // that opens with '[' names a speaker on the side carried over from an earlier line.
            if (this.speakerLines[this.lineCount].charAt(this.speakerLines[this.lineCount].indexOf(")") + 1) == '[') {
                this.speakerSprites[this.lineCount][side] = parseSpeakerId(this.speakerLines[this.lineCount], this.speakerLines[this.lineCount].indexOf("[") + 1, side);
            } else {
                this.speakerSprites[this.lineCount][side] = -1;
            }
            if (this.speakerLines[this.lineCount].charAt(0) == '(') {
                // The other column is filled from the name inside the parentheses; a line without
                // them leaves it -1. The side must
                // be 0 or 1: Math.abs(side - 1) turns 0 into 1 and 1 into 0.
                this.speakerSprites[this.lineCount][Math.abs(side - 1)] = parseSpeakerSide(this.speakerLines[this.lineCount], side);
            } else {
                this.speakerSprites[this.lineCount][Math.abs(side - 1)] = -1;
            }
            this.leftSpeakerIds[this.lineCount] = this.speakerSprites[this.lineCount][0];
            this.rightSpeakerIds[this.lineCount] = this.speakerSprites[this.lineCount][1];
            pos++;
            pos2++;
            this.lineCount++;
        }
        // collectCharIds sizes its array from charCount, which the lookups above have just raised.
        collectCharIds();
        loadDialogText();
        System.gc();
    }

    public void collectCharIds() {
        System.out.println("getAllCahr...........");
        allCharIds = null;
        sortedCharIds = null;
        allCharIds = new int[charCount];
        int count = 0;
        if (this.leftSpeakerIds[0] != -1 && this.rightSpeakerIds[0] == -1) {
            allCharIds[0] = this.leftSpeakerIds[0];
            count++;
        } else if (this.rightSpeakerIds[0] != -1 && this.leftSpeakerIds[0] == -1) {
            allCharIds[0] = this.rightSpeakerIds[0];
            count++;
        } else if (this.leftSpeakerIds[0] != -1 && this.rightSpeakerIds[0] != -1) {
            allCharIds[0] = this.leftSpeakerIds[0];
            allCharIds[1] = this.rightSpeakerIds[0];
            count += 2;
        }
        System.out.println("cnt....." + count);
        for (int line = 1; line < this.lineCount; line++) {
            // found stays 1 while the list is empty, so the first id is added. Otherwise the inner
            // loop leaves it 0 only when it finds a match.
            int found = 1;
            if (this.leftSpeakerIds[line] != -1) {
                for (int idx = 0; idx < count; idx++) {
                    if (allCharIds[idx] == this.leftSpeakerIds[line]) {
                        found = 0;
                        break;
                    }
                    found = 1;
                }
                if (found != 0) {
                    allCharIds[count++] = this.leftSpeakerIds[line];
                }
            }
            if (this.rightSpeakerIds[line] != -1) {
                for (int idx = 0; idx < count; idx++) {
                    if (allCharIds[idx] == this.rightSpeakerIds[line]) {
                        found = 0;
                        break;
                    }
                    found = 1;
                }
                if (found != 0) {
                    allCharIds[count++] = this.rightSpeakerIds[line];
                }
            }
        }
        uniqueCharCount = count;
        // An exchange sort over the filled part only, so the zero tail is never sorted in and
        // allCharIds matches sortedCharIds position by position.
        for (int outer = 0; outer < count; outer++) {
            for (int inner = outer + 1; inner < count; inner++) {
                if (allCharIds[outer] > allCharIds[inner]) {
                    int tmp = allCharIds[outer];
                    allCharIds[outer] = allCharIds[inner];
                    allCharIds[inner] = tmp;
                }
            }
        }
        sortedCharIds = new int[count];
        for (int idx = 0; idx < count; idx++) {
            sortedCharIds[idx] = allCharIds[idx];
        }
    }

    /**
     * Wraps the shown text of dialogLine to the area width minus 10. It runs after a parse and
     * each time the dialog moves to a new line.
     */
    public void loadDialogText() {
        this.dialogText = MainCanvas.wrapText(this.speakerNames[this.dialogLine], areaWidth - 10, 2);
    }

    /**
     * Reads the name between start and the first ']'. It looks the name up in table A for mode 0
     * (left) or table B for mode 1 (right), returning -1 when the name is unknown.
     */
    public static int parseSpeakerId(String text, int start, int mode) {
        String name = text.substring(start, text.indexOf("]"));
        int id;
        if (mode == 0) {
            id = lookupCharacterA(name);
        } else {
            id = lookupCharacterB(name);
        }
        return id;
    }

    /**
     * Reads the name from index 3, just past '(s,' with a one-digit side, up to ')'. It uses the
     * opposite table from parseSpeakerId because this name fills the other column; '(0,X)' looks X
     * up in table B for the right column.
     */
    public static int parseSpeakerSide(String text, int mode) {
        String name = text.substring(3, text.indexOf(")"));
        int id;
        if (mode == 0) {
            id = lookupCharacterB(name);
        } else {
            id = lookupCharacterA(name);
        }
        return id;
    }

    /**
     * A hit raises the static charCount and returns the position plus 12, so the third name gives
     * 14. A miss returns -1 and leaves the count unchanged.
     */
    public static int lookupCharacterA(String name) {
        for (int idx = 0; idx < characterNamesA.length; idx++) {
            if (name.equals(characterNamesA[idx])) {
                charCount++;
                return idx + 12;
            }
        }
        return -1;
    }

    /**
     * Works like the table A lookup but returns the plain position, 0 to 11.
     */
    public static int lookupCharacterB(String name) {
        for (int idx = 0; idx < characterNamesB.length; idx++) {
            if (name.equals(characterNamesB[idx])) {
                charCount++;
                return idx;
            }
        }
        return -1;
    }

    /**
     * Shows the title card in a 68 by 50 box centred in the area; an area 176 wide at x 0 gives
     * frameX 54.
     */
    public void showChapterTitle() {
        this.state = 1;
        this.frameWidth = 68;
        this.frameHeight = 50;
        this.frameY = areaY + ((areaHeight - this.frameHeight) / 2);
        this.frameX = areaX + ((areaWidth - this.frameWidth) / 2);
        this.needsFullRedraw = true;
        this.needsRepaint = true;
    }

    /**
     * Loads the story block and starts it scrolling from its first row. The frame equals the area,
     * so both centring terms come to zero.
     */
    public void showStoryIntro() {
        try {
            loadStory();
            this.state = 0;
            this.scrollIndex = 0;
            this.autoAdvanceDelay = 500;
            this.elapsedTime = 0;
            this.pageCount = 0;
            this.frameWidth = areaWidth;
            this.frameHeight = areaHeight;
            this.frameY = areaY + ((areaHeight - this.frameHeight) / 2);
            this.frameX = areaX + ((areaWidth - this.frameWidth) / 2);
            this.textStartX = areaX + 4;
            this.needsFullRedraw = true;
            this.needsRepaint = true;
        } catch (Exception exc) {
        }
    }

    /**
     * The label card fills the area and waits for a key, which starts a dialog.
     */
    public void showStageClear() {
        this.state = 3;
        this.frameWidth = areaWidth;
        this.frameHeight = areaHeight;
        this.frameY = areaY + ((areaHeight - this.frameHeight) / 2);
        this.frameX = areaX + ((areaWidth - this.frameWidth) / 2);
        this.needsFullRedraw = true;
        this.needsRepaint = true;
    }

    /**
     * Scrolls like the story, but with an 800 delay and a text box 60 pixels shorter, which leaves
     * room for the background picture above it.
     */
    public void showStageIntro() {
        loadStage();
        this.state = 2;
        this.scrollIndex = 0;
        this.autoAdvanceDelay = 800;
        this.elapsedTime = 0;
        this.pageCount = 0;
        this.frameWidth = areaWidth;
        this.frameHeight = areaHeight;
        this.frameY = areaY + ((areaHeight - this.frameHeight) / 2);
        this.frameX = areaX + ((areaWidth - this.frameWidth) / 2);
        this.textStartX = areaX + 4;
        this.needsFullRedraw = true;
        this.needsRepaint = true;
    }

    /**
     * Starts looping music 2 and puts the cursor on the cell that holds stageNumber. Rows 1 to 9
     * and columns 1 to 5 contain every stage number from 1 to 24, each once, so at most one cell
     * matches. With no match, the cursor keeps its old position.
     */
    public void showMap() {
        playSound(2, true);
        for (int row = 1; row < 10; row++) {
            for (int col = 1; col < 6; col++) {
                if (this.stageNumber == this.stageLayout[row][col]) {
                    this.cursorCol = col;
                    this.cursorRow = row;
                    break;
                }
            }
        }
        loadMapSprites();
        this.state = 6;
        this.frameWidth = 147;
        this.frameHeight = 108;
        this.frameY = areaY + ((areaHeight - this.frameHeight) / 2);
        this.frameX = areaX + ((areaWidth - this.frameWidth) / 2);
        this.needsFullRedraw = true;
        this.needsRepaint = true;
    }

    /**
     * Type 1 is the start dialog before a stage, and type 0 is the end dialog after one. The part
     * number picks which file of the chapter holds the stage: type 1 at index 7 uses part 3, and
     * type 0 at index 7 uses part 2. Old portraits are released before the new ones load, and only
     * start dialogs report loading steps 3, 6 and 7.
     */
    public void showDialog(int type) {
        try {
            this.dialogLine = 0;
            this.dialogScroll = 0;
            this.scrollIndex = 0;
            if (type == 0) {
                if (this.stageIndex <= 6) {
                    this.partNumber = 1;
                } else if (this.stageIndex <= 12) {
                    this.partNumber = 2;
                } else if (this.stageIndex <= 17) {
                    this.partNumber = 3;
                } else if (this.stageIndex <= 20) {
                    this.partNumber = 4;
                }
            } else if (type == 1) {
                if (this.stageIndex < 2) {
                    this.partNumber = 1;
                } else if (this.stageIndex < 6) {
                    this.partNumber = 2;
                } else if (this.stageIndex < 11) {
                    this.partNumber = 3;
                } else if (this.stageIndex < 15) {
                    this.partNumber = 4;
                } else if (this.stageIndex < 19) {
                    this.partNumber = 5;
                } else if (this.stageIndex < 25) {
                    this.partNumber = 6;
                }
            }
            // parseDialog appends at lineCount, so it is zeroed before the file is read.
            this.lineCount = 0;
            loadDialog(type);
            if (type == 1) {
                this.canvas.showLoadingStep(3);
            }
            if (this.sprites != null) {
                SpriteLoader.releaseSprites(this.sprites);
            }
            try {
                System.out.println("midp excepton..chk....8");
                loadDialogSprites();
            } catch (Exception exc) {
            }
            if (type == 1) {
                this.canvas.showLoadingStep(6);
            }
            this.state = 4;
            this.frameWidth = areaWidth;
            this.frameHeight = areaHeight;
            this.frameY = areaY + ((areaHeight - this.frameHeight) / 2);
            this.frameX = areaX + ((areaWidth - this.frameWidth) / 2);
            this.needsFullRedraw = true;
            this.needsRepaint = true;
            if (type == 1) {
                this.canvas.showLoadingStep(7);
            }
            playSound(3, true);
        } catch (Exception exc) {
        }
    }

    /**
     * Adds MainCanvas.frameDelta to elapsedTime until it reaches autoAdvanceDelay, then resets it
     * and returns true once. With a delay of 500 and a delta of 100, the first five calls return
     * false and the sixth returns true. A single delta larger than the delay returns true at once,
     * and a delay of 0 always returns true.
     */
    public boolean isTimerElapsed() {
        if (this.autoAdvanceDelay != 0) {
            if (MainCanvas.frameDelta <= this.autoAdvanceDelay && this.elapsedTime < this.autoAdvanceDelay) {
                this.elapsedTime += MainCanvas.frameDelta;
                return false;
            }
            this.elapsedTime = 0;
            return true;
        }
        return true;
    }

    /**
     * A system repaint always redraws the whole screen.
     */
    public void paint(Graphics graphics) {
        this.needsRepaint = true;
        this.needsFullRedraw = true;
        render(graphics);
    }

    /**
     * Acts once per timer tick. In states 0 and 2 it reveals one more row every two ticks. Five
     * ticks after the last row, the story moves to the title card (or, at index 20, ends the
     * screen toward the main menu), and the stage intro moves to the label card. Other states
     * change only on keys.
     */
    public void update() {
        try {
            if (isTimerElapsed()) {
                switch (this.state) {
                    case 0:
                        if (this.scrollIndex < this.storyLines.length - 1) {
                            if (this.textBlink) {
                                this.scrollIndex++;
                            }
                            this.textBlink = !this.textBlink;
                            this.needsRepaint = true;
                            return;
                        }
                        this.pageCount++;
                        if (this.pageCount == 5) {
                            // chapterTitles has no entry for 20 / 4, so index 20 ends the screen
                            // instead of showing a title.
                            if (this.stageIndex != 20) {
                                showChapterTitle();
                                return;
                            }
                            MainCanvas.reloadRequested = true;
                            this.nextScene = 0;
                            return;
                        }
                        break;
                    case 2:
                        if (this.scrollIndex < this.stageLines.length - 1) {
                            if (this.textBlink) {
                                this.scrollIndex++;
                            }
                            this.textBlink = !this.textBlink;
                            this.needsRepaint = true;
                            return;
                        }
                        this.pageCount++;
                        if (this.pageCount == 5) {
                            showStageClear();
                            return;
                        }
                        break;
                }
            }
        } catch (Exception exc) {
        }
    }

    /**
     * The clip covers the whole screen on a full redraw and the frame otherwise. The clipped area
     * is cleared to black before the state's content is drawn.
     */
    public void render(Graphics graphics) {
        if (this.needsRepaint) {
            if (this.needsFullRedraw) {
                graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            } else {
                graphics.setClip(this.frameX, this.frameY, this.frameWidth, this.frameHeight);
            }
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            switch (this.state) {
                case 0:
                    // The newest row sits 30 pixels above the box bottom, and rows may fill the
                    // box height less 26.
                    drawTextLines(graphics, this.textStartX, (this.frameY + this.frameHeight) - 30, this.frameHeight - 26, this.storyLines);
                    MainCanvas.drawSoftKeys(graphics, 5);
                    this.needsRepaint = false;
                    break;
                case 1:
                    try {
                        graphics.setColor(47, 58, 165);
                        // The group number is drawn twice, one pixel apart, first dark and then
                        // light, which gives it a shadow; index 8 gives 3.
                        graphics.drawString(Integer.toString((this.stageIndex / 4) + 1), this.frameX + 30, this.frameY - 9, 0);
                        graphics.setColor(207, 209, 228);
                        graphics.drawString(Integer.toString((this.stageIndex / 4) + 1), this.frameX + 29, this.frameY - 10, 0);
                        graphics.setColor(255, 255, 255);
                        graphics.drawString("\u7b2c", this.frameX, this.frameY - 10, 0);
                        graphics.drawString("\u5e55", (this.frameX + this.frameWidth) - 14, this.frameY - 10, 0);
                        // Only indices 0 to 19 reach this card, because update and keyPressed skip
                        // it for index 20, so stageIndex / 4 stays within the five titles.
                        graphics.drawString(this.chapterTitles[this.stageIndex / 4], areaWidth / 2, this.frameY + 20, Graphics.TOP | Graphics.HCENTER);
                        MainCanvas.drawSoftKeys(graphics, 0);
                        this.needsRepaint = false;
                        break;
                    } catch (Exception exc) {
                        break;
                    }
                case 2:
                case 3:
                    try {
                        // The picture is clipped to the top 72 pixels of the frame, and then the
                        // full frame clip is restored for the text.
                        graphics.setClip(this.frameX, this.frameY, this.frameWidth, 72);
                        graphics.drawImage(this.backgroundImages[0], this.anchorX - 88, this.frameY + 5, Graphics.TOP | Graphics.LEFT);
                        graphics.setClip(this.frameX, this.frameY, this.frameWidth, this.frameHeight);
                        if (this.state == 2) {
                            drawTextLines(graphics, this.textStartX, (this.frameY + this.frameHeight) - 30, this.frameHeight - 86, this.stageLines);
                            MainCanvas.drawSoftKeys(graphics, 5);
                        } else if (this.state == 3) {
                            graphics.setColor(255, 255, 255);
                            // Bonus stages show a fixed label. Regular ones show the group and the
                            // stage within it (index 9 gives ' 3-2') plus the stage name.
                            if (this.stageIndex > 20) {
                                graphics.drawString("\u5956\u52b1\u5173\u5361", (areaWidth / 2) - 35, (this.frameY + areaHeight) / 2, 0);
                            } else {
                                graphics.drawString("\u5173\u5361", (areaWidth / 2) - 40, (this.frameY + areaHeight) / 2, 0);
                                graphics.drawString(" " + ((this.stageIndex / 4) + 1) + "-" + ((this.stageIndex % 4) + 1), (areaWidth / 2) + 10, (this.frameY + areaHeight) / 2, 0);
                                graphics.drawString(this.stageNames[this.stageIndex], areaWidth / 2, ((this.frameY + areaHeight) / 2) + 30, Graphics.TOP | Graphics.HCENTER);
                            }
                            MainCanvas.drawSoftKeys(graphics, 0);
                        }
                        this.needsRepaint = false;
                        break;
                    } catch (Exception exc) {
                        break;
                    }
                case 4:
                    // The dialog panel is 55 pixels high at the frame bottom, with the picture
                    // above it. Portraits stand on the panel's top edge at the left and right, and
                    // text rows sit 18 pixels apart.
                    MainCanvas.drawButton(graphics, this.frameX, (this.frameY + this.frameHeight) - 55, this.frameWidth, 55, 2);
                    graphics.drawImage(this.backgroundImages[0], this.anchorX - 88, this.frameY + 20, Graphics.TOP | Graphics.LEFT);
                    graphics.setColor(255, 255, 255);
                    int spriteIdx = 0;
                    try {
                        if (this.speakerSprites[this.dialogLine][0] != -1) {
                            int slot;
                            // findSpriteIndex turns the id into its position in sprites; an id it
                            // cannot find falls back to position 0.
                            spriteIdx = slot = findSpriteIndex(this.speakerSprites[this.dialogLine][0]);
                            this.sprites[slot].draw(graphics, areaX + 5, (this.frameY + this.frameHeight) - 55);
                        }
                        if (this.speakerSprites[this.dialogLine][1] != -1) {
                            int slot;
                            spriteIdx = slot = findSpriteIndex(this.speakerSprites[this.dialogLine][1]);
                            this.sprites[slot].drawTopRight(graphics, (areaX + areaWidth) - 5, (this.frameY + this.frameHeight) - 55);
                        }
                    } catch (Exception exc) {
                        System.out.println("dialog..exception2: " + exc + "sprChar[" + spriteIdx + "]");
                    }
                    try {
                        // Shows at most two wrapped rows, starting at dialogScroll.
                        for (int line = this.dialogScroll; line < this.dialogText.length && line < this.dialogScroll + 2; line++) {
                            graphics.drawString(this.dialogText[line], this.frameX + 6, ((this.frameY + this.frameHeight) - 44) + ((line - this.dialogScroll) * 18), Graphics.TOP | Graphics.LEFT);
                        }
                        MainCanvas.drawSoftKeys(graphics, 4);
                    } catch (Exception exc) {
                        System.out.println("dialog..exception3: " + exc);
                    }
                    this.needsRepaint = false;
                    break;
                case 6:
                    try {
                        graphics.setColor(0, 0, 0);
                        graphics.setClip(areaX, areaY, areaWidth, areaHeight);
                        graphics.fillRect(areaX, areaY, areaWidth, areaHeight);
                        // Bonus stages widen the title band by 15 pixels on each side.
                        int offset = 0;
                        if (this.stageNumber > 20) {
                            offset = 15;
                        }
                        for (int lineIdx = 0; lineIdx < 19; lineIdx++) {
                            // Nineteen one-pixel lines, their blue falling from 255 to 75, form
                            // the title band.
                            graphics.setColor(255, 255, 255 - (lineIdx * 10));
                            graphics.drawLine(((areaWidth / 2) - 54) - offset, areaY + 10 + lineIdx, (areaWidth / 2) + 16 + offset, areaY + 10 + lineIdx);
                        }
                        int baseX = this.frameX - 20;
                        int baseY = this.frameY - 10;
                        for (int row = 1; row < 10; row++) {
                            for (int col = 1; col < 7; col++) {
                                // Cells sit 17 pixels apart within a row, and each row shifts 5
                                // pixels right and 12 down; row 2, column 3 lands at baseX + 61,
                                // baseY + 24. The reached overlay goes only on stages 1 to 20 up
                                // to progress + 1, and the bonus overlay goes on cells 21 to 24
                                // whatever the progress.
                                this.mapSprites[0].drawWithOffset(graphics, baseX + (col * 17) + (row * 5), baseY + (row * 12), 0);
                                if (this.stageLayout[row][col] > 0 && this.stageLayout[row][col] < 21 && this.progress + 1 >= this.stageLayout[row][col]) {
                                    this.mapSprites[1].drawWithOffset(graphics, baseX + (col * 17) + (row * 5), baseY + (row * 12), 0);
                                }
                                if (this.stageLayout[row][col] > 20 && this.stageLayout[row][col] < 25) {
                                    this.mapSprites[2].drawWithOffset(graphics, baseX + (col * 17) + (row * 5), baseY + (row * 12), 0);
                                }
                                if (this.stageLayout[row][col] == 25) {
                                    this.mapSprites[3].drawWithOffset(graphics, baseX + (col * 17) + (row * 5) + 3, baseY + (row * 12) - 3, 0);
                                }
                                if (this.stageLayout[row][col] == 26) {
                                    this.mapSprites[4].drawWithOffset(graphics, baseX + (col * 17) + (row * 5) + 4, baseY + (row * 12) - 9, 0);
                                }
                            }
                        }
                        // The cursor sprite depends on chapter and floats 15 pixels above its
                        // cell.
                        this.mapSprites[5 + this.chapter].drawWithOffset(graphics, baseX + (this.cursorCol * 17) + (this.cursorRow * 5), baseY + (this.cursorRow * 12) - 15, 0);
                        graphics.setColor(0, 0, 0);
                        if (this.stageNumber > 20) {
                            graphics.drawString("\u7d20\u76cf\u9e23\u5c0a\u4e4b\u754c", ((areaWidth / 2) - 50) - offset, (areaY + 14) - 2, 0);
                            break;
                        } else {
                            // Regular stages show the area name for their group, then the group
                            // and stage within it, then the place label; stageNumber 6 gives area
                            // 1, '2-2' and label 5.
                            graphics.drawString(this.areaNames[(this.stageNumber - 1) / 4], (areaWidth / 2) - 50, areaY + 12, 0);
                            graphics.setColor(255, 255, 255);
                            graphics.drawString(Integer.toString(((this.stageNumber - 1) / 4) + 1), this.frameX, (areaY + areaHeight) - 30, 0);
                            graphics.drawString("-", this.frameX + 10, (areaY + areaHeight) - 30, 0);
                            graphics.drawString(Integer.toString(((this.stageNumber - 1) % 4) + 1), this.frameX + 20, (areaY + areaHeight) - 30, 0);
                            graphics.drawString(this.mapLabels[this.stageNumber - 1], this.frameX + 40, (areaY + areaHeight) - 30, 0);
                            break;
                        }
                    } catch (Exception exc) {
                        System.out.println("story draw Map exception");
                        break;
                    }
            }
            if (this.needsFullRedraw) {
                this.needsFullRedraw = false;
            }
        }
    }

    /**
     * Returns the first position in allCharIds that holds id, or 0 when none does.
     */
    private int findSpriteIndex(int id) {
        int result = 0;
        for (int k = 0; k < allCharIds.length; k++) {
            if (allCharIds[k] == id) {
                result = k;
                break;
            }
        }
        return result;
    }

    /**
     * Draws rows up to scrollIndex so that the newest row sits at y and older rows stack above it,
     * and the text climbs as scrollIndex grows. visible is how many spacings fit in height, and
     * drawing starts that many rows back, so up to visible + 1 rows appear. With spacing 20,
     * height 182 and scrollIndex 12, visible is 9 and rows 3 to 12 are drawn, with row 3 at y -
     * 180.
     */
    private void drawTextLines(Graphics graphics, int x, int y, int height, String[] lines) {
        int top = y - (this.scrollIndex * this.lineSpacing);
        int visible = height / this.lineSpacing;
        int first;
        if (this.scrollIndex < visible) {
            first = 0;
        } else {
            first = this.scrollIndex - visible;
        }
        graphics.setColor(255, 255, 255);
        for (int line = first; line < this.scrollIndex + 1; line++) {
            graphics.drawString(lines[line], x, top + (line * this.lineSpacing), Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * render uses sprites 0 to 4 of this set for tiles and overlays, and sprite 5 + chapter for
     * the cursor.
     */
    public void loadMapSprites() {
        this.mapSprites = SpriteLoader.loadSpriteSet(5);
    }

    /**
     * Loads the portraits listed in sortedCharIds, so collectCharIds must run first. If the call
     * throws, sprites keeps its previous value.
     */
    public void loadDialogSprites() {
        try {
            this.canvas.showLoadingStep(4);
            this.sprites = SpriteLoader.loadSprites(1, sortedCharIds, 4, 5);
            this.canvas.showLoadingStep(5);
        } catch (Exception exc) {
        }
    }

    /**
     * Loads the backgrounds for the current group of stages. A bonus index maps to the first index
     * of a group: (stageIndex - 20) << 2 turns 22 into 8, the same group as indices 8 to 11.
     * imagesLoaded is set even when loading fails.
     */
    public void loadStoryImages() {
        try {
            this.canvas.showLoadingStep(5);
            this.backgroundImages = new Image[4];
            this.canvas.showLoadingStep(6);
            int frameNo;
            if (this.stageIndex > 20) {
                frameNo = (this.stageIndex - 20) << 2;
            } else {
                frameNo = this.stageIndex;
            }
            this.backgroundImages = MainCanvas.loadBackgroundImages(frameNo);
            this.canvas.showLoadingStep(7);
        } catch (Exception exc) {
        }
        this.imagesLoaded = true;
    }

    public void loadImages() {
        loadStoryImages();
    }

    /**
     * Clears each background entry and then the field so the images can be collected;
     * loadStoryImages fills the array again.
     */
    public void releaseImages2() {
        for (int idx = 0; idx < this.backgroundImages.length; idx++) {
            if (this.backgroundImages[idx] != null) {
                this.backgroundImages[idx] = null;
            }
        }
        if (this.backgroundImages != null) {
            this.backgroundImages = null;
        }
    }

    /**
     * Frees what this screen loaded before it is left. Backgrounds are dropped only for index 20;
     * other stages keep them because showMenu passes them to the game. The shared id lists are
     * cleared, so collectCharIds must run again before any portrait lookup.
     */
    public void releaseImages() {
        if (this.stageIndex == 20) {
            releaseImages2();
        }
        this.canvas.showLoadingStep(0);
        if (this.sprites != null) {
            SpriteLoader.releaseSprites(this.sprites);
        }
        if (this.mapSprites != null) {
            SpriteLoader.releaseSprites(this.mapSprites);
        }
        if (this.dialogText != null) {
            for (int idx = 0; idx < this.dialogText.length; idx++) {
                this.dialogText[idx] = null;
            }
            this.dialogText = null;
        }
        if (this.speakerSprites != null) {
            for (int idx = 0; idx < this.speakerSprites.length; idx++) {
                this.speakerSprites[idx] = null;
            }
            this.speakerSprites = null;
        }
        if (this.speakerNames != null) {
            for (int idx = 0; idx < this.speakerNames.length; idx++) {
                this.speakerNames[idx] = null;
            }
            this.speakerNames = null;
        }
        if (this.speakerLines != null) {
            for (int idx = 0; idx < this.speakerLines.length; idx++) {
                this.speakerLines[idx] = null;
            }
        }
        if (this.storyLines != null) {
            for (int idx = 0; idx < this.storyLines.length; idx++) {
                this.storyLines[idx] = null;
            }
            this.storyLines = null;
        }
        if (this.stageLines != null) {
            for (int idx = 0; idx < this.stageLines.length; idx++) {
                this.stageLines[idx] = null;
            }
            this.stageLines = null;
        }
        if (this.extraLines != null) {
            for (int idx = 0; idx < this.extraLines.length; idx++) {
                this.extraLines[idx] = null;
            }
            this.extraLines = null;
        }
        this.rightSpeakerIds = null;
        this.leftSpeakerIds = null;
        allCharIds = null;
        sortedCharIds = null;
        System.gc();
    }

    /**
     * Handles only key type 0, and acts according to the current state. Codes -5 and -6 move to
     * the next step, -1 to -4 move the map cursor up, down, left and right, and '#' skips the
     * scrolling texts and dialogs. Failures fall into a silent catch and leave the screen where it
     * was.
     */
    public void keyPressed(int keyCode, int keyType) {
        try {
            switch (keyType) {
                case 0:
                    switch (this.state) {
                        case 0:
                            switch (keyCode) {
                                case Canvas.KEY_POUND:
                                    if (this.stageIndex != 20) {
                                        showChapterTitle();
                                        return;
                                    } else {
                                        MainCanvas.reloadRequested = true;
                                        this.nextScene = 0;
                                        return;
                                    }
                            }
                            return;
                        case 1:
                            if (keyCode == -5 || keyCode == -6) {
                                showStageIntro();
                                return;
                            }
                            return;
                        case 2:
                            if (keyCode == Canvas.KEY_POUND) {
                                showStageClear();
                                return;
                            }
                            return;
                        case 3:
                            switch (keyCode) {
                                case -6:
                                case -5:
                                    // A run marked as a replay plays the start dialog; otherwise
                                    // the end dialog plays.
                                    if (this.isReplay) {
                                        showDialog(1);
                                        return;
                                    }
                                    this.scrollIndex = 0;
                                    showDialog(0);
                                    return;
                            }
                            return;
                        case 4:
                            switch (keyCode) {
                                case -6:
                                case -5:
                                    // Each press shows the next two wrapped rows, and once past
                                    // the end the next dialog line is wrapped. A line wrapped to 5
                                    // rows needs three presses: one for rows 2 to 3, one for row
                                    // 4, and a third that takes dialogScroll to 6, past 5, and
                                    // loads the next line.
                                    this.dialogScroll += 2;
                                    if (this.dialogScroll >= this.dialogText.length) {
                                        this.dialogLine++;
                                        if (this.dialogLine >= this.lineCount) {
                                            // After the last line, a replay ends the screen into
                                            // the game (nextScene 1). Otherwise the run becomes a
                                            // replay and opens the map, or the index-20 story, so
                                            // the next dialog ends in the game.
                                            if (this.isReplay) {
                                                MainCanvas.reloadRequested = true;
                                                this.nextScene = 1;
                                                return;
                                            }
                                            this.isReplay = true;
                                            if (this.stageIndex == 20) {
                                                showStoryIntro();
                                                return;
                                            } else {
                                                showMap();
                                                return;
                                            }
                                        } else {
                                            loadDialogText();
                                            this.dialogScroll = 0;
                                            this.scrollIndex++;
                                            this.needsRepaint = true;
                                            return;
                                        }
                                    } else if (this.dialogScroll < this.dialogText.length) {
                                        this.scrollIndex++;
                                        this.needsRepaint = true;
                                        return;
                                    } else {
                                        return;
                                    }
                                // '#' skips the rest of the dialog, with the same result as
                                // finishing it.
                                case Canvas.KEY_POUND:
                                    if (this.isReplay) {
                                        MainCanvas.reloadRequested = true;
                                        this.nextScene = 1;
                                        return;
                                    }
                                    this.isReplay = true;
                                    if (this.stageIndex == 20) {
                                        showStoryIntro();
                                        return;
                                    } else {
                                        showMap();
                                        return;
                                    }
                            }
                            return;
                        case 6:
                            switch (keyCode) {
                                case -6:
                                case -5:
                                    // A bonus cell (21 to 24) becomes stageIndex directly, while a
                                    // regular cell becomes zero-based, so cell 9 gives index 8.
                                    if (this.stageLayout[this.cursorRow][this.cursorCol] > 20) {
                                        this.stageIndex = this.stageLayout[this.cursorRow][this.cursorCol];
                                    } else {
                                        this.stageIndex = this.stageLayout[this.cursorRow][this.cursorCol] - 1;
                                    }
                                    int blockValue;
                                    if (this.stageIndex > 20) {
                                        blockValue = (this.stageIndex - 20) << 2;
                                    } else {
                                        blockValue = this.stageIndex;
                                    }
                                    // Backgrounds reload only when the chosen stage is in a
                                    // different group of four than entryStage. With entryStage 5,
                                    // cell 21 gives index 21 and block 4, which is group 1 like
                                    // index 5, so nothing reloads. Cell 9 gives block 8, group 2,
                                    // so the backgrounds reload.
                                    if (this.entryStage / 4 != blockValue / 4) {
                                        releaseImages2();
                                        loadStoryImages();
                                    }
                                    beginStage();
                                    return;
                                case -4:
                                    // The cursor moves only onto cells that canMoveTo accepts. The
                                    // zero rows 0 and 10 and the zero column 0 stop it at the top,
                                    // bottom and left.
                                    if (canMoveTo(this.cursorRow, this.cursorCol + 1)) {
                                        this.cursorCol++;
                                        return;
                                    }
                                    return;
                                case -3:
                                    if (canMoveTo(this.cursorRow, this.cursorCol - 1)) {
                                        this.cursorCol--;
                                        return;
                                    }
                                    return;
                                case -2:
                                    if (canMoveTo(this.cursorRow + 1, this.cursorCol)) {
                                        this.cursorRow++;
                                        return;
                                    }
                                    return;
                                case -1:
                                    if (canMoveTo(this.cursorRow - 1, this.cursorCol)) {
                                        this.cursorRow--;
                                        return;
                                    }
                                    return;
                                default:
                                    return;
                            }
                        default:
                            return;
                    }
                default:
                    return;
            }
        } catch (Exception exc) {
        }
    }

    /**
     * Accepts a cell above 0 that is reached (progress + 1 at least its value) or a bonus cell 21
     * to 24 at any progress. Scenery cells 25 and 26 pass only once progress + 1 reaches them.
     * With progress 4, cells 1 to 5 and the bonus cells pass. On success, stageNumber takes the
     * cell value, which render uses for the map labels.
     */
    public boolean canMoveTo(int row, int col) {
        boolean ok = false;
        int cell;
        if ((cell = this.stageLayout[row][col]) > 0) {
            if (this.progress + 1 >= cell) {
                ok = true;
            } else if (cell > 20 && cell < 25) {
                ok = true;
            }
        }
        if (ok) {
            this.stageNumber = this.stageLayout[row][col];
        }
        return ok;
    }

    /**
     * nextScene 0 re-enters the main menu. nextScene 1 starts the game on stageIndex with the
     * progress, previous state, loaded backgrounds and chapter. Other values do nothing.
     */
    public void showMenu() {
        switch (this.nextScene) {
            case 0:
                Midlet.mainMenu.enter(this.canvas, true);
                MainCanvas.loadScene(Midlet.mainMenu);
                return;
            case 1:
                Midlet.game.enter(this.canvas, this.stageIndex, this.progress, 0, this.previousState, this.backgroundImages, this.chapter);
                MainCanvas.loadScene(Midlet.game);
                return;
            default:
                return;
        }
    }

    public synchronized String readResourceText(String path) {
        byte[] data = (byte[]) null;
        try {
            InputStream stream = getClass().getResourceAsStream(path);
            // Read to the end, up to 2000 bytes a read. Any failure, including a missing
            // resource, returns "".
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[2000 - 0];
            int count;
            while ((count = stream.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            stream.close();
            Midlet.logMemory(100);
            // Decoding runs once all bytes are buffered, so a UTF-8 character split across two
            // reads still decodes whole.
            String text = new String(bytes.toByteArray(), "UTF-8");
            Midlet.logMemory(100);
            return text;
        } catch (Exception exc) {
            return "";
        }
    }

    /**
     * Runs only when volumeLevel is not 0: it stops the current sound and starts MIDI player
     * soundIndex. Looping sets a loop count of 255, and the volume is volumeLevel * 20, so level 3
     * gives 60. A looping track is recorded in lastSoundIndex even if starting it threw.
     */
    public void playSound(int soundIndex, boolean loop) {
        if (MainCanvas.volumeLevel != 0) {
            try {
                MainCanvas.stopSound();
                if (loop) {
                    MainCanvas.midiPlayers[soundIndex].setLoopCount(255);
                }
                ((VolumeControl) MainCanvas.midiPlayers[soundIndex].getControl("VolumeControl")).setLevel(MainCanvas.volumeLevel * 20);
                MainCanvas.midiPlayers[soundIndex].start();
                MainCanvas.currentSoundIndex = soundIndex;
            } catch (Exception exc) {
            }
            if (loop) {
                MainCanvas.lastSoundIndex = soundIndex;
                MainCanvas.soundLooping = loop;
            }
        }
    }
}
