/*
 * Single-method callback; DownloadBase holds one in its static callback field.
 */
package app.download;

public interface ReadyListener {
    public void onReady();
}
