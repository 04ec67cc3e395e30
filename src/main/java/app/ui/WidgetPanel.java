/*
 * Holds one panel's child controls, decoded from a resource, and routes drawing, pointer input and
 * key input through them. Each child is a LayoutBase subclass picked by a type byte that is kept
 * in stateFlags; type 9 children reach another panel through referencedPanel, and most routines
 * recurse into it, while type 10 state controls can take focus. Three fields carry input state
 * between calls: defaultControl is the key-focus control, activeControl is set by a press or key
 * tap and cleared by a release or by the next handleKeys call, and selectedId records the last
 * selected id.
 */
package app.ui;

import app.audio.GlCanvas;
import app.audio.ObjectList;
import app.audio.Rect2;
import app.audio.TouchInput;
import app.resource.ResourceEntry;

/**
 * Top-level widget panel (widget family "type 0"): owns the child list and routes
 * focus, default-focus and input-travel between interactive children.
 */
public final class WidgetPanel extends WidgetGroup {
    /** Logical width. */
    public short width;
    /** Logical height. */
    public short height;
    /** Owning page. */
    UiPage page;
    /** Default-focus control (may be null). */
    StateLayout defaultControl;
    /** Currently active child control. */
    StateLayout activeControl;
    /** ID of the control that was last selected. */
    int selectedId;

    /** Returns the active control, or the first one found in a nested panel. */
    private StateLayout findFocusedControl() {
        // An active control is returned at once; otherwise only interactive nested panels are
        // searched, and state controls of this panel are never returned here.
        if (activeControl != null) return activeControl;
        StateLayout fallback = null;
        for (int i = 0; i < children.size(); ++i) {
            LayoutBase c = (LayoutBase) children.getItem(i);
            if (!c.interactive) continue;
            switch (c.stateFlags) {
                case 9: {
                    fallback = ((ReferenceLayout) c).referencedPanel().findFocusedControl();
                    if (fallback != null) return fallback;
                    break;
                }
                default:
                    break;
            }
        }
        // Reaching this point means every nested search gave null, so the result is null.
        return fallback;
    }

    /**
     * Returns the bounds of the control with the given id, searching nested
     * controls too, or null if there is none.
     */
    public final Rect2 getControlBounds(int id, int originX, int originY, int availW, int availH) {
        for (int i = 0; i < children.size(); ++i) {
            LayoutBase c = (LayoutBase) children.getItem(i);
            // A direct id match on the child comes first; only otherwise is computeBoundsAt asked
            // to search inside it, and the first hit in child order wins.
            if (c.anchorValue == id) return c.computeBounds(originX, originY, availW, availH);
            Rect2 r = c.computeBoundsAt(id, originX, originY, availW, availH);
            if (r != null) return r;
        }
        return null;
    }

    public final LayoutBase findControlById(int id) {
        for (int i = 0; i < children.size(); ++i) {
            LayoutBase c = (LayoutBase) children.getItem(i);
            if (c.anchorValue == id) return c;
            // Same order as getControlBounds: the child's own id, then getChild searching within
            // it.
            LayoutBase r = c.getChild(id);
            if (r != null) return r;
        }
        return null;
    }

    /**
     * Draws the interactive children; while a default control is set, its
     * state panels are drawn at its bounds.
     */
    public final void draw(GlCanvas g, int originX, int originY, int availW, int availH, int tint) {
        // The loop stands in for recursion: each pass draws one panel, then, if a default control
        // is set and its key differs from key5, the next pass draws the state-5 panel of that
        // control inside the control's bounds.
        WidgetPanel self = this;
        while (true) {
            if (self.defaultControl != null) {
                StateLayout dc = self.defaultControl;
                Rect2 b = dc.computeBounds(originX, originY, availW, availH);
                // The state-4 panel goes under the children at the default control's bounds,
                // skipped when key equals key4.
                if (dc.key != dc.key4) dc.frameForState(4).draw(g, b.left, b.top, b.width, b.height, tint);
            }
            for (int i = 0; i < self.children.size(); ++i) {
                LayoutBase c = (LayoutBase) self.children.getItem(i);
                // Non-interactive children are never drawn.
                if (!c.interactive) continue;
                c.drawContent(g, originX, originY, availW, availH, tint);
            }
            if (self.defaultControl == null) return;
            StateLayout dc = self.defaultControl;
            Rect2 b = dc.computeBounds(originX, originY, availW, availH);
            // key equal to key5 ends drawing, with no nested state-5 pass.
            if (dc.key == dc.key5) return;
            self = dc.frameForState(5);
            // The next pass uses the default control's bounds as its whole area.
            originX = b.left;
            originY = b.top;
            availW = b.width;
            availH = b.height;
        }
    }

