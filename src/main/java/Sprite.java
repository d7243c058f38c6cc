/*
 * Wraps one Image with a two-byte x/y offset and draws it at fixed anchors, either through plain
 * Graphics or, when directDraw is set, through DirectGraphics mirrored horizontally. Each draw
 * method picks its own anchor, and the centred variants place the image relative to the MainCanvas
 * screen size.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Sprite {

    Image image;
    byte[] offsets;
    boolean directDraw = false;


    public Sprite() {
    }

    /**
     * Null offsets become {0, 0}, so the offset-based draw methods can always index both entries.
     */
    public Sprite(Image srcImage, byte[] offset) {
        image = srcImage;
        offsets = offset;
        if (offsets == null) {
            offsets = new byte[2];
            offsets[0] = 0;
            offsets[1] = 0;
        }
    }

    /**
     * useDirect sends every draw through DirectGraphics with a horizontal flip.
     */
    public Sprite(Image srcImage, byte[] offset, boolean useDirect) {
        image = srcImage;
        offsets = offset;
        directDraw = useDirect;
        if (offsets == null) {
            offsets = new byte[2];
            offsets[0] = 0;
            offsets[1] = 0;
        }
    }

    /**
     * Drops the image, so a later draw has nothing to paint.
     */
    public void release() {
        image = null;
    }

    /**
     * Both branches use the bottom-left anchor; only the mirroring differs.
     */
    public void draw(Graphics g, int x, int y) {
        if (directDraw) {
            // (x, y) is the sprite's bottom-left corner.
            DirectUtils.getDirectGraphics(g).drawImage(image, x, y, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
        } else {
            g.drawImage(image, x, y, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    /**
     * Despite the name, the anchor is bottom-right, so y is the bottom edge.
     */
    public void drawTopRight(Graphics g, int x, int y) {
        if (directDraw) {
            // x is the sprite's right edge.
            DirectUtils.getDirectGraphics(g).drawImage(image, x, y, Graphics.BOTTOM | Graphics.RIGHT, DirectGraphics.FLIP_HORIZONTAL);
        } else {
            g.drawImage(image, x, y, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * Adds both offsets to (x, y) and anchors at the top-left.
     */
    public void drawWithOffset(Graphics g, int x, int y, int anchor) {
        if (directDraw) {
            // Always drawn from the top-left, shifted by both offsets.
            DirectUtils.getDirectGraphics(g).drawImage(image, x + offsets[0], y + offsets[1], Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
        } else {
            g.drawImage(image, x + offsets[0], y + offsets[1], Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Centred horizontally on MainCanvas.centerX, with the top edge at y plus the y offset.
     */
    public void drawAtX(Graphics g, int y) {
        if (directDraw) {
            // x is fixed to MainCanvas.centerX, so only the y offset applies.
            DirectUtils.getDirectGraphics(g).drawImage(image, MainCanvas.centerX, y + offsets[1], Graphics.TOP | Graphics.HCENTER, DirectGraphics.FLIP_HORIZONTAL);
        } else {
            g.drawImage(image, MainCanvas.centerX, y + offsets[1], Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * The bottom edge sits on the screen centre, so the image lies above it; drawCenterAlt puts
     * the top edge there instead, so that image lies below.
     */
    public void drawCentered(Graphics g) {
        if (directDraw) {
            DirectUtils.getDirectGraphics(g).drawImage(image, MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2, Graphics.BOTTOM | Graphics.HCENTER, DirectGraphics.FLIP_HORIZONTAL);
        } else {
            g.drawImage(image, MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    public void drawCenterAlt(Graphics g) {
        if (directDraw) {
            DirectUtils.getDirectGraphics(g).drawImage(image, MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2, Graphics.TOP | Graphics.HCENTER, DirectGraphics.FLIP_HORIZONTAL);
        } else {
            g.drawImage(image, MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
