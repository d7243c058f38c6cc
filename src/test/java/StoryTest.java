/*
 * Walks a new game with the second character from the main menu through story states 0 to 4 into
 * the first stage on memory record stores. After each key it asserts the screen state that key led
 * to.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class StoryTest extends Phone {
    @Test
    public void aNewGameRunsTheStoryIntoTheFirstStageAndPoundSkips() {
        boot("memory");
        toMainMenu();
        digit(1);
        assertEquals(1, Midlet.mainMenu.state);
        // The memory stores start empty, so no save exists.
        assertNull("no save yet", Midlet.mainMenu.savedState);
        digit(1);
        assertEquals(MainMenuScreen.STATE_CHARACTER, Midlet.mainMenu.state);
        press(RIGHT);
        // RIGHT moves the choice from character 0 to 1, which the stage later reports as
        // characterIndex.
        assertEquals(1, Midlet.mainMenu.selectedCharacter);
        press(FIRE);
        assertEquals(MainMenuScreen.STATE_DETAIL, Midlet.mainMenu.state);
        press(FIRE);
        StoryScreen story = Midlet.storyScreen;
        waitUntil("the story intro", () -> scene() == story && story.state == 0);
        assertEquals(1, story.chapter);
        assertTrue(story.storyLines.length > 1);
        waitUntil("the story scrolls", () -> story.scrollIndex > 0);
        press(POUND);
        assertEquals(1, story.state);
        press(FIRE);
        assertEquals(2, story.state);
        assertTrue(story.stageLines.length > 0);
        press(POUND);
        assertEquals(3, story.state);
        press(FIRE);
        waitUntil("the start dialog", () -> story.state == 4 && scene().isActive());
        assertEquals(1, story.partNumber);
        assertEquals(2, story.lineCount);
        assertEquals(2, story.sprites.length);
        assertNotNull(story.sprites[0].image);
        // A value of -1 would mean the first line's speaker has no sprite.
        assertNotEquals(-1, story.speakerSprites[0][0]);
        assertNotEquals(-1, story.speakerSprites[0][1]);
        assertTrue(story.dialogText[0].startsWith("小野："));
        press(FIRE);
        assertEquals(1, story.dialogLine);
        assertTrue(story.dialogText[0].startsWith("清司："));
        // # skips the rest of the dialog into stage 0, which holds two enemies.
        press(POUND);
        waitUntil("the first stage", () -> scene() == Midlet.game && MainCanvas.inputMode == 1);
        assertEquals(0, game().levelNumber);
        assertEquals(1, game().characterIndex);
        assertEquals(2, game().enemyCount);
    }
}