    @Override
    final void load(ResourceEntry r, UiPage page) {
        // The page is stored before any child is decoded.
        this.page = page;
        width = r.readShort();
        height = r.readShort();
        short n = r.readShort();
        children = new ObjectList(n);
        for (int i = 0; i < n; ++i) {
            int type = r.getPayload();
            LayoutBase c = null;
            switch (type) {
                case 0:
                    c = new LayoutBase(this);
                    break;
                case 1:
                    c = new FillLayout(this);
                    break;
                case 2:
                    c = new BorderLayout(this);
                    break;
                case 3:
                    c = new LineLayout(this);
                    break;
                case 4:
                    c = new AlignedImageLayout(this);
                    break;
                case 5:
                    c = new ImageLayout(this);
                    break;
                case 6:
                    c = new CounterControl(this);
                    break;
                case 7:
                    c = new SpriteControl(this);
                    break;
                case 9:
                    c = new ReferenceLayout(this);
                    break;
                case 10:
                    c = new StateLayout(this);
                    break;
                case 11:
                    c = new AnimatedLayout(this);
                    break;
                case 12:
                    c = new ScaledImageLayout(this);
                    break;
                case 13:
                    c = new ImageFrameLayout(this);
                    break;
                case 14:
                    c = new ItemControl(this);
                    break;
                case 19:
                    c = new TextBoxControl(this);
                    break;
                case 20:
                    c = new ClippedImageLayout(this);
                    break;
                default:
                    String msg = "未知控件:" + type;
                    break;
            }
            // The type code doubles as stateFlags, which the input routines test for 9 (nested
            // panel) and 10 (state control).
            c.stateFlags = (byte) type;
            // Every child record carries an interactive byte and an int id before the
            // type-specific fields that readFields consumes, so this order must match the
            // resource.
            c.interactive = r.getPayload() != 0;
            c.anchorValue = r.readInt();
            c.readFields(r);
            children.setItemAt(i, c);
        }
    }

    /** True if this panel or a nested panel has an active control. */
    public final boolean hasActiveControl() {
        return findFocusedControl() != null;
    }

