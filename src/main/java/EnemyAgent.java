/**
 * Enemy driven by a state machine: super.level holds the current state handled in refreshFrame,
 * super.width counts frames within it, and super.type holds the enemy type 0..13 given to setup.
 */
public class EnemyAgent extends Fighter
{
    private final byte tickLimit = 10;
    /**
     * Set by setup from typeFlags[type] and handed to chooseAction on each state-0 tick.
     */
    int frameDelay;
    /**
     * Takes the constructor's variant before setup runs. On death it is compared with
     * world.markedEnemy to clear that mark and set markedEnemyDefeated.
     */
    int startTile;
    int variant;
    /**
     * First index into frameTable, chosen by setup: 0 for types 0..7, 1 for types 8..12 and 2 for
     * type 13.
     */
    int tier;
    /**
     * When set, knockback (state 4) draws its frames from state row 5 of frameTable instead of row
     * 4. State 4 clears it when its ten ticks end.
     */
    boolean hurt;
    /**
     * For types 8..13 a survived knockback resumes state 2 at frame 2 instead of returning to
     * state 0.
     */
    boolean canRepeat;
    int counter;
    static final int STATE_IDLE = 0;
    static final int ACTION_ELSE = 1;
    static final int ACTION_NEW = 2;
    static final int ACTION_THREE = 3;
    static final int ACTION_FOUR = 4;
    static final int ACTION_FIVE = 5;
    static final int ACTION_CHAR = 6;
    static final int ACTION_GOTO = 7;
    static final int ACTION_VOID = 8;
    /**
     * calcStat reads this at (typeIndex[type] << 2) + slot, so each run of four entries holds
     * slots 0..3 for one group 0..3. stepCost uses the same layout.
     */
    public static final short[] baseCost = new short[]
    {
        200, 7, 15, 7, 200, 7, 12, 5, 300, 7,
        30, 15, 400, 21, 40, 20
    };
    public static final short[] stepCost = new short[]
    {
        50, 2, 8, 3, 40, 2, 6, 3, 150, 2,
        15, 10, 200, 6, 20, 15
    };
    public static int totalKills = 0;
    /**
     * Maps a type 0..13 to the group used in baseCost and stepCost. Types share groups; for
     * example, types 8..11 all read group 2.
     */
    public static final byte[] typeIndex = new byte[]
    {
        0, 0, 0, 1, 0, 0, 0, 0, 2, 2,
        2, 2, 3, 3
    };
    public static final byte[] typeFlags = new byte[]
    {
        1, 0, 0, 0, 1, 0, 0, 1, 0, 1,
        0, 0, 0, 0
    };
    /**
     * Indexed [tier][state][facing][frame]. The two facing lists match except in state 6. Walking
     * cycles its list modulo the list's length, and firing ends when width reaches the list's
     * length.
     */
    private static final byte[][][][] frameTable = new byte[][][][]
    {
        {
            {{0}, {0}}, {{1, 0}, {1, 0}}, {{0, 2, 3, 3}, {0, 2, 3, 3}},
            {{4, 1}, {4, 1}}, {{1, 4, 4, 5, 4, 5}, {1, 4, 4, 5, 4, 5}},
            {{6, 6, 4, 5, 4, 5}, {6, 6, 4, 5, 4, 5}},
            {{14, 14, 4, 5, 4, 5}, {15, 15, 4, 5, 4, 5}}
        },
        {
            {{0}, {0}}, {{1, 0}, {1, 0}}, {{0, 2, 3, 3}, {0, 2, 3, 3}},
            {new byte[0], new byte[0]}, {{0, 5, 5, 5, 5, 5}, {0, 5, 5, 5, 5, 5}},
            {{6, 6, 5, 5, 5, 5}, {6, 6, 5, 5, 5, 5}},
            {{14, 14, 5, 5, 5, 5}, {15, 15, 5, 5, 5, 5}}
        },
        {
            {{0, 1, 2}, {0, 1, 2}}, {{0, 1, 2}, {0, 1, 2}},
            {{1, 1, 1, 2, 0, 0, 3, 3}, {1, 1, 1, 2, 0, 0, 3, 3}},
            {new byte[0], new byte[0]}, {{1, 5, 5, 5, 5, 5}, {1, 5, 5, 5, 5, 5}},
            {{6, 6, 5, 5, 5, 5}, {6, 6, 5, 5, 5, 5}},
            {{14, 14, 5, 5, 5, 5}, {15, 15, 5, 5, 5, 5}}
        }
    };
    /**
     * Indexed by type - 8, so only types 8..13 may read it. Row 3 (type 11) is also read by
     * jumpAction.
     */
    private static final byte[][][] attackFrames = new byte[][][]
    {
        {
            {0, 4, 3, 3, 3, 3}, {0, 4, 3, 3, 3, 3}
        },
        {
            {0, 2, 4, 4, 4, 4}, {0, 2, 4, 4, 4, 4}
        }, {{1, 0, 4, 4}, {1, 0, 4, 4}},
        {
            {4, 6, 2, 2, 2, 3, 3}, {4, 6, 2, 2, 2, 3, 3}
        }, {{2, 2, 2, 2}, {2, 2, 2, 2}},
        {
            {0, 0, 1, 1}, {0, 0, 1, 1}
        }
    };
    /**
     * Indexed by type - 12, so only types 12 and 13 may read it.
     */
    private static final byte[][][] hitFrames = new byte[][][]
    {
        {
            {4, 6, 4, 6, 4, 6, 4, 6, 4},
            {4, 6, 4, 6, 4, 6, 4, 6, 4}
        },
        {
            {4, 4, 6, 6, 6, 6, 6, 6, 4},
            {4, 4, 6, 6, 6, 6, 6, 6, 4}
        }
    };
    /**
     * Per-state counts used where a list length is not read: state 3 ends at frameCounts[3], and
     * knockback draws frames only while width is below frameCounts[4], which is 6.
     */
    public static final byte[] frameCounts = new byte[]
    {
        1, 2, 4, 2, 6, 6, 6
    };
    public static final byte[][][] positionTable = new byte[][][]
    {
        {
            {10, 39}, {13, 40}, {19, 40}, {11, 44}, {16, 36}, {19, 14}, {13, 39}, {12, 40},
            {15, 40}, {38, 44}, {20, 36}, {23, 14}, {23, 49}, {23, 49}, {23, 49}, {23, 49}
        },
        {
            {6, 44}, {7, 46}, {11, 38}, {15, 38}, {18, 34}, {30, 14}, {18, 44}, {12, 46}, {16, 38}, {15, 38}, {16, 34},
            {17, 14}, {23, 49}, {23, 49}, {23, 49}, {23, 49}
        },
        {
            {15, 39}, {17, 40}, {26, 39}, {13, 34}, {13, 34}, {30, 14}, {16, 39}, {15, 40}, {18, 39}, {46, 34},
            {15, 34}, {10, 14}, {23, 49}, {23, 49}, {23, 49}, {23, 49}
        },
        {
            {17, 41}, {18, 42}, {23, 45}, {19, 45}, {22, 35}, {33, 14}, {18, 41}, {16, 42}, {10, 45}, {13, 45}, {8, 35},
            {9, 14}, {23, 49}, {23, 49}, {23, 49}, {23, 49}
        },
        {
            {10, 44}, {11, 45}, {15, 39}, {12, 49}, {18, 34}, {24, 14}, {10, 44}, {7, 45}, {10, 39}, {52, 49},
            {11, 34}, {15, 14}, {23, 49}, {23, 49}, {23, 49}, {23, 49}
        },
        {
            {11, 45}, {13, 45}, {15, 52}, {11, 49}, {14, 45}, {26, 13}, {14, 45}, {8, 45}, {14, 52}, {46, 49}, {9, 45},
            {23, 13}, {23, 49}, {23, 49}, {23, 49}, {23, 49}
        },
        {
            {10, 45}, {14, 45}, {12, 46}, {7, 47}, {11, 44}, {26, 16}, {15, 45}, {16, 45}, {23, 46}, {55, 47}, {10, 44},
            {24, 16}, {23, 49}, {23, 49}, {23, 49}, {23, 49}
        },
        {
            {10, 44}, {13, 45}, {15, 43}, {22, 42}, {16, 45}, {23, 12}, {14, 44}, {9, 45}, {14, 43}, {55, 42}, {10, 45},
            {22, 12}, {23, 49}, {23, 49}, {23, 49}, {23, 49}
        },
        {
            {13, 46}, {15, 46}, {11, 45}, {27, 41}, {9, 53}, {22, 12}, {14, 46}, {14, 46}, {19, 45}, {21, 41}, {19, 53},
            {26, 12}, {23, 49}, {23, 49}, {23, 49}, {23, 49}
        },
        {
            {11, 43}, {12, 43}, {23, 44}, {25, 26}, {10, 33}, {20, 18}, {12, 43}, {14, 43}, {13, 44}, {23, 26},
            {28, 33}, {24, 18}, {23, 49}, {23, 49}, {23, 49}, {23, 49}
        },
        {
            {13, 46}, {14, 47}, {15, 45}, {22, 33}, {16, 56}, {24, 16}, {14, 46}, {9, 47}, {16, 45}, {42, 33}, {27, 56},
            {23, 16}, {23, 49}, {23, 49}, {23, 49}, {23, 49}
        },
        {
            {12, 45}, {36, 41}, {22, 42}, {27, 39}, {24, 45}, {29, 9}, {12, 45}, {23, 41}, {17, 42}, {27, 39},
            {27, 45}, {24, 9}, {23, 49}, {23, 49}, {23, 49}, {23, 49}
        },
        {
            {22, 57}, {22, 58}, {31, 62}, {29, 61}, {29, 18}, {23, 57}, {22, 58}, {32, 62}, {41, 61}, {26, 18}, {23, 49},
            {23, 49}, {23, 49}, {23, 49}, {-1, -1}, {-1, -1}
        },
        {
            {29, 70}, {19, 58}, {28, 63}, {4, 69}, {30, 21}, {29, 70}, {35, 58}, {32, 63}, {62, 69}, {46, 21}, {23, 49},
            {23, 49}, {23, 49}, {23, 49}, {-1, -1}, {-1, -1}
        }
    };
    /**
     * Toggled on each pass through chooseAction's fallback branch, so successive fallback walks
     * alternate between a horizontal direction taken from dx and a vertical one taken from dy.
     */
    boolean facingLeft;
    /**
     * Counts fallback passes, for types 12 and 13 only, and is reset when it picks action 8.
     */
    int idleTicks;
    /**
     * State 1 returns to state 0 when width, incremented after each step starting from 0, equals
     * this value.
     */
    int stepsLeft;
    /**
     * Player bounds, captured in startAttack and refreshed on each walk tick. Firing and jumping
     * use the last value captured.
     */
    DirtyRegion target;
    boolean waiting;
    /**
     * Set when a canRepeat enemy leaves knockback. refreshFrame counts further ready ticks in
     * distance and clears both on the third.
     */
    boolean blocked;
    int distance;
    /**
     * Set by jumpAction when it places the sprite 40 beside the target. fireRapid reads it at its
     * last frame to go straight to state 2, then clears it.
     */
    boolean jumped;

