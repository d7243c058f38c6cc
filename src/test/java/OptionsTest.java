/*
 * Checks that the volume level outlives the screen that sets it. It is changed on the options
 * screen and read back by loadRecords(0), then changed from the pause menu and read back after a
 * fresh boot on the same file stores.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class OptionsTest extends Phone {
    @Test
    public void theVolumeIsSavedInTheOptionsRecordAndReadBackAtTheNextStart() {
        bootWithFileStores();
        toMainMenu();
        // The level starts at 2 in the new home, where no options record exists yet.
        assertEquals(2, MainCanvas.volumeLevel);
        digit(3);
        assertEquals(3, Midlet.mainMenu.state);
        // The level goes 2, 3, 4 and back to 3.
        press(RIGHT);
        press(RIGHT);
        press(LEFT);
        assertEquals(3, MainCanvas.volumeLevel);
        press(SOFT_RIGHT);
        assertEquals(0, Midlet.mainMenu.state);
        // The field is zeroed first, so the 3 asserted next can only come from the stored record.
        MainCanvas.volumeLevel = 0;
        MainCanvas.loadRecords(0);
        assertEquals("the options record", 3, MainCanvas.volumeLevel);

        // The pause menu's volume row and its exit, which saves the record too.
        newGame(0);
        press(STAR);
        waitUntil("the pause menu", () -> scene() == Midlet.optionScreen && Midlet.optionScreen.mode == 11);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        assertEquals(4, MainCanvas.volumeLevel);
        digit(5);
        waitUntil("the MIDlet ends", () -> !(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof Midlet));

        // The field is set to 1, so the 4 after the reboot must be the one saved on exit.
        MainCanvas.volumeLevel = 1;
        boot("file");
        assertEquals(4, MainCanvas.volumeLevel);
    }
}
