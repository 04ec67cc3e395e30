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
	public byte speedLevel;
	public int speed;
	public boolean reverse;
	public int scaleX;
	public int scaleY;

	public SpriteSpeed() {
		tint = -1;
		flags = 0;
		phase = 0;
		state = 0;
	}

	// Maps the speed onto a level; the reverse direction uses its own table.
	final void getPayload() {
		if (reverse) {
			if (speed >= 3150000) {
				speedLevel = 2;
			} else if (speed >= 2250000) {
				speedLevel = 4;
			} else if (speed >= 1350000) {
				speedLevel = 1;
			} else if (speed >= 450000) {
				speedLevel = 7;
			} else {
				speedLevel = 2;
			}
		} else {
			if (speed >= 3150000) {
				speedLevel = 0;
				return;
			}

			if (speed >= 2250000) {
				speedLevel = 6;
				return;
			}

			if (speed >= 1350000) {
				speedLevel = 3;
			} else if (speed >= 450000) {
				speedLevel = 5;
			} else {
				speedLevel = 0;
			}
		}

	}
}