    public EnemyAgent()
    {
    }

    /**
     * startTile is copied before setup, which reads super.world for the level and room passed to
     * calcStat.
     */
    public EnemyAgent(Game game, AnimatedSprite sprite, int type, int variant)
    {
        super(game, sprite);
        startTile = variant;
        setup(type, variant);
    }

    /**
     * Also used to re-type an existing enemy. It recomputes tier and stats from the current world
     * level. For types 0..7 canRepeat is not assigned, so it keeps whatever value it had before.
     */
    public void setup(int type, int variant)
    {
        super.type = type;
        this.variant = variant;
        frameDelay = typeFlags[type];
        if(type == 8 || type == 9 || type == 11 || type == 10 || type == 12)
        {
            tier = 1;
            canRepeat = true;
        } else
        if(type == 13)
        {
            tier = 2;
            canRepeat = true;
        } else
        {
            tier = 0;
        }
        // stats[0] is the value refreshFrame tests against zero for death. baseStats[0] keeps its
        // starting copy.
        super.baseStats[0] = calcStat(0, super.world.levelNumber, type, super.world.roomIndex);
        super.stats[0] = super.baseStats[0];
        super.stats[1] = calcStat(1, super.world.levelNumber, type, super.world.roomIndex);
        super.stats[2] = calcStat(2, super.world.levelNumber, type, super.world.roomIndex);
        super.stats[3] = calcStat(3, super.world.levelNumber, type, super.world.roomIndex);
        // Leaves the enemy in state 0 facing the player, so the next ready tick runs chooseAction.
        startAttack();
    }

