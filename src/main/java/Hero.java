/*
 * Hero is a Fighter subclass that holds the player character's progress (level, experience,
 * unlocked and upgraded skills, owned and upgraded weapons and armor, potions) and runs its
 * per-tick animation state machine. The constructor, levelUp, changeEquipment and loadState change
 * the inherited stats and baseStats arrays; getDamage and getStatValue read them when attacks are
 * sent to the world. refreshFrame runs once per game tick. On ticks the sprite accepts, it
 * dispatches on super.level as a state code and uses width as the frame index into that state's
 * table, then returns to idle through resetState. The start and queue methods only set level,
 * width and flags, which refreshFrame then acts on. saveState and loadState copy progress to and
 * from the shared PlayerState.
 */
import javax.microedition.media.control.VolumeControl;

public class Hero extends Fighter
{
    /**
     * Sprite frame numbers indexed by [characterIndex][facing][frame]. Two-level tables drop the
     * character index. characterIndex comes from the game and must be 0 or 1.
     */
    private final byte idleFrames[][][] = {
        {
            {
                0
            }, {
                0
            }
        }, {
            {
                3
            }, {
                3
            }
        }
    };
    /**
     * Indexed [facing][frame] for state 1, where width wraps back to 0 after the fourth frame, so
     * the walk loops.
     */
    private final byte castFrames[][] = {
        {
            1, 0, 2, 0
        }, {
            1, 0, 2, 0
        }
    };
    /**
     * State 2 frames: with comboCount 0, 1 or 2 the swing ends when width reaches 2, 4 or 6, so
     * six entries cover the longest chain.
     */
    private final byte swingFrames[][] = {
        {
            4, 3, 5, 6, 7, 0
        }, {
            4, 3, 5, 6, 7, 0
        }
    };
    /**
     * State 3 plays these two frames and then returns to idle.
     */
    private final byte hitFrames[][] = {
        {
            9, 1
        }, {
            9, 1
        }
    };
    /**
     * State 4 sets a frame only while width is below 6; widths 6 to 9 keep the last frame until
     * the state ends at width 10.
     */
    private final byte chargeFrames[][] = {
        {
            9, 9, 9, 10, 9, 10
        }, {
            9, 9, 9, 10, 9, 10
        }
    };
    /**
     * State 5 sets frames at widths 0 to 3 and ends once width reaches this row's length plus one,
     * which is 6.
     */
    private final byte skillFrames[][][] = {
        {
            {
                8, 8, 8, 0, 0
            }, {
                8, 8, 8, 0, 0
            }
        }, {
            {
                8, 8, 3, 3, 3
            }, {
                8, 8, 3, 3, 3
            }
        }
    };
    /**
     * Used instead of skillFrames at widths 2 and 3 of state 5 when pendingAttack is set.
     */
    private final byte skillEndFrames[][][] = {
        {
            {
                8, 8, 4, 4, 4
            }, {
                8, 8, 4, 4, 4
            }
        }, {
            {
                8, 8, 4, 4, 3
            }, {
                8, 8, 4, 4, 3
            }
        }
    };
    /**
     * State 6: the shot is launched at width 1 and the state ends when width reaches the row
     * length of 4.
     */
    private final byte guardFrames[][][] = {
        {
            {
                6, 7, 7, 7
            }, {
                6, 7, 7, 7
            }
        }, {
            {
                3, 4, 4, 4
            }, {
                3, 4, 4, 4
            }
        }
    };
    /**
     * State 7 runs all 15 frames. Hits land at widths 1, 4, 6, 10 and 13, and movement happens at
     * widths 2 to 8.
     */
    private final byte comboFrames[][][] = {
        {
            {
                3, 4, 8, 8, 3, 5, 6, 7, 12, 12, 13, 12, 12, 13, 13
            }, {
                3, 4, 8, 8, 3, 5, 6, 7, 12, 12, 13, 12, 12, 13, 13
            }
        }, {
            {
                6, 7, 8, 8, 4, 4, 4, 4, 12, 12, 13, 12, 12, 13, 13
            }, {
                6, 7, 8, 8, 4, 4, 4, 4, 12, 12, 13, 12, 12, 13, 13
            }
        }
    };
    /**
     * Shared by state 8 and the rage strike in state 11; both deal damage at width 4 and end at
     * width 6.
     */
    private final byte finishFrames[][] = {
        {
            11, 12, 12, 12, 13, 13
        }, {
            11, 12, 12, 12, 13, 13
        }
    };
    /**
     * State 9 starts a world attack at width 3 and ends at width 6.
     */
    private final byte deathFrames[][] = {
        {
            11, 12, 12, 12, 13, 13
        }, {
            11, 12, 12, 12, 13, 13
        }
    };
    /**
     * Extra hits in the current swing, from 0 to 2. startAttack raises it up to tierLevel, and
     * resetState sets it back to 0.
     */
    int comboCount;
    /**
     * Cap for comboCount: 0 at first, 1 from hero level 5, and 2 from level 10 (set in levelUp and
     * rebuilt in loadState).
     */
    int tierLevel;
    /**
     * Set by startCombo and cleared by resetState.
     */
    boolean actionLocked;
    /**
     * Indexed [skill][column] through getStatValue. Column 0 is the stamina startCombo spends, and
     * column 1 is added to damage in getDamage. Only columns 0 and 1 can be used, because
     * statGrowth rows have two entries.
     */
    final int equipStats[][] = {
        {
            0, 10, 0, 0
        }, {
            25, 30, 3, 1
        }, {
            40, 5, 3, 2
        }, {
            20, 25, 3, 3
        }, {
            50, 45, 3, 4
        }
    };
    /**
     * Weapon bonuses by [slot][stat 0..3]. getCostFor returns base plus level times the
     * equipCostStep entry, and changeEquipment adds the change in that value to baseStats[0..1]
     * and stats[2..3].
     */
    final byte equipBase[][] = {
        {
            0, 0, 5, 0
        }, {
            10, 10, 5, 5
        }, {
            0, 30, 10, 0
        }, {
            0, 10, 15, 0
        }, {
            0, 0, 20, 0
        }
    };
    /**
     * Armor counterpart of equipBase, paired with armorCostStep and indexed the same way.
     */
    final byte armorBase[][] = {
        {
            0, 0, 0, 3
        }, {
            1, 1, 0, 6
        }, {
            2, 2, 0, 4
        }, {
            0, 20, 0, 10
        }, {
            20, 0, 0, 15
        }
    };
    /**
     * Per-level increase for getStatValue: each skill level above 1 adds this to the equipStats
     * value in the same column.
     */
    private static final byte statGrowth[][] = {
        {
            0, 5
        }, {
            8, 12
        }, {
            20, 9
        }, {
            10, 10
        }, {
            20, 10
        }
    };
    /**
     * Per weapon level increase of each stat bonus. For example, slot 1 stat 0 gives 10 + level *
     * 3.
     */
    public static final byte equipCostStep[][] = {
        {
            0, 0, 2, 0
        }, {
            3, 2, 1, 0
        }, {
            0, 10, 1, 0
        }, {
            0, 2, 2, 0
        }, {
            0, 0, 3, 0
        }
    };
    /**
     * Per armor level increase. For example, armor slot 3 stat 1 gives 20 + level * 5.
     */
    public static final byte armorCostStep[][] = {
        {
            0, 0, 0, 1
        }, {
            1, 1, 0, 1
        }, {
            2, 2, 0, 1
        }, {
            0, 5, 0, 2
        }, {
            10, 0, 0, 2
        }
    };
    /**
     * Progress needed to leave a given equipment level, indexed by the current level from 0 to 13.
     * Level 0 needs 1 call and level 9 and above need 10. upgradeEquipment refuses at level 14, so
     * index 14 is never read.
     */
    final byte upgradeThresholds[] = {
        1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 10, 10, 10, 10
    };
    /**
     * Hero level, starting at 1 + 4 * levelStep and capped at 99 by levelUp.
     */
    int heroLevel;
    int experience;
    int nextLevelExp;
    /**
     * Grows by 2 on each levelUp.
     */
    int bonusPoints;
    int characterIndex;
    /**
     * Per-skill levels starting at 1. Index i is the skill that startCombo type i-1 uses, and 0 is
     * the strike in state 5.
     */
    int skillLevels[];
    /**
     * Upgrade level per weapon slot, from 0 to 14. Only the equipped slot's level changes the
     * stats.
     */
    int weaponLevels[];
    int armorLevels[];
    /**
     * Progress toward the next weapon level for each slot. It is set to 0 each time that slot's
     * level rises.
     */
    int weaponProgress[];
    int armorProgress[];
    /**
     * equipped[0] is the weapon slot and equipped[1] the armor slot; changeEquipment indexes it by
     * pType.
     */
    int equipped[];
    /**
     * [0] refills stats[0], [1] refills stats[1], and [2] is spent one per upgradeEquipment call.
     * loadState raises each count to at least 2.
     */
    int potionCounts[];
    /**
     * Earned one per level and spent one per upgradeSkill.
     */
    int upgradeCharges;
    int unusedCounter;
    /**
     * Set by queueAttack. At widths 2 and 3 of state 5 it makes the hero move, strike and use
     * skillEndFrames; it is cleared when that state ends.
     */
    boolean pendingAttack;
    /**
     * Movement unit for states 5 and 7 and the queue delay for state 8. The constructor sets it to
     * 10.
     */
    int attackPower;
    /**
     * While rageActive is true, rageTimer counts down one per accepted tick. While it is false,
     * each hit adds 40 until 160 starts the rage strike.
     */
    boolean rageActive;
    int rageTimer;
    static int frameCounter;
    static final int STATE_WALK = 1;
    static final int STATE_ATTACK = 2;
    static final int STATE_HEAL = 3;
    static final int STATE_SPECIAL = 4;
    static final int STATE_BLOCK = 5;
    static final int STATE_DODGE = 6;
    static final int STATE_COMBO = 7;
    static final int STATE_FINISH = 8;
    static final int STATE_RETREAT = 9;
    static final int STATE_DEATH = 10;
    static final int STATE_RECOVER = 11;
    /**
     * Set by levelUp at levels 3, 6, 9, 12 and 15. [0] gates queueAttack, and [1] to [4] gate
     * startCombo types 0 to 3.
     */
    boolean skillUnlocked[] = {
        false, false, false, false, false
    };
    /**
     * Only slot 0 is owned at the start; applyItemEffect marks the other slots.
     */
    boolean weaponOwned[] = {
        true, false, false, false, false
    };
    boolean armorOwned[] = {
        true, false, false, false, false
    };
    /**
     * Set once a skill's level exceeds 4. [0] lets state 5 call world.switchSide, [2] arms the
     * combo replay, [3] makes state 8 use performAttack, and [4] picks beginAttack(1) in state 9.
     */
    boolean maxedOut[] = {
        false, false, false, false, false
    };
    /**
     * Only index 2 is used. startCombo sets it, and at the end of state 7 switchSide(2) clears it
     * while replaying the combo facing the other way.
     */
    boolean comboUnlocked[] = {
        false, false, false, false, false
    };
    /**
     * Picks the movement distances in states 1 and 4.
     */
    int gameMode;
    int ticks = 0;
    long timers[] = new long[2];
    /**
     * Counts swing ticks in state 2. From 0 it goes 1, 2, 3, 4, and on the fifth tick the count of
     * 4 selects attack type 1 and resets it, so one swing tick in five queues type 1.
     */
    int guardCounter = 0;
    /**
     * Counts accepted ticks of blinking. blinkActive clears on the seventh, when blinkTicks first
     * exceeds 6.
     */
    int blinkTicks;
    int lastEvent;
    KeyInputTracker keyTracker;
    boolean blinkActive;
    /**
     * Set by startRecovery and cleared at widths 2 and 3 of state 5 without pendingAttack. While
     * set, the strike in state 5 skips world.switchSide.
     */
    boolean attackQueued;
    /**
     * When true, startCombo spends no stamina and states 5 to 9 and 11 send no damage to the
     * world.
     */
    boolean costFree;

