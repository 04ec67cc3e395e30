/*
 * Gives the current wall-clock time in whole seconds since the Unix epoch, truncated to int.
 */
package app.audio;

import app2.AppHost;

public final class Clock extends AppHost {
    public static final int now() {
        return (int)(System.currentTimeMillis() / 1000L);
    }
}   // Clock