    // Base value plus a per-level step; levels past 20 scale four times faster from 20.
    public static int calcStat(int slot, int level, int type, int extra)
    {
        int effective;
        // Subtraction binds tighter than the shift, so level 25 gives (25 - 20) << 2 = 20.
        if(level > 20)
            effective = level - 20 << 2;
        else
            effective = level;
        // Example: slot 0, level 5, type 3. typeIndex gives 1 and offset 4, so the result is 200 +
        // 40 * 5 = 400; at level 25 the same call gives 200 + 40 * 20 = 1000.
        byte index = typeIndex[type];
        return baseCost[(index << 2) + slot] + stepCost[(index << 2) + slot] * effective;
    }

    /**
     * Runs only from state 0. It scores the distance to target, takes an action code from the
     * first branch that matches, and enters the matching state through one of the action methods.
     * Code 0 only re-targets and stays in state 0.
     */
    public void chooseAction(int tick)
    {
        int action = 0;
        int side = 0;
        // The score is not in pixels. For types other than 3, dx 40 and dy 10 give 1600 + 5 * 100
        // = 2100.
        int dist = distanceScore(super.sprite.position, target);
        // side is 1 when attackMode is 2 and the enemy is at or right of target, or when
        // attackMode is 1 and the enemy is left of it. Modes 0 and 3 leave side at 0.
        if(attackMode == 2)
            side = super.sprite.position.x >= target.x ? 1 : 0;
        else
        if(attackMode == 1)
            side = super.sprite.position.x < target.x ? 1 : 0;
        int roll = Midlet.randomInt(0, 100);
        int dx = super.sprite.position.x - target.x;
        int dy = super.sprite.position.y - target.y;
        // Branches are tried in order: close in world mode 4, far and nearly level, close with
        // side 0, middle distance with side 1, then the fallback. A score of exactly 2000 with
        // side 1 reaches the middle branch.
        if(dist <= 3000 && super.world.getMode() == 4)
        {
            action = 7;
            if(dx > 0)
                attackMode = 2;
            else
                attackMode = 1;
            // When the switch runs action 7, walkAction replaces the stepsLeft set here and in the
            // later branches with its own random draw. Only idleAction keeps the value.
            stepsLeft = 3;
        } else
        if(Math.abs(dx) > 50 && Math.abs(dy) < 8)
        {
            // Action 6 reaches fireSpread, which indexes attackFrames by type - 8, so only types
            // 8..13 may take it. Type 3 fires through action 2 instead.
            if((super.type == 3 | super.type == 8 | super.type == 9 | super.type == 10 | super.type == 11 | super.type == 12 | super.type == 13) && side == 0)
            {
                if(super.type == 3)
                    action = 2;
                else
                    action = 6;
            } else
            {
                action = 7;
                stepsLeft = 1;
                if(dx > 0)
                    attackMode = 1;
                else
                    attackMode = 2;
            }
        } else
        if(dist <= 2000 && side == 0)
        {
            // When roll is above 10 but the vertical gap is 8 or more, action stays 0 and the
            // enemy only re-targets.
            if(roll > 10 && Math.abs(dy) < 8)
                action = 2;
            else
            if(roll <= 10)
            {
                action = 1;
                stepsLeft = 3;
            }
        } else
        if(dist <= 8000 && dist >= 2000 && side == 1)
        {
            // A roll of 40 or below leaves action at 0, so the enemy re-targets and chooses again
            // on the next state-0 tick.
            if(roll > 40)
            {
                action = 7;
                if(Math.abs(dy) > 10)
                {
                    if(dy > 0)
                        attackMode = 0;
                    else
                        attackMode = 3;
                } else
                if(Math.abs(dx) > 10)
                    if(dx > 0)
                        attackMode = 1;
                    else
                        attackMode = 2;
                stepsLeft = Midlet.randomInt(3, 5);
            }
        } else
        {
            // Only types 12 and 13 may vanish, because fireRapid indexes hitFrames by type - 12.
            // Every fifth pass through this branch picks it.
            if(super.type == 12 | super.type == 13)
            {
                idleTicks++;
                if(idleTicks > 4)
                {
                    action = 8;
                    idleTicks = 0;
                } else
                {
                    action = 7;
                }
            } else
            {
                action = 7;
            }
            // The direction is picked before facingLeft flips, so the horizontal choice happens on
            // passes where facingLeft was true.
            if(facingLeft)
            {
                if(dx > 0)
                    attackMode = 1;
                else
                    attackMode = 2;
            } else
            if(dy > 0)
                attackMode = 0;
            else
                attackMode = 3;
            facingLeft = !facingLeft;
            // Outside the visible panel: walk back toward the target.
            if(super.sprite.position.x < MainCanvas.panelX || super.sprite.position.x + super.sprite.position.width > MainCanvas.panelX + MainCanvas.panelWidth)
            {
                action = 7;
                if(super.sprite.position.x - target.x > 0)
                    attackMode = 1;
                else
                    attackMode = 2;
                stepsLeft = 5;
            }
        }
        // Every case except 0 moves to a new state by setting level and resetting width. Case 0
        // calls startAttack, which keeps level at 0.
        switch(action)
        {
        case 0: // '\0'
            startAttack();
            return;

        case 1: // '\001'
            idleAction();
            return;

        case 2: // '\002'
            spawnAction();
            return;

        case 6: // '\006'
            chargeAction();
            return;

        case 7: // '\007'
            walkAction();
            break;

        case 8: // '\b'
            vanishAction();
            return;
        }
    }

