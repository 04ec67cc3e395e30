/*
 * Builds the game's single activity and wires it into AppHost's shared statics: the activity
 * itself, a main-thread message handler, the SDK host, the engine, the frame, the GL view and a
 * weak scene reference. A GLSurfaceView drawn by Renderer fills the screen. Touches are scaled
 * from screen pixels to logical coordinates and fed to TouchInput. Each lifecycle callback posts a
 * code through AppHost.renderer and then drains it at once with handleEvents.
 */
package app;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;

import app.audio.MessageHandler;
import app.audio.ScreenSize;
import app.audio.TouchInput;
import app.resource.ResourceEntry;
import app.session.SdkHost;
import app2.AppHost;
import graphics.render.Renderer;
import scene.core.Scene;

/**
 * The game's one screen: a full-screen GL view that the Renderer draws, touches handed to the
 * game in logical coordinates, and the lifecycle told to the game as codes 16 to 20.
 */
public class MainActivity extends Activity {
    public GLSurfaceView view;
    public Renderer renderer;
    // The loading view's scene; AppHost holds it only weakly.
    private Scene scene;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The system property replaces ResourceEntry.baseUrl only when it is set; otherwise the
        // existing value stays.
        String resources = System.getProperty("game.resources");
        if (resources != null) {
            ResourceEntry.baseUrl = resources;
        }
        AppHost.setActivity(this);
        // Every message posted to this handler must carry a MessageHandler in obj, because the
        // cast runs with no check.
        AppHost.handler = new Handler(Looper.getMainLooper(), message -> {
            ((MessageHandler) message.obj).handleMessage(message);
            return true;
        });
        AppHost.renderer = new SdkHost();
        this.renderer = new Renderer();
        AppHost.engine = this.renderer;
        this.view = new GLSurfaceView(this);
        this.view.setEGLWindowSurfaceFactory(this.renderer);
        // Asks GLSurfaceView to keep the EGL context across onPause, so GL state can survive a
        // pause.
        this.view.setPreserveEGLContextOnPause(true);
        this.view.setRenderer(this.renderer);
        this.view.setOnTouchListener(this::onTouch);
        AppHost.frame = new FrameLayout(this);
        AppHost.frame.addView(this.view);
        AppHost.view = this.view;
        AppHost.glViewRef = new WeakReference(this.view);
        // The field keeps the scene strongly reachable for as long as the activity lives, which
        // keeps the weak reference below from clearing.
        this.scene = new Scene(this.renderer);
        AppHost.sceneRef = new WeakReference(this.scene);
        setContentView(AppHost.frame);
    }

    private boolean onTouch(View v, MotionEvent event) {
        // Until the screen height is known, touches are consumed but dropped; this also keeps the
        // divisions below from dividing by zero.
        if (ScreenSize.height == 0) {
            return true;
        }
        // The cast applies to getX alone, then the multiply, then an integer divide; for example,
        // x 540 on a 1080-wide screen with a logical width of 480 gives 540*480/1080 = 240.
        int x = (int) event.getX() * ScreenSize.getLogicalWidth() / ScreenSize.width;
        int y = (int) event.getY() * ScreenSize.getLogicalHeight() / ScreenSize.height;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN -> TouchInput.press(x, y);
            case MotionEvent.ACTION_MOVE -> TouchInput.move(x, y);
            // A cancel counts as a release so that the held bit in TouchInput always clears.
            case MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> TouchInput.release(x, y);
        }
        // Returning true claims the gesture, so the later move and up events still reach this
        // listener.
        return true;
    }

    /** Tells the game a lifecycle code while the GL thread is paused, so nothing else runs it. */
    private void tell(int code) {
        AppHost.renderer.postEvent(code);
        this.renderer.handleEvents();
    }

    @Override
    protected void onPause() {
        // The view is paused before the code is told, so the GL thread is idle while handleEvents
        // runs here.
        this.view.onPause();
        tell(16);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On resume the code is told before the view restarts its GL thread.
        tell(17);
        this.view.onResume();
    }

    @Override
    protected void onStop() {
        tell(18);
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        tell(19);
    }

    @Override
    protected void onDestroy() {
        tell(20);
        super.onDestroy();
    }
}
