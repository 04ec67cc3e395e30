package app.ui;

import app.audio.GlCanvas;
import app.audio.Rect2;
import app.resource.ResourceEntry;

/**
 * One-pixel line in a static colour; edgeMask picks where: 0x1 vertical centre,
 * 0x2 horizontal centre, 0x4 left edge, 0x8 right edge, 0x10 top edge, 0x20 bottom edge.
 */
public final class LineLayout extends LayoutBase {

    public int lineColor;    // ARGB
    public byte edgeMask;

    public LineLayout() {}

    LineLayout(WidgetPanel owner) {
        super(owner);
    }

    /** Single fillRect at the position selected by edgeMask. */
    @Override
    final void drawContent(GlCanvas g, int offset, int w, int h, int z, int canvas) {
        Rect2 bounds = computeBounds(offset,w,h,z);
        int color= GlCanvas.blendColor(canvas, lineColor);
        // Only a single bit value draws a line; combined or zero masks draw nothing.
        switch (edgeMask){
            // Uses (left + right - 1) / 2 rather than left + width / 2, taking the right edge as
            // left + width.
            case 0x1: g.fillRect((bounds.left+(bounds.left+bounds.width)-1)/2, bounds.top, 1, bounds.height, color); break;
            case 0x2: g.fillRect(bounds.left, (bounds.top+(bounds.top+bounds.height)-1)/2, bounds.width, 1, color); break;
            case 0x4: g.fillRect(bounds.left, bounds.top, 1, bounds.height, color); break;
            // The right edge is right - 1, so the line stays inside the rectangle.
            case 0x8: g.fillRect((bounds.left+bounds.width)-1, bounds.top, 1, bounds.height, color); break;
            case 0x10: g.fillRect(bounds.left, bounds.top, bounds.width, 1, color); break;
            case 0x20: g.fillRect(bounds.left, (bounds.top+bounds.height)-1, bounds.width, 1, color); break;
        }
    }

    @Override
    final void readFields(ResourceEntry entry) {
        super.readFields(entry);
        lineColor = GlCanvas.argbOf(
                entry.getPayload(),
                entry.getPayload(),
                entry.getPayload(),
                entry.getPayload());

        edgeMask=entry.getPayload();
    }

}