    /**
     * Enters the walk state (1) in a random attackMode and keeps the stepsLeft of 3 that
     * chooseAction set just before.
     */
    public void idleAction()
    {
        super.level = 1;
        super.width = 0;
        attackMode = Midlet.randomInt(0, 4);
    }

    /**
     * Keeps the attackMode chosen by chooseAction but draws a fresh stepsLeft from
     * Midlet.randomInt(1, 7).
     */
    public void walkAction()
    {
        super.level = 1;
        stepsLeft = Midlet.randomInt(1, 7);
        super.width = 0;
    }

    public void spawnAction()
    {
        // Equivalent to shot != null && shot.isActive(). While a shot is active the
        // enemy only re-targets.
        if(shot != null && (shot == null || shot.isActive()))
        {
            startAttack();
            return;
        } else
        {
            // fireShot then runs one step per ready tick, starting from frame 0.
            super.level = 2;
            super.width = 0;
            return;
        }
    }

    /**
     * Same guard as spawnAction. With no live shot it enters state 6, where fireSpread runs one
     * step per ready tick.
     */
    public void chargeAction()
    {
        if(shot != null && (shot == null || shot.isActive()))
        {
            startAttack();
            return;
        } else
        {
            super.level = 6;
            super.width = 0;
            return;
        }
    }

