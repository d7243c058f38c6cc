/*
 * Draws one frame at a time from an image array at the anchor held in `position`, shifting it by
 * per-frame offsets taken from one of three layouts: a per-frame offset table, a shared flat byte
 * table indexed by animation, or no offsets at all. The constructors and the two `set*Frames`
 * methods reset the frame, the timing and the anchor, and size `position` from the first frame.
 * `tickFrame` builds up `MainCanvas.frameDelta` against `frameDelay` and only reports when to
 * advance; the caller then picks the frame with `setFrame` or `setFrameMode`. The move methods
 * shift the anchor within limits taken from `MainCanvas`, and `inflateBounds` and `getBounds` give
 * rectangles around the drawn frame.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frame-based sprite playback with optional per-frame draw offsets and a
 * bounding box at the current position.
 */
public class AnimatedSprite
{
  Image[] frames;
  /**
   * Per-frame layout: row f holds {dx, dy} for frame f; whenever this is non-null, `draw` and
   * `inflateBounds` use it ahead of the flat table.
   */
  byte[][] frameOffsets;
  /**
   * Flat layout shared by many animations, with 16 two-byte slots per animation, so the x offset
   * is at animIndex*32 + frame*2 and the y offset follows it; animIndex 2, frame 3 reads bytes 70
   * and 71.
   */
  byte[] offsets;
  int animIndex;
  /**
   * Set to true only by the flat constructor; the Sprite[] constructor leaves it at the default
   * false.
   */
  boolean flat;
  int frame;
  int counter;
  int loops;
  int spare;
  /**
   * x and y are the anchor the offsets are subtracted from; width and height come from frame 0 at
   * setup and are what the move methods use.
   */
  public DirtyRegion position;
  /**
   * Zero makes every `tickFrame` call report an advance.
   */
  public int frameDelay;
  public int elapsed;
  /**
   * `Enemy` uses this as its alive flag; the set methods make it true, while the Sprite[]
   * constructor leaves it false.
   */
  boolean ready;
  /**
   * 0 draws normally; 1 draws flipped horizontally through DirectGraphics.
   */
  public int renderMode = 0;

  public AnimatedSprite(int aniIndex, Image[] frames, byte[] offsets, int x, int y, int frameDelay)
  {
    this.flat = true;
    this.position = new DirtyRegion();
    setFlatFrames(aniIndex, frames, offsets, x, y, frameDelay);
  }

  public AnimatedSprite(Image[] frames, byte[][] frameOffsets, int loops, int x, int y, int frameDelay)
  {
    this.flat = false;
    this.position = new DirtyRegion();
    setFrames(frames, frameOffsets, loops, x, y, frameDelay);
  }

  /**
   * Copies each Sprite's image and offsets into the per-frame layout; an empty array throws when
   * frame 0 is read for the size.
   */
  public AnimatedSprite(Sprite[] someSprites, int loops, int x, int y, int frameDelay)
  {
    this.position = new DirtyRegion();
    this.frames = new Image[someSprites.length];
    this.frameOffsets = new byte[someSprites.length][];
    for (int loop = 0; loop < someSprites.length; loop++) {
      this.frames[loop] = someSprites[loop].image;
      this.frameOffsets[loop] = someSprites[loop].offsets;
    }
    this.frame = 0;
    this.counter = 0;
    this.loops = loops;
    this.frameDelay = frameDelay;
    this.elapsed = 0;
    this.position.set(x, y, this.frames[0].getWidth(), this.frames[0].getHeight());
    this.ready = false;
  }

  /**
   * Stores the flat table into `offsets` and leaves `flat` and `frameOffsets` unchanged, so a
   * previously set per-frame table still wins in `draw`.
   */
  public void setFlatFrames(int ani, Image[] frames, byte[] frameOffsets, int x, int y, int frameDelay)
  {
    this.frames = frames;
    this.offsets = frameOffsets;
    this.animIndex = ani;
    this.frame = 0;
    this.counter = 0;
    this.frameDelay = frameDelay;
    this.elapsed = 0;
    this.position.set(x, y, this.frames[0].getWidth(), this.frames[0].getHeight());
    this.ready = true;
  }

