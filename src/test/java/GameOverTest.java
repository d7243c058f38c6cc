/*
 * Kills the hero three times in one game and checks each digit of the result menu: 1 retries the
 * room, 2 goes to the story screen and 3 goes to the main menu.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class GameOverTest extends Phone {
    @Test
    public void gameOverRetriesFromTheSaveOrGoesToTheMapOrTheMenu() {
        boot("memory");
        toMainMenu();
        newGame(0);
        int life = hero().baseStats[0];
        die();
        // Play runs in input mode 1, which startLevel sets, so 0 shows the result menu has the
        // keys.
        assertEquals(0, MainCanvas.inputMode);
        digit(1);
        waitUntil("the retry", () -> scene() == Midlet.game && MainCanvas.inputMode == 1);
        assertEquals(life, hero().stats[0]);
        assertEquals(0, hero().level);
        assertTrue(hero().sprite.ready);
        // prepareLevel spawns 2 + roomIndex enemies, so room 0 has 2.
        assertEquals(2, game().enemyCount);

        // 2 hands over to the story screen, which opens the first stage with its story.
        die();
        digit(2);
        storyToStage();
        assertEquals(0, game().levelNumber);
        assertEquals(life, hero().stats[0]);

        die();
        digit(3);
        waitUntil("the main menu", () -> scene() == Midlet.mainMenu && Midlet.mainMenu.state == 0);
    }
}