    /**
     * Same guard. With no live shot it enters state 8, where fireRapid runs one step per ready
     * tick.
     */
    public void vanishAction()
    {
        if(shot != null && (shot == null || shot.isActive()))
        {
            startAttack();
            return;
        } else
        {
            super.level = 8;
            super.width = 0;
            return;
        }
    }

    public void startAttack()
    {
        target = super.world.getPlayerBounds();
        super.level = 0;
        super.facing = super.sprite.position.x < target.x ? 0 : 1;
        // Shows the first state-0 frame of the enemy's tier; facing 0 means the enemy is left of
        // the target.
        super.sprite.setFrameMode(frameTable[tier][0][super.facing][0], super.facing);
    }

    /**
     * The result depends on the current facing: from 0 it turns toward the target, and from 1 it
     * turns away from it.
     */
    public void flipFacing()
    {
        if(super.facing == 0)
            super.facing = super.sprite.position.x < target.x ? 0 : 1;
        else
            super.facing = super.sprite.position.x < target.x ? 1 : 0;
    }

    public void refreshFrame()
    {
        // When tickFrame returns false nothing below runs, including the shot update.
        if(super.sprite.tickFrame())
        {
            if(super.sprite.ready)
            {
                if(blocked)
                {
                    // distance goes 1, 2, 3 over ready ticks, so blocked clears on the third.
                    distance++;
                    if(distance > 2)
                    {
                        blocked = false;
                        distance = 0;
                    }
                }
                // attacked and defended are handled as if/else. A fatal hit first turns attacked
                // into defended, and knockback starts on the following ready tick. The switch
                // below still runs the current state on this tick.
                if(attacked)
                {
                    if(super.stats[0] <= 0)
                    {
                        attacked = false;
                        defended = true;
                    } else
                    {
                        // Tiers 1 and 2 have no state-3 frames: a hit they survive does not
                        // interrupt them.
                        if(tier == 0)
                        {
                            super.level = 3;
                            super.width = 0;
                        }
                        attacked = false;
                    }
                } else
                if(defended)
                {
                    super.level = 4;
                    super.width = 0;
                    defended = false;
                }
                // Only states 0 to 6 and 8 have cases; a level with no case does nothing.
                switch(super.level)
                {
                case 0: // '\0'
                    chooseAction(frameDelay);
                    break;

                case 1: // '\001'
                    target = super.world.getPlayerBounds();
                    super.facing = super.sprite.position.x < target.x ? 0 : 1;
                    // Type 11 moves 10 vertically or 20 horizontally per tick, and for horizontal
                    // moves its facing follows the move direction rather than the target.
                    if(super.type == 11)
                    {
                        if(attackMode == 0 | attackMode == 3)
                            super.sprite.moveClamp(attackMode, 10);
                        else
                        if(attackMode == 1 | attackMode == 2)
                        {
                            if(attackMode == 2)
                                super.facing = 0;
                            else
                            if(attackMode == 1)
                                super.facing = 1;
                            super.sprite.moveClamp(attackMode, 20);
                        }
                    } else
                    {
                        super.sprite.moveClamp(attackMode, 9);
                    }
                    // Type 11 alternates frames 1 and 2. Other types cycle their tier's walk list,
                    // so tier 0 alternates frames 1 and 0.
                    int length = frameTable[tier][super.level][super.facing].length;
                    if(super.type == 11)
                        super.sprite.setFrameMode(super.width % 2 + 1, super.facing);
                    else
                        super.sprite.setFrameMode(frameTable[tier][super.level][super.facing][super.width % length], super.facing);
                    super.width++;
                    if(super.width == stepsLeft)
                    {
                        super.level = 0;
                        super.width = 0;
                    }
                    break;

                case 2: // '\002'
                    super.facing = super.sprite.position.x < target.x ? 0 : 1;
                    fireShot();
                    break;

                case 3: // '\003'
                    // Only tier 0 gets here. frameCounts[3] is 2, matching its two-frame level-3 list.
                    super.sprite.setFrameMode(frameTable[tier][super.level][super.facing][super.width], super.facing);
                    super.width++;
                    if(super.width == frameCounts[super.level])
                    {
                        super.level = 0;
                        super.width = 0;
                    }
                    break;

                case 4: // '\004'
                    // Frames are drawn for widths 0..5, with a push of 8 on all but width 5.
                    // Widths 6..9 hold the last frame until the decision at 10.
                    if(super.width < frameCounts[super.level])
                    {
                        if(hurt)
                            super.sprite.setFrameMode(frameTable[tier][5][super.facing][super.width], super.facing);
                        else
                            super.sprite.setFrameMode(frameTable[tier][super.level][super.facing][super.width], super.facing);
                        if(super.facing == 0)
                        {
                            if(super.width != frameCounts[super.level] - 1)
                                super.sprite.moveClamp(1, 8);
                            // knockbackShown limits the hit effect to one showing until a
                            // knockback ends and resets it.
                            if(super.width == 1 && !super.world.knockbackShown)
                                super.world.showHit(super.sprite, 0);
                        } else
                        if(super.facing == 1)
                        {
                            if(super.width != frameCounts[super.level] - 1)
                                super.sprite.moveClamp(2, 8);
                            if(super.width == 1 && !super.world.knockbackShown)
                                super.world.showHit(super.sprite, 0);
                        }
                    }
                    super.width++;
                    if(super.width == 10)
                    {
                        if(super.stats[0] <= 0)
                        {
                            super.level = 5;
                            super.width = 0;
                        } else
                        {
                            if(canRepeat)
                            {
                                // For types other than 13, resuming at width 2 lands on fireShot's
                                // firing frame. blocked is then set for the next three ready
                                // ticks.
                                blocked = true;
                                super.level = 2;
                                super.width = 2;
                            } else
                            {
                                super.level = 0;
                                super.width = 0;
                            }
                            // Shows the new state's frame at once. The dead path skips this and
                            // keeps the last knockback frame.
                            super.sprite.setFrameMode(frameTable[tier][super.level][super.facing][super.width], super.facing);
                        }
                        if(hurt)
                            hurt = !hurt;
                        if(super.world.knockbackShown)
                            super.world.knockbackShown = false;
                    }
                    break;

                case 5: // '\005'
                    // Death: possibly drop an item, award score and leave the world.
                    if(super.width == 0)
                    {
                        // The death work runs only at width 0. Width is then held at 1, so later
                        // ticks do nothing further here.
                        int roll = Midlet.randomInt(0, 100);
                        if(super.world.levelNumber < 20 && roll > 80)
                        {
                            int spawnType = Midlet.randomInt(0, 3);
                            super.world.dropItem(super.sprite.position.x - 10, super.sprite.position.y - 15, spawnType);
                        } else
                        if(super.world.levelNumber > 20)
                        {
                            if(super.world.roomType == 10)
                            {
                                if(super.world.dropAllowed)
                                {
                                    int spawnType = Midlet.randomInt(3, 5);
                                    super.world.dropItem(super.sprite.position.x - 10, super.sprite.position.y - 15, spawnType);
                                }
                            } else
                            if(roll > 70 && super.world.itemCount < 7)
                            {
                                int kind;
                                if(roll > 80)
                                    kind = 2;
                                else
                                    kind = Midlet.randomInt(0, 3);
                                super.world.dropItem(super.sprite.position.x - 10, super.sprite.position.y - 15, kind);
                            }
                        }
                        if(super.world.markedEnemy == startTile)
                        {
                            super.world.markedEnemy = -1;
                            super.world.markedEnemyDefeated = true;
                        }
                        // Example: level 10 awards 2 * 10 + 5 = 25, and level 25 awards (25 - 20)
                        // * 5 = 25. When the player's stats[0] is 3, the next line adds (level <<
                        // 1) + 5 again, which is 55 at level 25.
                        if(super.world.levelNumber > 20)
                            super.world.addScore((super.world.levelNumber - 20) * 5);
                        else
                            super.world.addScore((super.world.levelNumber << 1) + 5);
                        if(super.world.getPlayer().stats[0] == 3)
                            super.world.addScore((super.world.levelNumber << 1) + 5);
                        // If the world does not remove the enemy, clearing ready stops this state
                        // logic on later ticks, while an active shot keeps updating.
                        if(!super.world.removeEnemy(this))
                            super.sprite.ready = false;
                    }
                    super.width = 1;
                    break;

                case 6: // '\006'
                    super.facing = super.sprite.position.x < target.x ? 0 : 1;
                    fireSpread();
                    break;

                case 8: // '\b'
                    super.facing = super.sprite.position.x < target.x ? 0 : 1;
                    fireRapid();
                    break;
                }
            }
            // Runs on every frame tick, including ticks where sprite is not ready.
            if(shot != null && shot.isActive())
                shot.update();
        }
    }

