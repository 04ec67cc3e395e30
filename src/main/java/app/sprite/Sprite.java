/*
 * Places one instance of a SpriteSet. It tracks the current sequence, frame and layer, the
 * position in integer and fixed-point form, velocities, drawing attributes, and the collision
 * boxes of the current frame. Every frame change goes through setFrameIfActive, so it only happens
 * once the set reports isDone. setFrame maps the frame's info byte to an Animation, then to a
 * Shape and its box list, and rebuilds bounds from the part images. Position setters keep posX and
 * fixedX consistent, while movement methods add to the fixed values and convert them back with
 * FixedPitchMath.toInt.
 */
package app.sprite;

import app.audio.ByteBuffer;
import app.audio.FixedPitchMath;
import app.audio.GlCanvas;
import app.audio.IntList;
import app.audio.MathUtil;
import app.audio.ObjectList;
import app.audio.Rect2;
import app.audio.ShortList;
import app2.AppHost;
import core.Config;
import app2.Base;

public final class Sprite extends AppHost {

    /**
     * Source of sequences, frames, layers and images, and the object that performs drawing.
     */
    public SpriteSet world;

    /**
     * Union of the current frame's part rectangles, rewritten by setFrame.
     */
    public Rect2 bounds = new Rect2();

    /**
     * Index into world.sequences, whose entries are ByteBuffers holding one info byte per frame.
     */
    public short setIndex;

    public short frameIndex;

    /**
     * Stays -1 until a setFrame call stores the layer passed in; create passes 0.
     */
    public byte layer = -1;

    public int angle = 0;

    /**
     * Passed to drawRotated; setFrame scales part sizes on the same base, dividing by 10000.
     */
    public int scaleX = 10000, scaleY = 10000;

    public int tint = -1;

    public short frameTime = 0;

    public byte flipDir = 0;

    public byte blend = 0;

    public boolean visible = true;

    public Base link;

    public short spareA;

    public short spareB;

    public byte animIndex;

    public byte animStep;

    public short shapeIndex;

    public boolean onScreen;

    public boolean removed;

    public byte groupIndex;

    public byte subGroup;

    public byte priority = 1;

    public int posX, posY;

    // fixed-point positions with 6 fractional bits
    public int fixedX, fixedY;

    /**
     * Same fixed-point scale as fixedX; updateMotion converts it into posZ.
     */
    public int fixedZ;

    /**
     * Same units as fixedX, so a velocity of 64 moves one whole pixel per call.
     */
    public short velX, velY;

    public short velZ;

    public int posZ;

    /**
     * Box list of the current shape and layer, chosen by setFrame; the collision methods index
     * into it.
     */
    public ObjectList boxes;

    /**
     * Like keys and bitmaps, allocated in create only when the set's matching count is positive,
     * otherwise left null.
     */
    public ShortList grid;

    public IntList keys;

    public ByteBuffer bitmaps;

    public static Sprite create(SpriteSet set) {
        Sprite sprite = new Sprite();
        // Adding to the instances list and reading the set's counts happen under the set's lock,
        // as one step for other code that synchronizes on the set.
        synchronized (set) {
            // remember the sprite while its set is not loaded yet
            if (!set.isDone()) {
                if (set.instances == null) {
                    set.instances = new ObjectList();
                }
                set.instances.addItem(sprite);
            }
            sprite.world = set;
            if (sprite.world.partCount > 0) {
                sprite.bitmaps = new ByteBuffer(sprite.world.partCount);
            }
            if (sprite.world.indexCount > 0) {
                sprite.grid = new ShortList(sprite.world.indexCount);
            }
            if (sprite.world.animCount > 0) {
                sprite.keys = new IntList(sprite.world.animCount);
            }
            sprite.groupIndex = sprite.world.groupIndex;
            sprite.subGroup = sprite.world.subGroup;
            // Selects sequence 0, frame 0, layer 0 only if the set is already done; otherwise the
            // frame fields stay at their defaults.
            sprite.setFrameIfActive(0, 0, 0);
        }
        return sprite;
    }

    /**
     * The single gate for frame changes, so frame calls made before the set is done are silently
     * ignored.
     */
    private void setFrameIfActive(int setIdx, int frameIdx, int lyr) {
        if (world.isDone()) {
            setFrame(setIdx, frameIdx, lyr);
        }
    }

