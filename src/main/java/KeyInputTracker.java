/*
 * Turns key presses into game action codes, telling single taps, double taps and three-key combos
 * apart by timing. pushKey maps each key to an internal code, appends it to a six-slot buffer,
 * records the gap since the previous key and calls resolveKeys. resolveKeys may set pendingAction
 * and drop keys from the buffer. Callers read each result once through takePending. elapsedMs is
 * static, so all instances share the latest gap.
 */
import javax.microedition.lcdui.Canvas;

public class KeyInputTracker {
    int[] keyBuffer;
    int keyCount = 0;
    int pendingAction;
    static int counter;
    static final int ACTION_LEFT = 1;
    static final int ACTION_RIGHT = 2;
    static final int ACTION_DOWN = 3;
    static final int ACTION_CUT = 4;
    static final int ACTION_DASH_RIGHT = 5;
    static final int ACTION_DASH_LEFT = 6;
    static final int ACTION_SKILL_0_RIGHT = 7;
    static final int ACTION_SKILL_0_LEFT = 8;
    static final int ACTION_SKILL_1 = 9;
    static final int ACTION_SKILL_2 = 10;
    static final int ACTION_SKILL_3 = 11;
    static final int ACTION_SKILL_4 = 12;
    static final int ACTION_PAUSE_MENU = 20;
    static final int ACTION_CHARACTER_MENU = 21;
    static final int ACTION_PAUSE = 22;
    static final int ACTION_LIFE_POTION = 25;
    static final int ACTION_SPIRIT_POTION = 26;
    long lastKeyTime;
    /**
     * Static, so every instance shares it, and each constructor resets it to 0.
     */
    static long elapsedMs;
    long deadline;
    boolean enabled = true;

    public void onIdle() {
    }

    public KeyInputTracker() {
        keyBuffer = new int[6];
        pendingAction = -1;
        lastKeyTime = System.currentTimeMillis();
        elapsedMs = 0L;
    }

