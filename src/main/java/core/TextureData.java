package core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import gles.BitmapTexture;

/** A decoded image and the colour it is drawn with (-1 = as it is). */
public final class TextureData {
    public BitmapTexture bitmapTexture;
    /**
     * -1 has every bit set; any other value is a colour to draw with.
     */
    public int tint = -1;

    /** Decodes PNG or JPEG bytes; null bytes give null. */
    public static TextureData fromBytes(byte[] data) {
        if (data == null) {
            return null;
        }
        // Only PNG or JPEG bytes that decode give a bitmap here.
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        TextureData texture = new TextureData();
        // true asks for linear filtering, so the picture is smoothed when drawn scaled.
        texture.bitmapTexture = new BitmapTexture(bitmap, true);
        return texture;
    }

    /**
     * The picture's own size, not the power-of-two texture's.
     */
    public int getWidth() {
        return this.bitmapTexture.width;
    }

    public int getHeight() {
        return this.bitmapTexture.height;
    }
}
