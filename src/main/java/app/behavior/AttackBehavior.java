package app.behavior;

import app.audio.FixedPitchMath;
import app.audio.ObjectList;
import app.audio.ByteBuffer;
import app.game2.GameScreen;
import app.sprite.Sprite;

/**
 * Straight-line projectile that, on contact, rolls a catch against every
 * enemy within 45 px, then is removed and bursts with a splash whose size
 * scales with its power. It is also removed when it leaves the play area.
 */
public final class AttackBehavior extends AbstractBehavior {

    /**
     * Like ChaseBehavior, but every enemy within 45 px is resolved, not just the first one
     * touched.
     */
    @Override
    public final void tick() {
        sprite.spareB = sprite.frameIndex;

        final ByteBuffer probe = new ByteBuffer();
        probe.appendOne();
        if (context.fontGroup.moveActor(sprite, probe, sprite.velX, sprite.velY) != 0) {
            // Catch check for every enemy close to the bullet.
            final ObjectList others = (ObjectList) context.fontGroup.buckets.getItem(1);
            final int othersLen = others.size();
            for (int i = 0; i < othersLen; i++) {
                final Sprite enemy = (Sprite) others.getItem(i);
                // Distance uses fixed-point centres, so the threshold is converted with
                // fromInt(45) to match.
                final int d = GameScreen.distance(sprite.fixedX, sprite.fixedY, enemy.fixedX, enemy.fixedY);
                if (d < FixedPitchMath.fromInt(45)) {
                    final EnemyUnit m = (EnemyUnit) enemy.link;
                    if (m != null) {
                        final int enemyType = m.type;
                        boolean isEnemy;
                        // Type 12 always caught; others roll against a chance capped at 9500 of
                        // 10000, leaving at least a 5% miss.
                        switch (enemyType) {
                            case 12:
                                isEnemy = true;
                                break;
                            default:
                                int chance = context.rules.chanceOf(type, enemyType, power);
                                if (chance > 9500)
                                    chance = 9500;
                                isEnemy = (context.random.nextInt(0, 10000) < chance);
                        }
                        if (isEnemy) {
                            context.bonus.queueSpawn(m.type);
                            m.kill();
                        } else {
                            // A failed catch makes the enemy react against this projectile type
                            // instead.
                            m.takeHit(type);
                        }
                    }
                }
            }
            // Drop the bullet and burst at its current position.
            kill();
            // Splash radius grows 6 px per power level, e.g. power 5 gives 30 px.
            final int radius = power * 6;
            context.doSplash(21, context.layerMain, radius,
                    sprite.posX, sprite.posY);
            context.playSound(6);

            // Flushed after all enemies in range are resolved, so bonuses from one burst are
            // grouped.
            context.bonus.updateWave();
            return;
        }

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
