/*
 * Pairs a PakLoader, created with each instance, with an integer priority; getPayload has an empty
 * body.
 */
package app.render;

import app2.Base;

public final class SpriteGroup extends Base {

	public PakLoader buffer;
	public int priority;

	{
		this.buffer = new PakLoader();
	}

	public static void getPayload() {
	}

}
