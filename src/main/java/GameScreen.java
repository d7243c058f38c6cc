/*
 * Defines the common screen contract: active, dirty and visible flags, drawing, updating, image
 * loading, keys and menu, with default no-op tick and false busy or finished states.
 */
import javax.microedition.lcdui.Graphics;

/** Base type for the game's screens. */
public abstract class GameScreen
{
  boolean active = false;
  boolean dirty = false;
  boolean visible = false;

  public boolean isActive()
  {
    return this.active;
  }

  public void setActive(boolean active)
  {
    this.active = active;
  }

  public abstract void paint(Graphics g);

  public abstract void update();

  public abstract void render(Graphics g);

  public abstract void loadImages();

  public abstract void releaseImages();

  public abstract void keyPressed(int keyCode, int action);

  public abstract void showMenu();

  public void onTick(int frameDelta) {}

  public boolean isBusy()
  {
    return false;
  }

  public boolean isFinished()
  {
    return false;
  }
}
