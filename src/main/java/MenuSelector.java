/*
 * Holds a wrapping cursor over count items and turns key codes into results: -2 for back (-7 or
 * KEY_NUM0), -1 for confirm (-6, -5, or a number key that picks an item), 1 when the cursor moved,
 * and -3 otherwise. Wrap mode 0 moves with codes -1 and -2 and accepts number keys; any other mode
 * moves with -3 and -4 only.
 */
import javax.microedition.lcdui.Canvas;

public class MenuSelector {

    // === Fields ===
    int index;
    int count;
    int wrap;


    // === Constructors ===
    public MenuSelector() {
        // Default constructor
    }

    /**
     * A start index of -1 leaves index at its default of 0.
     */
    public MenuSelector(int startIndex, int itemCount) {
        if (startIndex != -1) {
            index = startIndex;
        }
        count = itemCount;
        wrap = 0;
    }

    /**
     * wrapMode 0 gives a vertical list; any other value gives a horizontal one.
     */
    public MenuSelector(int startIndex, int itemCount, int wrapMode) {
        if (startIndex != -1) {
            index = startIndex;
        }
        count = itemCount;
        wrap = wrapMode;
    }

    // === Methods ===
    public void setIndex(int newIndex) {
        index = newIndex;

        switch (newIndex) {
            case -2:
                index = 5;
                return;
            case -1:
                index = 4;
                return;
            case 6:
                index = 1;
                return;
            case 7:
                index = 0;
                break;
        }
    }

    public int getIndex() {
        return index;
    }

    public int handleKey(int key) {

        if (wrap == 0) {
            // Vertical list
            switch (key) {
                case -7:
                case Canvas.KEY_NUM0:
                    return -2;

                case -6:
                case -5:
                    return -1;

                case -2:
                    // Moving past the last item wraps to 0, and moving up from 0 wraps to count -
                    // 1.
                    if (index < count - 1) {
                        index++;
                        return 1;
                    }
                    index = 0;
                    return 1;

                case -1:
                    if (index > 0) {
                        index--;
                        return 1;
                    }
                    index = count - 1;
                    return 1;

                default:
                    // Number keys pick an item directly
                    int selectedIndex;
                    // KEY_NUM1 picks item 0, so with count 5, KEY_NUM3 selects index 2 and
                    // confirms at once; digits beyond count fall through to -3.
                    if ((selectedIndex = key - Canvas.KEY_NUM1) >= 0 && selectedIndex < count) {
                        index = selectedIndex;
                        return -1;
                    }
                    break;
            }
        } else {
            // Horizontal list
            switch (key) {
                case -7:
                case Canvas.KEY_NUM0:
                    return -2;

                case -6:
                case -5:
                    return -1;

                case -4:
                    if (index < count - 1) {
                        index++;
                        return 1;
                    }
                    index = 0;
                    return 1;

                case -3:
                    if (index > 0) {
                        index--;
                        return 1;
                    }
                    index = count - 1;
                    return 1;
            }
        }
        // Unrecognised keys return -3 without moving, as do all number keys except 0 in horizontal
        // mode.
        return -3;
    }
}
