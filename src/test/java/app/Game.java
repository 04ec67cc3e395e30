package app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import app.audio.Rect2;
import app.audio.ScreenSize;
import app.game.MainScene;
import app.game2.GameScreen;
import app.ui.LayoutBase;
import app.ui.Widget;
import device.StandInGL;

/**
 * Plays the host for the game under Robolectric: Android creates the Activity, the GL thread is
 * played by calling the Renderer with the stand-in GL, and touches arrive as MotionEvents.
 */
public final class Game {
    /**
     * Pixel size handed to onSurfaceChanged; the logical size the game draws in may differ.
     */
    public static final int WIDTH = 800;
    public static final int HEIGHT = 480;
    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    public GL10 gl = StandInGL.create();

    /** Starts the app as the launcher does and shows its first frame. */
    public Game() {
        start();
    }

    private void start() {
        // Robolectric's MediaPlayer needs info for each source before it prepares; every source is
        // given 1000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Called in the order the GL thread would: created, sized, then one frame.
        activity.renderer.onSurfaceCreated(gl, null);
        activity.renderer.onSurfaceChanged(gl, WIDTH, HEIGHT);
        frames(1);
    }

    /** Starts the app as one whose tutorial is behind it and taps Start: the hunt, phase 1. */
    public static Game hunt() {
        Game game = new Game();
        game.scene().gameData.intData.setAt(11, 1);
        return game.button(1);
    }

    public MainScene scene() {
        return activity.renderer.game;
    }

    public GameScreen play() {
        return scene().playScene;
    }

    /** Runs n frames, with the main thread's messages between them. */
    public Game frames(int n) {
        for (int i = 0; i < n; i++) {
            // Main-thread messages run before each frame so posted work lands in it, and once more
            // after the last frame.
            shadowOf(Looper.getMainLooper()).idle();
            activity.renderer.onDrawFrame(gl);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return this;
    }

    private void touch(int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        // Logical coordinates scaled to the 800x480 pixels, e.g. with a logical width of 400, x =
        // 100 becomes pixel 200.
        MotionEvent event = MotionEvent.obtain(now, now, action, x * (float) WIDTH / ScreenSize.getLogicalWidth(),
                y * (float) HEIGHT / ScreenSize.getLogicalHeight(), 0);
        activity.view.dispatchTouchEvent(event);
        // Dispatch is synchronous, so the event can go back to the pool at once.
        event.recycle();
    }

    /** A press and a release at a logical point, a frame each. */
    public Game tap(int x, int y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        frames(1);
        touch(MotionEvent.ACTION_UP, x, y);
        return frames(1);
    }

    public Game drag(int x1, int y1, int x2, int y2, int steps) {
        touch(MotionEvent.ACTION_DOWN, x1, y1);
        frames(1);
        for (int i = 1; i <= steps; i++) {
            // Integer steps; at i == steps the move lands exactly on x2, y2.
            touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / steps, y1 + (y2 - y1) * i / steps);
            frames(1);
        }
        touch(MotionEvent.ACTION_UP, x2, y2);
        return frames(1);
    }

    /** Taps the middle of control id of the view on screen. */
    public Game button(int id) {
        Widget view = view();
        Rect2 r = view.getBounds(id);
        // Failing loudly shows a wrong screen at once instead of a tap that lands nowhere.
        if (r == null) {
            throw new IllegalStateException("no control " + id + " on the view on screen");
        }
        // Taps the centre of the control.
        return tap(r.left + r.width / 2, r.top + r.height / 2);
    }

    /** The view that takes the taps now. */
    public Widget view() {
        MainScene s = scene();
        // The scene's state picks a layer first; otherwise the play screen's phase picks the view.
        if (s.state == 1) {
            return s.backgroundLayer;
        }
        if (s.state == 3) {
            return s.overlayLayer;
        }
        GameScreen p = play();
        // The pause view is over whatever phase is below it.
        if (p.pauseOpen) {
            return p.pauseView;
        }
        switch (p.phase) {
            case 2: return p.mapView;
            case 3: return p.menuMain;
            case 4: return p.lblRank;
            case 5: return p.lblScore;
            case 6: return p.lblHint;
            case 7: return p.lblWeapon;
            case 8: case 9: return p.lblBest;
            default: return p.lblMoney;
        }
    }

    /** The controls with ids 1..30 of the view on screen, as "id x,y wxh". */
    public String buttons() {
        Widget view = view();
        StringBuilder out = new StringBuilder();
        for (int id = 1; id <= 30; id++) {
            LayoutBase control = view.findLayout(id);
            // Only interactive controls are listed, e.g. "17@10,20 100x40".
            if (control != null && control.interactive) {
                Rect2 r = view.getBounds(id);
                out.append(' ').append(id).append('@').append(r.left).append(',').append(r.top)
                        .append(' ').append(r.width).append('x').append(r.height);
            }
        }
        // trim drops the leading space; the result is empty when there is no control.
        return out.toString().trim();
    }

    public Game pause() {
        controller.pause();
        return this;
    }

    public Game resume() {
        controller.resume();
        // One frame so that the resumed app draws before the test looks.
        return frames(1);
    }

    /** The Activity ends and a new one starts; the app's files stay. */
    public Game restart() {
        // Ends the whole lifecycle, then builds a new Activity and sets up the GL again; this Game
        // and its gl are kept.
        controller.pause().stop().destroy();
        start();
        return this;
    }
}
