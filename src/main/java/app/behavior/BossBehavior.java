package app.behavior;

import app.audio.FixedPitchMath;
import app.audio.GlCanvas;
import app.audio.ObjectList;
import app.game2.GameScreen;
import app.sprite.CollisionBox;
import app.sprite.Shape;
import app.sprite.Sprite;
import app2.Base;

/**
 * Boss controller — an intro with a projectile spray, then a sweep that kills
 * enemies inside the plume region.
 *
 * Projectiles are pooled sprites tracked in an ObjectList and removed once
 * they reach the bullet.
 */
public final class BossBehavior extends Base {
	// -- Back-references --
	public GameScreen context;
	/**
	 * Pool-acquired sprite placed in state 1; cleared when the tween ends, so state 2 must not
	 * read it.
	 */
	public Sprite bullet;
	public ObjectList sprites;

	// -- Per-frame state --
	public int state;
	public int stateTime;
	/**
	 * Decremented every state-2 frame but never read here, so ending the sweep is left to whoever
	 * reads it.
	 */
	public int sweepTimer; // counted down each frame of state 2

	// -- Sweep plume region (pixels) --
	public int left;
	public int right;
	public int top;
	public int bottom;
	public int angle; // direction of the beam; the bullet is placed 50 px along it from (left, top)

	// -- Sprite moved to the bullet's spawn point --
	public Sprite target;

	/**
	 * Binds to the shared primary object; construction fails with a ClassCastException if that is
	 * not a GameScreen.
	 */
	public BossBehavior() {
		context = (GameScreen) Base.primary;
	}

	/**
	 * Spawns one projectile on a random point 20..80 px from the bullet, aimed back at it so it
	 * arrives in about 10 frames.
	 */
	private void spawnProjectile() {
		final Sprite localBullet = context.fontGroup.resolver.getSprite(17);
		localBullet.scaleX = context.random.nextInt(1500, 3500);
		localBullet.scaleY = localBullet.scaleX;
		// Radius is fixed-point; the (short) casts below assume the offset fits in 16 bits.
		final int r = FixedPitchMath.fromInt(context.random.nextInt(20, 80));
		final int fullCircle = FixedPitchMath.fromInt(360);
		final int pointAngle = context.random.nextInt(0, fullCircle);
		localBullet.setFixedXY(bullet.fixedX + (short) FixedPitchMath.multiply(FixedPitchMath.cosine(pointAngle), r),
				bullet.fixedY + (short) FixedPitchMath.multiply(FixedPitchMath.sine(pointAngle), r));
		// Random start alpha 0..99 so projectiles fade in from different levels rather than all at
		// once.
		final int alpha = context.random.nextInt(0, 100);
		localBullet.tint = GlCanvas.withAlpha(localBullet.tint, alpha);
		// Velocity toward the bullet
		final int v = FixedPitchMath.divide(
				FixedPitchMath.fromInt(GameScreen.distance(bullet.posX, bullet.posY,
						localBullet.posX, localBullet.posY)),
				FixedPitchMath.fromInt(10));
		final int vA = FixedPitchMath.angleFromRatio(bullet.fixedY - localBullet.fixedY,
				bullet.fixedX - localBullet.fixedX);
		localBullet.velX = (short) FixedPitchMath.multiply(FixedPitchMath.cosine(vA), v);
		localBullet.velY = (short) FixedPitchMath.multiply(FixedPitchMath.sine(vA), v);
		sprites.addItem(localBullet);
	}

	public final void update() {

		// Removing while iterating: n and i are both stepped back so the next item, shifted into
		// slot i, is not skipped.
		for (int i = 0, n = sprites.size(); i < n; i++) {
			final Sprite b = (Sprite) sprites.getItem(i);
			// Fade in
			int a = GlCanvas.alphaOf(b.tint);
			// Fade in by 20 per frame, clamped to 255, so full opacity in at most 13 frames.
			a += 20;
			if (a > 255)
				a = 255;
			b.tint = GlCanvas.withAlpha(b.tint, a);

			// Move
			b.moveByVelocity();

			// Hit test against the bullet = remove immediately
			if (b.collidesWith(0, bullet, 0, false)) {
				sprites.removeItemAt(i);
				n--;
				i--;
				continue;
			}
		}

		switch (state) {
			case 1:
				// TWEEN: spawn and fade-in projectiles
				if (stateTime == 0) {
					bullet = context.fontGroup.resolver.getSprite(17);
					bullet.setSet(1);
					final int tr = FixedPitchMath.fromInt(50);
					final int tx = left + FixedPitchMath.toInt(FixedPitchMath.multiply(FixedPitchMath.cosine(angle), tr));
					final int ty = top + FixedPitchMath.toInt(FixedPitchMath.multiply(FixedPitchMath.sine(angle), tr));
					bullet.setPositionXY(tx, ty);
					bullet.tint = GlCanvas.withAlpha(bullet.tint, 0);
					target.setPositionXY(bullet.posX, bullet.posY);
				} else if (stateTime < 50) {
					// Grow + fade in over 50 ticks
					bullet.nextFrame();
					bullet.scaleX += 300;
					bullet.scaleY = bullet.scaleX;
					int a = GlCanvas.alphaOf(bullet.tint);
					a += 4;
					if (a > 255)
						a = 255;
					bullet.tint = GlCanvas.withAlpha(bullet.tint, a);
					// Spawn 3 travelling projectiles per tick
					spawnProjectile();
					spawnProjectile();
					spawnProjectile();
				} else if (stateTime > 70) {
					// End of tween — start sweep
					context.playSound(10);
					state = 2;
					bullet = null;
				} else {
					int a = GlCanvas.alphaOf(bullet.tint);
					a += 10;
					if (a > 255)
						a = 255;
					bullet.tint = GlCanvas.withAlpha(bullet.tint, a);
					bullet.nextFrame();
				}
				stateTime++;
				break;

			case 2:
				// INTERVAL: sweep — kill enemies in plume region
				final ObjectList enemies = (ObjectList) context.fontGroup.buckets
						.getItem(1);
				// The sweep line is tested three times, shifted 8 px left and right, widening the
				// kill band to about 16 px.
				final int l1 = left - 8, r1 = right - 8, l2 = left + 8, r2 = right + 8;
				for (int i = 0, n = enemies.size(); i < n; i++) {
					final Sprite e = (Sprite) enemies.getItem(i);
					// Use defence box (index 1) for hit test
					final CollisionBox db = (CollisionBox) e.boxes.getItem(1);
					final int ex = db.x + e.posX, ey = db.y + e.posY;
					final short ew = db.width, eh = db.height;
					boolean hit = Shape.lineIntersectsRect(ex, ey, ew, eh, left, top, right, bottom);
					if (!hit) {
						hit = Shape.lineIntersectsRect(ex, ey, ew, eh, l1, top, r1, bottom);
					}
					if (!hit) {
						hit = Shape.lineIntersectsRect(ex, ey, ew, eh, l2, top, r2, bottom);
					}
					if (hit) {
						((EnemyUnit) e.link).kill();
					}
				}
				sweepTimer--;
				break;
		}
	}
}
