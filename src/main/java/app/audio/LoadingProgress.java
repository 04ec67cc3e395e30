package app.audio;

import app2.AppHost;

/**
 * Percentage of the current blocking load; -1 is no load under way.
 */
public final class LoadingProgress extends AppHost {
    private static int percent = -1;

    /** Starts a load at 0 percent. */
    public static void beginSegment() {
        percent = 0;
    }

    public static void setProgress(int value) {
        percent = value;
    }

    /** Current percentage, 0 when no load is under way. */
    public static int getPayload() {
        return percent < 0 ? 0 : percent;
    }

    /** True while a load is under way and not yet at 100. */
    public static boolean isDone() {
        return percent >= 0 && percent < 100;
    }
}
