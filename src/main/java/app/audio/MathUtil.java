package app.audio;

import app2.AppHost;

public final class MathUtil extends AppHost {
    /** Bytes that hold a field of the given bit width: 0, 1, 2 or 4. */
    public static byte sizeClass(byte bits) {
        if (bits <= 0) {
            return 0;
        }
        if (bits <= 8) {
            return 1;
        }
        // 9..16 bits give 2; any width over 16 gives 4.
        return (byte) (bits <= 16 ? 2 : 4);
    }

    /** Horizontal place of size in the area from pos: anchor 1 centres, 8 puts it right. */
    public static int alignX(int size, int pos, int area, int anchor) {
        if ((anchor & 1) != 0) {
            // Centring wins when bit 8 is also set; an odd gap rounds toward pos, e.g. area 10,
            // size 5 gives pos + 2.
            return pos + (area - size) / 2;
        }
        return (anchor & 8) != 0 ? pos + area - size : pos;
    }

    /** Vertical place of size in the area from pos: anchor 2 centres, 0x20 puts it at the bottom. */
    public static int alignY(int size, int pos, int area, int anchor) {
        if ((anchor & 2) != 0) {
            return pos + (area - size) / 2;
        }
        return (anchor & 32) != 0 ? pos + area - size : pos;
    }

    /**
     * The rectangle [x, x+w) x [y, y+h) turned about the origin by orientation dir (1 turn 180 and
     * mirror, 2 mirror, 3 turn 180, 4 turn 270 and mirror, 5 turn 90, 6 turn 270, 7 turn 90 and
     * mirror).
     */
    public static Rect2 orientedBounds(int x, int y, int w, int h, int dir) {
        switch (dir) {
            // A flip on an axis keeps the same extent, so the new low edge is -y - h: (x 2, y 3, w
            // 4, h 5) gives y -8.
            case 1: return new Rect2(x, -y - h, w, h);
            case 2: return new Rect2(-x - w, y, w, h);
            case 3: return new Rect2(-x - w, -y - h, w, h);
            // Cases 4 to 7 swap x with y and width with height.
            case 4: return new Rect2(y, x, h, w);
            case 5: return new Rect2(-y - h, x, h, w);
            case 6: return new Rect2(y, -x - w, h, w);
            case 7: return new Rect2(-y - h, -x - w, h, w);
            default: return new Rect2(x, y, w, h);
        }
    }

    /** Masks one byte of the save file; applying it twice gives the byte back. */
    public static int xorKey(int b) {
        // The result is always 0..255, even for a negative b: -1 gives 0xA5.
        return (b ^ 0x5A) & 255;
    }

    public static boolean intsEqual(int a, int b) {
        return a == b;
    }

    public static int increment(int value) {
        return value + 1;
    }

    public static int absValue(int value) {
        // Integer.MIN_VALUE has no positive counterpart and comes back unchanged.
        return value < 0 ? -value : value;
    }
}