    /**
     * Re-positions type 11 at widths where fireSpread calls it, and types 12 and 13 where
     * fireRapid does. A roll above 5 uses target.x + 40 and a lower roll uses target.x - 40. For
     * types 12 and 13 only a roll of exactly 6, or of 2 or less, moves beside the target and sets
     * jumped; other rolls just match the target's y.
     */
    public void jumpAction()
    {
        int roll;
        if((roll = Midlet.randomInt(0, 11)) > 5)
        {
            if(super.type == 11)
            {
                super.sprite.setFrameMode(attackFrames[3][super.facing][super.width], super.facing);
                super.sprite.setPosition(target.x + 40, target.y);
            } else
            if(super.type == 12 | super.type == 13)
            {
                super.sprite.setFrameMode(hitFrames[super.type - 12][super.facing][super.width], super.facing);
                if(roll > 6)
                    super.sprite.setPosition(super.sprite.position.x, target.y);
                else
                {
                    jumped = true;
                    super.sprite.setPosition(target.x + 40, target.y);
                }
            }
        } else
        if(super.type == 11)
        {
            super.sprite.setFrameMode(attackFrames[3][super.facing][super.width], super.facing);
            super.sprite.setPosition(target.x - 40, target.y);
        } else
        if(super.type == 12 | super.type == 13)
        {
            super.sprite.setFrameMode(hitFrames[super.type - 12][super.facing][super.width], super.facing);
            if(roll > 2)
                super.sprite.setPosition(super.sprite.position.x, target.y);
            else
            {
                jumped = true;
                super.sprite.setPosition(target.x - 40, target.y);
            }
        }
    }

