/**
 * Runs a moving hazard or attack on top of an `AnimatedSprite`, whose `ready` flag serves as the
 * alive state. `spawn` places it, adjusts its damage from the hero's equipment, and picks
 * `attackRange`, which is also its step size. Each time `tickFrame` reports an advance, `update`
 * picks a frame, moves sideways, stops at the panel edge or after a previous hit, and asks `Game`
 * to resolve contact. `getHitBox` narrows the sprite bounds to a strip near its bottom edge.
 */
public class Enemy
{
  Game game;
  AnimatedSprite sprite;
  int attackRange;
  /**
   * Rows are indexed by kind (0–7). Columns are indexed by direction, except kind 4, which
   * alternates frames 4 and 5.
   */
  private static final byte[][] FRAME_PATTERN = { { 0, 0 }, { 1, 1 }, { 2, 2 }, { 3, 3 }, 
    { 4, 5 }, { 6, 6 }, { 7, 7 }, { 8, 8 } };
  boolean attacks;
  int kind;
  int direction;
  int damage;
  int spare;
  int step;
  boolean hit = false;
  /**
   * For kinds 0 and 1 this grows before each move, so the steps grow too: with range 5 they are
   * 10, 15, 20, and so on, until `stop` resets it to 1.
   */
  int stepCount = 1;

  public Enemy() {
  }

  public Enemy(Game game, AnimatedSprite sprite) {
    this.game = game;
    this.sprite = sprite;
    this.sprite.ready = false;
    this.step = 0;
  }

  public void spawn(int kind, int x, int y, int direction, int damage, boolean attacks)
  {
    this.sprite.ready = true;
    this.sprite.setPosition(x, y);
    this.kind = kind;
    this.direction = direction;
    this.damage = damage;
    // Only the first matching equipment rule applies. Integer division means damage 10 becomes 8,
    // 13 or 5, while damage 3 with -20% stays 3.
    if ((this.game.getHero().equipped[1] == 1) && (kind == 2)) {
      this.damage -= this.damage * 20 / 100;
    }
    else if ((this.game.getHero().equipped[0] == 2) && ((kind == 0) | (kind == 1))) {
      this.damage += this.damage * 30 / 100;
    }
    else if ((this.game.getHero().equipped[1] == 4) && ((kind != 0) & (kind != 1))) {
      this.damage -= this.damage * 50 / 100;
    }

    // Clears the hit left over from an earlier spawn; otherwise the first `update` would stop at
    // once.
    this.step = 0;
    this.hit = false;
    this.attacks = attacks;

    // attackRange is also the movement step in update().
    if ((kind == 0) | (kind == 1)) {
      if (this.game.getHero().maxedOut[1]) this.attackRange = 8; else
        this.attackRange = 5;
    }
    else if (kind == 2) this.attackRange = 20;
    else if ((kind == 6) | (kind == 7))
      this.attackRange = 40;
    else
      this.attackRange = 20;
  }

  public void update()
  {
    if (this.sprite.tickFrame()) {
      if (this.kind == 4)
      {
        this.sprite.setFrame(FRAME_PATTERN[this.kind][(++this.step % 2)]);
      }
      else
        this.sprite.setFrameMode(FRAME_PATTERN[this.kind][this.direction], this.direction);
      if ((this.kind == 0) | (this.kind == 1)) {
        this.stepCount += 1;
      }
      // Maps direction 0 to a right move and 1 or 3 to a left move; direction 2 maps to 0, which
      // `moveHorizontal` ignores and answers with 0.
      if (this.sprite.moveHorizontal(Math.abs(this.direction - 2), this.attackRange * this.stepCount) == -1) {
        stop();
      }
      else if (((this.kind != 0) | (this.kind != 1)) && (this.hit) && (!this.game.getHero().maxedOut[1])) {
        stop();
      }

      // The result is stored and read on the next step, so a hit ends the enemy one frame later.
      if (this.attacks) {
        if ((this.kind == 0) | (this.kind == 1)) {
          this.hit = this.game.tryAttack(this, 1, this.damage);
          return;
        }

        this.hit = this.game.tryHit(this, this.damage);
      }
    }
  }

  public boolean isActive()
  {
    return this.sprite.ready;
  }

  public void stop()
  {
    this.sprite.ready = false;
    if ((this.kind == 0) | (this.kind == 1))
      this.stepCount = 1;
  }

  /**
   * For kinds 0 and 1, the box is a 13x7 strip 9 pixels above the bottom, moved 13 right unless
   * direction is 0; bounds (40,50,26,30) with direction 1 give (53,71,13,7). Other kinds get a
   * strip 10 pixels narrower than the sprite, 5 pixels tall, or 20 tall for kinds 5–7, shifted
   * only when direction is 0.
   */
  public DirtyRegion getHitBox()
  {
    int tmpw = 0;
    int tmph = 0;

    DirtyRegion tmp = this.sprite.getBounds();

    if ((this.kind == 0) | (this.kind == 1)) {
      if (this.direction == 0) {
        tmpw = 0;
      } else {
        tmpw = 13; }
      tmp.set(tmp.x + tmpw, tmp.y + tmp.height - 9, 13, 7);
    }
    else {
      if (this.direction == 0) {
        switch (this.kind) {
        case 2:
        case 4:
          tmpw = 10;
          break;
        case 3:
          tmpw = 20;
          break;
        case 5:
          tmpw = 20;
          tmph = 25;
          break;
        case 6:
        case 7:
          tmpw = 16;
          tmph = 22;
        }
      }
      else tmpw = 0;

      if ((this.kind == 5) | (this.kind == 6) | (this.kind == 7)) {
        tmp.set(tmp.x + tmpw, tmp.y + tmp.height + tmph - 20, tmp.width - 10, 20);
      }
      else {
        tmp.set(tmp.x + tmpw, tmp.y + tmp.height - 5, tmp.width - 10, 5);
      }
    }
    return tmp;
  }
}