    public Hero() {

    }

    public Hero(Game pManager, AnimatedSprite sprite) {
        super(pManager, sprite);
        skillLevels = (new int[] {
            1, 1, 1, 1, 1, 1, 1
        });
        weaponLevels = (new int[] {
            0, 0, 0, 0, 0
        });
        armorLevels = (new int[] {
            0, 0, 0, 0, 0
        });
        weaponProgress = (new int[] {
            0, 0, 0, 0, 0
        });
        armorProgress = (new int[] {
            0, 0, 0, 0, 0
        });
        equipped = (new int[] {
            0, 0
        });
        comboCount = 0;
        tierLevel = 0;
        actionLocked = false;
        // Example: with levelStep 2, heroLevel is 9, which gives baseStats[0] 460, baseStats[1]
        // 90, stats[2] 36, stats[3] 26 and nextLevelExp 500. The equipment arrays above must
        // already be allocated, because getUpgradeCost reads equipped and the level arrays.
        heroLevel = 1 + (pManager.levelStep << 2);
        super.baseStats[0] = 280 + heroLevel * 20;
        if (pManager.fromSave == 0) {
            // Adds the equipped weapon's and armor's bonus for this stat. With the starting slot 0
            // of each at level 0, stats[3] gains 0 + 1 * 0 from the weapon and 3 + 1 * 1 from the
            // armor, 4 in all.
            super.baseStats[0] += getUpgradeCost(0, 0) + getUpgradeCost(1, 0);
        }
        // The hero starts with stats[0] full; stats[1] is handled the same way below.
        super.stats[0] = super.baseStats[0];
        super.baseStats[1] = 45 + heroLevel * 5;
        if (pManager.fromSave == 0) {
            super.baseStats[1] += getUpgradeCost(0, 1) + getUpgradeCost(1, 1);
        }
        super.stats[1] = super.baseStats[1];
        super.stats[2] = 18 + (heroLevel << 1);
        if (pManager.fromSave == 0) {
            super.stats[2] += getUpgradeCost(0, 2) + getUpgradeCost(1, 2);
        }
        super.stats[3] = 8 + (heroLevel << 1);
        if (pManager.fromSave == 0) {
            super.stats[3] += getUpgradeCost(0, 3) + getUpgradeCost(1, 3);
        }
        experience = 0;
        nextLevelExp = (heroLevel + 1) * 50;
        bonusPoints = 0;
        potionCounts = (new int[] {
            2, 2, 2
        });
        characterIndex = pManager.characterIndex;
        upgradeCharges = 0;
        costFree = false;
        gameMode = 1;
        // gameMode was just set to 1, so attackPower becomes 10 here.
        if (gameMode == 1) {
            attackPower = 10;
        } else if (gameMode == 2) {
            attackPower = 15;
        }
    }

