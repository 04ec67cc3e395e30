package app.behavior;

import app.audio.FixedPitchMath;
import app.audio.ObjectList;
import app.audio.ByteBuffer;
import app.sprite.Sprite;
import app.game2.GameScreen;

/**
 * Spinning straight-line projectile. On contact, every enemy within 45 px
 * rolls a catch: a caught enemy joins the party if there is room, any other
 * takes a hit. The projectile is removed on contact or when it leaves the
 * play area, and leaves a trail effect every other frame.
 */
public final class StrafeBehavior extends AbstractBehavior {

    /**
     * Like AttackBehavior, but a caught enemy is recruited into the party when there is room.
     */
    @Override
    public final void tick() {
        sprite.spareB = sprite.frameIndex;
        // Spin the visual to sell motion on a forward-only projectile.
        sprite.angle += 100000;

        final ByteBuffer probe = new ByteBuffer();
        probe.appendOne();
        if (context.fontGroup.moveActor(sprite, probe, sprite.velX, sprite.velY) != 0) {
            final ObjectList others = (ObjectList) context.fontGroup.buckets.getItem(1);
            final int othersLen = others.size();
            for (int i = 0; i < othersLen; i++) {
                final Sprite enemy = (Sprite) others.getItem(i);
                final int d = GameScreen.distance(sprite.fixedX, sprite.fixedY, enemy.fixedX, enemy.fixedY);
                if (d < FixedPitchMath.fromInt(45)) {
                    final EnemyUnit m = (EnemyUnit) enemy.link;
                    if (m != null) {
                        final int enemyType = m.type;
                        boolean isEnemy;
                        // Type 12 is always caught, type 14 never; all others roll against a
                        // chance capped at 9500 of 10000.
                        switch (enemyType) {
                            case 12:
                                isEnemy = true;
                                break;
                            case 14:
                                isEnemy = false;
                                break;
                            default:
                                int chance = context.rules.chanceOf(type, enemyType, power);
                                if (chance > 9500)
                                    chance = 9500;
                                isEnemy = (context.random.nextInt(0, 10000) < chance);
                        }
                        if (isEnemy) {
                            // Recruit the enemy if the party has room.
                            if (m.type != 12
                                    && m.context.app.gameData.homeIdList.size() < m.context.app.gameData
                                            .capacity(6)) {
                                int recruitType = m.type;
                                // Type 13 joins the party as type 7.
                                if (recruitType == 13)
                                    recruitType = 7;
                                final int stat = m.context.rules.statOf(recruitType);
                                final int maxStat = m.context.rules.statOf(recruitType) * 3;
                                // All four party lists get one entry each, so they stay the same
                                // length.
                                m.context.app.gameData.homeIdList.add(m.id);
                                m.context.app.gameData.homeTypeList.add(recruitType);
                                m.context.app.gameData.homeTimeList.add(stat);
                                m.context.app.gameData.homeHungerList.add(maxStat);
                                m.context.app.gameData.decrementSlot(recruitType);
                                m.unregister();

                                // Dismiss the recruit.
                                m.inactive = true;
                                m.sprite.animStep = 2;
                                int dx = FixedPitchMath.fromInt(m.context.app.screenWidth - 30) - m.sprite.fixedX;
                                int dy = FixedPitchMath.fromInt(30) - m.sprite.fixedY;
                                int a = FixedPitchMath.angleFromRatio(dy, dx);
                                // The recruit flies toward (width - 30, 30) at its own
                                // speed.
                                m.count = FixedPitchMath.multiply(FixedPitchMath.cosine(a), m.speed);
                                m.delay = FixedPitchMath.multiply(FixedPitchMath.sine(a), m.speed);
                                m.sprite.velX = (short) m.count;
                                m.sprite.velY = (short) m.delay;
                                if (m.count != 0) {
                                    m.targetY = FixedPitchMath.divide(dx, m.count);
                                } else {
                                    if (m.delay == 0) {
                                        // With zero velocity there is no flight time; the recruit
                                        // is still folded in below and leaves at once.
                                        m.targetY = -1;
                                    } else {
                                        m.targetY = FixedPitchMath.divide(dy, m.delay);
                                    }
                                }
                                m.targetY = FixedPitchMath.roundUp(m.targetY);
                                m.targetY = FixedPitchMath.toInt(m.targetY);
                                // Divides by the rounded flight frame count, taken as at least one
                                // frame.
                                m.shrinkStep = 5000 / Math.max(1, m.targetY);

                                // Fold back into the party.
                                m.sprite.removed = true;
                                m.sprite.groupIndex = 2;
                                m.team.addSprite(m.sprite);

                                // Persist the count change.
                                m.context.saveDirty = true;
                                m.context.saveIfDirty();
                            }
                        } else {
                            m.takeHit(type);
                        }

                    }
                }
            }
            // Removed and button spawned on contact, but without return the range gate and trail
            // still run this frame.
            kill();
            context.createButton(2, context.layerMain,
                    sprite.posX, sprite.posY, sprite.posZ);
        }

        final int w = 0 - rangeX;
        boolean isOut = (sprite.posX < w);
        isOut = (sprite.posX > context.app.screenWidth + rangeX) || isOut;
        isOut = (sprite.posY < 0 - rangeY) || isOut;
        isOut = (sprite.posY > context.app.screenHeight + rangeY) || isOut;
        if (isOut) {
            kill();
        }

        // Trail effect every other frame.
        targetY++;
        if (targetY % 2 == 0) {
            context.spawnFx(context.layerMain, 6,
                    sprite.posX, sprite.posY, sprite.posZ);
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
