/*
 * Draws one sprite inside the rectangle from computeBounds, anchored by the alignFlags2 bits, and
 * passes an orientation code to drawOriented. readFields fills the fields from the entry in a
 * fixed byte order and fetches the sprite through the page's loader. drawContent relies on
 * imageRef being set, so readFields must run first.
 */
package app.ui;

import app.audio.GlCanvas;
import app.audio.Rect2;
import app.audio.Sprite;
import app.resource.ResourceEntry;

/**
 * Sprite placed inside the element's rectangle by anchor bits, drawn with a transform.
 */
public final class AlignedImageLayout extends LayoutBase {
    public byte orientation;    // sprite transform; 4 and above swap width and height
    public byte alignFlags2;    // 0x4 left, 0x8 right, 0x10 top, 0x20 bottom; otherwise centred
    public Sprite imageRef;

    public AlignedImageLayout() {}

    AlignedImageLayout(WidgetPanel owner) {
        super(owner);
    }

    @Override
    final void drawContent(GlCanvas g, int offset, int w, int h, int z, int canvas) {
        Rect2 bounds = computeBounds(offset, w, h, z);

        int iw, ih;
        // Orientation codes 4 and above use the sprite's height as its width and the reverse, so
        // the anchoring below works on the transformed size.
        if (orientation < 4) {
            iw = imageRef.getWidth();
            ih = imageRef.getHeight();
        } else {
            iw = imageRef.getHeight();
            ih = imageRef.getWidth();
        }

        // x sits half a sprite width inside the chosen edge. With left 10, width 100 and iw 20,
        // bit 0x4 gives 20, bit 0x8 gives 100, and neither gives the centre 60. When both bits are
        // set, 0x4 wins because it is tested first.
        int x = bounds.left + ((alignFlags2 & 4) != 0 ? iw >> 1
                                : ((alignFlags2 & 8) != 0 ? (iw >> 1) + (bounds.width - iw) : bounds.width >> 1));
        int y = bounds.top + ((alignFlags2 & 0x10) != 0 ? ih >> 1
                                : ((alignFlags2 & 0x20) != 0 ? (ih >> 1) + (bounds.height - ih) : bounds.height >> 1));

        g.drawOriented(imageRef, x, y, orientation, 10000, 10000, canvas);
    }

    @Override
    final void readFields(ResourceEntry entry) {
        super.readFields(entry);
        // Fields are read in stream order: sprite type byte, index short, orientation byte, then
        // anchor bits.
        byte type = entry.getPayload();
        short index = entry.readShort();
        orientation = entry.getPayload();
        alignFlags2 = entry.getPayload();
        imageRef = owner.page.manager.loader.getSprite(type, index, false);
    }

}
