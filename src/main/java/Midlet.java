/*
 * Starts the application. The constructor creates one instance of each screen and helper in public
 * statics that the rest of the code reaches as Midlet fields, calling System.gc between
 * allocations, and builds the MainCanvas last; startApp makes that canvas current. Static helpers
 * report free memory and draw bounded random integers from one shared generator.
 */
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet {
    private Display display;

    // === Core Game Objects ===
    public static Sprite sprite;
    public static SpriteLoader spriteLoader;
    public static PlayerState playerState;
    public static MenuSelector menuSelector;
    public static MenuScreen menuScreen;
    public static SplashScreen splashScreen;
    public static MainMenuScreen mainMenu;
    public static StoryScreen storyScreen;
    public static Hero hero;
    public static EnemyAgent enemyAgent;
    public static GameScene optionScreen;
    public static Game game;
    public static MainCanvas gameView;

    // === Timing & State ===
    static long timestamp;
    /**
     * Always false; it is fixed in the constructor.
     */
    final boolean paused;
    public static long elapsedTime = 0L;

    // === RNG ===
    private static Random random = new Random(System.currentTimeMillis());


    // === Constructor ===
    public Midlet() {
        paused = false;
        game = new Game();

        // Sanity checks
        if (game == null) System.out.println("main is null");

        // Load core screens with gc hints
        System.gc();
        hero = new Hero();
        System.gc();

        enemyAgent = new EnemyAgent();
        System.gc();

        menuScreen = new MenuScreen();
        System.gc();

        storyScreen = new StoryScreen();
        System.gc();

        optionScreen = new GameScene();
        System.gc();

        mainMenu = new MainMenuScreen();
        System.gc();

        spriteLoader = new SpriteLoader();
        System.gc();

        playerState = new PlayerState();
        System.gc();

        sprite = new Sprite();
        System.gc();

        System.gc();

        menuSelector = new MenuSelector();
        if (menuSelector == null) System.out.println("select is null");
        System.gc();

        splashScreen = new SplashScreen();
        if (splashScreen == null) {
            System.out.println("title is null");
        } else {
            System.out.println("new title OK");
        }
        System.gc();

        // The Display is fetched before the canvas is built; startApp then shows that canvas.
        display = Display.getDisplay(this);
        System.gc();

        gameView = new MainCanvas(this);
        if (gameView == null) System.out.println("gamecanvas is null");
    }

    // === Lifecycle Methods ===
    public void startApp() {
        display.setCurrent(gameView);
    }

    public void pauseApp() {
    }

    public void resumeGame() {
    }

    public void destroyApp(boolean unconditional) {
        display = null;
    }

    // === Memory / Logging ==
    public static long freeMemory2() {
        System.gc();
        return Runtime.getRuntime().freeMemory();
    }

    public static void logObject(Object obj) {
    }

    /**
     * Prints free memory after gc, tagged with the caller's number; exceptions are printed instead
     * of thrown.
     */
    public static void logMemory(int tag) {
        try {
            System.gc();
            Runtime rt = Runtime.getRuntime();
            System.out.println("freeMemory: " + rt.freeMemory() + "[" + tag + "]");
        } catch (Exception e) {
            System.out.println(e);
        }
    }


    // === RNG ===
    public static int randomInt(int min, int max) {
        // Returns a value in [min, max); max must exceed min, since equal bounds divide by zero.
        // For example min 2, max 5 and nextInt 7 give 2 + 7 % 3 = 3.
        return min + Math.abs(random.nextInt()) % (max - min);
    }
}
