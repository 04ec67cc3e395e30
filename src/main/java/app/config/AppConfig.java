/*
 * Static build id and channel string; RequestSigner reads both when building a query.
 */
package app.config;

import app2.AppHost;

public final class AppConfig extends AppHost {
    public static int buildId = 12345678;
    public static String channel = "d";

    public static int getBuildId() {
        return buildId;
    }
}
