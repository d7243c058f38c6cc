/*
 * Clears the last room of stage index 19 in a running game and follows the story screen to its end
 * dialog, then to the main menu once the dialog is closed with POUND.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class EndingTest extends Phone {
    @Test
    public void clearingStageNineteenShowsItsEndDialogThenTheHerosEndingThenTheMainMenu() {
        boot("memory");
        toMainMenu();
        newGame(1);
        // The last room of stage index 19, with the room's last enemy marked.
        pause();
        // clearStage counts on roomIndex 2 being stageRooms[19].length - 1, so update takes the
        // stage branch and not clearRoom.
        game().levelNumber = 19;
        game().roomIndex = 2;
        game().markedEnemy = 1;
        hero().skillUnlocked[4] = true;
        hero().stats[1] = 500;
        hero().stats[2] = 100000;
        resume();
        chord(51, 52);
        StoryScreen story = Midlet.storyScreen;
        waitUntil("the end dialog", () -> scene() == story && story.state == 4 && scene().isActive());
        assertEquals(20, story.stageIndex);
        assertEquals(4, story.partNumber);
        // clearStage saves 19 + 1 = 20, and showMenu opens the story screen at the same 20.
        assertEquals(20, MainCanvas.loadRecords(1).stage);
        press(POUND);
        assertEquals(0, story.state);
        assertTrue(story.storyLines[story.storyLines.length - 1].endsWith("路。"));
        waitUntil("the main menu", () -> scene() == Midlet.mainMenu && Midlet.mainMenu.state == 0);
    }
}
