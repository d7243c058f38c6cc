/**
 * Keeps one rectangle that union grows to the bounding box of itself and each added area, while
 * set overwrites it outright.
 */
public class DirtyRegion {

    int x;
    int y;
    int width;
    int height;


    public void union(int newX, int newY, int newWidth, int newHeight) {
        if (newWidth == 0) {
            return;
        }
        // A non-positive width counts as empty, so the new area is copied in rather than merged.
        if (this.width <= 0) {
            this.set(newX, newY, newWidth, newHeight);

        } else {
            // The far edges are taken before x and y move: (0,0,10,10) joined with (5,5,10,10)
            // gives (0,0,15,15).
            int rightBorder = Math.max(newX + newWidth, this.x + this.width);
            int bottomBorder = Math.max(newY + newHeight, this.y + this.height);
            this.x = Math.min(newX, this.x);
            this.y = Math.min(newY, this.y);
            this.width = rightBorder - this.x;
            this.height = bottomBorder - this.y;
        }
    }

    public void set(int newX, int newY, int newWidth, int newHeight) {
        this.x = newX;
        this.y = newY;
        this.width = newWidth;
        this.height = newHeight;
    }
}