    /**
     * Returns a strip 7 high ending 2 above the sprite's bottom and 35 narrower, shifted right by
     * 35 when facing 0. Example: bounds (100, 50, 60, 40) facing 0 give (135, 81, 25, 7).
     */
    public DirtyRegion getFrame(int offset)
    {
        DirtyRegion lb = super.sprite.getBounds();
        int shift;
        if(super.facing == 0)
            shift = 35;
        else
            shift = 0;
        lb.set(lb.x + shift, (lb.y + lb.height) - 9, lb.width - 35, 7);
        return lb;
    }

    /**
     * Returns a strip 10 high at the sprite's bottom and 7 narrower, shifted 7 when facing 1.
     * Example: bounds (100, 50, 60, 40) facing 1 give (107, 80, 53, 10). During knockback it
     * returns an empty region.
     */
    public DirtyRegion getCurrentFrame()
    {
        DirtyRegion lb = super.sprite.getBounds();
        int shift;
        if(super.facing == 0)
            shift = 0;
        else
            shift = 7;
        if(super.level == 4)
            lb.set(0, 0, 0, 0);
        else
            lb.set(lb.x + shift, (lb.y + lb.height) - 10, lb.width - 7, 10);
        return lb;
    }

    /**
     * Type 3 scores only the vertical gap times 50, so dy 40 gives 2000 whatever dx is. Other
     * types add dx squared to five times dy squared.
     */
    private int distanceScore(DirtyRegion lb, DirtyRegion lb1)
    {
        int dx = Math.abs(lb.x - lb1.x);
        int dy = Math.abs(lb.y - lb1.y);
        if(super.type == 3)
            return dy * 50;
        else
            return dx * dx + dy * dy * 5;
    }