    public final void nextFrame() {
        if (world.isDone()) {
            int last_frame = ((ByteBuffer)world.sequences.getItem(setIndex)).data.length - 1;
            if (world.isDone()) {
                int next_frame = frameIndex + 1;
                // Wraps to the start: in a four-frame sequence, frame 3 advances to 0.
                if (next_frame > last_frame || next_frame >= ((ByteBuffer)world.sequences.getItem(setIndex)).data.length) {
                    next_frame = 0;
                }
                setSetAndFrame(setIndex, next_frame);
            }
        }
    }

    public final void setSet(int idx) {
        setSetAndFrame(idx, 0);
    }

    public final void setSetAndFrame(int set_idx, int frame_idx) {
        // Keeps the current layer.
        setFrameIfActive(set_idx, frame_idx, layer);
    }

    public final void draw(GlCanvas g, int off_x, int off_y) {
        // Below API level 10, angle, scale and tint are not passed on.
        if (Config.apiLevel >= 10) {
            world.drawRotated(g, posX + off_x, posY + off_y, setIndex, frameIndex, layer, angle, scaleX, scaleY, tint);
        } else {
            world.draw(g, posX + off_x, posY + off_y, setIndex, frameIndex, layer);
        }
    }

    public final void drawClamped(GlCanvas g, int x, int y, int x_cnt, int y_cnt) {
        int off_x = 0;
        int off_y = 0;
        // The offset comes from MathUtil alignX and alignY with a zero start and the constant 3,
        // and is then added to posX and posY by draw.
        int clampedX = MathUtil.alignX(off_x, x, x_cnt, 3);
        int clampedY = MathUtil.alignY(off_y, y, y_cnt, 3);
        draw(g, clampedX, clampedY);
    }

