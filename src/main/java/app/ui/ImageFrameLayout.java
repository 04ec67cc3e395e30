/*
 * Draws a sprite into the rectangle from computeBounds through drawInRect, passing an orientation,
 * two flip flags and tintColor blended with the canvas value. readFields looks the sprite up
 * first, then decodes two flag bytes that say which optional values follow. Every absent value
 * takes a default and consumes no bytes.
 */
package app.ui;

import app.audio.GlCanvas;
import app.audio.Rect2;
import app.audio.Sprite;
import app.resource.ResourceEntry;

/**
 * Sprite stretched over the element's rectangle with optional flipping and a tint colour.
 */
public final class ImageFrameLayout extends LayoutBase {
    public Sprite imageRef;
    public byte orientation;     // read when flag 0x1 is set
    public boolean flipX;        // flag 0x2
    public boolean flipY;        // flag 0x4
    public int tintColor;
    public short padding;
    public byte padLeft;
    public byte padRight;

    public ImageFrameLayout() {}

    ImageFrameLayout(WidgetPanel owner) {
        super(owner);
    }

    @Override
    final void drawContent(GlCanvas g, int offset, int w, int h, int z, int canvas) {
        Rect2 bounds = computeBounds(offset, w, h, z);
        Sprite sprite = imageRef;
        int x = bounds.left;
        int y = bounds.top;
        int w1 = bounds.width;
        int h1 = bounds.height;
        byte orient = orientation;
        boolean fx = flipX;
        boolean fy = flipY;
        int blend = GlCanvas.blendColor(canvas, tintColor);
        short pad = padding;
        byte padL = padLeft;
        byte padR = padRight;

        g.drawInRect(sprite, x, y, w1, h1, orient, fx, fy, blend);
    }

    @Override
    final void readFields(ResourceEntry entry) {
        super.readFields(entry);
        byte type= entry.getPayload();
        short index=entry.readShort();
        imageRef = owner.page.manager.loader.getSprite(type, index, false);
        // First flag byte: 1 an orientation byte, 2 flipX, 4 flipY, 8/16/32/64 alpha, red, green
        // and blue bytes, and 128 a padding short. The flip bits carry no data of their own.
        byte flags=entry.getPayload();
        if ((flags & 1) != 0) {
            orientation=entry.getPayload();
        } else {
            orientation=0;
        }

        if ((flags & 2) != 0) {
            flipX = true;
        } else {
            flipX = false;
        }

        if ((flags & 4) != 0) {
            flipY = true;
        } else {
            flipY = false;
        }

        // Absent channels stay -1 and mask to 0xff, so flags 0x02 alone gives flipX with tint
        // 0xFFFFFFFF.
        byte a, r, g, b, var = -1;
        if ((flags & 8) != 0) {
            var = entry.getPayload();
        }
        a = var;
        var = -1;
        if ((flags & 16) != 0) {
            var = entry.getPayload();
        }
        r = var;
        var = -1;
        if ((flags & 32) != 0) {
            var = entry.getPayload();
        }
        g = var;
        var = -1;
        if ((flags & 64) != 0) {
            var = entry.getPayload();
        }
        b = var;
        // ARGB = (alpha << 24 | red << 16 | green << 8 | blue). All channels preset to -1.
        tintColor = ((a << 24) & 0xff000000) | ((r << 16) & 0x00ff0000) | ((g << 8) & 0x0000ff00) | (b & 0x000000ff);

        // The byte is sign-extended to int, so bit 128 tests its sign: a negative flag byte means
        // a padding short follows.
        if ((flags & 128) != 0) {
            padding  = entry.readShort();
        } else {
            padding  = 0;
        }

        // A second flag byte always follows: bit 1 marks a padLeft byte and bit 2 a padRight byte.
        byte flags2 = entry.getPayload();
        if ((flags2 & 1) != 0) {
            padLeft = entry.getPayload();
        } else {
            padLeft = 0;
        }

        if ((flags2 & 2) != 0) {
            padRight = entry.getPayload();
        } else {
            padRight = 0;
        }
    }

}
