/*
 * Draws a sprite stretched into the rectangle from computeBounds, with an orientation code and no
 * flipping. readFields reads a type byte, an index short and the orientation byte, then fetches
 * the sprite through the page's loader.
 */
package app.ui;

import app.audio.GlCanvas;
import app.audio.Rect2;
import app.audio.Sprite;
import app.resource.ResourceEntry;

/**
 * Sprite stretched over the element's rectangle.
 */
public final class ImageLayout extends LayoutBase {
    public byte orientation;
    public Sprite imageRef;

    public ImageLayout() {}

    ImageLayout(WidgetPanel owner) {
        super(owner);
    }

    @Override
    final void drawContent(GlCanvas g, int offset, int w, int h, int z, int canvas) {
        Rect2 bounds = computeBounds(offset,w,h,z);
        // The canvas value goes straight through as the last argument, without blendColor.
        g.drawInRect(imageRef, bounds.left, bounds.top, bounds.width, bounds.height, orientation, false, false, canvas);
    }

    @Override
    final void readFields(ResourceEntry entry) {
        super.readFields(entry);
        byte type= entry.getPayload();
        short index=entry.readShort();
        orientation=entry.getPayload();
        imageRef = owner.page.manager.loader.getSprite(type,index, false);
    }
}