    public final void setFrame(int set_idx, int frame_idx, int lyr) {
        // The info byte of the frame being left is read before the indices change, so the rebuild
        // below can be skipped; the current setIndex and frameIndex must therefore be valid.
        ByteBuffer offset = (ByteBuffer) world.sequences.getItem(setIndex);
        short offIdx = frameIndex;
        int old_info = offset.data[offIdx] & 255;
        byte prev_layer = layer;
        ByteBuffer frame = (ByteBuffer) world.sequences.getItem(set_idx);
        // Masking with 255 reads the byte as unsigned, so a stored byte of -56 selects entry 200
        // of world.frames.
        int info = frame.data[frame_idx] & 255;
        setIndex = (short) set_idx;
        frameIndex = (short) frame_idx;
        layer = (byte) lyr;
        // Only a change of frame info or layer reloads boxes and bounds.
        if (info != old_info || layer != prev_layer) {
            Animation anim = (Animation) world.frames.getItem(info);
            shapeIndex = anim.shapeIndex;
            Shape shape = (Shape) world.layers.getItem(shapeIndex);
            boxes = (ObjectList) shape.frames.getItem(lyr);
            CollisionBox firstBox = (CollisionBox) boxes.getItem(0);
            // A flags value of -1 on the first box skips the recalculation, leaving bounds as they
            // were.
            if (firstBox.flags != -1) {
                // Extreme starting values let the first part set every edge.
                int x1 = 2147483647;
                int y1 = 2147483647;
                int x2 = -2147483648;
                int y2 = -2147483648;
                // Walks the parts from the last to the first, using the Animation's count.
                int i = ((Animation) world.frames.getItem(info)).count - 1;
                while (i >= 0) {
                    SpriteSpeed bmp_ref = (SpriteSpeed) ((ObjectList) ((Animation) world.frames.getItem(info)).layers.getItem(lyr)).getItem(i);
                    int ox = bmp_ref.offsetX;
                    int oy = bmp_ref.offsetY;
                    app.audio.Sprite part = (app.audio.Sprite) world.images.getItem(bmp_ref.frameIndex);
                    int l;
                    int t;
                    int r;
                    int b;
                    if (Config.apiLevel >= 10) {
                        // A rotation that is a whole multiple of 900000 means 0, 90, 180 or 270
                        // degrees, so an axis-aligned box suffices; orientation 4 and above swaps
                        // width and height.
                        if (bmp_ref.rotation % 900000 == 0) {
                            // Rounds up: width 21 at scale 10000 gives 11, and at scale 5000 gives
                            // 10 then 5.
                            int half_w = (((part.getWidth() * bmp_ref.scaleX) / 10000) + 1) / 2;
                            int half_h = (((part.getHeight() * bmp_ref.scaleY) / 10000) + 1) / 2;
                            if (bmp_ref.orientation < 4) {
                                l = ox - half_w;
                                t = oy - half_h;
                                r = ox + half_w;
                                b = oy + half_h;
                            } else {
                                l = ox - half_h;
                                t = oy - half_w;
                                r = ox + half_h;
                                b = oy + half_w;
                            }
                            if (l < x1) x1 = l;
                            if (r > x2) x2 = r;
                            if (t < y1) y1 = t;
                            if (b > y2) y2 = b;
                        } else {
                            // rotated part: extend the bounds by its four rotated corners
                            int half_w = ((((part.getWidth() * bmp_ref.scaleX) / 10000) + 1) / 2);
                            int half_h = ((((part.getHeight() * bmp_ref.scaleY) / 10000) + 1) / 2);
                            int deg = FixedPitchMath.fromInt(bmp_ref.rotation) / 10000;
                            // Distance from the part centre to a corner: half_w 3 and half_h 4
                            // give 5.
                            int rad = FixedPitchMath.toInt(FixedPitchMath.sqrt(FixedPitchMath.fromInt((half_w * half_w) + (half_h * half_h))));
                            int px, py;
                            // Each corner lies rad away from (ox, oy) along deg plus that corner's
                            // own angle; the four corners differ only in the signs given to
                            // angleFromRatio.
                            px = FixedPitchMath.toInt(FixedPitchMath.cosine(deg + FixedPitchMath.angleFromRatio(-half_h, -half_w)) * rad) + ox;
                            // Starting from the running bounds makes the edges accumulate across
                            // parts.
                            l = x1;
                            if (px < l) {
                                l = px;
                            }
                            r = x2;
                            if (px > r) {
                                r = px;
                            }
                            py = FixedPitchMath.toInt(FixedPitchMath.sine(deg + FixedPitchMath.angleFromRatio(-half_h, -half_w)) * rad) + oy;
                            t = y1;
                            if (py < t) {
                                t = py;
                            }
                            b = y2;
                            if (py > b) {
                                b = py;
                            }
                            px = FixedPitchMath.toInt(FixedPitchMath.cosine(deg + FixedPitchMath.angleFromRatio(-half_h, half_w)) * rad) + ox;
                            py = FixedPitchMath.toInt(FixedPitchMath.sine(deg + FixedPitchMath.angleFromRatio(-half_h, half_w)) * rad) + oy;
                            if (px < l) {
                                l = px;
                            }
                            if (px > r) {
                                r = px;
                            }
                            if (py < t) {
                                t = py;
                            }
                            if (py > b) {
                                b = py;
                            }
                            px = FixedPitchMath.toInt(FixedPitchMath.cosine(deg + FixedPitchMath.angleFromRatio(half_h, -half_w)) * rad) + ox;
                            py = FixedPitchMath.toInt(FixedPitchMath.sine(deg + FixedPitchMath.angleFromRatio(half_h, -half_w)) * rad) + oy;
                            if (px < l) {
                                l = px;
                            }
                            if (px > r) {
                                r = px;
                            }
                            if (py < t) {
                                t = py;
                            }
                            if (py > b) {
                                b = py;
                            }
                            px = FixedPitchMath.toInt(FixedPitchMath.cosine(deg + FixedPitchMath.angleFromRatio(half_h, half_w)) * rad) + ox;
                            py = FixedPitchMath.toInt(FixedPitchMath.sine(deg + FixedPitchMath.angleFromRatio(half_h, half_w)) * rad) + oy;
                            if (px < l) {
                                l = px;
                            }
                            if (px > r) {
                                r = px;
                            }
                            if (py < t) {
                                t = py;
                            }
                            if (py > b) {
                                b = py;
                            }
                            x1 = l;
                            x2 = r;
                            y1 = t;
                            y2 = b;
                        }
                    } else {
                        if (bmp_ref.orientation < 4) {
                            // On older API levels the offset is the top-left corner and the part
                            // is not scaled.
                            l = ox;
                            t = oy;
                            r = ox + part.getWidth();
                            b = oy + part.getHeight();
                        } else {
                            l = ox;
                            t = oy;
                            r = ox + part.getHeight();
                            b = oy + part.getWidth();
                        }
                        if (l < x1) x1 = l;
                        if (r > x2) x2 = r;
                        if (t < y1) y1 = t;
                        if (b > y2) y2 = b;
                    }

                    bounds.left = x1;
                    bounds.top = y1;
                    // Rewritten after every part, so after the last one it holds the union: x1 -11
                    // and x2 11 give width 22.
                    bounds.width = x2 - bounds.left;
                    bounds.height = y2 - bounds.top;
                    i--;
                }
            }
        }
    }

