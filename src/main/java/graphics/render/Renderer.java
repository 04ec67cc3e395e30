package graphics.render;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import app.audio.GlCanvas;
import app.audio.ScreenSize;
import app.render.SpriteBatch2;
import app2.AppHost;

/** Draws the game on the GL thread: sets up the GL over the logical screen and runs the frames. */
public final class Renderer implements GLSurfaceView.Renderer {
    public GlCanvas canvas;

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        ScreenSize.setScreenSize(width, height);
        gl.glViewport(0, 0, width, height);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        gl.glOrthof(0, ScreenSize.getLogicalWidth(), ScreenSize.getLogicalHeight(), 0, -1000000, 1000000);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
        gl.glDisable(GL10.GL_DEPTH_TEST);
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glEnable(GL10.GL_BLEND);
        gl.glEnable(GL10.GL_SCISSOR_TEST);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glScissor(0, 0, width, height);
        AppHost.gl = gl;
        this.canvas = new GlCanvas();
        this.canvas.gl2 = gl;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (SpriteBatch2.batching) {
            SpriteBatch2.instance.flush(this.canvas);
        }
        GlCanvas.scale = 1.0F;
    }
}
