/*
 * Plays one game through, from one test to the next: the tests are named a_ to f_ so that
 * NAME_ASCENDING runs them in that order, and each starts on the screen the last one left. Cleared
 * rooms lead through the status screen, and the stage clear saves and opens the map. The map
 * cursor passes closed stages by, a bonus stage drops an item, and game over there returns to the
 * map. A restart of the MIDlet then continues from the save. The running MIDlet and its file
 * record stores are shared, so each test relies on those before it.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/**
 * One play-through: the rooms of the first stage, its clear, the map, a bonus stage and, after a
 * restart of the MIDlet, the continue from the save.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RoomsAndStagesTest extends Phone {
    @BeforeClass
    public static void start() {
        bootWithFileStores();
        toMainMenu();
        newGame(0);
    }

    /** Skill 4 (3 then 4) knocks down every enemy of the room; with this attack none gets up. */
    private static void clearTheRoom() {
        // Skill 4 is unlocked and spirit (stats[1]) covers its cost. stats[2] is raised so high
        // that, as the method comment says, no enemy gets up.
        hero().skillUnlocked[4] = true;
        hero().stats[1] = 500;
        hero().stats[2] = 100000;
        frames(3);
        chord(51, 52);
        waitUntil("the room is empty", () -> game().enemyCount == 0);
    }

    private static void nextRoom(int room) {
        // The status screen is option mode 10 with gameStatus 1. The wait then holds until the
        // game scene is back and active on the next room index.
        waitUntil("the status screen", () -> scene() == Midlet.optionScreen && Midlet.optionScreen.mode == 10);
        assertEquals(1, game().gameStatus);
        waitUntil("room " + room, () -> scene() == Midlet.game && game().roomIndex == room && scene().isActive());
        assertEquals(0, game().gameStatus);
        // Each room holds two enemies more than its index: 3 in room 1 and 4 in room 2.
        assertEquals(2 + room, game().enemyCount);
        assertEquals(1, MainCanvas.inputMode);
    }

    @Test
    public void a_aClearedRoomLeadsThroughTheStatusScreenToTheNext() {
        // No enemy is marked (-1) in the first room. By room 2, which has four enemies, the one at
        // index 3 is marked.
        assertEquals(-1, game().markedEnemy);
        clearTheRoom();
        nextRoom(1);
        clearTheRoom();
        nextRoom(2);
        assertEquals(3, game().markedEnemy);
    }

    @Test
    public void b_theStageClearSavesAndShowsTheEndDialogThenTheMap() {
        clearTheRoom();
        StoryScreen story = Midlet.storyScreen;
        // The end dialog uses story state 4, the state the start dialog has, but it is reached
        // here from the stage clear.
        waitUntil("the end dialog", () -> scene() == story && story.state == 4 && scene().isActive());
        assertEquals(1, story.stageIndex);
        assertEquals(1, story.partNumber);
        // Slot 1 of the records holds the game save, while slot 0 holds the options read in
        // OptionsTest.
        PlayerState saved = MainCanvas.loadRecords(1);
        assertEquals(1, saved.stage);
        assertEquals(1, saved.progress);
        // # leaves the dialog for the map (state 6), where the cursor stands on stage 2 with
        // progress 1.
        press(POUND);
        assertEquals(6, story.state);
        assertEquals(1, story.progress);
        assertEquals(2, story.stageNumber);
    }

    @Test
    public void c_theMapCursorMovesOnlyOntoOpenAndBonusStages() {
        StoryScreen story = Midlet.storyScreen;
        // With progress 1 the cursor reaches stages 1 and 2 but not 3, and DOWN leaves it where it
        // is.
        press(LEFT);
        assertEquals(1, story.stageNumber);
        press(RIGHT);
        assertEquals(2, story.stageNumber);
        press(RIGHT);
        assertEquals("stage 3 is closed", 2, story.stageNumber);
        press(DOWN);
        assertEquals("scenery", 2, story.stageNumber);
        // Progress is raised to 3 by hand. The cursor then goes 2, 3, 4 and on to bonus stage 21,
        // where a further RIGHT leaves it at 21.
        story.progress = 3;
        press(RIGHT);
        press(RIGHT);
        assertEquals(4, story.stageNumber);
        press(RIGHT);
        assertEquals("the bonus stage is open", 21, story.stageNumber);
        press(RIGHT);
        assertEquals(21, story.stageNumber);
    }

    @Test
    public void d_aBonusStageDropsItsWeaponOrArmourAndPickingItUpMakesItOwned() {
        // FIRE on stage 21 opens its card (state 3), and a second FIRE reaches its start dialog.
        press(FIRE);
        StoryScreen story = Midlet.storyScreen;
        assertEquals(3, story.state);
        press(FIRE);
        waitUntil("the start dialog", () -> story.state == 4 && scene().isActive());
        press(POUND);
        waitUntil("the bonus stage", () -> scene() == Midlet.game && MainCanvas.inputMode == 1 && scene().isActive());
        assertEquals(21, game().levelNumber);
        assertEquals(10, game().roomType);
        // dropAllowed is true when the bonus stage begins and must be false once the drop has
        // fallen.
        assertTrue(game().dropAllowed);

        // While the stage is paused, both enemies are frozen and the first is put 10 pixels from
        // the hero, within one cut.
        pause();
        EnemyAgent first = game().enemies[0];
        freeze(first);
        freeze(game().enemies[1]);
        first.sprite.setPosition(hero().sprite.position.x + 10, hero().sprite.position.y);
        resume();
        press(FIRE);
        waitUntil("the cut lands", () -> first.stats[0] <= 0);
        // The downed enemy's sprite ticks again, so its fall can play out and the drop can follow.
        first.sprite.setFrameDelay(0);
        waitUntil("the drop", () -> game().itemCount == 1);
        assertFalse(game().dropAllowed);
        int kind = game().itemKind[0];
        // Kind 3 is checked against weaponOwned[1] and kind 4 against armorOwned[1].
        assertTrue(kind == 3 || kind == 4);

        pause();
        // The hero is placed at the item's position plus 6 on each axis, so that he stands on it.
        hero().sprite.setPosition(game().itemX[0] + 6, game().itemY[0] + 6);
        resume();
        waitUntil("the pick-up", () -> game().itemCount == 0);
        assertTrue(kind == 3 ? hero().weaponOwned[1] : hero().armorOwned[1]);
    }

    @Test
    public void e_gameOverOnABonusStageGoesBackToTheMap() {
        // From the result screen of the bonus stage, key 2 returns to the map with the cursor
        // still on 21.
        die();
        digit(2);
        StoryScreen story = Midlet.storyScreen;
        waitUntil("the map", () -> scene() == story && story.state == 6);
        assertEquals(21, story.stageNumber);
    }

    @Test
    public void f_continueAfterARestartReachesTheSavedStage() {
        press(FIRE);
        press(FIRE);
        StoryScreen story = Midlet.storyScreen;
        waitUntil("the start dialog", () -> story.state == 4 && scene().isActive());
        press(POUND);
        waitUntil("the bonus stage", () -> scene() == Midlet.game && MainCanvas.inputMode == 1 && scene().isActive());
        // * opens the pause menu, and 5 there ends the MIDlet, as in OptionsTest.
        press(STAR);
        waitUntil("the pause menu", () -> scene() == Midlet.optionScreen && Midlet.optionScreen.mode == 11);
        digit(5);
        waitUntil("the MIDlet ends", () -> !(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof Midlet));

        // The boot uses the same file stores, because user.home still points at the temp home set
        // in start().
        boot("file");
        toMainMenu();
        digit(1);
        // With a save present, the new-or-continue selector stands on index 1, which FIRE
        // confirms.
        assertNotNull(Midlet.mainMenu.savedState);
        assertEquals(1, Midlet.mainMenu.selector.getIndex());
        press(FIRE);
        StoryScreen next = Midlet.storyScreen;
        waitUntil("the map", () -> scene() == next && next.state == 6);
        assertEquals(21, next.stageNumber);
        assertEquals(0, next.chapter);
        // Progress 3 is the value set by hand in c_, not the 1 saved in b_, so the record was
        // written again after b_.
        assertEquals("the progress the map had when the bonus stage began", 3, next.progress);
    }
}
