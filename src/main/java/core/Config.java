package core;

import android.os.Build;

/**
 * Global settings as static fields; apiLevel is read once, when the class loads.
 */
public final class Config {
    /** Text size in pixels before any setTextSize. */
    public static int defaultTextSize = 12;
    /** The platform's API level; 10 and up draws sprites rotated, scaled and tinted. */
    public static int apiLevel = Build.VERSION.SDK_INT;
}
