package app.ui;

import app.audio.GlCanvas;
import app.audio.Rect2;
import app.resource.ResourceEntry;

/**
 * Shows another layout of the page, looked up by frameKey, inside this element's
 * rectangle; drawing and control lookup are passed on to it.
 */
public final class ReferenceLayout extends LayoutBase {

    public int frameKey;

    public ReferenceLayout() {}

    ReferenceLayout(WidgetPanel owner) {
        super(owner);
    }

    @Override
    final Rect2 computeBoundsAt(int offset, int w, int h, int z, int canvas) {
        Rect2 r = computeBounds(w, h, z, canvas);
        // The referenced layout is fetched again on each call, so changing frameKey takes effect
        // immediately.
        return referencedPanel().getControlBounds(offset, r.left, r.top, r.width, r.height);
    }
    @Override
    final LayoutBase getChild(int index) {
        return referencedPanel().findControlById(index);
    }

    /** The referenced layout. */
    public final WidgetPanel referencedPanel() {
        return (WidgetPanel) owner.page.groups.getItem(frameKey);
    }

    @Override
    final void drawContent(GlCanvas g, int offset, int w, int h, int z, int canvas) {
        Rect2 bounds = computeBounds(offset, w, h, z);
        // The last argument is passed through as the child's z.
        referencedPanel().draw(g, bounds.left, bounds.top, bounds.width, bounds.height, canvas);
    }

    @Override
    final void readFields(ResourceEntry entry) {
        super.readFields(entry);
        // The key is unsigned, from 0 to 65535.
        frameKey = entry.readUShort();
    }
}
