/*
 * Shared download state: run flag, worker thread, static connection mode and callback, and the
 * proxy host and path set per request.
 */
package app.download;

import app2.AppHost;

public class DownloadBase extends AppHost {
    protected boolean running = false;
    public static app.audio.MessageHandler handler2;
    public static ReadyListener callback;
    public static int mode = 1;
    public String host;
    public String path;
    public Thread worker;
}
