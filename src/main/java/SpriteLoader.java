/*
 * Turns .kbm sheets, read image by image through ResourceReader, into Sprite arrays. loadSprites
 * picks chosen frames across consecutive sheets and skips the rest, loadSpriteSet reads one whole
 * sheet using the matching frameCounts entry, releaseSprites empties an array for collection, and
 * sliceSprites takes a five-entry slice. Paths and counts are looked up by the same sheet number.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class SpriteLoader {

    // === Asset Paths ===
    private static final String[] imagePaths = {
            "/g.kbm",    // 0
            "/s0.kbm",   // 1
            "/s1.kbm",   // 2
            "/s2.kbm",   // 3
            "/s3.kbm",   // 4
            "/map.kbm",  // 5
            "/hero0.kbm",// 6
            "/hero1.kbm",// 7
            "/menuBG.kbm", // 8
            "/sword.kbm",  // 9
            "/armor.kbm",  // 10
            "/gm.kbm"      // 11
    };

    // === Frame Counts ===
    private static final short[] frameCounts = {
            17, 5, 5, 5, 5, 7, -1, -1, 2, 5, 5, 11
    };

    // === Sprite Loading Methods ===
    public static Sprite[] loadSprites(int baseIndex, int[] indices, int frameCount, int blockSkipLimit) {
        System.out.println("sprite LoadIamges********** " + baseIndex);
        try {
            // Load sprites
            Sprite[] sprites = null;
            System.out.println("midp excepton..chk....3");

            // Filter frames
            int totalFrames = 0;
            try {
                totalFrames = indices.length;
            } catch (Exception e) {
                System.out.println("error0: " + e);
            }

            int currentSpriteIndex = 0;
            System.out.println("midp excepton..chk....4");

            Image[] rawSprites = new Image[totalFrames];
            sprites = new Sprite[totalFrames];

            System.out.println("midp excepton..chk....5");
            for (int sheetIndex = 0; sheetIndex < frameCount; sheetIndex++) {
                ResourceReader reader = new ResourceReader(imagePaths[baseIndex + sheetIndex]);
                for (int frame = sheetIndex * blockSkipLimit; frame < (sheetIndex + 1) * blockSkipLimit; frame++) {
                    // indices must ascend because the cursor only moves forward; a frame listed
                    // out of order is never matched, and its slot stays null.
                    if (frame == indices[currentSpriteIndex]) {
                        try {
                            rawSprites[currentSpriteIndex] = reader.readImage();
                            System.out.println("read next()");
                        } catch (Exception e) {
                            System.out.println("err:" + e);
                        }
                        // Sheet 7 sprites are created for mirrored DirectGraphics drawing.
                        if (baseIndex == 7) {
                            sprites[currentSpriteIndex] = new Sprite(rawSprites[currentSpriteIndex], null, true);
                        } else {
                            sprites[currentSpriteIndex] = new Sprite(rawSprites[currentSpriteIndex], null);
                        }
                        // The cursor stops on the last entry, so later frames compare against it
                        // and are skipped.
                        if (currentSpriteIndex < indices.length - 1) {
                            currentSpriteIndex++;
                        }
                        System.out.println("read " + imagePaths[baseIndex + sheetIndex] + "-" + (frame % blockSkipLimit));
                    } else {
                        reader.skipBlock();
                        System.out.println("skip================" + (frame % blockSkipLimit));
                    }
                }
                // Each reader is closed before the next sheet opens.
                reader.close();
                reader = null;
                System.gc();
            }


            // Return frames
            return sprites;
        } catch (IOException e) {

            // An IOException anywhere returns null and discards the frames already read.
            System.out.println("sprite LoadImages..excep: " + e);
            return null;
        }
    }

    /**
     * Reads every frame of one sheet in file order, frameCounts[index] of them.
     */
    public static Sprite[] loadSpriteSet(int index) {
        System.out.println("sprite LoadIamges3********** " + index);
        try {
            // Load sprites
            int frameCount = frameCounts[index];
            ResourceReader reader = new ResourceReader(imagePaths[index]);
            Image[] rawSprites = new Image[frameCount];
            Sprite[] sprites = new Sprite[frameCount];
            for (int i = 0; i < frameCount; i++) {
                rawSprites[i] = reader.readImage();
                sprites[i] = new Sprite(rawSprites[i], null);
            }
            reader.close();

            // Return sprites
            System.gc();
            return sprites;
        } catch (IOException e) {


            return null;
        }
    }

    /**
     * Releases and nulls each entry in place; the array itself must not be null.
     */
    public static void releaseSprites(Sprite[] sprites) {
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i] != null) {
                sprites[i].release();
                sprites[i] = null;
            }
        }
        System.gc();
    }

    /**
     * Returns entries 12 to 16 of the given array as the same Sprite objects. The array needs at
     * least 17 entries, which a full read of sheet 0 provides.
     */
    public static Sprite[] sliceSprites(Sprite[] sprites) {
        Sprite[] result = new Sprite[5];
        for (int i = 12; i < 17; i++) {
            result[i - 12] = sprites[i];
        }
        return result;
    }
}
