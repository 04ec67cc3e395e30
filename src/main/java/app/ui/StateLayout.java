/*
 * Draws one of several child layouts of the page, chosen by the focused and useStates flags, then
 * a localised label over it. The label uses one of four colour pairs, picked by the same flags.
 * Children are looked up by key in the page's groups on every call, so control lookup and bounds
 * follow the current state. readFields must fill keys, colours and flags first; it also merges a
 * preset, chosen by a leading byte, into hotkeyMask and the horizontal alignment bits.
 */
package app.ui;

import app.audio.Config;
import app.audio.GlCanvas;
import app.audio.MString;
import app.audio.Rect2;
import app.resource.ResourceEntry;

/**
 * Element with state-dependent child layouts and a text overlay; the child and the
 * text colours follow the focused flag and the state table.
 */
public final class StateLayout extends LayoutBase {

    boolean active;
    public boolean focused;
    public boolean useStates;      // picks which child keys and colour pairs are used
    public MString label;          // text drawn over the child
    public short textSize;
    short key;             // default child
    short key1;
    short key2;
    short key3;
    short key4;
    short key5;
    short checkKeyA;
    short checkKeyB;
    short checkKeyC;
    short checkKeyD;
    int hotkeyMask;
    public byte textAnchor;
    public int textStyle;
    public int normalFromX;          // text colours: state table, not focused
    public int normalFromY;
    public int hoverFromX;           // text colours: state table, focused
    public int hoverFromY;
    public int normalToX;            // text colours: no state table, not focused
    public int normalToY;
    public int hoverToX;             // text colours: no state table, focused
    public int hoverToY;

    public StateLayout() {}

    StateLayout(WidgetPanel owner) {
        super(owner);
    }

    /** The child layout for the current focused/useStates flags. */
    private WidgetPanel currentChild() {
        // Without the state table, focused gives key3 and otherwise key2; with it, focused gives
        // key1 and otherwise key. The cast requires a WidgetPanel under each key.
        if (!useStates) {
            return focused ? (WidgetPanel) owner.page.groups.getItem(key3)
                           : (WidgetPanel) owner.page.groups.getItem(key2);
        }
        return focused ? (WidgetPanel) owner.page.groups.getItem(key1)
                       : (WidgetPanel) owner.page.groups.getItem(key);
    }

    @Override final Rect2 computeBoundsAt(int offset, int w, int h, int z, int canvas) {
        // The element's own rectangle comes from the last four arguments. offset is passed on as
        // the control id that the current child resolves inside that rectangle, the same position
        // in which Widget.getBounds passes an id.
        Rect2 r = computeBounds(w, h, z, canvas);
        return currentChild().getControlBounds(offset, r.left, r.top, r.width, r.height);
    }
    @Override final LayoutBase getChild(int index) {
        // Delegates to the child for the current state, so the same id can resolve to a different
        // control after focused changes.
        return currentChild().findControlById(index);
    }

    @Override
    final void drawContent(GlCanvas g, int offset, int canvas, int x, int y, int z) {
        // The four arguments after g give the rectangle, and z is the value blended into every
        // colour and passed to the child's draw.
        Rect2 bounds = computeBounds(offset, canvas, x, y);
        // The child is drawn before the text, so the label lands on top of it.
        currentChild().draw(g, bounds.left, bounds.top, bounds.width, bounds.height, z);

        // Text over the child, in the colour pair for the current state.
        GlCanvas.setTextSize(textSize);
        // localize runs on every draw, after the text size is set.
        MString text = owner.page.manager.localize(label);
        // useStates picks the From pairs and its absence the To pairs; focused picks the hover
        // pair. Each pair fills the two colour arguments of drawLabel.
        if (useStates) {
            if (focused) {
                g.drawLabel(text, GlCanvas.blendColor(z, this.hoverFromX), GlCanvas.blendColor(z, this.hoverFromY), bounds.left, bounds.top, bounds.width, bounds.height, textStyle, textAnchor);
            } else {
                g.drawLabel(text, GlCanvas.blendColor(z, this.normalFromX), GlCanvas.blendColor(z, this.normalFromY), bounds.left, bounds.top, bounds.width, bounds.height, textStyle, textAnchor);
            }
        } else {
            if (focused) {
                g.drawLabel(text, GlCanvas.blendColor(z, this.hoverToX), GlCanvas.blendColor(z, this.hoverToY), bounds.left, bounds.top, bounds.width, bounds.height, textStyle, textAnchor);
            } else {
                g.drawLabel(text, GlCanvas.blendColor(z, this.normalToX), GlCanvas.blendColor(z, this.normalToY), bounds.left, bounds.top, bounds.width, bounds.height, textStyle, textAnchor);
            }
        }
    }

