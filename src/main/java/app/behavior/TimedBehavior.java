package app.behavior;

import app.audio.GlCanvas;
import app.game2.GameScreen;
import app.sprite.Sprite;

/**
 * TimedBehavior — effect driven by a frame timer; what it does each frame
 * depends on its type.
 */
public class TimedBehavior extends BaseBehavior {
	public int step;
	public int gravity;

	/**
	 * Advances the frame timer and runs the per-type effect.
	 */
	@Override
	public void tick() {
		// duration counts down from maxCount; step only advances when it reaches 0, once every
		// maxCount+1 frames.
		if (duration > 0) {
			// Save the previous frame.
			sprite.spareB = sprite.frameIndex;
			duration--;
		} else {
			duration = maxCount;
			step++;
		}
		switch (type) {
			case 2:
				for (int i = 0; i < 3; i++) {
					context.spawnFx(context.layerMain, 7,
							sprite.posX, sprite.posY, sprite.posZ);
				}
				break;
			case 31:
				// Plays the sound once, then bumps step past 1 so it cannot play again.
				if (step == 1) {
					context.playSound(4);
					step++;
				}
				break;
			case 33:
				// Grows 2000 per frame; height is kept at 70% of width, e.g. width 10100 gives
				// height 7070.
				sprite.scaleX = sprite.scaleX + 2000;
				sprite.scaleY = sprite.scaleX;
				sprite.scaleY *= 7;
				sprite.scaleY /= 10;
				// Once past 10000, alpha drops 40 per frame and the sprite is killed the frame
				// alpha would go negative.
				if (sprite.scaleX > 10000) {
					// Fade out, then remove.
					int alpha = GlCanvas.alphaOf(sprite.tint) - 40;
					if (alpha < 0) {
						kill();
						alpha = 0;
					}
					sprite.tint = GlCanvas.withAlpha(sprite.tint, alpha);
				}
				break;
			case 34:
				sprite.scaleX = sprite.scaleX + 4000;
				sprite.scaleY = sprite.scaleX;
				sprite.scaleY *= 7;
				sprite.scaleY /= 10;
				// Same fade as type 33 but a faster, larger grow, with a 60000 threshold.
				if (sprite.scaleX > 60000) {
					// Fade out, then remove.
					int alpha = GlCanvas.alphaOf(sprite.tint) - 40;
					if (alpha < 0) {
						kill();
						alpha = 0;
					}
					sprite.tint = GlCanvas.withAlpha(sprite.tint, alpha);
				}
				break;
		}
	}

	/**
	 * Binds the behaviour to a sprite and sets up the per-type timer and
	 * scale.
	 *
	 * @param type
	 * @param entity
	 * @param parent
	 */
	public void start(final int type, final Sprite entity, final GameScreen parent) {
		context = parent;
		this.type = type;
		sprite = entity;
		duration = 0;
		targetY = -1;
		entity.animStep = 0;
		step = 0;
		switch (type) {
			case 0:
				maxCount = 0;
				break;
			case 2:
				maxCount = 0;
				entity.scaleX = context.random.nextInt(110, 120);
				// Random 110..119 times 100 gives scale 11000..11900.
				entity.scaleX *= 100;
				entity.scaleY = entity.scaleX;
				break;
			case 3:
				maxCount = 1;
				break;
			case 6:
				maxCount = 0;
				break;
			case 7:
				maxCount = 0;
				break;
			case 31:
				maxCount = 1;
				// Random starting angle and size.
				entity.angle = context.random.nextInt(0, 360);
				// Angle in units of 10000 per degree, 0..359 degrees.
				entity.angle *= 10000;
				entity.scaleX = context.random.nextInt(90, 110);
				entity.scaleX *= 100;
				entity.scaleY = entity.scaleX;
				break;
			case 32:
				maxCount = 1;
				break;
			case 33:
				maxCount = 1;
				// Starts small and grows in tick()
				entity.scaleX = 100;
				entity.scaleY = entity.scaleX;
				break;
			case 34:
				maxCount = 0;
				entity.scaleX = context.random.nextInt(110, 120);
				entity.scaleX *= 100;
				entity.scaleY = entity.scaleX;
				break;
			default:
				break;
		}
	}

	@Override
	public void reset() {
		// Type 3 places a new unit where it ends before being removed
		int freeId;
		// Type 3 intentionally falls through to default and is killed after placing; types 33 and
		// 34 survive a reset.
		switch (type) {
			case 3:
				freeId = context.nextEntityId();
				context.spawnEnemy(freeId, 13, sprite.posX, sprite.posY, context.layerMain);
				context.app.gameData.addCount(7, 1);
			default:
				kill();
				break;
			case 33:
				break;
			case 34:
				break;
		}
	}

	@Override
	public void kill() {
		sprite.removed = true;
	}
}