    /** Handles a pointer press; returns true if a state control took it. */
    final boolean handleClick(int originX, int originY, int availW, int availH) {
        // handled starts true and is set false only when the press missed the default control and
        // no state control or nested panel took it.
        boolean handled = true;
        // Children are scanned last to first, so later ones win; the first interactive,
        // non-reference child with a positive id under the press start point sets selectedId, but
        // this alone does not make the press handled.
        for (int i = children.size() - 1; i >= 0; --i) {
            LayoutBase c = (LayoutBase) children.getItem(i);
            if (!c.interactive || c.anchorValue <= 0) continue;
            if (c.stateFlags == 9) continue;
            Rect2 b = c.computeBounds(originX, originY, availW, availH);
            if (b.contains(TouchInput.startX, TouchInput.startY)) {
                selectedId = c.anchorValue;
                break;
            }
        }
        // A press inside the default control makes it active even when it does not use states;
        // with states, a toggling (active) control flips focused and any other becomes focused.
        if (defaultControl != null
                && defaultControl.computeBounds(originX, originY, availW, availH).contains(TouchInput.startX, TouchInput.startY)) {
            if (defaultControl.useStates) {
                if (defaultControl.active)
                    defaultControl.focused = !defaultControl.focused;
                else
                    defaultControl.focused = true;
                selectedId = defaultControl.anchorValue;
            }
            activeControl = defaultControl;
        } else {
            // Only when nothing is active: top-down, a nested panel that takes the click ends the
            // search, and a state control under the point becomes active and, if it has a
            // neighbour, also the default.
            if (activeControl == null) {
                for (int i = children.size() - 1; i >= 0; --i) {
                    LayoutBase c = (LayoutBase) children.getItem(i);
                    if (!c.interactive) continue;
                    Rect2 b = c.computeBounds(originX, originY, availW, availH);
                    switch (c.stateFlags) {
                        case 9:
                            if (((ReferenceLayout) c).referencedPanel().handleClick(b.left, b.top, b.width, b.height))
                                return handled;
                            break;
                        case 10: {
                            StateLayout s = (StateLayout) c;
                            if (b.contains(TouchInput.startX, TouchInput.startY)) {
                                activeControl = s;
                                if (activeControl.hasNeighbour()) {
                                    defaultControl = activeControl;
                                }
                                if (activeControl.useStates) {
                                    if (activeControl.active)
                                        activeControl.focused = !activeControl.focused;
                                    else
                                        activeControl.focused = true;
                                    selectedId = activeControl.anchorValue;
                                }
                                return handled;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
            // Also reached when a control was already active and the press missed the default
            // control.
            handled = false;
        }
        return handled;
    }

    /**
     * Returns the id of the control hit at the current pointer position, if any,
     * and clears the active control.
     */
    final int handleRelease(int originX, int originY, int availW, int availH) {
        // With an active state-using control, its id is returned only if the pointer is still
        // inside it; a toggling control released outside flips focused back, and a non-toggling
        // one always ends unfocused.
        int id = 0;
        if (activeControl != null) {
            if (activeControl.interactive && activeControl.useStates) {
                Rect2 b = activeControl.computeBounds(originX, originY, availW, availH);
                if (b.contains(TouchInput.curX, TouchInput.curY))
                    id = activeControl.anchorValue;
                else if (activeControl.active)
                    activeControl.focused = !activeControl.focused;
                if (!activeControl.active) activeControl.focused = false;
            }
        } else {
            // With nothing active, children are scanned top-down; a positive id from a nested
            // panel is returned at once, otherwise the first non-state child with a positive id
            // under the pointer gives the result.
            for (int i = children.size() - 1; i >= 0; --i) {
                LayoutBase c = (LayoutBase) children.getItem(i);
                if (!c.interactive) continue;
                Rect2 b = c.computeBounds(originX, originY, availW, availH);
                if (c.stateFlags == 9) {
                    int nestedId = ((ReferenceLayout) c).referencedPanel().handleRelease(b.left, b.top, b.width, b.height);
                    if (nestedId > 0) {
                        activeControl = null;
                        return TouchInput.isEnabled() ? nestedId : 0;
                    }
                }
                // State controls are skipped here since they report through the active-control
                // path.
                if (c.stateFlags != 10 && c.anchorValue > 0 && b.contains(TouchInput.curX, TouchInput.curY)) {
                    id = c.anchorValue;
                    break;
                }
            }
        }
        activeControl = null;
        // activeControl is cleared on every path; while TouchInput.isEnabled() is false the result
        // is 0 whatever was hit.
        return TouchInput.isEnabled() ? id : 0;
    }

    /** Clears the selected id here and in nested panels. */
    final void clearSelection() {
        // Only type 9 children are recursed into; no other child state is reset.
        selectedId = 0;
        for (int i = 0; i < children.size(); ++i) {
            LayoutBase c = (LayoutBase) children.getItem(i);
            switch (c.stateFlags) {
                case 9:
                    ((ReferenceLayout) c).referencedPanel().clearSelection();
                    break;
            }
        }
    }

    /** Moves the default (key) focus between state controls; returns true if handled. */
    final boolean selectDefault() {
        // While a control is held active, focus does not move and the call counts as handled.
        if (activeControl != null) return true;
        for (int i = 0; i < children.size(); ++i) {
            LayoutBase c = (LayoutBase) children.getItem(i);
            if (!c.interactive) continue;
            switch (c.stateFlags) {
                case 10: {
                    StateLayout s = (StateLayout) c;
                    // Tapping a state control's own hotkeyMask moves focus to it, if it has a
                    // neighbour and is not already the default.
                    if (s != defaultControl && TouchInput.isTapped(s.hotkeyMask) && s.hasNeighbour()) {
                        defaultControl = s;
                        return true;
                    }
                    break;
                }
                default:
                    break;
            }
        }
        // With no default yet, nested panels get the first chance in child order; otherwise
        // holding mask 61780 makes the first interactive state control with a neighbour the
        // default.
        if (defaultControl == null) {
            for (int i = 0; i < children.size(); ++i) {
                LayoutBase c = (LayoutBase) children.getItem(i);
                if (!c.interactive) continue;
                switch (c.stateFlags) {
                    case 9:
                        if (((ReferenceLayout) c).referencedPanel().selectDefault()) return true;
                        break;
                    case 10: {
                        StateLayout s = (StateLayout) c;
                        if (TouchInput.isHeld(61780) && s.hasNeighbour()) {
                            defaultControl = s;
                            return true;
                        }
                        break;
                    }
                }
            }
            return false;
        }
        // The four masks map to checkKeyA to checkKeyD and are tested in that order, so only the
        // first tapped one counts; the value is an index into this panel's children. For example,
        // with checkKeyB 3 and mask 8448 tapped, child 3 becomes default if it is an interactive
        // state control with a neighbour; a negative key leaves focus as it was.
        short key = -1;
        if (TouchInput.isTapped(4100)) key = defaultControl.checkKeyA;
        else if (TouchInput.isTapped(8448)) key = defaultControl.checkKeyB;
        else if (TouchInput.isTapped(16400)) key = defaultControl.checkKeyC;
        else if (TouchInput.isTapped(32832)) key = defaultControl.checkKeyD;
        if (key >= 0) {
            LayoutBase c = (LayoutBase) children.getItem(key);
            if (c.interactive && c.stateFlags == 10 && ((StateLayout) c).hasNeighbour())
                defaultControl = (StateLayout) c;
        }
        // With a default set, the call counts as handled even when focus did not move.
        return true;
    }

    /** Key-driven activation of state controls; returns a control id when one is released. */
    final int handleKeys() {
        // A control activated on an earlier call is released here: its id is returned and it is
        // cleared, so a key press and its release take two calls.
        if (activeControl != null) {
            if (!activeControl.active) activeControl.focused = false;
            int id = activeControl.anchorValue;
            activeControl = null;
            return TouchInput.isEnabled() ? id : 0;
        }
        // The default control fires on its own hotkeyMask combined with 0x40020; activation
        // returns 0, and the id comes from the next call.
        if (defaultControl != null && defaultControl.useStates
                && TouchInput.isTapped(0x40020 | defaultControl.hotkeyMask)) {
            activeControl = defaultControl;
            if (activeControl.active)
                activeControl.focused = !activeControl.focused;
            else
                activeControl.focused = true;
            selectedId = activeControl.anchorValue;
            return 0;
        }
        // Otherwise the first interactive child in order wins: a state-using state control whose
        // hotkey was tapped, or a nested panel that returns a positive id.
        for (int i = 0; i < children.size(); ++i) {
            LayoutBase c = (LayoutBase) children.getItem(i);
            if (!c.interactive) continue;
            switch (c.stateFlags) {
                case 10: {
                    StateLayout s = (StateLayout) c;
                    if (s.useStates && TouchInput.isTapped(s.hotkeyMask)) {
                        activeControl = s;
                        if (activeControl.active) {
                            activeControl.focused = !activeControl.focused;
                        } else
                            activeControl.focused = true;
                        selectedId = activeControl.anchorValue;
                        return 0;
                    }
                    break;
                }
                case 9: {
                    int id = ((ReferenceLayout) c).referencedPanel().handleKeys();
                    if (id > 0)
                        return TouchInput.isEnabled() ? id : 0;
                    break;
                }
            }
        }
        return 0;
    }
}
