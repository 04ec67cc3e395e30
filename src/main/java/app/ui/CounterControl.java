package app.ui;

import app.audio.GlCanvas;
import app.audio.MString;
import app.audio.Rect2;
import app.resource.ResourceEntry;

/**
 * Numeric counter / marker control driven by a {@link WidgetPanel}.
 */
public final class CounterControl extends LayoutBase {
    /** Displayed text. */
    MString text;
    public byte align;
    /** Font group index. */
    public byte glyphGroup;
    public int spacing;

    public CounterControl() {
        spacing = 1;
    }

    CounterControl(WidgetPanel combo) {
        super(combo);
    }

    /**
     * Stores {@code s} with each digit shifted to a one-based glyph index.
     */
    public final void setText(MString s) {
        char[] buf = new char[s.value.length()];
        for (int i = 0; i < s.length(); ++i) buf[i] = (char) (s.charAt(i) - '0' + 1);
        text.value = String.valueOf(buf);
    }

    @Override
    final void drawContent(GlCanvas g, int originX, int originY, int availW, int availH, int tint) {
        Rect2 b = computeBounds(originX, originY, availW, availH);
        g.drawSequence(owner.page.getGroups(glyphGroup), '\u0001', spacing, text, b.left, b.top, b.width, b.height,
                align, 0, 10000, 10000, tint);
    }

    @Override
    final void readFields(ResourceEntry r) {
        super.readFields(r);
        text = r.readString();
        align = r.getPayload();
        glyphGroup = r.getPayload();
    }
}
