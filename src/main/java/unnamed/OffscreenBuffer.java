/*
 * Holds an off-screen Image with its Graphics and a clip rectangle that bounds the area to redraw.
 * resize and reset rebuild that rectangle, applyClip narrows drawing to it and can clear it, and
 * intersects tests other rectangles against it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class OffscreenBuffer {
    public Image image;
    public Graphics graphics;
    public int clearColor = -1;
    public int offsetX;
    public int offsetY;
    public int width;
    public int height;
    public int wrapOffset;
    public Rect clipRect;

    /**
     * The image is recreated only when the size changes, x and y are not used, and the offset
     * always returns to 0 before reset sets the clip to the whole buffer.
     */
    public final void resize(int x, int y, int w, int h) {
        this.offsetX = 0;
        this.offsetY = 0;
        if (w != this.width || h != this.height) {
            this.width = w;
            this.height = h;
            this.image = Image.createImage(w, h);
            this.graphics = this.image.getGraphics();
        }
        this.reset();
    }

    public final void reset() {
        this.wrapOffset = 0;
        this.clipRect = new Rect(this.offsetX, this.offsetY, this.width, this.height);
    }

    public final void applyClip() {
        // MIDP clipRect intersects with the existing clip, so earlier clips still apply; the area
        // is filled only when clearColor is not the -1 default.
        if (this.clipRect != null) {
            this.graphics.clipRect(this.clipRect.x, this.clipRect.y, this.clipRect.width, this.clipRect.height);
            if (this.clearColor != -1) {
                this.graphics.setColor(this.clearColor);
                this.graphics.fillRect(this.clipRect.x, this.clipRect.y, this.clipRect.width, this.clipRect.height);
            }
        }
    }

    public final boolean intersects(int x, int y, int w, int h) {
        boolean result = false;
        // Returns false when there is no clip rectangle.
        if (this.clipRect != null) {
            result = ByteUtil.overlaps(x, y, w, h, this.clipRect.x, this.clipRect.y, this.clipRect.width, this.clipRect.height);
        }
        return result;
    }
}
