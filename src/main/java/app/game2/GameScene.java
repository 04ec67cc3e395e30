package app.game2;

import app2.AppHost;

/** Told at each step of a download, so the screen shows it. */
public final class GameScene extends AppHost {
    public static void refresh() {
        // Does nothing before a GL view is registered or after it is gone.
        if (glViewRef != null && getGLSurfaceView() != null) {
            getGLSurfaceView().requestRender();
        }
    }
}
