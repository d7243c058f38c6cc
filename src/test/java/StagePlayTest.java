/*
 * Exercises the first stage of a new game on memory record stores: walking, cuts, enemy blows,
 * experience and levels, skills and their spirit cost, potions, pick-ups, pause and phone
 * interruptions. It then checks attack, shot and damage rules by calling Game and Enemy methods
 * directly on the paused stage, and reads a resource sheet fed one byte at a time. All tests share
 * one MIDlet boot. Before each test, freshRoom pauses the stage if it runs and rebuilds the room,
 * so that each test arranges sprites first. Tests that play real frames then call resume(), while
 * the rule checks never resume.
 */
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The first stage of a new game. Each test starts from its room set up afresh while the stage is
 * paused, and resumes it with a key.
 */
public class StagePlayTest extends Phone {
    @BeforeClass
    public static void start() {
        boot("memory");
        toMainMenu();
        newGame(0);
    }

    @Before
    public void freshRoom() {
        // pause() waits until paused turns true, so it is called only while the stage runs.
        if (!game().paused) {
            pause();
        }
        // Sets the room up again, so that moves, hits and frozen sprites from the previous test do
        // not carry over.
        game().prepareLevel();
    }

    private static EnemyAgent enemy(int i) {
        return game().enemies[i];
    }

    /**
     * dx is added to the hero's x, so a negative dx puts the enemy on his other side, on the same
     * row.
     */
    private static void placeBesideHero(EnemyAgent enemy, int dx) {
        enemy.sprite.setPosition(hero().sprite.position.x + dx, hero().sprite.position.y);
    }

    @Test
    public void keysMoveTheHeroUntilTheBandsEdge() {
        // Both enemies are frozen, so only the keys move anything.
        freeze(enemy(0));
        freeze(enemy(1));
        resume();
        press(RIGHT);
        // The hero is back at level 0 with x equal to panelX + panelWidth - 20, his right bound.
        // After UP, he stops at bottomRowY.
        waitUntil("the hero stops at the right edge", () -> hero().level == 0
                && hero().sprite.position.x == MainCanvas.panelX + MainCanvas.panelWidth - 20);
        frames(3);
        press(UP);
        waitUntil("the hero stops at the top of the band", () -> hero().level == 0
                && hero().sprite.position.y == MainCanvas.bottomRowY);
    }

    @Test
    public void fiveCutsTheEnemyInReachOnly() {
        freeze(enemy(0));
        freeze(enemy(1));
        // Enemy 0, 10 pixels away, is within the cut. Enemy 1, 90 pixels away, is not, so its life
        // must stay the same.
        placeBesideHero(enemy(0), 10);
        placeBesideHero(enemy(1), 90);
        int life = enemy(0).stats[0];
        int other = enemy(1).stats[0];
        resume();
        press(FIRE);
        waitUntil("the cut lands", () -> enemy(0).stats[0] < life);
        assertTrue(enemy(0).attacked);
        assertEquals(other, enemy(1).stats[0]);
    }

    @Test
    public void anEnemysBlowLowersTheHerosLife() {
        // Enemy 0 is left free 25 pixels away. No key is pressed, so any loss of life comes from
        // its blow.
        freeze(enemy(1));
        placeBesideHero(enemy(0), 25);
        int life = hero().stats[0];
        resume();
        waitUntil("the enemy's blow lands", () -> hero().stats[0] < life);
    }