    /**
     * Gains at most one level per call, so a large amount of experience needs repeated calls.
     * Nothing happens at level 99 or while stats[0] is 0 or below.
     */
    public boolean levelUp() {
        if (experience >= nextLevelExp && heroLevel < 99 && super.stats[0] > 0) {
            heroLevel++;
            experience -= nextLevelExp;
            // After the level rises, the requirement becomes heroLevel * 100 - 100. Reaching level
            // 2 sets it to 100 and reaching level 5 sets it to 400. The constructor uses (level +
            // 1) * 50 instead.
            nextLevelExp = heroLevel * 100 - 100;
            super.baseStats[0] += 20;
            // Both maximums grow by fixed steps and the current values are refilled to them.
            super.stats[0] = super.baseStats[0];
            super.baseStats[1] += 5;
            super.stats[1] = super.baseStats[1];
            super.stats[2] += 2;
            super.stats[3]++;
            bonusPoints += 2;
            upgradeCharges++;
            // Certain levels unlock a skill or raise the combo tier
            switch (heroLevel) {
                case 3:
                    skillUnlocked[0] = true;
                    break;

                case 5:
                    tierLevel = 1;
                    break;

                case 6:
                    skillUnlocked[1] = true;
                    break;

                case 9:
                    skillUnlocked[2] = true;
                    break;

                case 10:
                    tierLevel = 2;
                    break;

                case 12:
                    skillUnlocked[3] = true;
                    break;

                case 15:
                    skillUnlocked[4] = true;
                    break;

                default:
                    break;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the equipStats entry plus growth for each skill level above 1. For example, skill 1
     * at level 3, column 0, gives 25 + 2 * 8 = 41. pBase must be 0 or 1.
     */
    public int getStatValue(int pStat, int pBase) {
        return equipStats[pStat][pBase] + (skillLevels[pStat] - 1) * statGrowth[pStat][pBase];
    }

    /**
     * Needs one upgrade charge and an unlocked skill, and pId below 5 to fit skillUnlocked. Levels
     * have no upper limit here; going from 4 to 5 sets maxedOut.
     */
    public boolean upgradeSkill(int pId) {
        boolean success;
        if (upgradeCharges > 0 && skillUnlocked[pId]) {
            skillLevels[pId]++;
            upgradeCharges--;
            if (skillLevels[pId] > 4) {
                maxedOut[pId] = true;
            }
            success = true;
        } else {
            success = false;
        }
        return success;
    }

    /**
     * Adds 3% of baseStats[1] with integer division, so a maximum of 90 gives +2 and a maximum
     * below 34 gives nothing. Runs when a state-2 attack is accepted by the world.
     */
    private void regenHealth() {
        if (super.stats[1] < super.baseStats[1]) {
            super.stats[1] += (super.baseStats[1] * 3) / 100;
            if (super.stats[1] > super.baseStats[1]) {
                super.stats[1] = super.baseStats[1];
            }
        }
    }

    /**
     * Only the maximum doubles; the current stats[0] keeps its value until restored.
     */
    public void doubleMaxHealth() {
        super.baseStats[0] <<= 1;
    }

    public void doubleMaxStamina() {
        super.baseStats[1] <<= 1;
    }

    public void restoreHealth() {
        super.stats[0] = super.baseStats[0];
    }

    public void restoreStamina() {
        super.stats[1] = super.baseStats[1];
    }

    /**
     * Clamped only at the maximum, so a negative amount can push stats[0] below zero. The world is
     * then told through chooseAction(0) and marked for redraw.
     */
    public void addHealth(int pAmount) {
        super.stats[0] += pAmount;
        if (super.stats[0] > super.baseStats[0]) {
            super.stats[0] = super.baseStats[0];
        }
        super.world.chooseAction(0);
        super.world.needsUpdate = true;
    }

    public void addStamina(int pAmount) {
        super.stats[1] += pAmount;
        if (super.stats[1] > super.baseStats[1]) {
            super.stats[1] = super.baseStats[1];
        }
        super.world.chooseAction(1);
        super.world.needsUpdate = true;
    }

    /**
     * Adds half the maximum with integer division. For example, baseStats[3] of 30 gives +15, then
     * the result is clamped to the maximum.
     */
    public void restoreArmor() {
        super.stats[3] += super.baseStats[3] / 2;
        if (super.stats[3] > super.baseStats[3]) {
            super.stats[3] = super.baseStats[3];
        }
    }

    public void restoreMagic() {
        super.stats[4] += super.baseStats[4] / 2;
        if (super.stats[4] > super.baseStats[4]) {
            super.stats[4] = super.baseStats[4];
        }
    }

    /**
     * All or nothing: when stats[1] is below pCost, nothing is taken and false is returned.
     */
    private boolean spendStamina(int pCost) {
        if (super.stats[1] >= pCost) {
            super.stats[1] -= pCost;
            super.world.needsUpdate = true;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Types 0 and 1 drink a potion restoring a third of that stat's maximum; a maximum of 460
     * gives +153. At full value the potion is kept and chooseAction(2) is sent. With no potions,
     * or any other type, nothing happens.
     */
    public void useItem(int pType) {
        switch (pType) {
            case 0:
                if (potionCounts[0] > 0) {
                    if (super.stats[0] < super.baseStats[0]) {
                        addHealth(super.baseStats[0] / 3);
                        potionCounts[0]--;
                        playSound(13, false);
                    } else {
                        super.world.chooseAction(2);
                    }
                }
                break;

            case 1:
                if (potionCounts[1] > 0) {
                    if (super.stats[1] < super.baseStats[1]) {
                        addStamina(super.baseStats[1] / 3);
                        potionCounts[1]--;
                        playSound(13, false);
                    } else {
                        super.world.chooseAction(2);
                    }
                }
                break;
        }
    }

    /**
     * pType -1 is the basic attack: stats[2], plus 20% with weapon slot 1, so 36 becomes 43. A
     * skill adds its getStatValue column 1 bonus. Weapon slot 4 gives +50%, and otherwise armor
     * slot 3 gives +30%, never both: 10 + 36 = 46 becomes 69 with weapon 4.
     */
    public int getDamage(int pType) {
        int damage;
        if (pType == -1) {
            damage = super.stats[2];
            if (equipped[0] == 1) {
                damage += (damage * 20) / 100;
            }
        } else {
            damage = getStatValue(pType, 1) + super.stats[2];
            if (equipped[0] == 4) {
                damage += (damage * 50) / 100;
            } else if (equipped[1] == 3) {
                damage += (damage * 30) / 100;
            }
        }
        return damage;
    }

    public int getDefense() {
        return super.stats[3];
    }

    public PlayerState saveState() {
        // Fills and returns the shared Midlet.playerState object rather than a new one, so every call
        // hands back the same instance.
        PlayerState playerstate = Midlet.playerState;
        playerstate.heroLevel = heroLevel;
        playerstate.experience = experience;
        playerstate.nextLevelExp = nextLevelExp;
        playerstate.bonusPoints = bonusPoints;
        playerstate.upgradeCharges = upgradeCharges;
        // The counts 2 and 3 are fixed here, while the array copies below use the hero's array
        // lengths, so the PlayerState arrays must be at least that long.
        for (int i = 0; i < 2; i++) {
            playerstate.equipped[i] = equipped[i];
        }
        for (int i = 0; i < 3; i++) {
            playerstate.potionCounts[i] = potionCounts[i];
        }
        System.arraycopy(skillLevels, 0, playerstate.skillLevels, 0, skillLevels.length);
        System.arraycopy(weaponLevels, 0, playerstate.weaponLevels, 0, weaponLevels.length);
        System.arraycopy(armorLevels, 0, playerstate.armorLevels, 0, armorLevels.length);
        System.arraycopy(weaponProgress, 0, playerstate.weaponProgress, 0, weaponProgress.length);
        System.arraycopy(armorProgress, 0, playerstate.armorProgress, 0, armorProgress.length);
        System.arraycopy(skillUnlocked, 0, playerstate.skillUnlocked, 0, skillUnlocked.length);
        System.arraycopy(weaponOwned, 0, playerstate.weaponOwned, 0, weaponOwned.length);
        System.arraycopy(armorOwned, 0, playerstate.armorOwned, 0, armorOwned.length);
        System.arraycopy(super.baseStats, 0, playerstate.baseStats, 0, super.baseStats.length);
        // Saving also refills the live hero's stats[0] and stats[1] to their maximums, and that
        // refilled stats array is what gets stored.
        super.stats[0] = super.baseStats[0];
        super.stats[1] = super.baseStats[1];
        System.arraycopy(super.stats, 0, playerstate.stats, 0, super.stats.length);
        return playerstate;
    }

    public void loadState(PlayerState pstate) {
        heroLevel = pstate.heroLevel;
        experience = pstate.experience;
        nextLevelExp = pstate.nextLevelExp;
        bonusPoints = pstate.bonusPoints;
        upgradeCharges = pstate.upgradeCharges;
        // Rebuilds tierLevel from the level with the same thresholds that levelUp uses at levels 5
        // and 10.
        if (heroLevel > 9) {
            tierLevel = 2;
        } else if (heroLevel > 4) {
            tierLevel = 1;
        } else {
            tierLevel = 0;
        }
        for (int i = 0; i < 2; i++) {
            equipped[i] = pstate.equipped[i];
        }
        for (int i = 0; i < 3; i++) {
            // Each potion count is raised to a floor of 2, so a save with 0 health potions loads
            // with 2.
            if (pstate.potionCounts[i] < 2) {
                potionCounts[i] = 2;
            } else {
                potionCounts[i] = pstate.potionCounts[i];
            }
        }
        System.arraycopy(pstate.skillLevels, 0, skillLevels, 0, skillLevels.length);
        System.arraycopy(pstate.weaponLevels, 0, weaponLevels, 0, weaponLevels.length);
        System.arraycopy(pstate.armorLevels, 0, armorLevels, 0, armorLevels.length);
        System.arraycopy(pstate.weaponProgress, 0, weaponProgress, 0, weaponProgress.length);
        System.arraycopy(pstate.armorProgress, 0, armorProgress, 0, armorProgress.length);
        // Marks skills above level 4 as maxed, as upgradeSkill does. Entries already true stay
        // true.
        for (int i = 0; i < skillLevels.length; i++) {
            if (skillLevels[i] > 4) {
                maxedOut[i] = true;
            }
        }

        System.arraycopy(pstate.skillUnlocked, 0, skillUnlocked, 0, skillUnlocked.length);
        System.arraycopy(pstate.weaponOwned, 0, weaponOwned, 0, weaponOwned.length);
        System.arraycopy(pstate.armorOwned, 0, armorOwned, 0, armorOwned.length);
        super.baseStats[0] += getUpgradeCost(0, 0) + getUpgradeCost(1, 0);
        super.baseStats[1] += getUpgradeCost(0, 1) + getUpgradeCost(1, 1);
        super.stats[2] += getUpgradeCost(0, 2) + getUpgradeCost(1, 2);
        super.stats[3] += getUpgradeCost(0, 3) + getUpgradeCost(1, 3);
        // The saved baseStats and stats arrays are copied last, so the stored values are the ones
        // left in place after loading.
        System.arraycopy(pstate.baseStats, 0, super.baseStats, 0, super.baseStats.length);
        System.arraycopy(pstate.stats, 0, super.stats, 0, super.stats.length);
    }

    /**
     * Returns -1 when the item is already at level 14, 1 when this call raises its level, and 0
     * when it only adds progress. Any other pType changes nothing and returns 0. Each weapon or
     * armor call uses one potionCounts[2].
     */
    public int upgradeEquipment(int pType, int pId) {
        int res = 0;
        if (pType == 0 && weaponLevels[pId] >= 14 || pType == 1 && armorLevels[pId] >= 14) {
            return -1;
        }
        if (pType == 0) {
            weaponProgress[pId]++;
            potionCounts[2]--;
            // Example: a weapon at level 3 needs upgradeThresholds[3] = 4 calls. The fourth raises
            // it through changeEquipment with pMod 1 and sets its progress back to 0.
            if (upgradeThresholds[weaponLevels[pId]] <= weaponProgress[pId]) {
                changeEquipment(pType, pId, 1);
                weaponProgress[pId] = 0;
                res = 1;
            }
        } else if (pType == 1) {
            armorProgress[pId]++;
            potionCounts[2]--;
            if (upgradeThresholds[armorLevels[pId]] <= armorProgress[pId]) {
                changeEquipment(pType, pId, 1);
                armorProgress[pId] = 0;
                res = 1;
            }
        }
        return res;
    }

    /**
     * Bonus of the currently equipped item, counted with level + 1. For example, weapon slot 1 at
     * level 2, stat 0, gives 10 + 3 * 3 = 19. Any pType other than 0 or 1 returns 0.
     */
    public int getUpgradeCost(int pType, int pBase) {
        int res = 0;
        if (pType == 0) {
            res = equipBase[equipped[0]][pBase] + (weaponLevels[equipped[0]] + 1) * equipCostStep[equipped[0]][pBase];
        } else if (pType == 1) {
            res = armorBase[equipped[1]][pBase] + (armorLevels[equipped[1]] + 1) * armorCostStep[equipped[1]][pBase];
        }
        return res;
    }

    /**
     * Bonus of any slot counted with the plain level, unlike getUpgradeCost. For example, weapon
     * slot 2, stat 1, gives 30 at level 0 and 30 + 2 * 10 = 50 at level 2.
     */
    public int getCostFor(int pType, int pBase, int pSlot) {
        int cost = 0;
        if (pType == 0) {
            cost = equipBase[pSlot][pBase] + weaponLevels[pSlot] * equipCostStep[pSlot][pBase];
        } else if (pType == 1) {
            cost = armorBase[pSlot][pBase] + armorLevels[pSlot] * armorCostStep[pSlot][pBase];
        }
        return cost;
    }

    /**
     * pMod 0 equips slot pId for pType, and pMod 1 raises slot pId's level. The equipped item's
     * bonuses are measured before and after, and only the difference is applied. Raising a slot
     * that isn't equipped therefore raises its level but changes no stats.
     */
    public void changeEquipment(int pType, int pId, int pMod) {
        int acurrCosts[] = new int[4];
        int anewCosts[] = new int[4];
        for (int i = 0; i < 4; i++) {
            acurrCosts[i] = getCostFor(pType, i, equipped[pType]);
        }
        // The old maximums are kept for the ratio below. baseStats[0] and baseStats[1] must be
        // nonzero or the division fails.
        int prevHealth = super.baseStats[0];
        int prevStamina = super.baseStats[1];
        System.out.println((new StringBuffer()).append("changeEquip: ").append(pType).append(", ").append(pId).append(", ").append(pMod).toString());
        if (pMod == 0) {
            equipped[pType] = pId;
        } else if (pMod == 1) {
            if (pType == 0) {
                weaponLevels[pId]++;
            } else if (pType == 1) {
                armorLevels[pId]++;
            }
        }
        for (int i = 0; i < 4; i++) {
            anewCosts[i] = getCostFor(pType, i, equipped[pType]);
        }

        for (int i = 0; i < 2; i++) {
            // Stats 0 and 1 move their maximums. For example, swapping weapon slot 0 for slot 2
            // adds 30 to baseStats[1].
            super.baseStats[i] += anewCosts[i] - acurrCosts[i];
        }

        // Keep current health and stamina at the same ratio of the new maximum
        super.stats[0] = super.stats[0] * super.baseStats[0] / prevHealth;
        // Multiplying before dividing keeps precision. For example, 200 of 400 with a new maximum
        // of 440 becomes 200 * 440 / 400 = 220.
        super.stats[1] = super.stats[1] * super.baseStats[1] / prevStamina;
        // stats[2], read by getDamage, and stats[3], returned by getDefense, have no separate
        // maximum, so their current values are shifted directly.
        for (int i = 2; i < 4; i++) {
            super.stats[i] += anewCosts[i] - acurrCosts[i];
        }

    }

    // Advances the current state's animation on each frame tick
    public void refreshFrame() {
        // Animation and timers advance only on ticks sprite.tickFrame() accepts. The shot
        // check at the end runs on every call.
        if (sprite.tickFrame()) {
            // The blink set when state 4 ends stops after seven accepted ticks.
            if (blinkActive) {
                blinkTicks++;
                if (blinkTicks > 6) {
                    blinkActive = false;
                    blinkTicks = 0;
                }
            }
            if (rageActive) {
                rageTimer--;
                if (rageTimer <= 0) {
                    rageActive = false;
                }
            }
            // A hit that leaves stats[0] at or below zero is turned into the defended case, so the
            // state-4 branch below handles it instead of state 3.
            if (super.attacked && super.stats[0] <= 0) {
                super.attacked = false;
                super.defended = true;
            }
            // A hit sends the hero to state 3 unless state 4 is running, and adds 40 to rageTimer.
            // The fourth hit reaches 160, which overrides state 3 with the state-11 rage strike.
            if (super.attacked && super.level != 4) {
                super.level = 3;
                width = 0;
                super.attacked = false;
                if (!rageActive) {
                    rageTimer += 40;
                    if (rageTimer >= 160) {
                        rageTimer = 160;
                        super.level = 11;
                        rageActive = true;
                        width = 0;
                    }
                }
            }
            // The defended case starts state 4 from width 0 unless it is already running.
            if (super.defended && super.level != 4) {
                super.level = 4;
                width = 0;
                super.defended = false;
                int health = super.stats[0];
                boolean soundEnabled = MainCanvas.soundEnabled;
            }

            int dx;
            // super.level is the state and width is the frame within it; each case ends by moving
            // width on or calling resetState.
            switch (super.level) {
                case 0:
                    // The idle rows have one entry, so width must be 0 here; resetState sets it
                    // so.
                    sprite.setFrameMode(idleFrames[characterIndex][super.facing][width], super.facing);
                    applyItemEffect();
                    break;

                case 1:
                    dx = 1;
                    if (gameMode == 1) {
                        // moveFree receives attackMode as the direction from startSkill. A result
                        // of -1 ends the walk. A result of 0 flips alive, which ends the walk in
                        // the check further down when alive was true.
                        dx = sprite.moveFree(attackMode, 6);
                    } else if (gameMode == 2) {
                        dx = sprite.moveFree(attackMode, 12);
                    }
                    switch (dx) {
                        case -1:
                            resetState();
                            break;

                        case 0:
                            super.alive = !super.alive;
                            break;
                    }
                    sprite.setFrameMode(castFrames[super.facing][width], super.facing);
                    if (width < castFrames[super.facing].length - 1) {
                        width++;
                    } else {
                        width = 0;
                    }
                    applyItemEffect();
                    if (!super.alive) {
                        resetState();
                    }
                    break;

                case 2:
                    sprite.setFrameMode(swingFrames[super.facing][width], super.facing);
                    int attackType = 0;
                    if (guardCounter > 3) {
                        attackType = 1;
                        guardCounter = 0;
                    } else {
                        attackType = 0;
                        guardCounter++;
                    }
                    // Hits at width 0, at width 2 when comboCount is at least 1, and at width 4
                    // when it is 2. startAttack can raise comboCount during the swing and lengthen
                    // it. For example, comboCount 1 hits at widths 0 and 2 and ends when width
                    // reaches 4.
                    if (width == 0 || comboCount >= 1 && width == 2) {
                        if (super.world.queueAttack(attackType, 3, getDamage(-1))) {
                            regenHealth();
                        }
                    } else if (comboCount == 2 && width == 4 && super.world.queueAttack(1, 0, getDamage(-1))) {
                        regenHealth();
                    }
                    width++;
                    switch (comboCount) {
                        case 0:
                            if (width == 2) {
                                resetState();
                            }
                            break;

                        case 1:
                            if (width == 4) {
                                resetState();
                            }
                            break;

                        case 2:
                            if (width == 6) {
                                resetState();
                            }
                            break;
                    }
                    break;

                case 3:
                    sprite.setFrameMode(hitFrames[super.facing][width], super.facing);
                    if (width == 0) {
                        // The hero is pushed by the inherited damage amount on the first frame, in
                        // the direction opposite to the one states 5 and 7 move for the same
                        // facing.
                        if (super.facing == 0) {
                            sprite.moveFree(1, damage);
                        } else if (super.facing == 1) {
                            sprite.moveFree(2, damage);
                        }
                    }
                    width++;
                    if (width == 2) {
                        resetState();
                    }
                    break;

                case 4:
                    if (width < 6) {
                        // Widths 1 to 5 push the hero 60 in total in either mode, only in a
                        // different order, in direction 1 + facing.
                        if (gameMode == 1) {
                            switch (width) {
                                case 1:
                                    sprite.moveFree(1 + super.facing, 20);
                                    break;

                                case 2:
                                    sprite.moveFree(1 + super.facing, 5);
                                    break;

                                case 3:
                                    sprite.moveFree(1 + super.facing, 10);
                                    break;

                                case 4:
                                    sprite.moveFree(1 + super.facing, 5);
                                    break;

                                case 5:
                                    sprite.moveFree(1 + super.facing, 20);
                                    break;
                            }
                            sprite.setFrameMode(chargeFrames[super.facing][width], super.facing);
                        } else if (gameMode == 2) {
                            switch (width) {
                                case 1:
                                    sprite.moveFree(1 + super.facing, 20);
                                    break;

                                case 2:
                                    sprite.moveFree(1 + super.facing, 5);
                                    break;

                                case 3:
                                    sprite.moveFree(1 + super.facing, 20);
                                    break;

                                case 4:
                                    sprite.moveFree(1 + super.facing, 10);
                                    break;

                                case 5:
                                    sprite.moveFree(1 + super.facing, 5);
                                    break;
                            }
                            sprite.setFrameMode(chargeFrames[super.facing][width], super.facing);
                        }
                    }
                    width++;
                    // At width 10, a hero with no stats[0] left blocks input and enters state 10.
                    // Otherwise the hero blinks and goes idle.
                    if (width == 10) {
                        if (super.stats[0] <= 0) {
                            MainCanvas.setInputMode(0);
                            super.level = 10;
                            width = 0;
                        } else {
                            blinkActive = true;
                            resetState();
                        }
                    }
                    break;

                case 5:
                    try {
                        sprite.setFrameDelay(100);
                        if (width == 0) {
                            if (super.facing == 0) {
                                // The approach covers 4 * attackPower on the first frame and
                                // attackPower on the second, so 40 then 10 with attackPower 10.
                                sprite.moveFree(2, attackPower << 2);
                            } else if (super.facing == 1) {
                                sprite.moveFree(1, attackPower << 2);
                            }
                            sprite.setFrameMode(skillFrames[characterIndex][super.facing][width], super.facing);
                        } else if (width == 1) {
                            if (super.facing == 0) {
                                sprite.moveFree(2, attackPower);
                            } else if (super.facing == 1) {
                                sprite.moveFree(1, attackPower);
                            }
                            sprite.setFrameMode(skillFrames[characterIndex][super.facing][width], super.facing);
                        } else if ((width == 2) | (width == 3)) {
                            // queueAttack can start this state at width pDelay. With pendingAttack
                            // set, widths 2 and 3 each move, strike with getDamage(0) unless
                            // costFree, and may switch the world side.
                            if (pendingAttack) {
                                if (super.facing == 0) {
                                    sprite.moveFree(2, attackPower);
                                } else if (super.facing == 1) {
                                    sprite.moveFree(1, attackPower);
                                }
                                if (maxedOut[0] && !attackQueued) {
                                    super.world.switchSide(super.facing);
                                }
                                if (!costFree) {
                                    super.world.queueAttack(1, 0, getDamage(0));
                                }
                                sprite.setFrameMode(skillEndFrames[characterIndex][super.facing][width], super.facing);
                            } else {
                                sprite.setFrameMode(skillFrames[characterIndex][super.facing][width], super.facing);
                                attackQueued = false;
                            }
                        }
                        width++;
                        // With five frames in a row, the state ends once width reaches 6, one tick
                        // after the last frame index.
                        if (width == skillFrames[characterIndex][super.facing].length + 1) {
                            if (pendingAttack) {
                                pendingAttack = false;
                            }
                            resetState();
                        }
                    } catch (Exception exception) {
                    }
                    break;

                case 6:
                    sprite.setFrameMode(guardFrames[characterIndex][super.facing][width], super.facing);
                    if (width == 1) {
                        // The third argument is true unless the combo was started cost-free.
                        launchShot(super.world.characterIndex, getDamage(1), !costFree);
                    }
                    width++;
                    if (width == guardFrames[characterIndex][super.facing].length) {
                        resetState();
                    }
                    break;

                case 7:
                    sprite.setFrameMode(comboFrames[characterIndex][super.facing][width], super.facing);
                    // Widths 2 to 8 move the hero 2, 3 and 2 times attackPower, then once
                    // attackPower for four frames, for 110 in total when attackPower is 10. Each
                    // of these frames also calls world.switchSide.
                    if (width == 2) {
                        if (super.facing == 0) {
                            sprite.moveFree(2, attackPower << 1);
                        } else if (super.facing == 1) {
                            sprite.moveFree(1, attackPower << 1);
                        }
                        super.world.switchSide(super.facing);
                    } else if (width == 3) {
                        if (super.facing == 0) {
                            sprite.moveFree(2, attackPower * 3);
                        } else if (super.facing == 1) {
                            sprite.moveFree(1, attackPower * 3);
                        }
                        super.world.switchSide(super.facing);
                    } else if (width == 4) {
                        if (super.facing == 0) {
                            sprite.moveFree(2, attackPower << 1);
                        } else if (super.facing == 1) {
                            sprite.moveFree(1, attackPower << 1);
                        }
                        super.world.switchSide(super.facing);
                    } else if ((width == 5 || width == 6 || width == 7 || width == 8)) {
                        if (super.facing == 0) {
                            sprite.moveFree(2, attackPower);
                        } else if (super.facing == 1) {
                            sprite.moveFree(1, attackPower);
                        }
                        super.world.switchSide(super.facing);
                    }
                    // Widths 1, 4 and 6 queue half of getDamage(2), so 60 becomes 30, as type 0
                    // with delay 10. Widths 10 and 13 queue the full amount as type 1 with delay
                    // 20.
                    if (width == 1 || width == 4 || width == 6 || width == 10 || width == 13) {
                        if (width == 10 || width == 13) {
                            if (!costFree && super.world.queueAttack(1, 20, getDamage(2))) {
                            }
                        } else if (!costFree) {
                            super.world.queueAttack(0, 10, getDamage(2) / 2);
                        }
                    }
                    width++;
                    // At the end, an armed comboUnlocked[2] replays the combo facing the other way
                    // through switchSide(2), which clears the flag, so it replays only once.
                    if (width == comboFrames[characterIndex][super.facing].length) {
                        if (!comboUnlocked[2]) {
                            resetState();
                        } else {
                            switchSide(2);
                        }
                    }
                    break;

                case 8:
                    // world.busy stays set on every frame and is cleared when the finish ends.
                    super.world.busy = true;
                    sprite.setFrameMode(finishFrames[super.facing][width], super.facing);
                    // At width 4, a maxed skill 3 calls performAttack directly; otherwise the
                    // attack is queued with a delay of attackPower * 5, which is 50.
                    if (width == 4) {
                        if (maxedOut[3]) {
                            if (!costFree) {
                                super.world.performAttack(getDamage(3), true, true);
                            }
                        } else if (!costFree) {
                            super.world.queueAttack(1, attackPower * 5, getDamage(3));
                        }
                    }
                    width++;
                    if (width == finishFrames[super.facing].length) {
                        resetState();
                        if (super.world.busy) {
                            super.world.busy = false;
                        }
                    }
                    break;

                case 9:
                    // Sets world.holding and world.busy on every frame. At width 3, beginAttack
                    // gets 1 if skill 4 is maxed and 0 otherwise.
                    super.world.holding = true;
                    super.world.busy = true;
                    sprite.setFrameMode(deathFrames[super.facing][width], super.facing);
                    if (width == 3) {
                        if (!costFree) {
                            if (maxedOut[4]) {
                                super.world.beginAttack(1);
                            } else {
                                super.world.beginAttack(0);
                            }
                        }
                    }
                    width++;
                    if (width == deathFrames[super.facing].length) {
                        resetState();
                    }
                    break;

                case 10:
                    // width is held at 1, so fireSpread and the sprite.ready change happen only on
                    // the first tick. Nothing in this method leaves state 10.
                    if (width == 0) {
                        super.world.fireSpread();
                        sprite.ready = false;
                    }
                    width = 1;
                    break;

                case 11:
                    // The rage strike reuses finishFrames and queues a basic-damage hit at width
                    // 4.
                    sprite.setFrameMode(finishFrames[super.facing][width], super.facing);
                    if (width == 4) {
                        if (!costFree) {
                            super.world.queueAttack(1, 20, getDamage(-1));
                        }
                    }
                    width++;
                    if (width == finishFrames[super.facing].length) {
                        resetState();
                    }
                    break;
            }
        }
        if (super.shot.isActive()) {
            super.shot.update();
        }
    }

    /**
     * Called from the idle and walk states. A negative pollItem result means nothing was picked
     * up. Indexes 0 to 2 add a potion and 3 or 4 mark ownership. Sound 13 plays for any index of 0
     * or above.
     */
    public void applyItemEffect() {
        int itemIndex;
        if ((itemIndex = super.world.pollItem()) >= 0) {
            switch (itemIndex) {
                case 0:
                    potionCounts[0]++;
                    break;

                case 1:
                    potionCounts[1]++;
                    break;

                case 2:
                    potionCounts[2]++;
                    break;

                case 3:
                    // The slot is world.levelNumber minus 20, so the bonus stages 21 to 24 give
                    // slots 1 to 4.
                    int weaponSlot = super.world.levelNumber - 20;
                    weaponOwned[weaponSlot] = true;
                    break;

                case 4:
                    int armorSlot = super.world.levelNumber - 20;
                    armorOwned[armorSlot] = true;
                    break;
            }
            playSound(13, false);
        }
    }

    /**
     * shielded marks a swing in progress. The first call starts state 2 with comboCount pType, and
     * later calls during the swing raise comboCount by one up to tierLevel. Always returns 1.
     */
    public int startAttack(int pType) {
        if (!super.shielded) {
            super.level = 2;
            width = 0;
            super.shielded = true;
            super.alive = false;
            comboCount = pType;
        } else if (comboCount < tierLevel) {
            comboCount++;
        }
        return 1;
    }

    /**
     * Mode 2 faces 0 and mode 1 faces 1. A new walk starts only when the hero is neither walking
     * nor swinging, and then the mode is returned. Otherwise -1 is returned, but mode and facing
     * still change, so the walk direction can change mid-walk.
     */
    public int startSkill(int pType) {
        if (!super.alive && !super.shielded) {
            super.level = 1;
            width = 0;
            attackMode = pType;
            if (attackMode == 2) {
                super.facing = 0;
            } else if (attackMode == 1) {
                super.facing = 1;
            }
            super.alive = true;
            super.shielded = false;
            return attackMode;
        } else {
            attackMode = pType;
            if (attackMode == 2) {
                super.facing = 0;
            } else if (attackMode == 1) {
                super.facing = 1;
            }
            return -1;
        }
    }

    /**
     * Starts state 5 from width 0 with attackQueued set. pType 0 maps to mode 2 and pType 1 to
     * mode 1, the same pairs startSkill uses, and pType becomes the facing.
     */
    public void startRecovery(int pType) {
        attackQueued = true;
        super.level = 5;
        width = 0;
        if (pType == 0) {
            attackMode = 2;
        } else if (pType == 1) {
            attackMode = 1;
        }
        super.facing = pType;
    }

    /**
     * Needs skill 0 unlocked. Starting state 5 at width pDelay skips earlier frames; a delay of 2
     * strikes at once with no approach.
     */
    public void queueAttack(int pType, int pDelay, boolean pCostFree) {
        if (skillUnlocked[0]) {
            try {
                super.level = 5;
                width = pDelay;
                pendingAttack = true;
                costFree = pCostFree;
            } catch (Exception e) {
            }
        }
    }

    /**
     * pType 0 to 4 selects states 6 to 10. Because | binds tighter than &&, the test reads
     * (pCostFree or unlocked) and okay. Because && stops early, a locked skill never reaches
     * spendStamina. Example: pType 0 at skill level 1 costs equipStats[1][0] = 25 stamina.
     */
    public void startCombo(int pType, boolean pCostFree) {
        if (pType <= 4) {
            boolean okay;
            if (!pCostFree) {
                okay = skillUnlocked[pType + 1] && spendStamina(getStatValue(pType + 1, 0));
            } else {
                okay = true;
            }
            if (pCostFree | skillUnlocked[pType + 1] && okay) {
                costFree = pCostFree;
                super.level = pType + 6;
                width = 0;
                actionLocked = true;
                // A maxed skill 2 arms the one-time replay of the state-7 combo when pType is 1.
                if (maxedOut[2] && pType == 1) {
                    comboUnlocked[pType + 1] = true;
                }
            }
        }
    }

    public void resetState() {
        try {
            // Back to idle: the first idle frame, state 0, width 0 and all swing, walk and combo
            // flags cleared.
            sprite.setFrameMode(idleFrames[characterIndex][super.facing][0], super.facing);
            super.level = 0;
            width = 0;
            super.alive = false;
            super.shielded = false;
            actionLocked = false;
            comboCount = 0;
        } catch (Exception e) {
        }
    }

    public void switchSide(int pType) {
        switch (pType) {
            case 2:
                // Math.abs(facing - 1) swaps 0 and 1, then state 7 restarts from its first frame
                // in the new direction. Types 0 and 1 do nothing.
                super.facing = Math.abs(super.facing - 1);
                sprite.setFrameMode(comboFrames[characterIndex][super.facing][0], super.facing);
                super.level = 7;
                width = 0;
                comboUnlocked[2] = false;
                // fall through

            case 0:
            case 1:
                break;
        }
    }

    public int computeReward(int pBar) {
        // Passes experience, nextLevelExp and pBar to MainCanvas.scaleValue and returns its
        // result.
        return MainCanvas.scaleValue(experience, nextLevelExp, pBar);
    }

    public DirtyRegion getFrame(int pType) {
        DirtyRegion frame = sprite.getBounds();
        // Above 10, pType widens the box around the feet. For example, 20 turns sprite bounds
        // (100, 50, 40, 60) into (80, 100, 80, 52). Smaller values give a strip 7 high, 9 above
        // the bottom, 20 narrower, and shifted 20 right when facing 0.
        if (pType > 10) {
            frame.set(frame.x - pType, frame.y + frame.height - pType / 2, frame.width + (pType << 1), 32 + pType);
        } else {
            int offset;
            if (super.facing == 0) {
                offset = 20;
            } else {
                offset = 0;
            }
            frame.set(frame.x + offset, frame.y + frame.height - 9, frame.width - 20, 7);
        }
        return frame;
    }

    public DirtyRegion getCurrentFrame() {
        DirtyRegion frame = sprite.getBounds();
        // During state 4 the box is empty; otherwise it is the bottom 10 pixels of the sprite.
        if (super.level == 4) {
            frame.set(0, 0, 0, 0);
        } else {
            frame.set(frame.x, frame.y + frame.height - 10, frame.width, 10);
        }
        return frame;
    }

    public DirtyRegion getBounds() {
        DirtyRegion frame = sprite.getBounds();
        frame.set(frame.x, frame.y + frame.height - 10, frame.width, 10);
        return frame;
    }

    public void playSound(int pId, boolean pLoop) {
        // Nothing plays at volume 0. A different sound stops the current one first. The MMAPI
        // level is volumeLevel * 20, so level 5 gives 100. Errors while starting are ignored, and
        // currentSoundIndex is updated only after a successful start.
        if (MainCanvas.volumeLevel != 0) {
            try {
                if (MainCanvas.currentSoundIndex != pId) {
                    MainCanvas.stopSound();
                }
                if (pLoop) {
                    MainCanvas.midiPlayers[pId].setLoopCount(255);
                }
                ((VolumeControl) MainCanvas.midiPlayers[pId].getControl("VolumeControl")).setLevel(MainCanvas.volumeLevel * 20);
                MainCanvas.midiPlayers[pId].start();
                MainCanvas.currentSoundIndex = pId;
            } catch (Exception e) {
            }
            // Looping sounds are recorded even when starting failed.
            if (pLoop) {
                MainCanvas.lastSoundIndex = pId;
                MainCanvas.soundLooping = pLoop;
            }
        }
    }
}
