/*
 * An integer rectangle with inclusive right and bottom edges, offering hit tests and an in-place
 * union.
 */
package app.audio;

import app2.AppHost;

public final class Rect2 extends AppHost {
    public int left;
    public int top;
    public int width;
    public int height;

    public Rect2() {
    }

    public Rect2(int x, int y, int width, int height) {
        this.left = x;
        this.top = y;
        this.width = width;
        this.height = height;
    }

    /**
     * The bounds are inclusive: with x=0 and w=10, columns 0 through 9 pass and 10 fails; a size
     * of zero or less matches nothing.
     */
    public static boolean contains(int x, int y, int w, int h, int x2, int y2) {
        return x2 >= x && x2 <= (x + w) - 1 && y2 >= y && y2 <= (y + h) - 1;
    }

    public final int getBottom() {
        return (this.top + this.height) - 1;
    }

    /**
     * The rectangle grows to the smallest box that covers both, compared by exclusive far edges;
     * (0,0,10,10) joined with (5,5,10,10) becomes (0,0,15,15).
     */
    public final void union(int x, int y, int width, int height) {
        int a = this.left < x ? this.left : x;
        int b = this.top < y ? this.top : y;
        int c = Math.max(this.left + this.width, x + width);
        int d = Math.max(this.top + this.height, y + height);
        this.left = a;
        this.top = b;
        this.width = c - a;
        this.height = d - b;
    }

    public final boolean contains(int x, int y) {
        return contains(this.left, this.top, this.width, this.height, x, y);
    }

    public final int getRight() {
        return (this.left + this.width) - 1;
    }
}