    private void fireShot()
    {
        try
        {
            // One step of state 2 per call. The frame comes from the tier's state-2 list, and
            // width picks both the frame and any action.
            super.sprite.setFrameMode(frameTable[tier][super.level][super.facing][super.width], super.facing);
            // Type 13 uses tier 2's eight-frame list. Widths 0 to 3 move the sprite, 4 and 5 only
            // animate, 6 jumps 30 beside the target and fires, and 7 fires again.
            if(super.type == 13)
            {
                switch(super.width)
                {
                case 2: // '\002'
                    super.sprite.moveClamp(0, 5);
                    break;

                case 1: // '\001'
                    super.sprite.moveClamp(0, 20);
                    break;

                case 0: // '\0'
                    super.sprite.moveClamp(0, 30);
                    break;

                case 3: // '\003'
                    super.sprite.moveClamp(2, 5);
                    break;

                case 6: // '\006'
                    if(target.x < super.sprite.position.x)
                        super.sprite.setPosition(target.x + 30, target.y + 10);
                    else
                        super.sprite.setPosition(target.x - 30, target.y + 10);
                    super.world.fireProjectile(this, 50, super.stats[2]);
                    break;

                case 7: // '\007'
                    super.world.fireProjectile(this, 50, super.stats[2]);
                    break;
                }
            } else
            if(super.width == 2)
                if(super.type == 3)
                    launchShot(2, super.stats[2], true);
                else
                    super.world.fireProjectile(this, 9, super.stats[2]);
            super.width++;
            // After the last frame the enemy returns to state 0 and shows its first state-0 frame.
            if(super.width == frameTable[tier][super.level][super.facing].length)
            {
                super.level = 0;
                super.width = 0;
                super.sprite.setFrameMode(frameTable[tier][super.level][super.facing][super.width], super.facing);
            }
        }
        catch(Exception ex) { }
    }

    private void fireSpread()
    {
        // List lengths by type: 8 and 9 have 6, 10, 12 and 13 have 4, and 11 has 7. Every type
        // except 11 launches its shot at width 2, with kinds 3 to 7 chosen per type.
        super.sprite.setFrameMode(attackFrames[super.type - 8][super.facing][super.width], super.facing);
        int attack = super.stats[2];
        if(super.type != 11 && super.width == 2)
        {
            switch(super.type)
            {
            case 13: // '\r'
                launchShot(7, attack, true);
                break;

            case 12: // '\f'
                launchShot(6, attack, true);
                break;

            case 10: // '\n'
                launchShot(5, attack, true);
                break;

            case 9: // '\t'
                launchShot(4, attack, true);
                break;

            case 8: // '\b'
                launchShot(3, attack, true);
                break;
            }
        } else
        if(super.type == 11)
            if(super.width > 1 && super.width < 4)
                super.sprite.setPosition(super.sprite.position.x, 500);
            else
            if(super.width == 4)
                jumpAction();
            else
            if(super.width == 5)
                super.world.fireProjectile(this, 9, super.stats[2]);
        super.width++;
        // At the end of its list the enemy returns to state 0 without resetting its frame; the
        // next chooseAction or startAttack sets it.
        if(super.width == attackFrames[super.type - 8][super.facing].length)
        {
            super.level = 0;
            super.width = 0;
        }
    }

    /**
     * One step of state 8 for types 12 and 13 over nine frames. Widths 3 to 6 place the sprite at
     * y 500, and width 7 brings it back through jumpAction.
     */
    private void fireRapid()
    {
        super.sprite.setFrameMode(hitFrames[super.type - 12][super.facing][super.width], super.facing);
        if(super.width > 2 && super.width < 7)
            super.sprite.setPosition(super.sprite.position.x, 500);
        else
        if(super.width == 7)
            jumpAction();
        super.width++;
        if(super.width == hitFrames[super.type - 12][super.facing].length)
        {
            // A jump beside the target leads straight into state 2 at width 0, so fireShot runs on
            // the next ready tick. Otherwise the enemy returns to state 0.
            if(jumped)
            {
                super.level = 2;
                jumped = false;
            } else
            {
                super.level = 0;
            }
            super.width = 0;
        }
    }
}
