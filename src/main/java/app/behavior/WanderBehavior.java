/*
 * Animates a sprite as a short-lived spinning particle that fades out. start places it at a random
 * point on a circle around its current position and picks the radius and scale by behavior number.
 * It also chooses a random start angle and a spin speed with a random sign. Each tick then lowers
 * the alpha by 28 and rotates by spinSpeed, killing the sprite once the alpha would drop below
 * zero.
 */
package app.behavior;

import app.audio.FixedPitchMath;
import app.audio.GlCanvas;
import app.game2.GameScreen;
import app.sprite.Sprite;

public final class WanderBehavior extends TimedBehavior {
    /**
     * Angle change per tick, with a magnitude drawn between 30000 and 300000; start negates it on
     * a coin draw.
     */
    public int spinSpeed;

    @Override
    public final void reset() {
    }

    @Override
    public final void tick() {
        // For example, alpha 100 steps to 72, 44 and 16, then -12 is clamped to 0 and kills on the
        // fourth tick.
        int a = GlCanvas.alphaOf(this.sprite.tint) - 28;
        if (a < 0) {
            a = 0;
            // kill only flags removal, so this tick still writes alpha 0 and applies one more
            // rotation.
            this.kill();
        }
        this.sprite.tint = GlCanvas.withAlpha(this.sprite.tint, a);
        this.sprite.angle += this.spinSpeed;
    }

    @Override
    public final void start(int behavior, Sprite s, GameScreen host) {
        this.context = host;
        this.type = behavior;
        this.sprite = s;
        this.duration = 0;
        this.targetY = -1;
        this.maxCount = 1;
        this.sprite.animStep = 4;
        int radius = this.context.random.nextInt(3, 12);
        // Behavior 7 is stored as 6 below, but it keeps its own wider radius and larger scale.
        // type still records the 7.
        if (behavior == 7) {
            radius = this.context.random.nextInt(5, 50);
            this.sprite.scaleX = this.context.random.nextInt(4000, 7000);
            this.sprite.scaleY = this.sprite.scaleX;
            behavior = 6;
        } else if (behavior == 6) {
            radius = this.context.random.nextInt(0, 4);
            this.sprite.scaleX = this.context.random.nextInt(5000, 7000);
            this.sprite.scaleY = this.sprite.scaleX;
        } else {
            this.sprite.scaleX = this.context.random.nextInt(500, 3500);
            this.sprite.scaleY = this.sprite.scaleX;
        }
        // Offset the sprite by a random point on a circle of the chosen radius
        int radiusScaled = FixedPitchMath.fromInt(radius);
        int degrees = FixedPitchMath.fromInt(360);
        int randomAngle = this.context.random.nextInt(0, degrees);
        // Both offsets are cast to short, so only their low 16 bits are added to the position.
        short offsetX = (short)FixedPitchMath.multiply(FixedPitchMath.cosine(randomAngle), radiusScaled);
        short offsetY = (short)FixedPitchMath.multiply(FixedPitchMath.sine(randomAngle), radiusScaled);
        int newX = this.sprite.fixedX + offsetX;
        int newY = offsetY + this.sprite.fixedY;
        this.sprite.setFixedXY(newX, newY);
        this.sprite.angle = this.context.random.nextInt(0, 3600000);
        this.spinSpeed = this.context.random.nextInt(30000, 300000);
        // When the draw returns 0, the spin direction is reversed.
        if (this.context.random.nextInt(0, 2) == 0) {
            this.spinSpeed *= -1;
        }
        // spareA receives 6 for both behavior 6 and behavior 7.
        this.sprite.spareA = (short)behavior;
    }

    @Override
    public final void kill() {
        this.sprite.removed = true;
    }
}
