package app.behavior;

import app.audio.FixedPitchMath;
import app.game2.EntityUpdater;
import app.game2.GameScreen;
import app.sprite.Sprite;

/**
 * Zigzag — a bouncing unit that, after its bounces, flies toward a
 * phase-dependent target and is removed when its flight time runs out.
 */
public final class ZigzagBehavior extends TimedBehavior {
	public boolean charging;
	public int value;
	public EntityUpdater trailLayer;
	public int phaseCounter;
	public int period;
	public int offset;

	@Override
	public final void tick() {
		// Update time.
		if (sprite.setIndex == 11) {
			sprite.spareB = (short) offset;
		} else if (duration > 0) {
			sprite.spareB = sprite.frameIndex;
			duration--;
		} else {
			duration = maxCount;
		}
		switch (sprite.animIndex) {
			case 1:
				// Landed — bounce again or move on to the flight phase.
				if (sprite.posZ <= 0) {
					phaseCounter--;
					// First landing: switch the set and play the landing sound.
					if (sprite.setIndex != 11) {
						sprite.spareA = 11;
						offset = context.random.nextInt(0, 16);
						if (value == 10) {
							context.playSound(1);
						} else {
							context.playSound(2);
						}
					}
					// Bounce with halved x & y speed.
					if (phaseCounter > (period - 3)) {
						count = count / 2;
						delay = delay / 2;
						index = context.random.nextInt(50, 150);
						sprite.velX = (short) count;
						sprite.velY = (short) delay;
						sprite.velZ = (short) index;
						sprite.updateMotion();
					} else if (phaseCounter < 0) {
						period = 1;
						phaseCounter = period;
						sprite.animStep = 2;
					}
					break;
				}
				index += gravity;
				sprite.velZ = (short) index;
				sprite.updateMotion();
				if (sprite.posZ <= 0) {
					sprite.resetVelocityZ();
				}
				break;
			case 2:
				// Set up once: phaseCounter is cleared so the following frames count down targetY
				// instead.
				if (phaseCounter == 1) {
					phaseCounter = 0;
					// Pick the flight target for the current phase.
					int nextX;
					int nextY;
					if (context.phase == 1) {
						nextX = FixedPitchMath.fromInt(50);
						nextY = FixedPitchMath.fromInt(context.app.screenHeight);
					} else {
						if (context.phase == 8) {
							nextX = FixedPitchMath
									.fromInt(context.app.centerX);
							nextY = FixedPitchMath.fromInt(context.app.screenHeight);
						} else {
							nextX = FixedPitchMath.fromInt(400);
							nextY = FixedPitchMath.fromInt(100);
						}
					}
					// Fly to X, Y.
					int wantLat = nextX - sprite.fixedX;
					int wantTall = nextY - sprite.fixedY;
					int a = FixedPitchMath.angleFromRatio(wantTall, wantLat);
					count = FixedPitchMath.multiply(FixedPitchMath.cosine(a), speed);
					delay = FixedPitchMath.multiply(FixedPitchMath.sine(a), speed);
					sprite.velX = (short) count;
					sprite.velY = (short) delay;
					// Frames of flight until the target is reached.
					if (count != 0) {
						targetY = FixedPitchMath.divide(wantLat, count);
						targetY = FixedPitchMath.roundUp(targetY);
						targetY = FixedPitchMath.toInt(targetY);
					} else {
						if (delay == 0) {
							targetY = -1;
						} else {
							targetY = FixedPitchMath.divide(wantTall, delay);
							targetY = FixedPitchMath.roundUp(targetY);
							targetY = FixedPitchMath.toInt(targetY);
						}
					}
					sprite.subGroup = 4;
				} else if (targetY < 0) {
					kill();
					context.playSound(11);
				} else {
					targetY--;
					sprite.moveByVelocity();
				}
				// FX trail for a coin worth 10.
				if (value == 10) {
					final int ty = sprite.posY + 20;
					int rframe = context.random.nextInt(0, 6);
					context.spawnFx(trailLayer, rframe, sprite.posX, ty, sprite.posZ);
				}
				break;
		}
	}

	/**
	 * Left empty, so nothing from TimedBehavior.start runs; fields must be set elsewhere before
	 * tick().
	 */
	@Override
	public final void start(final int type, final Sprite entity,
			final GameScreen parent) {

	}

	@Override
	public final void reset() {
	}

	@Override
	public final void kill() {
		sprite.removed = true;
	}
}
