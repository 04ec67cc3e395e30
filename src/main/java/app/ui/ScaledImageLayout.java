/*
 * Draws a sprite centred in the rectangle from computeBounds through drawSpriteFixed. It passes
 * rotation, mirroring, separate x and y scales, and tintColor blended with the canvas value.
 * readFields reads type and index, then two flag bytes that decide which optional values follow.
 * Any value not present takes its default and consumes no bytes.
 */
package app.ui;

import app.audio.GlCanvas;
import app.audio.Rect2;
import app.audio.Sprite;
import app.resource.ResourceEntry;

/**
 * Sprite drawn at the centre of the element's rectangle with rotation, mirroring,
 * scaling (10000 = unscaled) and a tint colour.
 */
public final class ScaledImageLayout extends LayoutBase {
    public int rotation;
    public boolean mirrored;
    public int scaleX;      // 10000 = unscaled
    public int scaleY;
    public int tintColor;   // ARGB
    public short colorKey;
    public byte blendMode;
    public byte extraFlags;
    public Sprite imageRef;

    public ScaledImageLayout() {}

    ScaledImageLayout(WidgetPanel owner) {
        super(owner);
    }

    @Override
    final void drawContent(GlCanvas g, int offset, int w, int h, int z, int canvas) {
        Rect2 bounds = computeBounds(offset, w, h, z);
        Sprite sprite = imageRef;
        // The centre is found by halving with a shift: left 10 and width 101 give x = 10 + 50 =
        // 60.
        int x = bounds.left + (bounds.width >> 1);
        int y = bounds.top + (bounds.height >> 1);
        int r = rotation;
        boolean m = mirrored;
        int sx = scaleX;
        int sy = scaleY;
        int blend = GlCanvas.blendColor(canvas, tintColor);
        short key= colorKey;
        byte mode= blendMode;
        byte extra= extraFlags;

        g.drawSpriteFixed(sprite, x, y, r, m, sx, sy, blend);
    }

    @Override
    final void readFields(ResourceEntry entry) {
        super.readFields(entry);
        byte type = entry.getPayload();
        short index = entry.readShort();
        // First flag byte: 1 an int rotation, 2 mirrored (no data), 4 and 8 int x and y scales,
        // and 16/32/64/128 alpha, red, green and blue bytes. After sign extension, bit 128 is the
        // byte's sign bit.
        byte flags = entry.getPayload();

        if ((flags & 1) != 0) {
            rotation = entry.readInt();
        } else {
            rotation = 0;
        }

        if ((flags & 2) != 0) {
            mirrored = true;
        } else {
            mirrored = false;
        }

        if ((flags & 4) != 0) {
            scaleX = entry.readInt();
        } else {
            scaleX = 10000;
        }

        if ((flags & 8) != 0) {
            scaleY = entry.readInt();
        } else {
            scaleY = 10000;
        }

        // ARGB = (alpha << 24 | red << 16 | green << 8 | blue). Channels not present stay 0xff.
        byte a = -1, r = -1, g = -1, b = -1;
        if ((flags & 16) != 0) {
             a = entry.getPayload();
        }
        if ((flags & 32) != 0) {
             r = entry.getPayload();
        }
        if ((flags & 64) != 0) {
             g = entry.getPayload();
        }
        if ((flags & 128) != 0) {
             b = entry.getPayload();
        }
        // With no channel flags the tint is 0xFFFFFFFF; flags 0x10 with alpha 0x40 gives
        // 0x40FFFFFF.
        tintColor = ((a << 24) & 0xff000000) | ((r << 16) & 0x00ff0000) | ((g << 8) & 0x0000ff00) | (b & 0x000000ff);

        // Second flag byte: 1 a colorKey short, 2 a blendMode byte, 4 an extraFlags byte. The
        // sprite is fetched only after all of these are consumed.
        byte flags2 = entry.getPayload();
        if ((flags2 & 1) != 0) {
            colorKey  = entry.readShort();
        } else {
            colorKey  = 0;
        }

        if ((flags2 & 2) != 0) {
            blendMode  = entry.getPayload();
        } else {
            blendMode  = 0;
        }

        if ((flags2 & 4) != 0) {
            extraFlags = entry.getPayload();
        } else {
            extraFlags = 0;
        }

        imageRef = owner.page.manager.loader.getSprite(type, index, false);
    }



}
