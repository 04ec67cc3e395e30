/*
 * Draws the part of a sprite given by sourceRect into the rectangle from computeBounds through
 * drawNineSlice, tinted by tintColor blended with the canvas value. readFields first decodes a
 * flag byte that says which optional channel and padding values follow. It then reads the source
 * rectangle and finally looks the sprite up by type and index.
 */
package app.ui;

import app.audio.GlCanvas;
import app.audio.Rect2;
import app.audio.Sprite;
import app.resource.ResourceEntry;

/**
 * Region of a sprite (sourceRect) drawn into the element's rectangle with a tint colour.
 */
public final class ClippedImageLayout extends LayoutBase {
    public int tintColor;
    public short padding;
    public byte padLeft;
    public byte padRight;
    public Sprite imageRef;
    public Rect2 sourceRect;

    public ClippedImageLayout() {}

    ClippedImageLayout(WidgetPanel owner) {
        super(owner);
    }

    @Override
    final void drawContent(GlCanvas g, int offset, int w, int h, int z, int canvas) {
        Rect2 bounds = computeBounds(offset, w, h, z);
        Sprite sprite = imageRef;
        Rect2 src = sourceRect;
        int srcX = src.left;
        int srcY = src.top;
        int w1 = src.width;
        int h1 = src.height;
        int x = bounds.left;
        int y = bounds.top;
        int w2 = bounds.width;
        int h2 = bounds.height;
        int blend = GlCanvas.blendColor(canvas, tintColor);
        short pad = padding;
        byte padL = padLeft;
        byte padR = padRight;
        g.drawNineSlice(sprite, srcX, srcY, w1, h1, x, y, w2, h2, blend);
    }

    @Override
    final void readFields(ResourceEntry entry) {
        super.readFields(entry);
        byte type = entry.getPayload();
        short index = entry.readShort();
        // Flag bits 1, 2, 4 and 8 mark alpha, red, green and blue bytes; 16 marks a padding short;
        // 32 and 64 mark the padLeft and padRight bytes. Only present values consume bytes, so an
        // absent one moves every later field forward.
        byte flags= entry.getPayload();
        byte a, r, g, b;

        // A missing channel stays -1, which masks to 0xff. For example, flags 0x01 with alpha 0x80
        // gives 0x80FFFFFF, and no channel flags give 0xFFFFFFFF.
        byte var = -1;
        if ((flags & 1) != 0) {
            var = entry.getPayload();
        }
        a = var;
        var = -1;
        if ((flags & 2) != 0) {
            var = entry.getPayload();
        }
        r = var;
        var = -1;
        if ((flags & 4) != 0) {
            var = entry.getPayload();
        }
        g = var;
        var = -1;
        if ((flags & 8) != 0) {
            var = entry.getPayload();
        }
        b = var;
        // ARGB = (alpha << 24 | red << 16 | green << 8 | blue). All channels preset to -1.
        tintColor = ((a << 24) & 0xff000000) | ((r << 16) & 0x00ff0000) | ((g << 8) & 0x0000ff00) | (b & 0x000000ff);

        if ((flags & 16) != 0) {
            padding  = entry.readShort();
        } else {
            padding  = 0;
        }

        if ((flags & 32) != 0) {
            padLeft = entry.getPayload();
        } else {
            padLeft = 0;
        }

        if ((flags & 64) != 0) {
            padRight = entry.getPayload();
        } else {
            padRight = 0;
        }
        // The source rectangle always follows the optional fields, as four shorts: left, top,
        // width, height.
        sourceRect =new Rect2();
        sourceRect.left=entry.readShort();
        sourceRect.top=entry.readShort();
        sourceRect.width=entry.readShort();
        sourceRect.height=entry.readShort();
        imageRef = owner.page.manager.loader.getSprite(type, index, false);
    }


}
