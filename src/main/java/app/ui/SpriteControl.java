/*
 * Draws one nested sprite inside the control's computed bounds and, when animate is set, moves it
 * to its next frame after each draw. readFields loads the sprite set named by a key through the
 * page's manager, takes the sprite from it, and sets its set, frame 0 and layer.
 */
package app.ui;

import app.audio.GlCanvas;
import app.audio.Rect2;
import app.resource.ResourceEntry;
import app.sprite.Sprite;

/**
 * Control that draws one nested {@link Sprite} layer.
 */
public final class SpriteControl extends LayoutBase {
    /** Nested sprite layer drawn by this control. */
    public Sprite nested;
    public boolean animate = true;

    public SpriteControl() {
    }

    SpriteControl(WidgetPanel combo) {
        super(combo);
    }

    @Override
    final void drawContent(GlCanvas g, int originX, int originY, int availW, int availH, int tint) {
        // With no sprite nothing is drawn and no frame advances.
        if (nested == null) return;
        Rect2 b = computeBounds(originX, originY, availW, availH);
        // The blend with the draw tint lasts only for this call and is then undone, so repeated
        // draws do not stack the blend onto the sprite's own tint.
        int prev = nested.tint;
        nested.tint = GlCanvas.blendColor(tint, prev);
        nested.drawClamped(g, b.left, b.top, b.width, b.height);
        nested.tint = prev;
        if (animate) {
            nested.nextFrame();
        }
    }

    @Override
    final void readFields(ResourceEntry r) {
        super.readFields(r);
        short key = r.readShort();
        byte set = r.getPayload();
        byte layer = r.getPayload();
        // The whole set for key is loaded before the sprite is taken from it.
        owner.page.manager.spriteSets.loadFull(key);
        nested = owner.page.manager.spriteSets.getSprite(key);
        nested.setSetAndFrame(set, 0);
        nested.setLayer(layer);
    }
}
