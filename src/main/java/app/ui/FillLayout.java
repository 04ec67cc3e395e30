/*
 * Fills the rectangle resolved by computeBounds with fillColor blended against the canvas value.
 * readFields reads the shared placement record and then exactly four colour bytes.
 */
package app.ui;

import app.audio.GlCanvas;
import app.audio.Rect2;
import app.resource.ResourceEntry;

/**
 * Rectangle filled with a static colour.
 */
public final class FillLayout extends LayoutBase {
    public int fillColor;   // ARGB

    public FillLayout() {}

    FillLayout(WidgetPanel owner) {
        super(owner);
    }

    /** Single fillRect at the resolved rectangle. */
    @Override
    final void drawContent(GlCanvas g, int offset, int w, int h, int z, int canvas) {
        Rect2 bounds = computeBounds(offset,w,h,z);
        g.fillRect(bounds.left,bounds.top,bounds.width,bounds.height, GlCanvas.blendColor(canvas, fillColor));
    }

    @Override
    final void readFields(ResourceEntry entry) {
        super.readFields(entry);
        // Arguments are evaluated left to right, so the byte order in the entry is argbOf's
        // parameter order.
        this.fillColor = GlCanvas.argbOf(
                entry.getPayload(),
                entry.getPayload(),
                entry.getPayload(),
                entry.getPayload());
    }
}
