/*
 * Draws localized multi-line text through a TextScroller that is kept across draws and rebuilt
 * only when the resolved text or the bounds size changes. readFields decodes, in order, the text,
 * a style code, alignment, font size, two four-byte colours and the line height. Each draw
 * resolves the text, rebuilds the scroller if needed, lets it process input and paints it at the
 * bounds.
 */
package app.ui;

import app.audio.GlCanvas;
import app.audio.MString;
import app.audio.Rect2;
import app.resource.ResourceEntry;
import ui.text.TextScroller;

/**
 * Multi-line text box control that wraps a {@link TextScroller}.
 */
public final class TextBoxControl extends LayoutBase {
    /** Raw text, resolved through the manager before layout. */
    public MString text;
    public int textColor;
    public int backColor;
    public int textStyle;
    public byte align;
    public short fontSize;
    public short lineHeight;
    /** Renderer for the current text and size. */
    public TextScroller renderer2;
    /** Resolved text the renderer was built for. */
    MString lastText = new MString();

    public TextBoxControl() {
    }

    TextBoxControl(WidgetPanel combo) {
        super(combo);
    }

    @Override
    final void drawContent(GlCanvas g, int originX, int originY, int availW, int availH, int tint) {
        Rect2 b = computeBounds(originX, originY, availW, availH);
        MString before = owner.page.manager.localize(this.text);
        // The renderer is rebuilt when the resolved text differs by value from the last one, when
        // none exists yet, or when the bounds width or height changed; otherwise the same scroller
        // object is reused across draws.
        if (!lastText.equalsValue(before) || renderer2 == null || renderer2.width != b.width || renderer2.height != b.height) {
            lastText = before;
            renderer2 = new TextScroller();
            renderer2.setSize(b.width, b.height);
            // Every rebuild configures the new scroller from the fields decoded in readFields,
            // with lineHeight passed first.
            renderer2.setSmoothMode(lineHeight, 0, textColor, backColor, textStyle, align, fontSize);
            renderer2.setText(before);
        }
        // Input is handled on every draw, whether or not the renderer was just rebuilt.
        renderer2.handleInput();
        // fgColor is set to the draw tint each frame, after any rebuild.
        renderer2.fgColor = tint;
        renderer2.paint(g, b.left, b.top);
    }

    @Override
    final void readFields(ResourceEntry r) {
        super.readFields(r);
        this.text = r.readString();
        // One byte selects a text style; any code outside 1 to 4 gives 0.
        switch (r.getPayload()) {
            case 1: {
                textStyle = 256;
                break;
            }
            case 2: {
                textStyle = 495;
                break;
            }
            case 3: {
                textStyle = 170;
                break;
            }
            case 4: {
                textStyle = 32768;
                break;
            }
            default: {
                textStyle = 0;
                break;
            }
        }
        align = r.getPayload();
        fontSize = r.readShort();
        // Each colour takes four consecutive payload bytes; Java evaluates arguments left to
        // right, so the first byte read becomes argbOf's first argument.
        textColor = GlCanvas.argbOf(r.getPayload(), r.getPayload(), r.getPayload(), r.getPayload());
        backColor = GlCanvas.argbOf(r.getPayload(), r.getPayload(), r.getPayload(), r.getPayload());
        lineHeight = r.readShort();
    }
}
