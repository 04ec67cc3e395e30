/*
 * Drives a lobbed shot. start binds the sprite, sets gravity and margins and acquires a shadow,
 * and moveTo must follow it to set ground velocity and initial vertical speed. Each tick advances
 * the arc, keeps the shadow under the shot and scales it by height. Landing, meaning posZ at or
 * below zero, rolls catches around the impact and bursts. Leaving the screen plus margins removes
 * it instead. kill flags both sprite and shadow, so the shadow must exist before any kill.
 */
package app.behavior;

import app.audio.FixedPitchMath;
import app.audio.ObjectList;
import app.game2.GameScreen;
import app.sprite.Sprite;

/**
 * Lobbed, spinning projectile with a shadow sprite that follows it. It arcs
 * toward a target point; on landing it rolls a catch against every enemy
 * within 45 px and bursts with a splash whose size scales with its power.
 */
public final class OrbitBehavior extends AbstractBehavior {
    /**
     * Ground marker from the resolver. It shares the shot's lifetime through kill.
     */
    public Sprite shadow;
    /**
     * Added to the vertical speed in index each tick. start sets it, and moveTo reads it.
     */
    public int gravity;
    public int spinSpeed;

    @Override
    public final void tick() {
        // Spin is cosmetic and never affects movement or hits.
        sprite.angle += spinSpeed;
        sprite.spareB = sprite.frameIndex;
        // index holds the vertical speed and drops by gravity each frame.
        index += gravity;
        sprite.velZ = (short) index;

        sprite.updateMotion();

        // Only x and y are copied, so the shadow tracks the ground point below the shot.
        shadow.setPositionXY(sprite.posX, sprite.posY);
        shadow.spareB = 0;

        // Scale grows with height, so the shot looks larger near the top of its arc. At fixedZ 0
        // the scale is 10000.
        sprite.scaleX = sprite.fixedZ + 10000;
        sprite.scaleY = sprite.scaleX;

        // The landing check runs before the range gate, so a shot that lands off screen still
        // resolves its catches.
        if (sprite.posZ <= 0) {
            // Landed — catch check for every enemy close to the impact
            // position, then burst.
            sprite.resetVelocityZ();

            final ObjectList others = (ObjectList) context.fontGroup.buckets.getItem(1);
            final int othersLen = others.size();
            for (int i = 0; i < othersLen; i++) {
                final Sprite enemy = (Sprite) others.getItem(i);
                final int d = GameScreen.distance(sprite.fixedX, sprite.fixedY, enemy.fixedX, enemy.fixedY);
                // 45 px is converted to fixed point because distance is measured on fixed
                // coordinates.
                if (d < FixedPitchMath.fromInt(45)) {
                    final EnemyUnit m = (EnemyUnit) enemy.link;
                    if (m != null) {
                        final int enemyType = m.type;
                        boolean isEnemy;
                        switch (enemyType) {
                            case 12:
                                isEnemy = true;
                                break;
                            default:
                                // The chance is out of 10000 and capped at 9500, leaving at least
                                // a 5% miss. Type 12 is always caught.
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
                }
            }

            kill();
            // Radius is 9 per power point; e.g. power 4 gives 36, against 24 for the straight
            // shot's 6 per point.
            final int radius = power * 9;
            context.doSplash(22, context.layerMain, radius,
                    sprite.posX, sprite.posY);
            context.playSound(8);
            context.bonus.updateWave();
            return;
        }

        // Range gate.
        final int w = 0 - rangeX;
        // The margins from start allow 5 px sideways and 40 px vertically beyond the screen.
        boolean isOut = (sprite.posX < w);
        isOut = (sprite.posX > context.app.screenWidth + rangeX) || isOut;
        isOut = (sprite.posY < 0 - rangeY) || isOut;
        isOut = (sprite.posY > context.app.screenHeight + rangeY) || isOut;
        if (isOut) {
            kill();
        }
    }

    /**
     * Aims the arc at fixed-point target (x, y). Flight time T is distance/9 + 30 frames; e.g. 90
     * px gives T = 40 and a ground speed of 2.25 px per frame. The initial vertical speed is T/2
     * times the gravity magnitude minus 10/T. Under constant gravity, height then comes back to
     * about zero after T frames.
     */
    public final void moveTo(final int x, final int y) {
        final int a = FixedPitchMath.angleFromRatio(y - sprite.fixedY, x - sprite.fixedX);
        final int totalDistance = GameScreen.distance(sprite.fixedX, sprite.fixedY, x, y);
        targetY = FixedPitchMath.divide(totalDistance, FixedPitchMath.fromInt(9));
        targetY = FixedPitchMath.fromInt(30) + targetY;
        speed = FixedPitchMath.divide(totalDistance, targetY);
        count = FixedPitchMath.multiply(FixedPitchMath.cosine(a), speed);
        delay = FixedPitchMath.multiply(FixedPitchMath.sine(a), speed);
        sprite.velX = (short) count;
        sprite.velY = (short) delay;

        // Half the flight climbs and half falls, which is why T is halved before scaling by
        // -gravity.
        int tempo = FixedPitchMath.divide(targetY, FixedPitchMath.fromInt(2));
        tempo = FixedPitchMath.multiply(tempo, 0 - gravity);
        tempo = tempo - FixedPitchMath.divide(FixedPitchMath.fromInt(10), targetY);
        index = tempo;
        sprite.velZ = (short) index;
        // targetY keeps T as a whole number of frames, rounded up.
        targetY = FixedPitchMath.roundUp(targetY);
        targetY = FixedPitchMath.toInt(targetY);
    }

    /**
     * Must run before moveTo, which reads gravity and the sprite's fixed position.
     */
    public final void start(final int type, final int base, final Sprite entity, final GameScreen parent) {
        context = parent;
        this.type = type;
        power = base;
        sprite = entity;
        duration = 0;
        targetY = -1;
        rangeX = 5;
        rangeY = 40;
        gravity = FixedPitchMath.fromDecimal(0, -200);
        spinSpeed = context.random.nextInt(1, 8);
        if (context.random.nextInt(0, 2) == 0) {
            spinSpeed *= -1;
        }
        spinSpeed *= 10000;

        // One for every lobbed shot. tick never reads it.
        maxCount = 1;
        entity.animStep = 0;

        // Shadow sprite that follows the shot.
        shadow = context.fontGroup.resolver.getSprite(13);
        shadow.setPositionXY(entity.posX, entity.posY);
        // The shadow is queued for the main layer right after being acquired.
        context.layerMain.addSprite(shadow);

        // The launch sound plays once per shot; the landing sound 8 plays in tick.
        context.playSound(7);
    }

    @Override
    public final void reset() {
    }

    @Override
    public final void kill() {
        sprite.removed = true;
        shadow.removed = true;
    }
}
