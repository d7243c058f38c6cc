import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Boots the real Midlet in MicroEmulator without a window and drives its MainCanvas with the
 * phone's key codes, as a player would. Each test class runs in a JVM of its own.
 */
abstract class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final int STAR = 42, POUND = 35;

    static void boot(String rms) {
        MainCanvas before = Midlet.gameView;
        Headless.main(new String[]{"--rms", rms, "--appclassloader", "system", "Midlet"});
        waitUntil("the canvas runs", () -> Midlet.gameView != before && Midlet.gameView != null && scene() != null);
    }

    /** Record stores in files under a home of this JVM's own, so that they outlive a restart. */
    static void bootWithFileStores() {
        try {
            System.setProperty("user.home", java.nio.file.Files.createTempDirectory("phone").toString());
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
        boot("file");
    }

    /** Presses a key and waits until the game loop has taken it. */
    static void press(int key) {
        waitUntil("the screen is ready for keys", () -> !MainCanvas.reloadRequested && !MainCanvas.showLoading && scene().isActive());
        Midlet.gameView.keyPressed(key);
        waitUntil("key " + key + " taken", () -> !MainCanvas.keyPending);
        frames(1);
    }

    static void digit(int n) {
        press(48 + n);
    }

    static void frames(int n) {
        try {
            Thread.sleep(140L * n);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting until " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The scene MainCanvas runs now. */
    static GameScreen scene() {
        return (GameScreen) field(MainCanvas.class, null, "currentScene");
    }

    /** A private field of a screen, read as the screen keeps it. */
    static Object field(Class<?> type, Object owner, String name) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** From the splash to the main menu, skipping each phase with a key. */
    static void toMainMenu() {
        waitUntil("the splash", () -> scene() == Midlet.splashScreen);
        press(FIRE);
        press(FIRE);
        press(FIRE);
        waitUntil("the main menu", () -> scene() == Midlet.mainMenu && Midlet.mainMenu.state == 0);
    }

    /** From the main menu through a new game's story to the first stage. */
    static void newGame(int character) {
        digit(1);
        waitUntil("new or continue", () -> Midlet.mainMenu.state == 1);
        digit(1);
        waitUntil("the character choice", () -> Midlet.mainMenu.state == MainMenuScreen.STATE_CHARACTER);
        if (character == 1) {
            press(RIGHT);
        }
        press(FIRE);
        press(FIRE);
        storyToStage();
    }

    /** From a chapter's story, skipped with #, to its first stage. */
    static void storyToStage() {
        waitUntil("the story", () -> scene() == Midlet.storyScreen && Midlet.storyScreen.state == 0);
        press(POUND);
        waitUntil("the chapter title", () -> Midlet.storyScreen.state == 1);
        press(FIRE);
        waitUntil("the stage intro", () -> Midlet.storyScreen.state == 2);
        press(POUND);
        waitUntil("the stage card", () -> Midlet.storyScreen.state == 3);
        press(FIRE);
        waitUntil("the start dialog", () -> Midlet.storyScreen.state == 4);
        press(POUND);
        waitUntil("the stage", () -> scene() == Midlet.game && MainCanvas.inputMode == 1 && scene().isActive());
    }

    /** Keys pressed one right after the other, as a combination. */
    static void chord(int... keys) {
        for (int key : keys) {
            Midlet.gameView.keyPressed(key);
        }
        frames(2);
    }

    static Game game() {
        return Midlet.game;
    }

    static Hero hero() {
        return Midlet.game.hero;
    }

    /** # pauses the stage; while it is paused nothing in it moves. */
    static void pause() {
        press(POUND);
        waitUntil("the pause", () -> game().paused);
    }

    static void resume() {
        press(DOWN);
        waitUntil("the stage runs again", () -> !game().paused);
    }

    /** An enemy whose sprite never ticks stands still. */
    static void freeze(EnemyAgent enemy) {
        enemy.sprite.setFrameDelay(Integer.MAX_VALUE);
    }

    /** The hero falls to a blow he cannot survive. */
    static void die() {
        hero().stats[0] = 1;
        hero().setAction(0, 100000);
        waitUntil("the result screen", () -> scene() == Midlet.optionScreen && Midlet.optionScreen.mode == 9);
    }
}
