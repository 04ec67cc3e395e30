package glutil;

import app2.AppHost;

/** The GL scissor box, in screen pixels from the bottom left. */
public final class ScissorBox {
    private static int x;
    private static int y;
    private static int width;
    private static int height;

    /**
     * Only stores the box; nothing is drawn differently until apply.
     */
    public static void set(int left, int bottom, int w, int h) {
        x = left;
        y = bottom;
        width = w;
        height = h;
    }

    /**
     * Needs AppHost.gl set, and must run on the GL thread.
     */
    public static void apply() {
        AppHost.gl.glScissor(x, y, width, height);
    }
}
