/*
 * Runs the start of the MIDlet on one emulator boot: the splash phases, the main menu selector,
 * the about page, the help pages and exit. The tests share the boot and each begins in the state
 * the one before left, so they must run in name order. Exit ends the MIDlet and so comes last.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest extends Phone {
    @BeforeClass
    public static void start() {
        boot("memory");
    }

    /**
     * The help page is the index of the cursor field inside Midlet.menuScreen.
     */
    private static int helpPage() {
        return ((MenuSelector) field(MenuScreen.class, Midlet.menuScreen, "cursor")).getIndex();
    }

    @Test
    public void a_theSplashRunsThroughItsPhasesAndAKeyOnTheTitleOpensTheMainMenu() {
        assertSame(Midlet.splashScreen, scene());
        assertEquals(0, Midlet.splashScreen.phase);
        waitUntil("the game logo", () -> Midlet.splashScreen.phase == 1);
        waitUntil("the title", () -> Midlet.splashScreen.phase == 2);
        press(FIRE);
        waitUntil("the main menu", () -> scene() == Midlet.mainMenu);
        assertEquals(0, Midlet.mainMenu.state);
    }

    @Test
    public void b_theMainMenuMovesByArrowsAndByDigits() {
        press(DOWN);
        press(DOWN);
        assertEquals(2, Midlet.mainMenu.selector.getIndex());
        press(UP);
        press(UP);
        press(UP);
        // Three UPs from 2 land on 4, so the selector wraps over five entries, and DOWN from 4
        // goes back to 0.
        assertEquals(4, Midlet.mainMenu.selector.getIndex());
        press(DOWN);
        assertEquals(0, Midlet.mainMenu.selector.getIndex());
        digit(4);
        // Digits count from 1, so digit 4 selects index 3, the about entry, and opens it.
        assertEquals(MainMenuScreen.STATE_ABOUT, Midlet.mainMenu.state);
        assertEquals(3, Midlet.mainMenu.selector.getIndex());
    }

    @Test
    public void c_aboutOpensAndCloses() {
        assertEquals(MainMenuScreen.STATE_ABOUT, Midlet.mainMenu.state);
        assertNotNull(Midlet.mainMenu.aboutImage);
        press(FIRE);
        assertEquals(0, Midlet.mainMenu.state);
    }

    @Test
    public void d_helpPagesTurnLeftAndRightAndBack() {
        digit(2);
        assertEquals(2, Midlet.mainMenu.state);
        assertEquals(0, helpPage());
        press(RIGHT);
        press(RIGHT);
        assertEquals(2, helpPage());
        press(LEFT);
        assertEquals(1, helpPage());
        press(LEFT);
        press(LEFT);
        // Going left from page 0 wraps to page 7, so there are eight help pages.
        assertEquals(7, helpPage());
        press(SOFT_RIGHT);
        assertEquals(0, Midlet.mainMenu.state);
    }

    @Test
    public void e_exitEndsTheMidlet() {
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Midlet);
        // Digit 5 picks the fifth and last entry, which ends the MIDlet.
        digit(5);
        waitUntil("the MIDlet ends", () -> !(MIDletBridge.getCurrentMIDlet() instanceof Midlet));
    }
}
