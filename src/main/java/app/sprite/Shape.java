/*
 * Holds eight per-layer lists whose items Sprite reads as collision boxes, and provides integer
 * geometry tests. lineIntersectsRect first rejects any segment whose bounding box misses the
 * rectangle. It then accepts the segment if either endpoint lies inside the rectangle or the
 * segment crosses one of the four edges. segmentsCross decides edge crossings with orientation
 * tests, plus pointInBox for collinear cases.
 */
package app.sprite;

import app.audio.ObjectList;
import app2.Base;

public final class Shape extends Base {
    ObjectList frames = new ObjectList(8);
    public Shape() {
        for(int i = 0; i < 8; i++) {
            frames.setItemAt(i, new ObjectList());
        }
    }

    // 0 = collinear, otherwise 1 or 2 depending on the turn direction
    private static int orientation(int x1, int y1, int x2, int y2, int px, int py) {
        // Example: for the segment (0,0)-(2,0) and point (1,1), cross1 is 0 and cross2 is 2,
        // giving 1; the point (1,-1) gives cross2 -2 and so 2.
        int cross1 = (y2 - y1) * (px - x1);
        int cross2 = (py - y1) * (x2 - x1);
        if (cross1 == cross2) return 0;
        return (cross1 < cross2) ? 1: 2;
    }

    // checks whether (x1, y1) lies within the box spanned by (x2, y2) and (px, py)
    private static boolean pointInBox(int x1, int y1, int x2, int y2, int px, int py) {
        return isBetween(x1, x2, px) && isBetween(y1, y2, py);
    }

    public static boolean containsPoint(int x1, int y1, int x2, int y2, int px, int py) {
        // The second pair is width and height, and the last pixel is included, so x1 10 with width
        // 5 covers 10 to 14.
        return (px >= x1) && (px <= ((x1 + x2) - 1)) && (py >= y1) && (py <= ((y1 + y2) - 1));
    }

    public static boolean overlaps(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        // Sizes must be positive and comparisons are strict, so boxes that only touch do not
        // overlap: (0,0,10,10) against (10,0,5,5) fails because 10 < 10 is false.
        return (x2 > 0 && y2 > 0 && x4 > 0 && y4 > 0) && (x1 < (x3 + x4)) && (x3 < (x1 + x2)) && (y1 < (y3 + y4)) && (y3 < (y1 + y2));
    }

    private static boolean segmentsCross(int a, int b, int c, int d, int e,int f, int g, int h) {
        int o1 = orientation(a, b, e, f, g, h);
        int o2 = orientation(c, d, e, f, g, h);
        int o3 = orientation(e, f, a, b, c, d);
        int o4 = orientation(g, h, a, b, c, d);
        // An OR of 3 means one orientation is 1 and the other 2, so the endpoints lie on opposite
        // sides; the remaining terms accept collinear endpoints lying on the other segment.
        return (3 == (o1 | o2) && 3 == (o3 | o4)) || (0 == o1 && pointInBox(a, b, e, f, g, h)) || (0 == o2 && pointInBox(c, d, e, f, g, h)) || (0 == o3 && pointInBox(e, f, a, b, c, d)) || (0 == o4 && pointInBox(g, h, a, b, c, d));
    }

    // checks whether a lies between b and c, in either order
    private static boolean isBetween(int  a, int b, int c) {
        return (b <= a && a <= c) || (b >= a && a >= c);
    }

    public static boolean lineIntersectsRect(int x, int y, int bx2, int y2, int bx1, int by1, int bx2b, int by2b) {
        // Normalises the segment to its bounding box, for example (5,8)-(2,3) becomes corner (2,3)
        // with size 4 by 6.
        int rx = bx1;
        if (bx1 > bx2b) {
            rx = bx2b;
        }
        int ry = by1;
        if (by1 > by2b) {
            ry = by2b;
        }
        return (overlaps(x, y, bx2, y2, rx, ry, Math.abs(bx1 - bx2b) + 1, Math.abs(by1 - by2b) + 1)) && (containsPoint(x, y, bx2, y2, bx1, by1) || containsPoint(x, y, bx2, y2, bx2b, by2b) || segmentsCross(x, y, (x + bx2) - 1, y, bx1, by1, bx2b, by2b) || segmentsCross(x, y, x, (y + y2) - 1, bx1, by1, bx2b, by2b) || segmentsCross((x + bx2) - 1, y, (x + bx2) - 1, (y + y2) - 1, bx1, by1,bx2b, by2b) || segmentsCross(x, (y + y2) - 1, (x + bx2) - 1, (y + y2) - 1, bx1, by1, bx2b, by2b));
    }
}
