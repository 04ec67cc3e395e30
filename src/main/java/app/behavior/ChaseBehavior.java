/*
 * Each tick moves the projectile by its velocity through the screen's collision mover. A nonzero
 * result counts as contact: only the first enemy in bucket 1 whose box overlaps is resolved, then
 * the projectile is dropped and effect 31 is created in its place. With no contact, the projectile
 * survives only while inside the screen plus its margins.
 */
package app.behavior;

import app.audio.ObjectList;
import app.audio.ByteBuffer;
import app.sprite.Sprite;

/**
 * Straight-line projectile — moves along its velocity, rolls a catch against
 * the first enemy it touches, and is removed on contact or when it leaves
 * the play area.
 */
public final class ChaseBehavior extends AbstractBehavior {

    @Override
    public final void tick() {
        sprite.spareB = sprite.frameIndex;

        final ByteBuffer probe = new ByteBuffer();
        probe.appendOne();
        // A nonzero result from moveActor is treated as contact. Enemies are examined only in that
        // case.
        if (context.fontGroup.moveActor(sprite, probe, sprite.velX, sprite.velY) != 0) {
            final ObjectList others = (ObjectList) context.fontGroup.buckets.getItem(1);
            final int othersLen = others.size();
            for (int i = 0; i < othersLen; i++) {
                final Sprite enemy = (Sprite) others.getItem(i);
                // This uses box 1 on both sprites rather than a 45 px radius, so it needs real
                // overlap.
                if (sprite.collidesWith(1, enemy, 1, true)) {
                    final EnemyUnit m = (EnemyUnit) enemy.link;
                    if (m != null) {
                        final int enemyType = m.type;
                        boolean isEnemy;
                        switch (enemyType) {
                            case 12:
                                isEnemy = true;
                                break;
                            default:
                                // The chance is out of 10000 and capped at 9500, so a catch never
                                // exceeds 95%; e.g. 12000 becomes 9500. Type 12 skips the roll and
                                // is always caught.
                                int chance = context.rules.chanceOf(type, enemyType, power);
                                if (chance > 9500)
                                    chance = 9500;
                                isEnemy = (context.random.nextInt(0, 10000) < chance);
                        }
                        if (isEnemy) {
                            context.bonus.queueSpawn(m.type);
                            m.kill();
                        } else {
                            m.takeHit(type);
                        }
                    }
                    break; // only the first enemy touched
                }
            }
            kill();
            // kill only flags the sprite, so its position is still valid for the effect created
            // here.
            context.createButton(31, context.layerMain,
                    sprite.posX, sprite.posY, sprite.posZ);
            context.bonus.updateWave();
            return;
        }

        // Removed once past any edge by more than the margin; e.g. rangeX 5 keeps it until posX
        // goes below -5.
        final int w = 0 - rangeX;
        boolean isOut = (sprite.posX < w);
        isOut = (sprite.posX > context.app.screenWidth + rangeX) || isOut;
        isOut = (sprite.posY < 0 - rangeY) || isOut;
        isOut = (sprite.posY > context.app.screenHeight + rangeY) || isOut;
        if (isOut) {
            kill();
        }
    }

    @Override
    public final void reset() {
    }

    @Override
    public final void kill() {
        sprite.removed = true;
    }
}
