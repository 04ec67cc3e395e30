/*
 * Keeps the world's sprite buckets current once per frame in updateEntities. It compacts out
 * removed sprites, appends sprites queued by addSprite and applies pending animation indexes. It
 * then applies pending set and frame changes, ticks each sprite's behavior and schedules its next
 * frame. layers is the world's own bucket list, assigned by setWorld, which must run before the
 * first update.
 */
package app.game2;

import app2.Base;
import app.audio.IntList;
import app.audio.MathUtil;
import app.audio.ObjectList;
import app.behavior.BaseBehavior;
import app.sprite.CollisionMover;
import app.sprite.Sprite;

/**
 * Owns per-frame sprite upkeep for the world's buckets. Added sprites wait in pendingSprites
 * until the next update puts them into their buckets.
 */
public final class EntityUpdater extends Base {
    public CollisionMover world;
    public ObjectList layers;
    public ObjectList pendingSprites;

    public EntityUpdater() {
        this.pendingSprites = new ObjectList();
    }

    public final void updateEntities() {
        // drop removed sprites from every layer, keeping their order
        int groups = this.layers.size();
        for (int g = groups - 1; g >= 0; g--) {
            ObjectList list = (ObjectList) this.layers.getItem(g);
            int j = list.size();
            int aliveCount = 0;
            while (true) {
                j--;
                if (j < 0) {
                    break;
                }
                if (!((Sprite) list.getItem(j)).removed) {
                    aliveCount++;
                }
            }

            ObjectList compacted = new ObjectList();
            compacted.setSize(aliveCount);
            // Filling from the back with a falling index keeps survivors in order; for [A removed,
            // B, C], C goes to slot 1 and B to slot 0.
            int idx = list.size();
            while (true) {
                idx--;
                if (idx < 0) {
                    break;
                }
                Sprite s = (Sprite) list.getItem(idx);
                if (!s.removed) {
                    aliveCount--;
                    compacted.setItemAt(aliveCount, s);
                }
            }
            // Replacing the item inside the shared outer list makes the world see the compacted
            // bucket as well.
            this.layers.setItemAt(g, compacted);
        }

        // append the queued sprites to the end of their layers
        int bucketCount = this.layers.size();
        IntList counts = new IntList();
        // One counter per bucket; each queued sprite's groupIndex must be below the bucket count.
        counts.setSize(bucketCount);

        int pending = this.pendingSprites.size();
        for (int i = 0; i < pending; i++) {
            Sprite s = (Sprite) this.pendingSprites.getItem(i);
            int gi = s.groupIndex;
            int cnt = counts.get(gi) + 1;
            counts.setAt(gi, cnt);
        }

        for (int g = 0; g < bucketCount; g++) {
            ObjectList list = (ObjectList) this.layers.getItem(g);
            list.setSize(list.size() + counts.get(g));
        }

        for (int i = 0; i < pending; i++) {
            Sprite s = (Sprite) this.pendingSprites.getItem(i);
            // Clearing removed revives a sprite that was removed and then queued again.
            s.removed = false;
            ObjectList list = (ObjectList) this.layers.getItem(s.groupIndex);
            int c = counts.get(s.groupIndex);
            // Slot size - c puts a bucket's first queued sprite in its first new slot: a bucket
            // grown from 3 to 5 with c = 2 receives its sprites at 3, then 4, in queue order.
            list.setItemAt(list.size() - c, s);
            counts.setAt(s.groupIndex, c - 1);
        }
        this.pendingSprites.clearItems();

        for (int g = this.layers.size() - 1; g >= 0; g--) {
            ObjectList list = (ObjectList) this.layers.getItem(g);
            int idx = list.size();
            while (--idx >= 0) {
                Sprite s = (Sprite) list.getItem(idx);
                // An animStep of 0 or more is a pending animation index; it is applied once and
                // then reset to -1.
                if (s.animStep >= 0) {
                    s.animIndex = s.animStep;
                    s.animStep = -1;
                }
            }
        }

        for (int g = this.layers.size() - 1; g >= 0; g--) {
            ObjectList list = (ObjectList) this.layers.getItem(g);
            int idx = list.size();
            while (--idx >= 0) {
                Sprite s = (Sprite) list.getItem(idx);
                // spareA and spareB are a pending set and frame, with -1 meaning none; a frame
                // alone keeps the current set, and a set alone starts at frame 0.
                boolean dirty = s.spareA >= 0 || s.spareB >= 0;
                if (dirty) {
                    if (s.spareA >= 0) {
                        if (s.spareB < 0) {
                            s.spareB = 0;
                        }
                    } else if (s.spareA < 0) {
                        s.spareA = s.setIndex;
                    }
                    s.setSetAndFrame(s.spareA, s.spareB);
                    s.spareA = -1;
                    s.spareB = -1;
                }

                if (s.link != null) {
                    ((BaseBehavior) s.link).tick();
                }

                // After the tick, a request that matches the current set and frame is dropped.
                // With nothing pending, the next frame is queued, wrapping to 0 and resetting the
                // behavior after the last frame, so each update advances one frame.
                if (s.spareA == s.setIndex && s.spareB == s.frameIndex) {
                    s.spareA = -1;
                    s.spareB = -1;
                } else if (s.spareA < 0 && s.spareB < 0) {
                    if (s.isLastFrame()) {
                        s.spareB = 0;
                        if (s.link != null) {
                            ((BaseBehavior) s.link).reset();
                        }
                    } else {
                        s.spareB = (short) MathUtil.increment(s.frameIndex);
                    }
                }
            }
        }
    }

    public final void addSprite(Sprite s) {
        this.pendingSprites.addItem(s);
    }

    public final void setWorld(CollisionMover world) {
        this.world = world;
        this.layers = this.world.buckets;
    }
}