  /**
   * Leaves `flat` unchanged; `draw` picks this layout because `frameOffsets` is checked first.
   */
  public void setFrames(Image[] frames, byte[][] frameOffsets, int loops, int x, int y, int frameDelay)
  {
    this.frames = frames;
    this.frameOffsets = frameOffsets;
    this.frame = 0;
    this.counter = 0;
    this.loops = loops;
    this.frameDelay = frameDelay;
    this.elapsed = 0;
    this.position.set(x, y, this.frames[0].getWidth(), this.frames[0].getHeight());
    this.ready = true;
  }

  /**
   * Offsets are subtracted, so they give the distance from the anchor point to the image's
   * top-left. Mode 1 draws the image flipped horizontally. Any exception,
   * such as a frame past the array, skips drawing for this call.
   */
  public void draw(Graphics g)
  {
    // Stays null unless mode is 1, and only the mode-1 branches use it.
    DirectGraphics d = null;
    // render mode 1 draws through Nokia DirectGraphics with a transform
    if (this.renderMode == 1)
      d = DirectUtils.getDirectGraphics(g);
    try
    {
      if (this.frameOffsets != null) {
        if (this.renderMode == 1)
          d.drawImage(this.frames[this.frame], this.position.x - this.frameOffsets[this.frame][0], this.position.y - this.frameOffsets[this.frame][1], Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
        else
          g.drawImage(this.frames[this.frame], this.position.x - this.frameOffsets[this.frame][0], this.position.y - this.frameOffsets[this.frame][1], Graphics.TOP | Graphics.LEFT);
      }
      else if (this.flat) {
        if (this.renderMode == 1)
          d.drawImage(this.frames[this.frame], this.position.x - this.offsets[((this.animIndex << 4) << 1) + (this.frame << 1)], this.position.y - this.offsets[(((this.animIndex << 4) << 1) + (this.frame << 1) + 1)], Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
        else
          g.drawImage(this.frames[this.frame], this.position.x - this.offsets[((this.animIndex << 4) << 1) + (this.frame << 1)], this.position.y - this.offsets[(((this.animIndex << 4) << 1) + (this.frame << 1) + 1)], Graphics.TOP | Graphics.LEFT);
      }
      else {
        // Neither table applies here, so the anchor itself is the image's top-left corner.
        if (this.renderMode == 1)
          d.drawImage(this.frames[this.frame], this.position.x, this.position.y, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
        else
          g.drawImage(this.frames[this.frame], this.position.x, this.position.y, Graphics.TOP | Graphics.LEFT);
      }
    }
    catch (Exception e) {}
  }

  /**
   * Adds the drawn rectangle grown by 4 pixels on every side; a 20x30 frame whose top-left is
   * (50,60) adds (46,56,28,38). If reading the frame fails, the region comes back without that
   * union.
   */
  public DirtyRegion inflateBounds(DirtyRegion region)
  {
    try {
      if (this.frameOffsets != null) {
        region.union(this.position.x - this.frameOffsets[this.frame][0] - 4, this.position.y - this.frameOffsets[this.frame][1] - 4, this.frames[this.frame].getWidth() + 8, this.frames[this.frame].getHeight() + 8);
      } else if (this.flat) {
        region.union(this.position.x - this.offsets[((this.animIndex << 4) << 1) + (this.frame << 1)] - 4, this.position.y - this.offsets[(((this.animIndex << 4) << 1) + (this.frame << 1) + 1)] - 4, this.frames[this.frame].getWidth() + 8, this.frames[this.frame].getHeight() + 8);
      } else {
        region.union(this.position.x - 4, this.position.y - 4, this.frames[this.frame].getWidth() + 8, this.frames[this.frame].getHeight() + 8);
      }
    } catch (Exception e) {
      // The log reads frame 0's offsets, since the current frame index may be the one that failed.
      if (this.frameOffsets != null)
        Midlet.logObject(new StringBuffer().append("cur_frm...(Ani)").append(this.frame).append(" ").append(this.frameOffsets[0][0]).append(",").append(this.frameOffsets[0][1]).toString());
    }

    return region;
  }

  /**
   * Returns the frame's bottom edge, y - dy + height. The layout is chosen by `flat` alone, unlike
   * in `draw`.
   */
  public int getBottom()
  {
    int bottom;
    if (this.flat)
      bottom = this.position.y - this.offsets[(((this.animIndex << 4) << 1) + (this.frame << 1) + 1)] + this.frames[this.frame].getHeight();
    else {
      bottom = this.position.y - this.frameOffsets[this.frame][1] + this.frames[this.frame].getHeight();
    }
    return bottom;
  }

  /**
   * Returns a new region on each call, so callers such as `Enemy.getHitBox` may reshape it; it
   * requests a garbage collection first.
   */
  public DirtyRegion getBounds()
  {
    System.gc();
    DirtyRegion bounds = new DirtyRegion();
    if (this.flat)
      bounds.set(this.position.x - this.offsets[((this.animIndex << 4) << 1) + (this.frame << 1)], this.position.y - this.offsets[(((this.animIndex << 4) << 1) + (this.frame << 1) + 1)], this.frames[this.frame].getWidth(), this.frames[this.frame].getHeight());
    else {
      bounds.set(this.position.x - this.frameOffsets[this.frame][0], this.position.y - this.frameOffsets[this.frame][1], this.frames[this.frame].getWidth(), this.frames[this.frame].getHeight());
    }
    return bounds;
  }

  /**
   * Direction 0 is up, 1 left, 2 right, 3 down; x is treated as the horizontal centre, and
   * sideways moves may pass the panel by 5 pixels. It returns 1 after a full or clamped move, -1
   * when already at the limit, and 0 for any other direction. With bottomRowY 20, y 30 and
   * distance 15, y is clamped to 20 and 1 is returned; the next call returns -1.
   */
  public int moveClamp(int direction, int distance)
  {
    int moved = 0;
    switch (direction) {
    case 0:
      if (this.position.y - distance > MainCanvas.bottomRowY) {
        this.position.y -= distance;
        moved = 1;
      } else if (this.position.y > MainCanvas.bottomRowY) {
        this.position.y = MainCanvas.bottomRowY;
        moved = 1;
      } else {
        moved = -1;
      }
      break;
    case 1:
      if (this.position.x - this.position.width / 2 - distance > MainCanvas.panelX - 5) {
        this.position.x -= distance;
        moved = 1;
      } else if (this.position.x - this.position.width / 2 > MainCanvas.panelX - 5) {
        this.position.x = (MainCanvas.panelX - 5 + this.position.width / 2);
        moved = 1;
      } else {
        moved = -1;
      }
      break;
    case 2:
      if (this.position.x + this.position.width / 2 + distance < MainCanvas.panelX + MainCanvas.panelWidth + 5) {
        this.position.x += distance;
        moved = 1;
      } else if (this.position.x + this.position.width / 2 < MainCanvas.panelX + MainCanvas.panelWidth + 5) {
        this.position.x = (MainCanvas.panelX + MainCanvas.panelWidth + 5 - this.position.width / 2);
        moved = 1;
      } else {
        moved = -1;
      }
      break;
    case 3:
      if (this.position.y + distance < MainCanvas.bottomRowY + MainCanvas.topRowHeight) {
        this.position.y += distance;
        moved = 1;
      } else if (this.position.y < MainCanvas.bottomRowY + MainCanvas.topRowHeight) {
        this.position.y = (MainCanvas.bottomRowY + MainCanvas.topRowHeight);
        moved = 1;
      } else {
        moved = -1;
      }
      break;
    }

    return moved;
  }

  /**
   * Both directions test x + width/2 against the panel. A full step returns 1, a clamped step
   * leaves the result at 0, and -1 means it was already at the edge, which callers use to stop.
   */
  public int moveHorizontal(int direction, int distance)
  {
    int moved = 0;
    switch (direction) {
    case 1:
      if (this.position.x + this.position.width / 2 - distance > MainCanvas.panelX) {
        this.position.x -= distance;
        moved = 1;
      } else if (this.position.x + this.position.width / 2 > MainCanvas.panelX) {
        this.position.x = (MainCanvas.panelX - this.position.width / 2);
      } else {
        moved = -1;
      }
      break;
    case 2:
      if (this.position.x + this.position.width / 2 + distance < MainCanvas.panelX + MainCanvas.panelWidth) {
        this.position.x += distance;
        moved = 1;
      } else if (this.position.x + this.position.width / 2 < MainCanvas.panelX + MainCanvas.panelWidth) {
        this.position.x = (MainCanvas.panelX + MainCanvas.panelWidth - this.position.width / 2);
      } else {
        moved = -1;
      }
      break;
    }

    return moved;
  }

  /**
   * Same as `moveClamp` but without the 5-pixel margin, and a clamped step returns 0 rather than
   * 1.
   */
  public int moveFree(int direction, int distance)
  {
    int moved = 0;
    switch (direction) {
    case 0:
      if (this.position.y - distance > MainCanvas.bottomRowY) {
        this.position.y -= distance;
        moved = 1;
      } else if (this.position.y > MainCanvas.bottomRowY) {
        this.position.y = MainCanvas.bottomRowY;
      } else {
        moved = -1;
      }
      break;
    case 1:
      if (this.position.x - this.position.width / 2 - distance > MainCanvas.panelX) {
        this.position.x -= distance;
        moved = 1;
      } else if (this.position.x - this.position.width / 2 > MainCanvas.panelX) {
        this.position.x = (MainCanvas.panelX + this.position.width / 2);
      } else {
        moved = -1;
      }
      break;
    case 2:
      if (this.position.x + this.position.width / 2 + distance < MainCanvas.panelX + MainCanvas.panelWidth) {
        this.position.x += distance;
        moved = 1;
      } else if (this.position.x + this.position.width / 2 < MainCanvas.panelX + MainCanvas.panelWidth) {
        this.position.x = (MainCanvas.panelX + MainCanvas.panelWidth - this.position.width / 2);
      } else {
        moved = -1;
      }
      break;
    case 3:
      if (this.position.y + distance < MainCanvas.bottomRowY + MainCanvas.topRowHeight) {
        this.position.y += distance;
        moved = 1;
      } else if (this.position.y < MainCanvas.bottomRowY + MainCanvas.topRowHeight) {
        this.position.y = (MainCanvas.bottomRowY + MainCanvas.topRowHeight);
      } else {
        moved = -1;
      }
      break;
    }

    return moved;
  }

  /**
   * Only reports; the frame is chosen by the caller. With frameDelay 100 and frameDelta 40,
   * elapsed goes 40, 80, 120, and the fourth call returns true and resets it. A frameDelta above
   * frameDelay advances on every call.
   */
  public boolean tickFrame()
  {
    boolean advance = false;
    if (this.frameDelay != 0) {
      if ((MainCanvas.frameDelta <= this.frameDelay) && (this.elapsed < this.frameDelay)) {
        this.elapsed += MainCanvas.frameDelta;
      } else {
        advance = true;
        this.elapsed = 0;
      }
    } else {
      advance = true;
    }
    return advance;
  }

  /**
   * No bounds check; an out-of-range frame makes `draw` skip silently.
   */
  public void setFrame(int fr)
  {
    this.frame = fr;
  }

  public void setFrameMode(int fr, int mode)
  {
    this.frame = fr;
    this.renderMode = mode;
  }

  /**
   * Resetting elapsed makes the new delay count from zero.
   */
  public void setFrameDelay(int delay)
  {
    this.frameDelay = delay;
    this.elapsed = 0;
  }

  public void setPosition(int x, int y)
  {
    this.position.x = x;
    this.position.y = y;
  }

  public void setY(int y)
  {
    this.position.y = y;
  }

  public void setX(int x)
  {
    this.position.x = x;
  }
}