    @Test
    public void killsGiveExperienceAndLevelThreeUnlocksSkillZero() {
        // The hero is set just short of level 3: level 2, 99 of 100 experience, and skill 0
        // locked.
        hero().heroLevel = 2;
        hero().nextLevelExp = 100;
        hero().experience = 99;
        hero().skillUnlocked[0] = false;
        freeze(enemy(0));
        freeze(enemy(1));
        placeBesideHero(enemy(0), 10);
        // Life 1 means one cut kills the enemy.
        enemy(0).stats[0] = 1;
        resume();
        // RIGHT, RIGHT, FIRE is skill 0's combination. While the skill is locked, it must set no
        // pendingAttack.
        chord(RIGHT, RIGHT, FIRE);
        assertFalse("skill 0 is locked below level 3", hero().pendingAttack);
        press(FIRE);
        waitUntil("the cut lands", () -> enemy(0).stats[0] <= 0);
        // The dead enemy's sprite must tick again for its fall to finish and enemyCount to drop
        // from 2 to 1.
        enemy(0).sprite.setFrameDelay(0);
        waitUntil("the enemy falls", () -> game().enemyCount == 1);
        assertEquals(3, hero().heroLevel);
        // The kill takes experience past nextLevelExp of 100, and 4 remains after the level-up,
        // which unlocks skill 0.
        assertEquals(4, hero().experience);
        assertTrue(hero().skillUnlocked[0]);
        frames(4);
        chord(RIGHT, RIGHT, FIRE);
        waitUntil("skill 0 runs", () -> hero().pendingAttack);
    }

    @Test
    public void aSkillSpendsSpiritAndIsRefusedWithoutIt() {
        freeze(enemy(0));
        freeze(enemy(1));
        // Skill 1 is unlocked with 50 spirit. Keys 3 then 1 start it, and it shows as hero level
        // 6.
        hero().skillUnlocked[1] = true;
        hero().stats[1] = 50;
        resume();
        chord(51, 49);
        waitUntil("the sword wave", () -> hero().level == 6);
        // The cost comes from getStatValue(1, 0), so spirit must fall by exactly that amount.
        assertEquals(50 - hero().getStatValue(1, 0), hero().stats[1]);
        waitUntil("the skill ends", () -> hero().level == 0);
        // With only 10 spirit the same keys start nothing and spend nothing, which shows the cost
        // is above 10.
        hero().stats[1] = 10;
        frames(3);
        chord(51, 49);
        frames(3);
        assertEquals(0, hero().level);
        assertEquals(10, hero().stats[1]);
        // Skill 2 is locked with spirit enough. Key 3 then UP (-1) must still leave level 0 and
        // all 50 spirit.
        hero().skillUnlocked[2] = false;
        hero().stats[1] = 50;
        chord(51, -1);
        frames(3);
        assertEquals("a locked skill does not start", 0, hero().level);
        assertEquals("and costs no spirit", 50, hero().stats[1]);
    }

    @Test
    public void sevenDrinksALifePotionOnlyWhenLifeIsNotFull() {
        freeze(enemy(0));
        freeze(enemy(1));
        // Life at its base value counts as full, so the potion is refused with message 2 and the
        // count stays at 2.
        hero().stats[0] = hero().baseStats[0];
        hero().potionCounts[0] = 2;
        resume();
        digit(7);
        waitUntil("the potion is not needed", () -> game().messageIndex == 2);
        assertEquals(2, hero().potionCounts[0]);
        hero().stats[0] = 100;
        digit(7);
        waitUntil("the potion is drunk", () -> hero().potionCounts[0] == 1);
        // A potion restores a third of base life, with integer division: 100 + baseStats[0] / 3.
        // It also resets the message to 0.
        assertEquals(100 + hero().baseStats[0] / 3, hero().stats[0]);
        assertEquals(0, game().messageIndex);
    }

    @Test
    public void anItemUnderTheHeroIsPickedUpOnce() {
        freeze(enemy(0));
        freeze(enemy(1));
        int gems = hero().potionCounts[2];
        int x = hero().sprite.position.x;
        int y = hero().sprite.position.y;
        // One gem (kind 2) is dropped at the hero's position minus 6 on each axis, under him. The
        // other is dropped 100 pixels to the right, out of reach.
        game().dropItem(x - 6, y - 6, 2);
        game().dropItem(x + 100, y, 2);
        resume();
        waitUntil("the gem is picked up", () -> hero().potionCounts[2] == gems + 1);
        // Frames pass after the pick-up to show the gem counts only once and the far gem stays,
        // leaving itemCount at 1.
        frames(4);
        assertEquals(gems + 1, hero().potionCounts[2]);
        assertEquals(1, game().itemCount);
    }

