/*
 * Drives a sprite and its shadow through three phases chosen by phase: growing, falling, then
 * waiting on the ground. Phase 0 raises the scale by 1500 per tick until it reaches maxScale.
 * Phase 1 holds that scale while the inherited index field builds up the vertical velocity. On
 * landing, the scale returns to 10000 and hungry enemies in bucket 1 are sent toward the nearest
 * bucket-5 sprite. Phase 2 scans bucket 1 for the first linked enemy within 20 units, updates that
 * enemy's state and hunger counter, and then calls kill, which removes both sprites and spawns a
 * button.
 */
package app.behavior;

import app.audio.FixedPitchMath;
import app.audio.ObjectList;
import app.game2.GameScreen;
import app.game2.WaveSpawner;
import app.sprite.Sprite;

public final class ChaseBehavior2 extends AbstractBehavior {
    /**
     * Only 0 and 1 are tested, so any other value, including 2, runs the waiting branch.
     */
    public int phase;
    /**
     * Added to index on each falling tick; velZ keeps only the low 16 bits of the sum because of
     * the short cast.
     */
    public int gravity;
    /**
     * Must be set before tick or kill runs, since both dereference it without a check.
     */
    public Sprite shadow;

    @Override
    public final void reset() {
    }

    @Override
    public final void tick() {
        // The shadow's spareB is cleared every tick, while this sprite copies its own frame index.
        this.sprite.spareB = this.sprite.frameIndex;
        this.shadow.spareB = 0;
        // For example, fixedZ 500 gives maxScale 11000; a sprite at scaleX 8000 grows to 9500,
        // then 11000, and switches phase on that tick.
        int maxScale = 10000 + this.sprite.fixedZ * 2;
        if (this.phase == 0) {
            this.sprite.scaleX += 1500;
            if (this.sprite.scaleX >= maxScale) {
                // The check follows the increment, so the last growth tick can overshoot maxScale
                // by up to 1499; phase 1 clamps it back on its first tick.
                this.phase = 1;
            }
            this.sprite.scaleY = this.sprite.scaleX;
            this.shadow.scaleX = this.sprite.scaleX;
            this.shadow.scaleY = this.sprite.scaleY;
        } else if (this.phase == 1) {
            // In phase 1 the vertical velocity grows by the gravity each tick, so the fall
            // speeds up until posZ reaches zero.
            this.index += this.gravity;
            this.sprite.velZ = (short) this.index;
            this.sprite.updateMotion();
            this.sprite.scaleX = maxScale;
            this.sprite.scaleY = this.sprite.scaleX;
            // posZ is read after updateMotion, so the landing is detected on the same tick the
            // motion crosses zero.
            if (this.sprite.posZ <= 0) {
                this.sprite.scaleX = 10000;
                this.sprite.scaleY = 10000;
                this.phase = 2;
                // Because phase is now 2, this redirect block runs only once per landing.
                this.sprite.resetVelocityZ();
                // On landing, each hungry unit is redirected to the nearest sprite
                // in pool 5. If pool 5 is empty, getItem(0) is still read.
                ObjectList items = (ObjectList)this.context.world.buckets.getItem(1);
                int size = items.size();
                for (int index = 0; index < size; ++index) {
                    Sprite probe = (Sprite)items.getItem(index);
                    EnemyUnit enemy = (EnemyUnit)probe.link;
                    if (enemy == null || !enemy.hungry) continue;
                    ObjectList targets = (ObjectList)this.context.world.buckets.getItem(5);
                    // A distance must be strictly below this sentinel to count, and bestIndex
                    // stays 0 if none is.
                    int bestDistance = 99999999;
                    int bestIndex = 0;
                    int targetCount = targets.size();
                    for (int targetIndex = 0; targetIndex < targetCount; ++targetIndex) {
                        int distance;
                        Sprite current = (Sprite)targets.getItem(targetIndex);
                        // Strict less-than keeps the earlier target when two distances tie.
                        if ((distance = GameScreen.distance(enemy.sprite.posX, enemy.sprite.posY, current.posX, current.posY)) >= bestDistance) continue;
                        bestDistance = distance;
                        bestIndex = targetIndex;
                    }
                    Sprite selection = (Sprite)targets.getItem(bestIndex);
                    enemy.phase = -1;
                    enemy.moveTo(selection.fixedX, selection.fixedY);
                }
            }
        } else {
            ObjectList items = (ObjectList)this.context.world.buckets.getItem(1);
            int count = items.size();
            for (int candidateIndex = 0; candidateIndex < count; ++candidateIndex) {
                Sprite candidate = (Sprite)items.getItem(candidateIndex);
                // Unlike the landing search, this one measures fixed coordinates against a
                // fixed-point 20.
                if (GameScreen.distance(this.sprite.fixedX, this.sprite.fixedY, candidate.fixedX, candidate.fixedY) >= FixedPitchMath.fromInt(20)) continue;
                EnemyUnit enemy = (EnemyUnit)candidate.link;
                if (enemy == null) continue;
                enemy.hungry = false;
                if (enemy.shadowSprite != null) {
                    enemy.shadowSprite.removed = true;
                }
                if (enemy.wasHit) {
                    // Only enemies that were hit get a fresh sprite 33, which starts hidden while
                    // their extra sprite is shown.
                    enemy.shadowSprite = enemy.context.fontGroup.resolver.getSprite(33);
                    enemy.team.addSprite(enemy.shadowSprite);
                    if (enemy.extraSprite != null && enemy.extraSprite.visible) {
                        enemy.shadowSprite.visible = false;
                    }
                } else {
                    enemy.shadowSprite = null;
                }
                // The enemy's rule value is tripled and stored under its id entry in the
                // scene counters.
                int value = enemy.context.rules.statOf(enemy.type) * 3;
                int counterIndex = WaveSpawner.indexOfValue(enemy.context.app.gameData.homeIdList, enemy.id);
                enemy.context.app.gameData.homeHungerList.setAt(counterIndex, value);
                enemy.context.saveDirty = true;
                if (enemy.extraSprite != null) {
                    enemy.extraSprite.setSet(5);
                }
                // The return ends the scan, so at most one enemy is handled before this behavior
                // ends.
                this.kill();
                return;
            }
        }
    }

    @Override
    public final void kill() {
        this.sprite.removed = true;
        this.shadow.removed = true;
        // The button is spawned at the last position. kill removes both this sprite and the
        // shadow.
        this.context.createButton(5, this.context.layerOverlay, this.sprite.posX, this.sprite.posY, this.sprite.posZ);
    }
}
