package app.audio;

import app2.AppHost;

/**
 * The pointer as the game reads it once per frame, in logical coordinates. The host feeds it with
 * press, move and release; reset() ends the frame. Masks use bit 0x8000000 for the pointer.
 */
public final class TouchInput extends AppHost {
    /**
     * Bit 27.
     */
    public static final int POINTER = 0x8000000;
    public static int startX;
    public static int startY;
    public static int curX;
    public static int curY;
    private static boolean enabled = true;
    private static int held;
    private static int lastHeld;
    private static int pressed;
    private static boolean released;
    private static boolean moved;

    public static synchronized void press(int x, int y) {
        // Only a press sets the start point; moves and releases change just the current point.
        startX = curX = x;
        startY = curY = y;
        // pressed survives a release in the same frame, so a press and release within one frame
        // still reads as pressed.
        held |= POINTER;
        pressed |= POINTER;
    }

    public static synchronized void move(int x, int y) {
        curX = x;
        curY = y;
        moved = true;
    }

    public static synchronized void release(int x, int y) {
        curX = x;
        curY = y;
        // Clears held only; pressed stays set until reset.
        held &= ~POINTER;
        released = true;
    }

    /** Ends the frame: presses and releases seen so far are no longer new. */
    public static synchronized void reset() {
        // Snapshots held at the frame's end for wasHeld.
        lastHeld = held;
        pressed = 0;
        released = false;
        moved = false;
    }

    /** Pressed during this frame. */
    public static boolean isPressed(int mask) {
        return (pressed & mask) != 0;
    }

    public static boolean isPressed() {
        return isPressed(POINTER);
    }

    /** Down now. */
    public static boolean isHeld(int mask) {
        return (held & mask) != 0;
    }

    /** Was down at the end of the last frame. */
    public static boolean wasHeld(int mask) {
        return (lastHeld & mask) != 0;
    }

    /**
     * A tap here is the press itself; release is not waited for.
     */
    public static boolean isTapped(int mask) {
        return isPressed(mask);
    }

    /** Released during this frame. */
    public static boolean wasReleased() {
        return released;
    }

    public static boolean isMoved() {
        return moved;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /** The press point lies inside the rectangle. */
    public static boolean hitTest(int x, int y, int w, int h) {
        // Tests where the touch began, so a drag that ends elsewhere still hits its start.
        return Rect2.contains(x, y, w, h, startX, startY);
    }

    public static int getX() {
        return curX;
    }

    public static int getY() {
        return curY;
    }
}