    // Turns the buffered keys into an action code; combos must arrive within 300 ms.
    public void resolveKeys() {
        // dropKeys(keyCount - 1) moves the newest key to slot 0 and leaves one key, so a slow
        // press is handled below as a fresh single key. Example: left then right with a 500 ms gap
        // becomes right alone, which sets ACTION_RIGHT.
        if (elapsedMs > 300L && keyCount > 1) {
            dropKeys(keyCount - 1);
        }
        // Any other three-key sequence leaves pendingAction as it was, and the buffer is emptied
        // either way.
        if (elapsedMs <= 300L && keyCount == 3) {
            if (((keyBuffer[0] == -3) && (keyBuffer[1] == -3))
                    && (keyBuffer[2] == -5)) {
                pendingAction = ACTION_SKILL_0_LEFT;
            } else if ((keyBuffer[0] == -4)
                    && (keyBuffer[1] == -4)
                    && (keyBuffer[2] == -5)) {
                pendingAction = ACTION_SKILL_0_RIGHT;
            }
            setPending(pendingAction);
            dropKeys(keyCount);
            return;
        }
        if ((elapsedMs <= 300L) && (keyCount == 2)) {
            // A double left or double right stays buffered so that a following key 5 can complete
            // the skill combo. Left or right followed by key 5 gives a cut and empties the buffer.
            if (keyBuffer[0] == -3) {
                if (keyBuffer[1] == -3) {
                    pendingAction = ACTION_DASH_LEFT;
                } else if (keyBuffer[1] == -5) {
                    pendingAction = ACTION_CUT;
                    dropKeys(keyCount);
                }
            } else if (keyBuffer[0] == -4) {
                if (keyBuffer[1] == -4) {
                    pendingAction = ACTION_DASH_RIGHT;
                } else if (keyBuffer[1] == -5) {
                    pendingAction = ACTION_CUT;
                    dropKeys(keyCount);
                }
            } else if (keyBuffer[0] == Canvas.KEY_NUM3) {
                switch (keyBuffer[1]) {
                    case -3:
                    case Canvas.KEY_NUM4:
                        pendingAction = ACTION_SKILL_4;
                        break;
                    case -1:
                    case Canvas.KEY_NUM2:
                        pendingAction = ACTION_SKILL_2;
                        break;
                    case Canvas.KEY_NUM1:
                        pendingAction = ACTION_SKILL_1;
                        break;
                    case Canvas.KEY_NUM3:
                        pendingAction = ACTION_SKILL_3;
                        break;
                }
            }
            // An unmatched pair re-sets whatever pendingAction already held.
            setPending(pendingAction);
            return;
        }
        // Left and right stay buffered so that a second press can form a dash or a cut. Every
        // other recognised key is removed once read. Unrecognised keys also stay and count toward
        // the next combo.
        if (keyCount == 1) {
            switch (keyBuffer[0]) {
                case Canvas.KEY_NUM0:
                    pendingAction = ACTION_CHARACTER_MENU;
                    keyCount--;
                    break;
                case Canvas.KEY_NUM9:
                    pendingAction = ACTION_SPIRIT_POTION;
                    keyCount--;
                    break;
                case -6:
                case Canvas.KEY_STAR:
                    pendingAction = ACTION_PAUSE_MENU;
                    keyCount--;
                    break;
                case -7:
                case Canvas.KEY_POUND:
                    pendingAction = ACTION_PAUSE;
                    keyCount--;
                    break;
                case -2:
                    pendingAction = ACTION_DOWN;
                    keyCount--;
                    break;
                case -3:
                    pendingAction = ACTION_LEFT;
                    break;
                case -4:
                    pendingAction = ACTION_RIGHT;
                    break;
                case -1:
                    // The key that key 2 maps to yields action 0, which takePending returns like
                    // any other code.
                    pendingAction = 0;
                    keyCount--;
                    break;
                case Canvas.KEY_NUM7:
                    pendingAction = ACTION_LIFE_POTION;
                    keyCount--;
                    break;
                case -5:
                    pendingAction = ACTION_CUT;
                    keyCount--;
                    break;
                default:
                    break;
            }
            setPending(pendingAction);
        }
    }

    public void pushKey(int keyCode) {
        keyBuffer[(keyCount++)] = mapKeyCode(keyCode);
        long prev = lastKeyTime;
        lastKeyTime = System.currentTimeMillis();
        elapsedMs = lastKeyTime - prev;
        deadline = lastKeyTime + 300L;
        resolveKeys();
    }

    public void clearKeys() {
        for (int i = 0; i < 6; i++) {
            keyBuffer[i] = 0;
        }
        keyCount = 0;
    }

    private void dropKeys(int n) {
        // Copies keys n to 2n-1 down to slots 0 to n-1, then lowers the count by n. With n equal
        // to keyCount this empties the buffer; with n one less than keyCount, the newest key lands
        // in slot 0.
        System.arraycopy(keyBuffer, n, keyBuffer, 0, n);
        keyCount -= n;
    }

    // Maps the number keys 2, 4, 5, 6, 8 to the matching game action codes.
    private int mapKeyCode(int keyCode) {
        switch (keyCode) {
            case Canvas.KEY_NUM2:
                return -1;
            case Canvas.KEY_NUM4:
                return -3;
            case Canvas.KEY_NUM5:
                return -5;
            case Canvas.KEY_NUM6:
                return -4;
            case Canvas.KEY_NUM8:
                return -2;
            default:
                return keyCode;
        }
    }

    private void setPending(int i) {
        pendingAction = i;
    }

    public int takePending() {
        // The stored code is cleared to -1 on reading, so each action is returned only once.
        if (pendingAction == -1) {
            return -1;
        }
        int code = pendingAction;
        pendingAction = -1;
        return code;
    }
}
