/*
 * Shared base for behaviours: the screen, the driven sprite and general counters that subclasses
 * reuse, with an empty tick and reset and a kill that marks the sprite removed.
 */
package app.behavior;

import app.game2.GameScreen;
import app.sprite.Sprite;
import app2.Base;

public class BaseBehavior extends Base {
	public GameScreen context;
	public Sprite sprite;
	public int type;
	public int id;
	public int duration;
	public int maxCount;
	public int index;
	public int count;
	public int delay;
	public int speed;
	public int targetY;

	public BaseBehavior() {
		context = (GameScreen) Base.primary;
		sprite = (Sprite) Base.primary;
	}

	public void tick() {
	}

	public void reset() {
	}

	public void kill() {
		sprite.removed = true;
	}
}
