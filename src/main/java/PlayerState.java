/**
 * Holds a player's progression, inventory and combat values, with no behaviour of its own. The
 * constructor only allocates fixed-length arrays, so every count starts at zero and every flag at
 * false.
 */
class PlayerState
{
    int heroLevel;
    int experience;
    int nextLevelExp;
    int bonusPoints;
    int characterIndex;
    int[] skillLevels;
    int upgradeCharges;
    boolean[] skillUnlocked;
    boolean[] weaponOwned;
    boolean[] armorOwned;
    int[] potionCounts;
    boolean paused;
    int[] baseStats;
    int[] stats;
    int[] weaponLevels;
    int[] armorLevels;
    int[] weaponProgress;
    int[] armorProgress;
    int[] equipped;
    int stage;
    int progress;
    int timer;

    /**
     * The lengths allocated here bound every index: skillLevels and skillUnlocked 7, weaponOwned,
     * armorOwned, weaponLevels, armorLevels, weaponProgress and armorProgress 5, potionCounts 3.
     */
    public PlayerState()
    {
        skillLevels = new int[7];
        skillUnlocked = new boolean[7];
        weaponOwned = new boolean[5];
        armorOwned = new boolean[5];
        potionCounts = new int[3];
        baseStats = new int[2];
        // stats has four slots but baseStats only two, so a starting copy can exist only for stats
        // slots 0 and 1.
        stats = new int[4];
        weaponLevels = new int[5];
        armorLevels = new int[5];
        weaponProgress = new int[5];
        armorProgress = new int[5];
        equipped = new int[2];
    }
}
