package graphics.render;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

import app.audio.GlCanvas;
import app.audio.LoadingProgress;
import app.audio.Rect2;
import app.audio.ScreenSize;
import app.audio.TouchInput;
import app.game.MainScene;
import app.render.SpriteBatch2;
import app2.AppHost;

/**
 * Draws the game on the GL thread: sets up the GL over the logical screen, starts the game once,
 * then runs one update and one render a frame. It makes the view's window surface, so that a
 * loading frame drawn while a load blocks the frame can be shown at once.
 */
public final class Renderer implements GLSurfaceView.Renderer, GLSurfaceView.EGLWindowSurfaceFactory {
    public GlCanvas canvas;
    public MainScene game;
    private EGL10 egl;
    private EGLDisplay display;
    private EGLSurface surface;

    /**
     * Keeps egl, display and surface so drawLoadingFrame can swap buffers itself, outside
     * onDrawFrame.
     */
    @Override
    public EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display, EGLConfig config, Object window) {
        this.egl = egl;
        this.display = display;
        this.surface = egl.eglCreateWindowSurface(display, config, window, null);
        return this.surface;
    }

    @Override
    public void destroySurface(EGL10 egl, EGLDisplay display, EGLSurface surface) {
        // Cleared before the destroy so that drawLoadingFrame no longer swaps this surface.
        this.surface = null;
        egl.eglDestroySurface(display, surface);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        ScreenSize.setScreenSize(width, height);
        gl.glViewport(0, 0, width, height);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        // Y runs down: 0 is the top and the logical height is the bottom, so drawing is in logical
        // units whatever the pixel size.
        gl.glOrthof(0, ScreenSize.getLogicalWidth(), ScreenSize.getLogicalHeight(), 0, -1000000, 1000000);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
        gl.glDisable(GL10.GL_DEPTH_TEST);
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glEnable(GL10.GL_BLEND);
        // Source factor ONE fits the premultiplied colours that BitmapTexture uploads.
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
        // From here on only the box that ScissorBox applies is drawn into.
        gl.glEnable(GL10.GL_SCISSOR_TEST);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        AppHost.gl = gl;
        SpriteBatch2.batching = true;
        // A new canvas on every size change, but the game is made and loaded only once and keeps
        // its state.
        this.canvas = new GlCanvas();
        this.canvas.gl2 = gl;
        if (this.game == null) {
            this.game = new MainScene();
            this.game.loadGameData();
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Queued keys come before update so that this frame's update sees them.
        handleEvents();
        this.game.update();
        this.game.render(this.canvas);
        endFrame();
        // Reset after the update has seen this frame's touches.
        TouchInput.reset();
    }

    /** Hands the codes queued by other threads to the game, once it is there. */
    public void handleEvents() {
        if (this.game == null) {
            return;
        }
        int code;
        // -1 means the queue is empty.
        while ((code = AppHost.renderer.nextEvent()) != -1) {
            this.game.handleKey(code);
        }
    }

    /** One frame of the loading view, with the bar of control 1 filled to the progress, shown at once. */
    public void drawLoadingFrame() {
        this.game.renderForeground(this.canvas);
        Rect2 bar = this.game.loadingView.getBounds(1);
        if (bar != null) {
            // Inset 2 on each side. Multiplying before dividing keeps small percents: a width of
            // 204 at 50 percent fills 200 * 50 / 100 = 100.
            this.canvas.fillRect(bar.left + 2, bar.top + 2, (bar.width - 4) * LoadingProgress.getPercent() / 100, bar.height - 4, 0xFF40C040);
        }
        endFrame();
        // After destroySurface the frame is drawn but not shown.
        if (this.surface != null) {
            this.egl.eglSwapBuffers(this.display, this.surface);
        }
    }

    private void endFrame() {
        // Draws what the batch still holds before the frame counts as done.
        SpriteBatch2.instance.flush(this.canvas);
        GlCanvas.depth = 1.0F;
    }
}
