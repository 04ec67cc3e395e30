/*
 * Draws five sprite layers through a scrolled, scaled and clipped view of a CollisionMover map. It
 * can apply screen shake, and fills border margins when the map is smaller than the view.
 * setBounds sizes the view against the map and works out margins and scroll limits. updateOrigin
 * turns the origin plus the scaled margin into drawX and drawY. drawShaken is the per-frame entry
 * point: it chooses a shake offset and calls drawFrame, which picks the layers between map.stepX
 * and map.stepY. screenToWorldX and screenToWorldY invert the horizontal and flat vertical
 * mapping.
 */
package app.sprite;

import app.audio.GlCanvas;
import app.audio.ObjectList;
import app2.AppHost;
import core.Config;

public final class Viewport extends AppHost {

    public short marginX;

    public short marginY;

    public short originX;

    public short originY;

    public short drawX;

    public short drawY;

    public int scrollX;

    public int scrollY;

    public short viewWidth;

    public short viewHeight;

    public short visibleWidth;

    public short visibleHeight;

    public int maxScrollX, maxScrollY;

    public byte shakeAmplitude;

    public byte shakeDivisor;

    public byte shakeCount;

    public byte shakeDirection;

    protected byte shakeOffsetX;

    protected byte shakeOffsetY;


    /**
     * The scale is the fraction num/den: 3/2 draws at 150 percent, with every offset multiplied by
     * num before dividing by den.
     */
    public int scaleNum = 1, scaleDen = 1;
    public int tint = -1;
    public int borderColor = -16777216;

    /**
     * Drawn in index order, so later layers appear above earlier ones.
     */
    ObjectList[] layers;
    CollisionMover map;

    /**
     * The no-argument constructor leaves map and layers null, and drawing or setBounds then
     * dereference them, so those paths need this constructor.
     */
    public Viewport(CollisionMover map) {
        this.map = map;
        clearLayers();
    }

    public Viewport() {}

    private void drawLayer(GlCanvas g, int layer) {
        ObjectList layerList = layers[layer];
        for(int i = 0; i < layerList.size(); i++) {
            Sprite sprite = (Sprite) layerList.getItem(i);
            int o_tint = sprite.tint;
            if (tint != -1) {
                // The viewport tint is mixed into the sprite only for this draw, and the sprite's
                // own tint is restored afterwards.
                sprite.tint = GlCanvas.blendColor(o_tint, tint);
            }
            int offX = scrollX - shakeOffsetX;
            int offY = scrollY - shakeOffsetY;
            // Example: posX 300, scrollX 100, no shake, scale 2/1 and drawX 10 give screen x 410.
            int screenX = (sprite.posX - offX) * scaleNum / scaleDen + drawX;
            int screenY;
            if (map.snapToGrid) {
                // the sprite's height raises it on screen
                screenY = drawY + (sprite.posY - sprite.posZ - offY) * scaleNum / scaleDen;
            } else {
                screenY = drawY + (sprite.posY - offY) * scaleNum / scaleDen;
            }
            if (Config.apiLevel >= 10) {
                sprite.world.drawRotated(g, screenX, screenY, sprite.setIndex, sprite.frameIndex, sprite.layer, sprite.angle, sprite.scaleX * scaleNum / scaleDen, sprite.scaleY * scaleNum / scaleDen, sprite.tint);
            } else {
                sprite.world.draw(g, screenX, screenY, sprite.setIndex, sprite.frameIndex, sprite.layer);
            }
            sprite.tint = o_tint;
        }
    }

