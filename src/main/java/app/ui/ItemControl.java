package app.ui;

import app.audio.GlCanvas;
import app.audio.MString;
import app.audio.Rect2;
import app.resource.ResourceEntry;

/**
 * Label/icon item control backed by string and font handles.
 */
public final class ItemControl extends LayoutBase {
    /** Label text. */
    MString label;
    /** Font group index. */
    public byte fontIndex;
    public byte anchor;
    public byte orientation;
    /** Optional horizontal scale in 1/10000 (10000 when absent). */
    public int scaleX;
    /** Optional vertical scale in 1/10000 (10000 when absent). */
    public int scaleY;
    /** Packed colour blended with the draw tint. */
    public int colorValue;
    public short extraValue;
    public byte alpha;
    public byte opacity;

    public ItemControl() {
    }

    ItemControl(WidgetPanel combo) {
        super(combo);
    }

    @Override
    final void drawContent(GlCanvas g, int originX, int originY, int availW, int availH, int tint) {
        Rect2 b = computeBounds(originX, originY, availW, availH);
        g.drawSequence(owner.page.getGroups(fontIndex), '\u0001', 1, label,
                b.left, b.top, b.width, b.height,
                anchor, orientation, scaleX, scaleY,
                GlCanvas.blendColor(tint, colorValue));
    }

    @Override
    final void readFields(ResourceEntry r) {
        super.readFields(r);
        label = r.readString();
        anchor = r.getPayload();
        fontIndex = r.getPayload();
        byte flags = r.getPayload();
        orientation = (flags & 1) != 0 ? r.getPayload() : 0;
        scaleX = (flags & 2) != 0 ? r.readInt() : 10000;
        scaleY = (flags & 4) != 0 ? r.readInt() : 10000;
        byte tintA = (flags & 8) != 0 ? r.getPayload() : -1;
        byte tintR = (flags & 16) != 0 ? r.getPayload() : -1;
        byte tintG = (flags & 32) != 0 ? r.getPayload() : -1;
        byte tintB = (flags & 64) != 0 ? r.getPayload() : -1;
        colorValue = tintB & 0xff | tintA << 24 & ~0xffffff | tintG << 8 & 0xff00 | tintR << 16 & 0xff0000;
        extraValue = (flags & 128) != 0 ? r.readShort() : 0;
        byte flags2 = r.getPayload();
        alpha = (flags2 & 1) != 0 ? r.getPayload() : 0;
        opacity = (flags2 & 2) != 0 ? r.getPayload() : 0;
    }
}