    @Test
    public void poundPausesAndAKeyResumes() {
        resume();
        frames(3);
        pause();
        // Positions are read once the stage is paused, and they must not change during six frames.
        int x = enemy(0).sprite.position.x;
        int y = enemy(0).sprite.position.y;
        frames(6);
        assertEquals(x, enemy(0).sprite.position.x);
        assertEquals(y, enemy(0).sprite.position.y);
        assertEquals(0, hero().level);
        press(DOWN);
        waitUntil("the stage runs again", () -> !game().paused);
        waitUntil("the enemies move again", () -> enemy(0).sprite.position.x != x || enemy(0).sprite.position.y != y);
    }

    @Test
    public void anInterruptionOfThePhonePausesTheStageAndStopsTheMusicUntilAKeyResumes() {
        resume();
        // The wait holds until midiPlayers[14], the stage music, reports Player.STARTED.
        waitUntil("the stage music", () -> MainCanvas.midiPlayers[14].getState() == javax.microedition.media.Player.STARTED);
        // hideNotify is called directly, as the platform does on an interruption. It pauses the
        // stage and stops the music, and showNotify alone resumes neither.
        Midlet.gameView.hideNotify();
        assertTrue(game().paused);
        assertNotEquals(javax.microedition.media.Player.STARTED, MainCanvas.midiPlayers[14].getState());
        Midlet.gameView.showNotify();
        frames(2);
        assertTrue(game().paused);
        resume();
        waitUntil("the stage music again", () -> MainCanvas.midiPlayers[14].getState() == javax.microedition.media.Player.STARTED);
    }

    // The rules the stage play rests on, checked on the paused stage.

    @Test
    public void aCutReachesOnlyWhatStandsInFrontOfTheHero() {
        // Enemy 0 is 10 pixels in front and enemy 1 is 35 behind. queueAttack returns whether it
        // struck anything.
        placeBesideHero(enemy(0), 10);
        placeBesideHero(enemy(1), -35);
        assertTrue(game().queueAttack(0, 3, 30));
        assertTrue(enemy(0).attacked);
        assertFalse(enemy(1).attacked);
        // Moved 30 pixels off the hero's row, enemy 0 is out of reach, and enemy 1 is still
        // behind, so nothing is struck.
        enemy(0).sprite.setY(hero().sprite.position.y + 30);
        assertFalse(game().queueAttack(0, 3, 30));
        // facing 1 turns the hero round, which brings enemy 1 into reach.
        hero().facing = 1;
        assertTrue(game().queueAttack(0, 3, 30));
        assertTrue(enemy(1).attacked);
    }

    @Test
    public void aStrongEnemyThatSurvivesACutFightsOn() {
        // setup(8, 0) gives enemy 0 type 8. After a cut and refreshFrame, it is neither flagged
        // attacked nor switched to level 3.
        enemy(0).setup(8, 0);
        placeBesideHero(enemy(0), 10);
        enemy(0).sprite.setFrameDelay(0);
        game().queueAttack(0, 3, 1);
        enemy(0).refreshFrame();
        assertFalse(enemy(0).attacked);
        assertNotEquals(3, enemy(0).level);
    }

    @Test
    public void theLaterStagesHalveTheDefenceOfEachHitOnly() {
        placeBesideHero(enemy(0), 10);
        int defence = enemy(0).stats[3];
        game().levelNumber = 6;
        // least is twice (30 minus half the defence), so defence 10 gives (30 - 5) * 2 = 50. Each
        // hit must take least to least + 4 life.
        int least = (30 - defence / 2) * 2;
        try {
            for (int hit = 0; hit < 3; hit++) {
                int life = enemy(0).stats[0];
                game().queueAttack(0, 3, 30);
                assertTrue("hit " + hit, life - enemy(0).stats[0] >= least && life - enemy(0).stats[0] < least + 5);
            }
            // The halving enters each hit's sum only, and stats[3] keeps its value.
            assertEquals(defence, enemy(0).stats[3]);
        } finally {
            // levelNumber goes back to 0 even on failure, because later tests share this stage.
            game().levelNumber = 0;
        }
    }

