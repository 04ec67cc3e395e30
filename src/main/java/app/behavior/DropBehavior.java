package app.behavior;

import app.audio.FixedPitchMath;
import app.audio.GlCanvas;
import app.game2.GameScreen;
import app.sprite.Sprite;

/**
 * DropBehavior — spinning, shrinking piece that moves or falls depending on
 * its animation index, then fades out and is removed.
 */
public final class DropBehavior extends TimedBehavior {
	public int spinSpeed;

	@Override
	public final void tick() {
		sprite.angle += spinSpeed;
		// Shrinks by a tenth each frame, e.g. 9000 then 8100 then 7290.
		sprite.scaleX = sprite.scaleX - (sprite.scaleX / 10);
		sprite.scaleY = sprite.scaleX;

		sprite.spareB = sprite.frameIndex;

		switch (sprite.animIndex) {
			case 0:
				// Move along the velocity.
				sprite.moveByVelocity();
				// Count down the travel time.
				targetY--;
				// Stop and trigger fade out.
				if (targetY < 0) {
					sprite.animStep = 3;
				}
				break;
			case 1:
				// Ground reached — fade out.
				if (sprite.posZ <= 0) {
					sprite.animStep = 3;
					break;
				}
				// Vertical motion.
				index += gravity;
				sprite.velZ = (short) index;
				sprite.updateMotion();
				// Hit the ground.
				if (sprite.posZ <= 0) {
					sprite.resetVelocityZ();
				}
				break;
			case 3:
				// Alpha drops 30 per frame; once it goes negative it is clamped to 0 and the piece
				// is removed.
				int a = GlCanvas.alphaOf(sprite.tint) - 30;
				sprite.tint = GlCanvas.withAlpha(sprite.tint, a);
				// Remove once fully faded.
				if (a < 0) {
					sprite.tint = GlCanvas.withAlpha(sprite.tint, 0);
					kill();
				}

		}
	}

	@Override
	public final void start(final int type, final Sprite entity, final GameScreen parent) {
		context = parent;
		this.type = type;
		sprite = entity;
		targetY = -1;
		// Vertical acceleration.
		gravity = FixedPitchMath.fromDecimal(0, -900);
		speed = context.random.nextInt(2, 6);
		speed = FixedPitchMath.fromInt(speed);
		int spin = context.random.nextInt(0, 1);
		sprite.spareB = (short) spin;
		sprite.scaleX = context.random.nextInt(7000, 10000);
		sprite.scaleY = sprite.scaleX;
		// Spin speed and direction.
		spinSpeed = context.random.nextInt(10, 60);
		if (context.random.nextInt(0, 2) == 0) {
			spinSpeed *= -1;
		}
		spinSpeed *= 10000;

		// Random 150..399 clamped to 255, so about 40% of pieces start fully opaque.
		int alp = context.random.nextInt(150, 400);
		alp = alp <= 255 ? alp : 255;
		sprite.tint = GlCanvas.withAlpha(sprite.tint, alp);
	}

	@Override
	public final void reset() {
		kill();
	}

	@Override
	public final void kill() {
		sprite.removed = true;
	}
}
