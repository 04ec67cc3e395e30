/*
 * Draws a frame of borderWidth thickness around the rectangle from computeBounds, in borderColor
 * blended with the canvas value. readFields reads the shared placement record, then four colour
 * bytes and one thickness byte, in that order.
 */
package app.ui;

import app.audio.GlCanvas;
import app.audio.Rect2;
import app.resource.ResourceEntry;

/**
 * Frame around the element's rectangle: an ARGB colour plus a thickness byte.
 */
public final class BorderLayout extends LayoutBase {
    public int borderColor;
    public byte borderWidth;

    public BorderLayout() {}

    BorderLayout(WidgetPanel owner) {
        super(owner);
    }

    @Override
    final void drawContent(GlCanvas g, int offset, int w, int h, int z, int canvas) {
        Rect2 bounds = computeBounds(offset,w,h,z);
        int x = bounds.left;
        int y = bounds.top;
        int w1 = bounds.width;
        int h1 = bounds.height;
        byte thickness = borderWidth;
        int argb = GlCanvas.blendColor(canvas, borderColor);

        g.drawFrame(x, y, w1, h1, thickness, argb);
    }

    @Override
    final void readFields(ResourceEntry entry) {
        super.readFields(entry);

        // The four bytes are passed to argbOf in stream order, because Java evaluates arguments
        // left to right.
        this.borderColor = GlCanvas.argbOf(
                entry.getPayload(),
                entry.getPayload(),
                entry.getPayload(),
                entry.getPayload());

        this.borderWidth = entry.getPayload();
    }

}