    private void drawFrame(GlCanvas g, int offsetX, int offsetY) {
        shakeOffsetX = (byte) offsetX;
        shakeOffsetY = (byte) offsetY;
        g.pushClip();
        // The clip limits sprites to the visible map area and is removed before the margins are
        // filled.
        g.clipTo(drawX, drawY, visibleWidth * scaleNum / scaleDen, visibleHeight * scaleNum / scaleDen);
        // Layers are drawn from map.stepX to map.stepY inclusive, so values 1 and 3 draw layers 1,
        // 2 and 3.
        if (map.stepX <= 0 && 0 <= map.stepY) {
            drawLayer(g, 0);
        }
        if (map.stepX <= 1 && 1 <= map.stepY) {
            drawLayer(g, 1);
        }
        if (map.stepX <= 2 && 2 <= map.stepY) {
            drawLayer(g, 2);
        }
        if (map.stepX <= 3 && 3 <= map.stepY) {
            drawLayer(g, 3);
        }
        if (map.stepX <= 4 && 4 <= map.stepY) {
            drawLayer(g, 4);
        }
        g.popClip();
        // fill the margins around a map smaller than the view
        int border = GlCanvas.blendColor(tint, borderColor);
        if (visibleWidth < viewWidth) {
            g.fillRectAlpha(originX, drawY, scaleNum * marginX / scaleDen, scaleNum * (viewHeight - marginY) / scaleDen, border);
            g.fillRectAlpha(drawX + (scaleNum * visibleWidth / scaleDen), originY, scaleNum * ((viewWidth - marginX) - visibleWidth) / scaleDen, scaleNum * (marginY + visibleHeight) / scaleDen, border);
        }
        if (visibleHeight < viewHeight) {
            g.fillRectAlpha(originX, originY, scaleNum * (marginX + visibleWidth) / scaleDen, scaleNum * marginY / scaleDen, border);
            g.fillRectAlpha(drawX, drawY + (scaleNum * visibleHeight / scaleDen), scaleNum * (viewWidth - marginX) / scaleDen, scaleNum * (viewHeight - (marginY + visibleHeight)) / scaleDen, border);
        }
    }

    private void updateOrigin() {
        // Example: originX 0, marginX 20 and scale 2/1 give drawX 40.
        drawX = (short) (originX + (scaleNum * marginX / scaleDen));
        drawY = (short) (originY + (scaleNum * marginY / scaleDen));
    }

    public final int screenToWorldX(int vp_x) {
        // Reverses the horizontal mapping used in drawLayer.
        return (((vp_x - drawX) * scaleDen / scaleNum) + scrollX) - shakeOffsetX;
    }

    final void clearLayers() {
        layers = new ObjectList[5];
        for (int i = 0; i < 5; i++) {
            layers[i] = new ObjectList();
        }
    }

    public final void setScale(int num, int den) {
        scaleNum = num;
        scaleDen = den;
        updateOrigin();
    }

    public final void drawShaken(GlCanvas g) {
        if (shakeCount > 0) {
            // the offset flips sign every frame and fades with the remaining count
            int offset = (shakeDirection < 0 ? -shakeAmplitude : shakeAmplitude) * shakeCount / shakeDivisor;
            // An even direction shakes vertically and an odd one horizontally; flipping the sign
            // keeps the parity, so the axis stays fixed. Amplitude 8, count 4, divisor 4 and
            // direction 1 give 8, then -6 on the next frame.
            if (shakeDirection % 2 == 0) {
                drawFrame(g, 0, offset);
            } else {
                drawFrame(g, offset, 0);
            }
            shakeCount--;
            shakeDirection = (byte)(- shakeDirection);
        } else drawFrame(g, 0, 0);
    }

    public final int screenToWorldY(int vp_y) {
        // Reverses the flat vertical mapping, without the posZ lift used when the map snaps to
        // grid.
        return (((vp_y - drawY) * scaleDen / scaleNum) + scrollY) - shakeOffsetY;
    }

    public final void reset() {
        originX = originY = 0;
        updateOrigin();
    }

    /**
     * Also clears the layers through clearLayers, so sprites must be added again after this.
     */
    public final void setBounds(int width, int height) {
        clearLayers();
        viewWidth = (short) width;
        viewHeight = (short) height;
        visibleWidth = (short) Math.min(width, map.worldWidth);
        visibleHeight = (short) Math.min(height, map.worldHeight);
        // a map smaller than the view gets centered
        if((maxScrollX = map.worldWidth - width) < 0) {
            marginX = (short) (-maxScrollX >> 1);
            maxScrollX = 0;
        } else  marginX = 0;
        if((maxScrollY = map.worldHeight - height) < 0) {
            marginY = (short) (-maxScrollY >> 1);
            maxScrollY = 0;
        } else  marginY = 0;
        updateOrigin();
    }


    public final int getScreenX() {
        // Screen x of world x 0 under the current scroll, shake and scale.
        return drawX + (scaleNum * (0 + (shakeOffsetX - scrollX)) / scaleDen);
    }

    public final void scrollTo(int x, int y) {
        // Clamps into 0 to the scroll limit, so -5 becomes 0.
        if(x <= 0) x = 0;
        else if(x > maxScrollX) x = maxScrollX;

        if(y <= 0) y = 0;
        else if(y > maxScrollY) y = maxScrollY;

        if(x != scrollX || y != scrollY) {
            scrollX = x;
            scrollY = y;
        }
    }

    public final int getScreenY() {
        return drawY + (scaleNum * ((0 + shakeOffsetY) - scrollY) / scaleDen);
    }
}
