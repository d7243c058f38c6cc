/*
 * Drives the in-game menus of one game started once for the class: the pause menu (mode 11) and
 * its how-to-play page, weapon equipping and upgrading, skill upgrading with its preview, and
 * leaving for the main menu. The tests share the game, the hero and Midlet.optionScreen, so each
 * one except the last must end back in play for the next to start there.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/**
 * Name order keeps the a_ to d_ sequence, since d_ leaves the game for the main menu and must run
 * last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InGameMenusTest extends Phone {
    @BeforeClass
    public static void start() {
        boot("memory");
        toMainMenu();
        newGame(0);
    }

    private static GameScene menu() {
        return Midlet.optionScreen;
    }

    /**
     * Play is reached again when the game is the scene and input mode 1 is set, as startLevel and
     * returnToMenu set it.
     */
    private static void backInPlay() {
        waitUntil("back in play", () -> scene() == Midlet.game && MainCanvas.inputMode == 1);
    }

    @Test
    public void a_thePauseMenuContinuesAndShowsHowToPlay() {
        press(STAR);
        waitUntil("the pause menu", () -> scene() == menu() && menu().mode == 11);
        digit(2);
        assertEquals(12, menu().mode);
        press(RIGHT);
        press(SOFT_RIGHT);
        waitUntil("the pause list", () -> scene() == menu() && menu().mode == 11);
        digit(1);
        backInPlay();
        // Game.update returns early while paused or while gameStatus is not 0, so an enemy that
        // moves proves the stage ticks again.
        int x = game().enemies[0].sprite.position.x;
        int y = game().enemies[0].sprite.position.y;
        waitUntil("the stage runs", () -> game().enemies[0].sprite.position.x != x || game().enemies[0].sprite.position.y != y);
    }

    @Test
    public void b_theCharacterMenuEquipsAndUpgradesAWeapon() {
        // The weapon is given directly, and the two potions of kind 2 pay for one upgrade below.
        hero().weaponOwned[1] = true;
        hero().potionCounts[2] = 2;
        int life = hero().baseStats[0];
        int defence = hero().stats[3];
        digit(0);
        waitUntil("the character menu", () -> scene() == menu() && menu().mode == 0);
        digit(3);
        assertEquals(2, menu().mode);
        press(DOWN);
        press(FIRE);
        assertEquals(7, menu().mode);
        press(POUND);
        assertEquals(14, menu().mode);
        assertEquals(1, hero().equipped[0]);
        // Equipping weapon 1 adds 10 to base life and 5 to stats[3].
        assertEquals(life + 10, hero().baseStats[0]);
        assertEquals(defence + 5, hero().stats[3]);
        press(FIRE);
        assertEquals(7, menu().mode);
        press(FIRE);
        assertEquals(1, hero().weaponLevels[1]);
        assertEquals(1, hero().potionCounts[2]);
        // The upgrade uses one potion of kind 2 and adds 3 more life, so 10 + 3 = 13 over the
        // start.
        assertEquals(life + 13, hero().baseStats[0]);
        press(FIRE);
        press(SOFT_RIGHT);
        assertEquals(2, menu().mode);
        press(SOFT_RIGHT);
        assertEquals(0, menu().mode);
        press(SOFT_RIGHT);
        backInPlay();
        assertEquals(1, hero().equipped[0]);
        assertEquals(life + 13, hero().baseStats[0]);
    }

    @Test
    public void c_skillsUpgradeWithPointsAndThePreviewPlays() {
        hero().skillUnlocked[1] = true;
        // With one charge the first upgrade raises the skill from 1 to 2, and the second finds no
        // points left.
        hero().upgradeCharges = 1;
        digit(0);
        waitUntil("the character menu", () -> scene() == menu() && menu().mode == 0);
        digit(2);
        press(DOWN);
        press(FIRE);
        assertEquals(6, menu().mode);
        waitUntil("the preview shows skill 1", () -> menu().previewHero.level == 6);
        press(FIRE);
        assertEquals(2, hero().skillLevels[1]);
        assertEquals(0, hero().upgradeCharges);
        press(FIRE);
        assertEquals("no points left", 14, menu().mode);
        assertEquals(2, hero().skillLevels[1]);
        press(FIRE);
        assertEquals(6, menu().mode);
        // Three backs lead from the skill page to the list, to the character menu, and then to
        // play.
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        backInPlay();
        assertEquals(2, hero().skillLevels[1]);
    }

    @Test
    public void d_thePauseMenuLeadsToTheMainMenu() {
        press(STAR);
        waitUntil("the pause menu", () -> scene() == menu() && menu().mode == 11);
        digit(4);
        waitUntil("the main menu", () -> scene() == Midlet.mainMenu && Midlet.mainMenu.state == 0);
    }
}