    @Override
    final void readFields(ResourceEntry entry) {
        super.readFields(entry);
        // This first byte selects a preset, applied only after the keys are read; 0 means none.
        byte b=entry.getPayload();
        // State byte: 0 inactive, 1 active, 2 active and focused. Other values leave both flags
        // unchanged, which is false on a fresh instance.
        switch (entry.getPayload()) {
            case 0 -> {
                active = false;
                focused = false;
            }
            case 1 -> {
                active = true;
                focused = false;
            }
            case 2 -> {
                active = true;
                focused = true;
            }
        }
        useStates = entry.getPayload()!=0;
        hotkeyMask = entry.readInt();
        // Ten keys follow as unsigned shorts narrowed to short, so 40000 is stored as -25536.
        key = (short)entry.readUShort();
        key1 = (short)entry.readUShort();
        key2 = (short)entry.readUShort();
        key3 = (short)entry.readUShort();
        key4 = (short)entry.readUShort();
        key5 = (short)entry.readUShort();
        checkKeyA = (short)entry.readUShort();
        checkKeyB = (short)entry.readUShort();
        checkKeyC = (short)entry.readUShort();
        checkKeyD = (short)entry.readUShort();
        // Presets 1 to 5 each take a length hint and a mask from Config, and the mask is OR-ed
        // into the hotkeyMask read above. Any other nonzero byte gives hint 0.
        if(b!=0){
            int alignHint;
            switch (b) {
                case 1 -> {
                    alignHint = Config.getLengthA();
                    hotkeyMask = hotkeyMask | Config.getMaskA();
                }
                case 2 -> {
                    alignHint = Config.getLengthB();
                    hotkeyMask = hotkeyMask | Config.getMaskB();
                }
                case 3 -> {
                    alignHint = Config.getLengthC();
                    hotkeyMask = hotkeyMask | Config.getMaskC();
                }
                case 4 -> {
                    alignHint = Config.getLengthD();
                    hotkeyMask = hotkeyMask | Config.getMaskD();
                }
                case 5 -> {
                    alignHint = Config.getLengthE();
                    hotkeyMask = hotkeyMask | Config.getMaskE();
                }
                default -> alignHint = 0;
            }
            // Unless centred horizontally (bit 0), bits 2 and 3 of alignFlags are replaced by the hint's.
            if((alignFlags&1)==0) {
                // Example: alignFlags 0x08 with hint 0x04 becomes 0x04. With hint 0, bits 2 and 3
                // are simply cleared. In computeBounds, bit 3 makes a horizontally aligned element
                // measure from the right.
                alignFlags &= ~0xc;
                if ((alignHint & 0x4) != 0) {
                    alignFlags |= 4;
                } else if ((alignHint & 0x8) != 0) {
                    alignFlags |= 8;
                }
            }
        }

        label = entry.readString();
        // Same mapping as the animated text element's blend value: 1 gives 256, 2 gives 495, 3
        // gives 170, 4 gives 32768, and anything else gives 0.
        switch (entry.getPayload()) {
            case 1 -> textStyle=256;
            case 2 -> textStyle=495;
            case 3 -> textStyle=170;
            case 4 -> textStyle=32768;
            default -> textStyle=0;
        }

        textAnchor=entry.getPayload();
        textSize = entry.readShort();
        // Eight colours follow, four bytes each and 32 bytes in all, in the order normalFrom,
        // hoverFrom, normalTo, hoverTo, each read as an X then a Y colour.
        this.normalFromX =  GlCanvas.argbOf(
                entry.getPayload(),
                entry.getPayload(),
                entry.getPayload(),
                entry.getPayload());
        this.normalFromY = GlCanvas.argbOf(
                entry.getPayload(),
                entry.getPayload(),
                entry.getPayload(),
                entry.getPayload());

        this.hoverFromX = GlCanvas.argbOf(
                entry.getPayload(),
                entry.getPayload(),
                entry.getPayload(),
                entry.getPayload());

        this.hoverFromY =  GlCanvas.argbOf(
                entry.getPayload(),
                entry.getPayload(),
                entry.getPayload(),
                entry.getPayload());

        this.normalToX =  GlCanvas.argbOf(
                entry.getPayload(),
                entry.getPayload(),
                entry.getPayload(),
                entry.getPayload());
        this.normalToY =  GlCanvas.argbOf(
                entry.getPayload(),
                entry.getPayload(),
                entry.getPayload(),
                entry.getPayload());
        this.hoverToX =  GlCanvas.argbOf(
                entry.getPayload(),
                entry.getPayload(),
                entry.getPayload(),
                entry.getPayload());
        this.hoverToY = GlCanvas.argbOf(
                entry.getPayload(),
                entry.getPayload(),
                entry.getPayload(),
                entry.getPayload());
    }

    // True when any of the four checked keys of the owner's children is not this element.
    public final boolean hasNeighbour()
    {
        // Returns false only when all four keys map to this element in the owner's children.
        return owner.children.getItem(checkKeyA) != this || owner.children.getItem(checkKeyB) != this
                || owner.children.getItem(checkKeyC) != this || owner.children.getItem(checkKeyD) != this;
    }

    // The child layout for a state number; anything other than 1..5 gives the default child.
    public final WidgetPanel frameForState(int state){
        WidgetPanel panel;
        // State 2 gives key2 and state 3 gives key3, the same children currentChild uses without
        // the state table.
        switch(state) {
            case 1:
                panel = (WidgetPanel) owner.page.groups.getItem(key1);
                break;
            case 2:
                panel = (WidgetPanel) owner.page.groups.getItem(key2);
                break;
            case 3:
                panel = (WidgetPanel) owner.page.groups.getItem(key3);
                break;
            case 4:
                panel = (WidgetPanel) owner.page.groups.getItem(key4);
                break;
            case 5:
                panel = (WidgetPanel) owner.page.groups.getItem(key5);
                break;
            default:
                panel = (WidgetPanel) owner.page.groups.getItem(key);
        }
        return panel;
    }

}
