import javax.microedition.lcdui.Image;

/**
 * A short-lived effect on the field, drawn from the shot sheet while active: Game.effects[0] is
 * the hero's skill effect, the others are hit sparks. Game.tickBattle advances and ends them.
 */
public class Effect extends AnimatedSprite {
    boolean active;

    public Effect(Image[] frames) {
        super(frames, Game.enemyFrames[0], 0, 0, 0, 0);
    }
}
