/*
 * Draws a localised label in the resolved rectangle, with a text colour and an outline colour each
 * blended against the canvas value. When looping is set and the measured text is wider than the
 * rectangle, it clips to the rectangle and moves the text left by scrollStep on each draw. The
 * position is kept in scrollOffset across calls. readFields must run first, since it sets the
 * string, colours, blend values and scroll step from the entry.
 */
package app.ui;

import app.audio.GlCanvas;
import app.audio.MString;
import app.audio.Rect2;
import app.resource.ResourceEntry;

/**
 * Text element; when looping is set and the text is wider than the rectangle, it
 * scrolls left by scrollStep each draw.
 */
public final class AnimatedLayout extends LayoutBase {

    public MString animation;
    public int textColor;
    public int outlineColor;
    public int blendScale;
    public byte blendMode;
    public short textSize;
    public boolean looping;
    public short scrollStep; // 1 unless given
    public short scrollOffset;

    public AnimatedLayout() {}

    AnimatedLayout(WidgetPanel owner) {
        super(owner);
    }

    @Override
    final void drawContent(GlCanvas g, int offset, int w, int h, int z, int canvas) {
        Rect2 bounds = computeBounds(offset,w,h,z);

        GlCanvas.setTextSize(textSize);
        MString text = owner.page.manager.localize(animation);
        if (looping) {
            // The clip is pushed before either looping branch and popped after both, so scrolled
            // text stays inside the rectangle and the canvas clip stack stays balanced.
            g.pushClip();
            g.clipTo(bounds.left, bounds.top, bounds.width, bounds.height);
            int textWidth = GlCanvas.measureText(text);
            if (textWidth > bounds.width) {
                int x = GlCanvas.blendColor(canvas, this.textColor);
                int y = GlCanvas.blendColor(canvas, this.outlineColor);
                int x1 = bounds.left;
                int y1 = bounds.top;
                int w1 = bounds.width;
                int h1 = bounds.height;
                int mode = this.blendScale;
                byte source = this.blendMode;
                // Only the x position moves, and drawLabel is given the full text width rather
                // than the rectangle width.
                g.drawLabel(text, x, y, scrollOffset + x1, y1, textWidth, h1, mode, source);
                // scrollOffset starts at 0, so the first draw shows the text at the left edge.
                // With width 100, text width 150 and step 1, the offset runs 0, -1, ... down to
                // -150, then jumps to 100 so the text enters again from the right.
                scrollOffset -= scrollStep;
                // Once fully scrolled out on the left, restart from the right edge.
                if (scrollOffset <= -textWidth) {
                    scrollOffset = (short) bounds.width;
                }
            } else {
                g.drawLabel(text,
                        GlCanvas.blendColor(canvas, this.textColor), GlCanvas.blendColor(canvas, this.outlineColor),
                        bounds.left, bounds.top, bounds.width, bounds.height,
                        this.blendScale, this.blendMode);
            }
            g.popClip();
        } else {
            g.drawLabel(text,
                    GlCanvas.blendColor(canvas, this.textColor), GlCanvas.blendColor(canvas, this.outlineColor),
                    bounds.left, bounds.top, bounds.width, bounds.height,
                    this.blendScale, this.blendMode);
        }
    }

    @Override
    final void readFields(ResourceEntry entry) {
        super.readFields(entry);
        animation  = entry.readString();
        byte mode=entry.getPayload();
        // The mode byte maps to the value later passed to drawLabel: 1 gives 256, 2 gives 495, 3
        // gives 170, 4 gives 32768, and anything else gives 0.
        switch (mode){
            case 1 -> blendScale=256;
            case 2 -> blendScale=495;
            case 3 -> blendScale=170;
            case 4 -> blendScale=32768;
            default -> blendScale=0;
        }
        blendMode=entry.getPayload();
        this.textSize  = entry.readShort();
        // Java evaluates arguments left to right, so the four bytes reach argbOf in the order they
        // appear in the entry.
        this.textColor = GlCanvas.argbOf(
                entry.getPayload(),
                entry.getPayload(),
                entry.getPayload(),
                entry.getPayload());

        this.outlineColor = GlCanvas.argbOf(
                entry.getPayload(),
                entry.getPayload(),
                entry.getPayload(),
                entry.getPayload());
        // bit 0 → looping; bit 1 → explicit scroll step.
        byte flags=entry.getPayload();
        if ((flags & 1) != 0) {
            looping=true;
        } else {
            looping=false;
        }
        if ((flags & 2) != 0) {
            scrollStep  = entry.readShort();
        } else {
            scrollStep  = 1;
        }
    }


}
