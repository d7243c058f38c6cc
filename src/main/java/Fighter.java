/**
 * Keeps a combatant's stats, facing and hit flags, and applies damage to it. strike and setAction
 * both set facing and attackMode from a direction and then call applyDamage. applyDamage lowers
 * stats[0] by a hit computed against getDefense, whose value depends on the Game stage. launchShot
 * places a projectile beside the sprite by kind and facing and passes it to the Enemy in shot.
 * Subclasses supply the frame methods.
 */
public abstract class Fighter {
    AnimatedSprite sprite;
    Enemy shot;
    int level, width;
    int attackMode;
    int type;
    boolean alive;
    boolean shielded;
    boolean attacked;
    boolean defended;
    int facing;
    Game world;

    public Fighter() {
    }

    public Fighter(Game game, AnimatedSprite sprite) {
        world = game;
        this.sprite = sprite;
        facing = 0;
        attacked = false;
        defended = false;
        // In stats, index 0 is the value damage lowers and index 3 is the defense read by
        // getDefense. baseStats holds the maxima that getBarLength scales against.
        stats = new int[4];
        baseStats = new int[2];
        limits = new int[2];
        bonuses = new int[4];
    }

    /**
     * Direction 0 gives facing 1 and attack mode 1, and any other direction gives facing 0 and
     * mode 2. The frame is kept in damage, and enemyDef is used as the attack against this
     * fighter's own defense.
     */
    public void strike(int direction, int frame, int enemyDef) {
        attacked = true;
        if (direction == 0) {
            attackMode = 1;
            facing = 1;
        } else {
            attackMode = 2;
            facing = 0;
        }
        damage = frame;
        applyDamage(enemyDef);
    }

    // Damage is twice the margin over this fighter's defense plus a random bonus, at least 1.
    public void applyDamage(int attack) {
        // Example: attack 10 against defense 6 gives 8 plus the random part. Attack 3 against
        // defense 6 gives -6 plus the random part, which the floor raises to 1. stats[0] is not
        // clamped and can drop below zero.
        int dmgTaken = ((attack - getDefense()) << 1) + Midlet.randomInt(0, 5);
        if (dmgTaken <= 0) {
            dmgTaken = 1;
        }
        stats[0] -= dmgTaken;
    }

    public int getDefense() {
        // Stages 6 to 9 halve the defense for this hit only; stats[3] keeps its value.
        if (world.getStage() >= 6 && world.getStage() <= 9) {
            // Integer division rounds down, so a defense of 7 reads as 3.
            return stats[3] / 2;
        }
        return stats[3];
    }

    /**
     * Uses the same direction mapping as strike, but sets defended instead of attacked and leaves
     * damage unchanged.
     */
    public void setAction(int direction, int ownAtk) {
        defended = true;
        if (direction == 0) {
            attackMode = 1;
            facing = 1;
        } else {
            attackMode = 2;
            facing = 0;
        }
        applyDamage(ownAtk);
    }

    public int getBarLength(int idx, int length) {
        // idx must be 0 or 1, the only indexes baseStats has.
        return MainCanvas.scaleValue(stats[idx], baseStats[idx], length);
    }

    public int computeStat(int base, int growth, int level) {
        return MainCanvas.scaleValue(base, growth, level);
    }

    public void launchShot(int kind, int damage, boolean attacks) {
        int startX, startY;
        // Spawn offsets for facing 0 and facing 1 by kind: 3 is +30 or -30, 4 is +7 or -10 and 5
        // px lower, 5 is 0 or -30, and any other kind is 0 or -15.
        if (kind == 3) {
            if (facing == 0) {
                startX = sprite.position.x + 30;
            } else {
                startX = sprite.position.x - 30;
            }
            startY = sprite.position.y;
        } else if (kind == 4) {
            if (facing == 0) {
                startX = sprite.position.x + 7;
            } else {
                startX = sprite.position.x - 10;
            }
            startY = sprite.position.y + 5;
        } else {
            if (kind == 5) {
                if (facing == 0) {
                    startX = sprite.position.x;
                } else {
                    startX = sprite.position.x - 30;
                }
                startY = sprite.position.y;
            } else {
                if (facing == 0) {
                    startX = sprite.position.x;
                } else {
                    startX = sprite.position.x - 15;
                }
                startY = sprite.position.y;
            }
        }
        // Without a shot nothing is spawned, but the position is still computed.
        if (shot != null) {
            shot.spawn(kind, startX, startY, facing, damage, attacks);
        }
    }

    public abstract void refreshFrame();

    public abstract DirtyRegion getFrame(int id);

    public abstract DirtyRegion getCurrentFrame();

    int[] baseStats;
    int[] bonuses;
    int[] limits;
    int[] stats;
    int damage;
}
