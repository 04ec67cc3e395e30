/*
 * Holds the physical screen size given to setScreenSize and derives a logical size whose height is
 * fixed at 320 or 384, or 240 by 320 in debug.
 */
package app.audio;

import android.util.Log;
import app2.AppHost;

public final class ScreenSize extends AppHost {
    public static int width;
    public static int height;

    // screen width scaled to the logical height, rounded up
    public static int getLogicalWidth() {
        if (debug) {
            return 240;
        }
        // Ceiling division: a 1280 by 720 screen at logical height 320 gives (409600 + 719) / 720
        // = 569; height must be set to a nonzero value first.
        return ((ScreenSize.width * getLogicalHeight()) + ScreenSize.height - 1) / ScreenSize.height;
    }

    public static void setScreenSize(int w, int h) {
        width = w;
        height = h;
        Log.d("aa", "屏幕尺寸：width:" + width + " height:" + height);
    }

    public static int getLogicalHeight() {
        if (debug || height <= 720) {
            return 320;
        }
        return 384;
    }

    public static int getWidth() {
        return width;
    }

    public static int getHeight() {
        return height;
    }
}
