/*
 * Checks, without the emulator, how KeyInputTracker turns key presses into action codes and how
 * StoryScreen parses dialog lines and reads texts. Single keys give a code at once, while some
 * keys wait for a second or third press to form a combination. Dialog parsing fills per-line
 * speaker data, the sorted character ids and the text shown for the first line.
 */
import org.junit.Test;

import static org.junit.Assert.*;

/** The key combinations of a stage and the dialog lines of the story, without the emulator. */
public class KeyAndTextRulesTest {
    /**
     * Each key is pushed in turn, and the one pending code is taken at the end, or -1 if none is
     * ready.
     */
    private static int codeOf(KeyInputTracker keys, int... presses) {
        for (int key : presses) {
            keys.pushKey(key);
        }
        return keys.takePending();
    }

    @Test
    public void keysAndCombinationsTurnIntoActionCodes() throws InterruptedException {
        assertEquals(4, codeOf(new KeyInputTracker(), 53));
        assertEquals(21, codeOf(new KeyInputTracker(), 48));
        assertEquals(22, codeOf(new KeyInputTracker(), 35));
        assertEquals(25, codeOf(new KeyInputTracker(), 55));
        // A second or third press turns a repeated key into a combination code: -4 twice gives 5,
        // and -4, -4 then -5 gives 7.
        assertEquals(5, codeOf(new KeyInputTracker(), -4, -4));
        assertEquals(6, codeOf(new KeyInputTracker(), 52, 52));
        assertEquals(7, codeOf(new KeyInputTracker(), -4, -4, -5));
        assertEquals(8, codeOf(new KeyInputTracker(), -3, -3, 53));
        assertEquals(9, codeOf(new KeyInputTracker(), 51, 49));
        assertEquals(10, codeOf(new KeyInputTracker(), 51, -1));
        assertEquals(11, codeOf(new KeyInputTracker(), 51, 51));
        assertEquals(12, codeOf(new KeyInputTracker(), 51, 52));
        KeyInputTracker keys = new KeyInputTracker();
        // 51 alone waits for a second key, so nothing is pending yet.
        assertEquals(-1, codeOf(keys, 51));
        Thread.sleep(350);
        // After 350 ms the wait has lapsed, and -4 is read as a fresh single press.
        assertEquals("a late key starts anew", 2, codeOf(keys, -4));
        assertEquals("each code is handed over once", -1, keys.takePending());
    }

    @Test
    public void dialogLinesGiveTheSpeakerOnEachSideAndTheShownText() {
        // The area width is set before the screen is built, since parsing lays out the shown text
        // by it.
        StoryScreen.areaWidth = 176;
        StoryScreen story = new StoryScreen();
        story.parseDialog("(0,龙马)[小野]快走！\r\n(1,小野)[龙马]好。\r\n(0,清司)[和江]等等我。\r\n");
        assertEquals(3, story.lineCount);
        assertEquals(12, story.speakerSprites[0][0]);
        assertEquals(0, story.speakerSprites[0][1]);
        assertEquals(12, story.speakerSprites[1][0]);
        assertEquals(0, story.speakerSprites[1][1]);
        assertEquals(15, story.speakerSprites[2][0]);
        assertEquals(1, story.speakerSprites[2][1]);
        assertArrayEquals(new int[]{0, 1, 12, 15}, StoryScreen.sortedCharIds);
        // Only the first line is shown, as the bracketed name joined to its text by "：".
        assertArrayEquals(new String[]{"小野：快走！"}, story.dialogText);
        story.lineCount = 0;
        story.parseDialog("(1,小野)[龙马]好。\r\n[清司]走吧。\r\n");
        // The second line has no parenthesised part, so it keeps side 1 from the line before and
        // gets -1 as its sprite.
        assertEquals("a line without the side keeps the last one", 2, story.lineCount);
        assertEquals(1, story.speakerSprites[1][1]);
        assertEquals(-1, story.speakerSprites[1][0]);
        assertArrayEquals("both speakers of the first line", new int[]{0, 1, 12}, StoryScreen.sortedCharIds);
        assertArrayEquals(new String[]{"龙马：好。"}, story.dialogText);
    }

    @Test
    public void textsAreReadWholeAndWrappedOnlyAtTheirWidth() throws java.io.IOException {
        byte[] bytes = getClass().getResourceAsStream("/long.txt").readAllBytes();
        assertTrue(bytes.length > 2000);
        assertEquals(new String(bytes, "UTF-8"), new StoryScreen().readResourceText("/long.txt"));
        // With -1 and 1 as the last arguments, the seven characters stay on one line.
        assertArrayEquals(new String[]{"一二三四五六七"}, MainCanvas.wrapText("一二三四五六七", -1, 1));
    }
}