    @Test
    public void typeZeroStrikesAndTypeOneKnocksDown() {
        placeBesideHero(enemy(0), 10);
        int life = enemy(0).stats[0];
        // Type 0 strikes: it sets attacked, leaves defended false and lowers life.
        game().queueAttack(0, 3, 30);
        assertTrue(enemy(0).attacked);
        assertFalse(enemy(0).defended);
        assertTrue(enemy(0).stats[0] < life);
        // attacked is cleared by hand, so the next checks see only what type 1 sets, which is
        // defended.
        enemy(0).attacked = false;
        game().queueAttack(1, 3, 30);
        assertTrue(enemy(0).defended);
        assertFalse(enemy(0).attacked);
    }

    @Test
    public void theSwordWavesKnockDownTheEnemiesTheyMeet() {
        // Each of the hero's two shot kinds is spawned on enemy 0's spot in a freshly prepared
        // room. One update must knock enemy 0 down and leave enemy 1 untouched.
        for (int kind = 0; kind < 2; kind++) {
            game().prepareLevel();
            Enemy wave = hero().shot;
            int x = enemy(0).sprite.position.x;
            int y = enemy(0).sprite.position.y;
            int life = enemy(0).stats[0];
            wave.spawn(kind, x, y + 4, 0, 40, true);
            wave.sprite.setFrameDelay(0);
            wave.update();
            assertTrue("kind " + kind, enemy(0).defended);
            assertTrue("kind " + kind, enemy(0).stats[0] < life);
            assertFalse("kind " + kind, enemy(1).defended);
        }
    }

    @Test
    public void armourFourHalvesTheEnemysShotsButNotTheHerosWaves() {
        // The equipment is cloned and restored in finally, because later tests share the hero.
        int[] equipped = hero().equipped.clone();
        hero().equipped[0] = 0;
        // With armour 4 worn, an enemy shot of 40 lands as 20, while the hero's own shot keeps 40.
        hero().equipped[1] = 4;
        try {
            hero().shot.spawn(0, 0, 0, 0, 40, false);
            assertEquals(40, hero().shot.damage);
            enemy(0).shot.spawn(2, 0, 0, 0, 40, false);
            assertEquals(20, enemy(0).shot.damage);
        } finally {
            hero().equipped[0] = equipped[0];
            hero().equipped[1] = equipped[1];
        }
    }

    @Test
    public void anEnemysShotStrikesTheHeroItMeets() {
        Enemy arrow = enemy(0).shot;
        arrow.sprite.setFrameDelay(0);
        int x = hero().sprite.position.x;
        int y = hero().sprite.position.y;
        int life = hero().stats[0];
        // From 100 pixels away, one update of the arrow does not reach the hero. From 25 pixels it
        // does, setting attacked and lowering his life.
        arrow.spawn(2, x - 100, y, 0, 30, true);
        arrow.update();
        assertFalse(hero().attacked);
        arrow.spawn(2, x - 25, y, 0, 30, true);
        arrow.update();
        assertTrue(hero().attacked);
        assertTrue(hero().stats[0] < life);
    }

    @Test
    public void aSheetHandedOverAByteAtATimeGivesTheSameImages() {
        // The second reader's stream passes at most one byte per read and skip. Equal images
        // therefore show that skipBlock and readImage get every byte they need.
        ResourceReader whole = new ResourceReader("/e0.kbm");
        ResourceReader trickle = new ResourceReader("/e0.kbm");
        trickle.stream = new DataInputStream(new FilterInputStream(trickle.stream) {
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 1));
            }

            public long skip(long n) throws IOException {
                return super.skip(Math.min(n, 1));
            }
        });
        // Both readers skip the first block. The next two images are then compared by size and by
        // their top-left pixel.
        whole.skipBlock();
        trickle.skipBlock();
        for (int i = 0; i < 2; i++) {
            Image expected = whole.readImage();
            Image image = trickle.readImage();
            assertEquals(expected.getWidth(), image.getWidth());
            assertEquals(expected.getHeight(), image.getHeight());
            int[] a = new int[1], b = new int[1];
            expected.getRGB(a, 0, 1, 0, 0, 1, 1);
            image.getRGB(b, 0, 1, 0, 0, 1, 1);
            assertEquals(a[0], b[0]);
        }
    }
}