    public final boolean overlapsRect(int x, int y, int width, int height) {
        // Uses the box at index 1, so boxes needs at least two entries.
        CollisionBox box = (CollisionBox)boxes.getItem(1);
        return Shape.overlaps(box.x + posX, box.y + posY, box.width, box.height, x, y, width, height);
    }

    public final boolean collidesWith(int box1_idx, Sprite sprite2, int box2_idx, boolean flag_check) {
        boolean val = false;
        // Returns false when either index is past the end of its list.
        if (boxes.size() <= box1_idx || sprite2.boxes.size() <= box2_idx) return val;
        CollisionBox box1 = (CollisionBox)boxes.getItem(box1_idx);
        int ox1 = posX;
        int oy1 = posY;
        CollisionBox box2 = (CollisionBox)sprite2.boxes.getItem(box2_idx);
        int ox2 = sprite2.posX;
        int oy2 = sprite2.posY;

        // With flag checking on, the boxes must share a bit: 5 & 4 is nonzero and passes, 5 & 2
        // fails.
        boolean checkFlags = flag_check ? (box1.flags & box2.flags) != 0 : true;
        if (checkFlags && Shape.overlaps(box1.x + ox1, box1.y + oy1, box1.width, box1.height, box2.x + ox2, box2.y + oy2, box2.width, box2.height)) {
            val = true;
        }
        return val;
    }

    public final void setFrameIndex(int frame_idx) {
        setSetAndFrame(setIndex, frame_idx);
    }

    public final void setPositionXY(int x, int y) {
        posX = x;
        posY = y;
        // Shifting by 6 stores whole pixels as fixed point, so x 3 becomes 192.
        fixedX = x << 6;
        fixedY = y << 6;
    }

    public final boolean isLastFrame() {
        // Reports false while the set is not done.
        return world.isDone() ? frameIndex >= ((ByteBuffer) world.sequences.getItem(setIndex)).data.length - 1 : false;
    }

    public final void moveByVelocity() {
        fixedX += velX;
        fixedY += velY;
        posX = FixedPitchMath.toInt(fixedX);
        posY = FixedPitchMath.toInt(fixedY);
    }

    public final void move(int dx, int dy) {
        // dx and dy are fixed-point amounts, not pixels.
        fixedX += dx;
        fixedY += dy;
        posX = FixedPitchMath.toInt(fixedX);
        posY = FixedPitchMath.toInt(fixedY);
    }

    public final void setPosition(int x, int y, int z) {
        posX = x;
        posY = y;
        posZ = z;
        fixedX = x << 6;
        fixedY = y << 6;
        fixedZ = z << 6;
    }

    public final void setPosX(int x) {
        posX = x;
        fixedX = x << 6;
    }

    public final void setFixedX(int x) {
        // Takes a fixed-point value, unlike setPosX, which takes pixels.
        fixedX = x;
        posX = FixedPitchMath.toInt(fixedX);
    }

    public final void setFixedXY(int x, int y) {
        fixedX = x;
        fixedY = y;
        posX = FixedPitchMath.toInt(fixedX);
        posY = FixedPitchMath.toInt(fixedY);
    }

    public final void setPosY(int y) {
        posY = y;
        fixedY = y << 6;
    }

    public final void setFixedY(int y) {
        fixedY = y;
        posY = FixedPitchMath.toInt(fixedY);
    }

    public final void updateMotion() {
        fixedX += velX;
        fixedY += velY;
        posX = FixedPitchMath.toInt(fixedX);
        posY = FixedPitchMath.toInt(fixedY);
        fixedZ += velZ;
        posZ = FixedPitchMath.toInt(fixedZ);
    }

    public final void setLayer(int lyr_i) {
        // Skips the call when the layer is unchanged, and does nothing before the set is done.
        if (layer != lyr_i) {
            setFrameIfActive(setIndex, frameIndex, lyr_i);
        }
    }

    public final void resetVelocityZ() {
        // Clears height in both forms; velZ keeps its value.
        posZ = 0;
        fixedZ = 0;
    }
}
