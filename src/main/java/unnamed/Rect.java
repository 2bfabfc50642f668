/*
 * A rectangle on the screen or the page: its left and top corner and its size, with the tests
 * the widgets make on it (a point or another rectangle inside it, two rectangles crossing).
 */
package unnamed;

public final class Rect {
    public int x;
    public int y;
    public int width;
    public int height;

    public Rect() {
    }

    public Rect(int x, int y, int width, int height) {
        set(x, y, width, height);
    }

    public Rect(Rect r) {
        copyFrom(r);
    }

    public final void set(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public final void setBounds(int x, int y, int width, int height) {
        set(x, y, width, height);
    }

    public final void copyFrom(Rect r) {
        set(r.x, r.y, r.width, r.height);
    }

    public final boolean contains(int px, int py) {
        return px >= x && px < x + width && py >= y && py < y + height;
    }

    public final boolean contains(Rect r) {
        return r.x >= x && r.y >= y && r.x + r.width <= x + width && r.y + r.height <= y + height;
    }

    public final boolean intersects(Rect r) {
        return r.x < x + width && x < r.x + r.width && r.y < y + height && y < r.y + r.height;
    }

    public final boolean equals(Object o) {
        if (!(o instanceof Rect)) {
            return false;
        }
        Rect r = (Rect) o;
        return r.x == x && r.y == y && r.width == width && r.height == height;
    }

    public final int hashCode() {
        return ((x * 31 + y) * 31 + width) * 31 + height;
    }
}
