class PlayerState
{
    int heroLevel;
    int experience;
    int nextLevelExp;
    int bonusPoints;
    int characterIndex;
    int[] hits;
    int upgradeCharges;
    boolean[] flags;
    boolean[] pressed;
    boolean[] released;
    int[] slots;
    boolean paused;
    int[] counts;
    int[] cooldowns;
    int[] xs;
    int[] ys;
    int[] zs;
    int[] ids;
    int[] extras;
    int stage;
    int progress;
    int timer;

    /**
     * The lengths allocated here bound every index: hits and flags 7, pressed, released, xs, ys,
     * zs and ids 5, slots 3.
     */
    public PlayerState()
    {
        hits = new int[7];
        flags = new boolean[7];
        pressed = new boolean[5];
        released = new boolean[5];
        slots = new int[3];
        counts = new int[2];
        cooldowns = new int[4];
        xs = new int[5];
        ys = new int[5];
        zs = new int[5];
        ids = new int[5];
        extras = new int[2];
    }
}
