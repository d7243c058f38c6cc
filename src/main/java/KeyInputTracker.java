/**
 * Buffers up to six mapped key codes and turns them into one pending action code, where -1 means
 * none.
 */
public class KeyInputTracker {
    int[] keyBuffer;
    int keyCount = 0;
    int pendingAction;
    static int counter;
    static final int CODE_ONE = 1;
    static final int CODE_TWO = 2;
    static final int CODE_THREE = 3;
    static final int CODE_FOUR = 4;
    static final int CODE_FIVE = 5;
    static final int CODE_SIX = 6;
    static final int CODE_SEVEN = 7;
    static final int CODE_EIGHT = 8;
    static final int CODE_NINE = 9;
    static final int CODE_TEN = 10;
    static final int CODE_ELEVEN = 11;
    static final int CODE_TWELVE = 12;
    static final int CODE_TWENTY = 20;
    static final int CODE_TWENTY_ONE = 21;
    static final int CODE_TWENTY_TWO = 22;
    static final int CODE_TWENTY_FIVE = 25;
    static final int CODE_TWENTY_SIX = 26;
    long lastKeyTime;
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
        // After a gap of more than 300 ms only the newest key survives. It sits at index
        // keyCount-1, which equals n, so it is moved to slot 0.
        if (elapsedMs > 300L && keyCount > 1) {
            dropKeys(keyCount - 1);
        }
        // Three keys always empty the buffer, even when no combo matches. In that case
        // pendingAction keeps its earlier value.
        if (elapsedMs <= 300L && keyCount == 3) {
            if (((keyBuffer[0] == -3) && (keyBuffer[1] == -3))
                    && (keyBuffer[2] == -5)) {
                pendingAction = CODE_EIGHT;
            } else if ((keyBuffer[0] == -4)
                    && (keyBuffer[1] == -4)
                    && (keyBuffer[2] == -5)) {
                pendingAction = 7;
            }
            setPending(pendingAction);
            dropKeys(keyCount);
            return;
        }
        // Double taps stay buffered, so a third key can still complete a three-key combo.
        if ((elapsedMs <= 300L) && (keyCount == 2)) {
            if (keyBuffer[0] == -3) {
                if (keyBuffer[1] == -3) {
                    pendingAction = 6;
                } else if (keyBuffer[1] == -5) {
                    pendingAction = 4;
                    dropKeys(keyCount);
                }
            } else if (keyBuffer[0] == -4) {
                if (keyBuffer[1] == -4) {
                    pendingAction = 5;
                } else if (keyBuffer[1] == -5) {
                    pendingAction = 4;
                    dropKeys(keyCount);
                }
            } else if (keyBuffer[0] == 51) {
                switch (keyBuffer[1]) {
                    case -3:
                    case 52:
                        pendingAction = CODE_TWELVE;
                        break;
                    case -1:
                    case 50:
                        pendingAction = CODE_TEN;
                        break;
                    case 49:
                        pendingAction = CODE_NINE;
                        break;
                    case 51:
                        pendingAction = CODE_ELEVEN;
                        break;
                }
            }
            setPending(pendingAction);
            return;
        }
        // The mapped codes for keys 4 and 6 stay buffered as possible combo starts. Every other
        // single key is consumed.
        if (keyCount == 1) {
            switch (keyBuffer[0]) {
                case 48:
                    pendingAction = CODE_TWENTY_ONE;
                    keyCount--;
                    break;
                case 57:
                    pendingAction = CODE_TWENTY_SIX;
                    keyCount--;
                    break;
                case -6:
                case 42:
                    pendingAction = CODE_TWENTY;
                    keyCount--;
                    break;
                case -7:
                case 35:
                    pendingAction = CODE_TWENTY_TWO;
                    keyCount--;
                    break;
                case -2:
                    pendingAction = 3;
                    keyCount--;
                    break;
                case -3:
                    pendingAction = 1;
                    break;
                case -4:
                    pendingAction = 2;
                    break;
                case -1:
                    pendingAction = 0;
                    keyCount--;
                    break;
                case 55:
                    pendingAction = CODE_TWENTY_FIVE;
                    keyCount--;
                    break;
                case -5:
                    pendingAction = 4;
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
        // elapsedMs is static, so all instances share the gap measured here between the two most
        // recent keys.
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
        // This moves slots n to 2n-1 to the front, so 2n must not exceed the buffer length of 6.
        System.arraycopy(keyBuffer, n, keyBuffer, 0, n);
        keyCount -= n;
    }

    // Maps the number keys 2, 4, 5, 6, 8 to the matching game action codes.
    private int mapKeyCode(int keyCode) {
        switch (keyCode) {
            case 50:
                return -1;
            case 52:
                return -3;
            case 53:
                return -5;
            case 54:
                return -4;
            case 56:
                return -2;
            default:
                return keyCode;
        }
    }

    private void setPending(int i) {
        pendingAction = i;
    }

    /**
     * Reading the code also clears it, so each action is delivered only once.
     */
    public int takePending() {
        if (pendingAction == -1) {
            return -1;
        }
        int code = pendingAction;
        pendingAction = -1;
        return code;
    }
}
