package app.ui;

import app.audio.GlCanvas;
import app.audio.Rect2;
import app.audio.TouchInput;
import app2.AppHost;

/** Places a layout from the page's resources on screen and forwards drawing and pointer input to it. */
public final class Widget extends AppHost {

    /**
     * Looked up again on every call, so swapping pages or changing cacheKey takes effect on the
     * next draw or input pass.
     */
    public UiPage resources;

    Widget(UiPage resources) { this.resources = resources; }

    public Widget() { }

    public short cacheKey;              // key of the shown layout in the page's groups
    public short offsetX, offsetY;
    public short width, height;
    public boolean visible = true;
    public int tint = -1;               // ARGB colour the layout is drawn in
    /**
     * Static, so it switches pointer handling off for every widget at once.
     */
    private static boolean enabled = true; // gates pointer handling in pollInput()

    /** The control with the given id inside the shown layout. */
    public final LayoutBase findLayout(int id) {
        // Throws ClassCastException if the group stored under cacheKey is not a WidgetPanel.
        return ((WidgetPanel) resources.groups.getItem(cacheKey)).findControlById(id);
    }

    /** The shown layout. */
    public final WidgetPanel getPanel() {
        return (WidgetPanel) resources.groups.getItem(cacheKey);
    }

    /** Places the widget at the origin with the given size. */
    public final void setBounds(int width, int height) {
        // Values beyond the short range wrap when cast.
        this.offsetX = 0; this.offsetY = 0; this.width = (short) width; this.height = (short) height;
    }

    /** Draws the layout at the widget's own bounds. */
    public final void draw(GlCanvas g) {
        drawAt(g, offsetX, offsetY, width, height, tint);
    }

    /** Draws the layout at the given bounds when visible. */
    public final void drawAt(GlCanvas g, int x, int y, int w, int h, int tint) {
        if (visible) ((WidgetPanel) resources.groups.getItem(cacheKey)).draw(g, x, y, w, h, tint);
    }

    /** Feeds the current pointer state to the layout and returns its result; 0 when disabled or while held. */
    public final int pollInput() {
        int result;
        if (enabled) {
            WidgetPanel panel = (WidgetPanel) resources.groups.getItem(cacheKey);
            short x = offsetX;
            short y = offsetY;
            short w = width;
            short h = height;
            panel.clearSelection();
            // A press is reported before the touch or release step, so the panel sees the press
            // position first.
            if (TouchInput.isPressed(TouchInput.POINTER)) {
                panel.handleClick(x, y, w, h);
            }
            if (TouchInput.wasReleased()) {
                result = panel.handleRelease(x, y, w, h);
            } else if (!TouchInput.isHeld(TouchInput.POINTER)) {
                // The pointer is reset before reading the selection, so one release gives the
                // selection only once.
                panel.selectDefault();
                result = panel.handleKeys();
            } else {
                result = 0;
            }
        } else {
            result = 0;
        }
        return result;
    }

    /** Screen rectangle of the control with the given id, placed inside the widget's bounds. */
    public final Rect2 getBounds(int id) {
        return ((WidgetPanel) resources.groups.getItem(cacheKey)).getControlBounds(id, offsetX, offsetY, width, height);
    }

}
