/*
 * Holds static state shared by every AppHost subclass: the Android frame, view, GL handle,
 * renderer objects, a handler and ready and paused flags. The activity, GL surface view and scene
 * are held only through weak references, so this class does not keep them from being collected.
 */
package app2;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;

import javax.microedition.khronos.opengles.GL10;

import graphics.render.Renderer;
import scene.core.Scene;
import app.session.SdkHost;

public abstract class AppHost extends Base {
    public static boolean debug = false;

    public static FrameLayout frame;
    public static View view;
    public static GL10 gl;
    public static Renderer engine;
    public static SdkHost renderer;
    public static boolean ready = true;
    public static boolean paused = true;
    public static long timeout = 32;
    public static Handler handler;

    /**
     * setActivity is the only setter here; glViewRef and sceneRef are assigned directly.
     */
    public static WeakReference activityRef;
    public static WeakReference glViewRef;
    public static WeakReference sceneRef;

    public static void setActivity(Activity activity) {
        activityRef = new WeakReference(activity);
    }

    /**
     * Returns null once the activity has been collected, and throws NullPointerException if
     * setActivity was never called, because activityRef is then null.
     */
    public static Activity getActivity() {
        return (Activity) activityRef.get();
    }

    public static GLSurfaceView getGLSurfaceView() {
        return (GLSurfaceView) glViewRef.get();
    }

    public static Scene getScene() {
        return (Scene) sceneRef.get();
    }
}
