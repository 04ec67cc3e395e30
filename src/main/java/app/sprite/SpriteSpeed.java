/*
 * Holds drawing values such as tint, flags, frame, offsets, box size, scale and rotation.
 * updateOrientation turns the rotation into one of eight orientation codes, using a separate
 * mapping when reverse is set.
 */
package app.sprite;

import app2.AppHost;

public final class SpriteSpeed extends AppHost {
	public int tint;
	public short flags;
	public byte phase;
	public byte state;
	public short frameIndex;
	public int offsetX;
	public int offsetY;
	public int boxWidth;
	public int boxHeight;
	public byte orientation;
	public int rotation;
	public boolean reverse;
	public int scaleX;
	public int scaleY;

	public SpriteSpeed() {
		// tint starts at -1, with all bits set.
		tint = -1;
		flags = 0;
		phase = 0;
		state = 0;
	}

	// Maps the rotation onto one of the eight orientations; a mirrored part uses its own table.
	final void updateOrientation() {
		// For example, rotation 500000 gives 5, or 7 when reversed; values below 450000 and from
		// 3150000 up give the same code (0, or 2 when reversed).
		if (reverse) {
			if (rotation >= 3150000) {
				orientation = 2;
			} else if (rotation >= 2250000) {
				orientation = 4;
			} else if (rotation >= 1350000) {
				orientation = 1;
			} else if (rotation >= 450000) {
				orientation = 7;
			} else {
				orientation = 2;
			}
		} else {
			if (rotation >= 3150000) {
				orientation = 0;
				return;
			}

			if (rotation >= 2250000) {
				orientation = 6;
				return;
			}

			if (rotation >= 1350000) {
				orientation = 3;
			} else if (rotation >= 450000) {
				orientation = 5;
			} else {
				orientation = 0;
			}
		}

	}
}
