package app.audio;

import app2.AppHost;

/**
 * Percentage of the blocking load that beginSegment starts and 100 ends. While it runs, each new
 * value redraws the loading view.
 */
public final class LoadingProgress extends AppHost {
    private static int percent;
    private static boolean running;

    public static void beginSegment() {
        percent = 0;
        running = true;
    }

    public static void setProgress(int value) {
        // An unchanged value causes no redraw.
        if (value == percent) {
            return;
        }
        percent = value;
        // Reaching 100 ends the run without a redraw; later values redraw nothing until
        // beginSegment.
        if (running && value >= 100) {
            running = false;
        } else if (running && sceneRef != null && getScene() != null) {
            getScene().redraw();
        }
    }

    /** Current percentage, 0 for a value below 0. */
    public static int getPercent() {
        return percent < 0 ? 0 : percent;
    }

    /** True while a load is under way. */
    public static boolean isLoading() {
        return running;
    }
}
