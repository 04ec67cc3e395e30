/*
 * Describes one frame of a sprite image, a rectangle inside a texture of the given size with layer
 * and offset data, and turns that rectangle into normalized texture coordinates.
 */
package app.render;

import app.audio.IntRange;
import app.audio.MString;
import app.audio.Rect2;
import app.audio.Sprite;
import app2.Base;

public final class SpriteFrame extends Base {

	public int index;
	public Sprite image;
	public Rect2 rect;
	public IntRange size;
	public int layer;
	public MString offset;
	public boolean dirty;

	public float uMin;
	public float vMin;
	public float uMax;
	public float vMax;

	{
		this.offset = null;
		this.dirty = false;
	}

	/**
	 * pakId goes above bit 16 and frame in the low bits; pack(3, 7) gives 196615.
	 */
	public static int pack(int pakId, int frame) {
		return pakId << 16 | frame;
	}

	/** Computes the normalized texture coordinates of the frame rectangle. */
	public final void computeTexCoords() {
		// With rect left 64 and width 32 in a 256-wide texture, uMin is 0.25 and uMax 0.375.
		this.uMin = 1.0f * ((float) this.rect.left) / ((float) this.size.width);
		this.vMin = 1.0f * ((float) this.rect.top) / ((float) this.size.height);
		this.uMax = 1.0f * ((float) (this.rect.left + this.rect.width)) / ((float) this.size.width);
		this.vMax = 1.0f * ((float) (this.rect.top + this.rect.height)) / ((float) this.size.height);
	}

}
