/*
 * Wraps an Android bitmap for GL10 drawing: the constructor works out a power-of-two texture size
 * and the fraction of it the picture covers, and upload later copies the pixels in on the GL
 * thread. textureId stays 0 until upload succeeds with a non-null GL.
 */
package gles;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.opengles.GL10;

/**
 * A bitmap as a GL texture whose sides are powers of two; the picture fills 0..maxU, 0..maxV of
 * it. It goes up once, as premultiplied RGBA.
 */
public final class BitmapTexture {
    public int width;
    public int height;
    public int textureWidth;
    public int textureHeight;
    public float maxU;
    public float maxV;
    public int textureId;
    private Bitmap bitmap;
    private boolean linear;

    public BitmapTexture(Bitmap bitmap, boolean linear) {
        this.bitmap = bitmap;
        this.linear = linear;
        this.width = bitmap.getWidth();
        this.height = bitmap.getHeight();
        // highestOneBit(2w-1) is the smallest power of two at least w: 100 gives 199 and then 128,
        // 128 gives 255 and then 128, and 0 is lifted to 1.
        this.textureWidth = Integer.highestOneBit(Math.max(1, this.width * 2 - 1));
        this.textureHeight = Integer.highestOneBit(Math.max(1, this.height * 2 - 1));
        // For a width of 100 in a 128 texture, maxU is 100/128 = 0.78125.
        this.maxU = (float) this.width / this.textureWidth;
        this.maxV = (float) this.height / this.textureHeight;
    }

    /** Sends the bitmap to the GL the first time; true once it is there. */
    public boolean upload(GL10 gl) {
        // A non-zero id means the texture is already up, so repeat calls skip the work.
        if (this.textureId != 0) {
            return true;
        }
        if (gl == null) {
            return false;
        }
        int[] ids = new int[1];
        gl.glGenTextures(1, ids, 0);
        this.textureId = ids[0];
        int[] pixels = new int[this.width * this.height];
        this.bitmap.getPixels(pixels, 0, this.width, 0, 0, this.width, this.height);
        ByteBuffer rgba = ByteBuffer.allocateDirect(this.textureWidth * this.textureHeight * 4).order(ByteOrder.nativeOrder());
        for (int y = 0; y < this.height; y++) {
            // Each row starts at its padded offset; the cells past width and height stay zero,
            // which is transparent.
            rgba.position(y * this.textureWidth * 4);
            for (int x = 0; x < this.width; x++) {
                int argb = pixels[y * this.width + x];
                int a = argb >>> 24;
                // Premultiplies by alpha: red 200 at alpha 128 becomes 200*128/255 = 100.
                rgba.put((byte) ((argb >> 16 & 255) * a / 255));
                rgba.put((byte) ((argb >> 8 & 255) * a / 255));
                rgba.put((byte) ((argb & 255) * a / 255));
                rgba.put((byte) a);
            }
        }
        // Rewinds so glTexImage2D reads from the first byte.
        rgba.position(0);
        int filter = this.linear ? GL10.GL_LINEAR : GL10.GL_NEAREST;
        gl.glBindTexture(GL10.GL_TEXTURE_2D, this.textureId);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, filter);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, filter);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
        gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, this.textureWidth, this.textureHeight, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, rgba);
        return true;
    }
}
