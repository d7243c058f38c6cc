/*
 * Shows a publisher logo, then the game logo, then a title screen with a blinking key icon, each
 * as one value of `phase`. `update` moves on by frame count and `keyPressed` skips ahead. Entering
 * the title phase frees both logos, loads the title images and starts looping track 0 unless
 * `MainCanvas.interrupted` was set. `setup` and `loadImages` must run before `render`, which draws
 * whatever images are loaded.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.control.VolumeControl;

public class SplashScreen extends GameScreen
{
  int titleX;
  int titleY;
  int titleGap;
  int titleHeight;
  int screenWidth;
  int screenHeight;
  int phase;
  int delay;
  Image publisherLogo;
  Image gameLogo;
  Image logoSmall;
  Image titleFrame0;
  Image titleFrame1;
  Image keyIcon;
  Image copyrightImage;
  MainCanvas canvas;
  static byte unusedFlag;
  static final byte STATE_SPLASH = 1;
  static final byte STATE_TITLE = 2;
  int frameCount;
  
  public void setup(MainCanvas gameCanvas)
  {
    titleX = MainCanvas.originX;
    titleY = MainCanvas.originY;
    titleGap = MainCanvas.clipWidth;
    titleHeight = MainCanvas.clipHeight;
    screenWidth = MainCanvas.screenWidth;
    screenHeight = MainCanvas.screenHeight;
    phase = 0;
    canvas = gameCanvas;
    // The switch is on a constant, so it always takes case 1 and sets delay to 102.
    switch (1) {
    case 0: 
      delay = 72;return;
    case 1: 
      delay = 102;return;
    case 2: 
      delay = 145;break;
    default: 
      break;
    }
  }
  
  public void paint(Graphics g)
  {
    g.setClip(0, 0, screenWidth, screenHeight);
    g.setColor(255, 255, 255);
    g.fillRect(0, 0, screenWidth, screenHeight);
  }
  
  public void update()
  {
    frameCount++;
    // frameCount is not reset at phase 1, so the game logo shows until the total count passes 100,
    // about 50 more updates.
    if ((frameCount > 100) && (phase == 1)) {
      loadTitleImages();
      phase = 2;
      // An interruption skips the music once and clears the flag.
      if (!MainCanvas.interrupted) {
        playSound(0, true);
      } else {
        MainCanvas.interrupted = false;
      }
      frameCount = 0;
      return;
    }
    if ((frameCount > 50) && (phase == 0)) {
      phase = 1;
    }
  }
  
  public void loadTitleImages()
  {
    // Drops both large logos and collects garbage before loading the title images, so they are not
    // held at the same time.
    gameLogo = null;
    publisherLogo = null;
    System.gc();
    try
    {
      titleFrame0 = Image.createImage("/title1_0.png");
      titleFrame1 = Image.createImage("/title1_1.png");
      keyIcon = Image.createImage("/key.png");
    } catch (Exception e) {}
  }

 public void render(Graphics g)
  {
    switch (phase) {
    case 0: 
      g.setColor(255, 255, 255);
      g.fillRect(0, 0, screenWidth, screenHeight);
      g.drawImage(publisherLogo, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
      break;
    case 1: 
      g.setColor(255, 255, 255);
      g.fillRect(0, 0, screenWidth, screenHeight);
      g.drawImage(gameLogo, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
      break;
    case 2: 
      g.setColor(0, 0, 0);
      g.fillRect(0, 0, screenWidth, screenHeight);
      // The two title halves meet at the screen centre line.
      g.drawImage(titleFrame0, screenWidth / 2, screenHeight / 2, Graphics.BOTTOM | Graphics.HCENTER);
      g.drawImage(titleFrame1, screenWidth / 2, screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
      g.drawImage(logoSmall, screenWidth / 2, titleY + titleHeight - 12, Graphics.BOTTOM | Graphics.HCENTER);
      g.drawImage(copyrightImage, screenWidth / 2, titleY + titleHeight + 3, Graphics.BOTTOM | Graphics.HCENTER);
      // frameCount % 10 % 2 equals frameCount % 2 for these counts, so the icon shows on every
      // other update.
      if (frameCount % 10 % 2 == 1) {
        g.drawImage(keyIcon, screenWidth / 2, screenHeight / 2 + 15, Graphics.HCENTER | Graphics.VCENTER);
      }
      break;
    }
  }
  
  public void loadImages()
  {
    try
    {
      publisherLogo = Image.createImage("/com2us.png");
      copyrightImage = Image.createImage("/copyright.png");
      gameLogo = Image.createImage("/logo.png");
      logoSmall = Image.createImage("/logo1.png");
    } catch (Exception e) {}
  }
  
  public void releaseImages()
  {
    // gameLogo is not in this chain; `loadTitleImages` clears it.
    titleFrame0 = (this.titleFrame1 = this.keyIcon = this.logoSmall = this.publisherLogo = this.copyrightImage = null);
    System.gc();
  }
  
/**
 * Only action 0 is handled; the phases skip forward exactly as in `update`, and the title phase
 * raises the reload request instead.
 */
public void keyPressed(int keyCode, int playerIndex)
  {
    switch (playerIndex) {
    case 0: 
      switch (phase) {
      case 0: 
        phase = 1;
        break;
      case 1: 
        loadTitleImages();
        phase = 2;
        if (!MainCanvas.interrupted) {
          playSound(0, true);
        } else {
          MainCanvas.interrupted = false;
        }
        break;
      case 2: 
        MainCanvas.reloadRequested = true;
      }
      break;
    default: 
      break;
    }
  }
  
  public void showMenu()
  {
    Midlet.mainMenu.enter(canvas, true);
    MainCanvas.loadScene(Midlet.mainMenu);
  }
  
  /**
   * Does nothing at volume 0. Volume levels scale by 20, so level 3 sets 60. A looping track is
   * recorded as the last sound even if starting it threw.
   */
  public void playSound(int trackIndex, boolean loop)
  {
    if (MainCanvas.volumeLevel != 0) {
      try
      {
        MainCanvas.stopSound();
        if (loop) {
          MainCanvas.midiPlayers[trackIndex].setLoopCount(255);
        }
        ((VolumeControl)MainCanvas.midiPlayers[trackIndex].getControl("VolumeControl"))
          .setLevel(MainCanvas.volumeLevel * 20);
        MainCanvas.midiPlayers[trackIndex].start();
        MainCanvas.currentSoundIndex = trackIndex;
      }
      catch (Exception ex) {}
      if (loop)
      {
        MainCanvas.lastSoundIndex = trackIndex;
        MainCanvas.soundLooping = loop;
      }
    }
  }
}
