package app.ui;

import app.audio.GlCanvas;
import app.audio.Rect2;
import app.resource.ResourceEntry;
import app2.AppHost;

/**
 * Base of all layout elements: reads the shared placement record and resolves the
 * element's rectangle inside its parent area.
 */
public class LayoutBase extends AppHost {
    byte stateFlags = 0;
    /**
     * Bit 0 wins over bit 3 and bit 1 over bit 5 when both are set.
     */
    public byte alignFlags;    // bit 0/1: centre horizontally/vertically; bit 3/5: measure from the right/bottom
    boolean horizontalAligned; // position + width given instead of left/right insets
    byte xPercent;             // xOffset is in 1/10000 of the parent width
    byte widthPercent;         // width is in 1/10000 of the parent width
    byte leftPercent;          // leftOffset is in 1/10000 of the parent width
    byte rightPercent;         // rightOffset is in 1/10000 of the parent width
    boolean verticalAligned;   // position + height given instead of top/bottom insets
    byte yPercent;             // yOffset is in 1/10000 of the parent height
    byte heightPercent;        // height is in 1/10000 of the parent height
    byte topPercent;           // topOffset is in 1/10000 of the parent height
    byte bottomPercent;        // bottomOffset is in 1/10000 of the parent height
    short xOffset;             // horizontal position
    int width;                 // width
    short leftOffset;          // left inset
    short rightOffset;         // right inset
    short yOffset;             // vertical position
    int height;                // height
    short topOffset;           // top inset
    short bottomOffset;        // bottom inset
    int anchorValue;
    public boolean interactive = true;

    /** The value itself, or value/10000 of total when asPercent is set. */
    private static int scale(int value, int total, int asPercent) {
        // Multiplies first to keep precision, e.g. value 2500 of total 320 gives 80; total * value
        // can overflow for large inputs.
        return asPercent != 0 ? total * value / 10000 : value;
    }

    private static boolean hasBit(int val, int bit) {
        return (1 << bit & val) != 0;
    }

    /**
     * Returns a rectangle offset by (x, y); a far edge given in 1/10000 becomes a pixel width,
     * e.g. width 5000 of area 200 gives 100.
     */
    public final Rect2 computeBounds(int x, int y, int areaWidth, int areaHeight) {
        int w = scale(width, areaWidth, widthPercent);
        int left = scale(xOffset, areaWidth, xPercent);
        int right;
        if (horizontalAligned) {
            if (hasBit(alignFlags, 0)) {
                // Centring adds half the free space to the given offset, so xOffset shifts the
                // centred rectangle.
                left += (areaWidth - w) / 2;
                right = left + w;
            } else if (hasBit(alignFlags, 3)) {
                // Measured from the right, the offset is the gap between the right edge and the
                // area's right side.
                right = areaWidth - left;
                left = right - w;
            } else {
                right = left + w;
            }
        } else {
            // Insets replace xOffset and width completely when the element is not horizontally
            // aligned.
            left = scale(leftOffset, areaWidth, leftPercent);
            right = areaWidth - scale(rightOffset, areaWidth, rightPercent);
        }
        int h = scale(height, areaHeight, heightPercent);
        int top = scale(yOffset, areaHeight, yPercent);
        int bottom;
        if (verticalAligned) {
            if (hasBit(alignFlags, 1)) {
                top += (areaHeight - h) / 2;
                bottom = top + h;
            } else if (hasBit(alignFlags, 5)) {
                bottom = areaHeight - top;
                top = bottom - h;
            } else {
                bottom = top + h;
            }
        } else {
            top = scale(topOffset, areaHeight, topPercent);
            bottom = areaHeight - scale(bottomOffset, areaHeight, bottomPercent);
        }
        int boundsX = left + x;
        int boundsY = top + y;
        // Width and height can come out negative when the insets overlap.
        return new Rect2(boundsX, boundsY, right + x - boundsX, bottom + y - boundsY);
    }

    /**
     * The read order defines the record layout: flags byte, optional align byte, then the
     * horizontal pair and then the vertical pair.
     */
    void readFields(ResourceEntry entry) {
        byte flagsH=entry.getPayload();
        horizontalAligned=hasBit(flagsH,0);
        if (horizontalAligned) {
            xPercent=(byte)(hasBit(flagsH, 1)?1:0);
            widthPercent=(byte)(hasBit(flagsH, 2)?1:0);
        } else {
            leftPercent=(byte)(hasBit(flagsH, 1)?1:0);
            rightPercent=(byte)(hasBit(flagsH, 2)?1:0);
        }
        // Bit 3 of the flags byte is never read.
        verticalAligned=hasBit(flagsH, 4);
        if (verticalAligned) {
            yPercent=(byte)(hasBit(flagsH, 5)?1:0);
            heightPercent=(byte)(hasBit(flagsH, 6)?1:0);
        } else {
            topPercent=(byte)(hasBit(flagsH, 5)?1:0);
            bottomPercent=(byte)(hasBit(flagsH, 6)?1:0);
        }

        // The align byte is present only when at least one axis is aligned; otherwise alignFlags
        // keeps its previous value.
        if(horizontalAligned || verticalAligned){
            alignFlags = entry.getPayload();
        }

        if(horizontalAligned){
            xOffset = entry.readShort();
            // Sizes are unsigned and offsets signed, so a size can reach 65535.
            width = entry.readUShort();
        }else{
            leftOffset = entry.readShort();
            rightOffset = entry.readShort();
        }

        if(verticalAligned){
            yOffset = entry.readShort();
            height = entry.readUShort();
        }
        else{
            topOffset = entry.readShort();
            bottomOffset = entry.readShort();
        }
    }

    public LayoutBase(){}
    WidgetPanel owner;          // the panel this element belongs to
    LayoutBase(WidgetPanel owner) { this.owner = owner; }

    // Elements that contain another layout resolve a control's rectangle through it.
    Rect2 computeBoundsAt(int offset, int w, int h, int z, int canvas) { return null; }
    void drawContent(GlCanvas g, int offset, int w, int h, int z, int canvas) { }
    LayoutBase getChild(int index) { return null; }
}
