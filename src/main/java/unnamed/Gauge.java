/*
 * Holds a progress value, a caption and a size. Setting the caption with a different mode resets
 * state to 0, while repeating the same mode keeps state as it was.
 */
package unnamed;

public final class Gauge {
    public int progress;
    public String caption;
    public int width;
    public int height;
    public byte state;
    private int mode = 510;
    public boolean visible = true;


    public Gauge(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public final void setCaption(String caption, int mode) {
        this.caption = caption;
        if (mode != this.mode) {
            this.state = 0;
        }

        this.mode = mode;
    }

    public final void setProgress(int progress) {
        // Values above 100 are clamped to 100; negative values pass through unchanged.
        this.progress = Math.min(progress, 100);
    }
}
