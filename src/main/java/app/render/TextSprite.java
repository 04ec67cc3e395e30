/*
 * Draws a string into a bitmap-backed sprite and caches it by size and text. A cache hit only
 * refreshes the last-used time and the tint, and clearCache swaps in an empty map. Past 200
 * entries, the entry with the oldest lastUsed is evicted before a new one is added.
 */
package app.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import app.audio.Clock;
import app.audio.GlCanvas;
import app.audio.ObjectMap;
import app.audio.ScreenSize;
import app.audio.Sprite;

import core.TextureData;

import app.device.DeviceInfo;

import gles.BitmapTexture;

import app2.Base;

import java.util.Enumeration;

public final class TextSprite extends Base {
	String text;
	int size;
	int lastUsed;
	public Sprite sprite;
	private static ObjectMap cache = new ObjectMap();

	private TextSprite(String text, int size) {
		this.text = text;
		this.size = size;
		this.lastUsed = Clock.now();
	}

	/**
	 * Entries are keyed by size, a colon and the text, so "ab" at 12 and "ab1" at 2 stay apart.
	 */
	public static TextSprite getTextSprite(String text, int argb, int size) {
		TextSprite item = (TextSprite) cache.get(size + ":" + text);
		if (item != null) {
			item.lastUsed = Clock.now();
			item.sprite.texture.tint = argb;
		} else {
			// drop the least recently used entry once the cache is full
			if (cache.size() > 200) {
				Enumeration keys = cache.map.keys();
				// Starting from the current time means only entries last used strictly earlier can
				// be chosen for eviction.
				int oldestTime = Clock.now();
				String oldestKey = "";
				while (true) {
					if (!keys.hasMoreElements()) {
						break;
					}
					String key = (String) keys.nextElement();
					if (key == null) {
						break;
					}
					TextSprite other = (TextSprite) cache.get(key);
					if (other.lastUsed < oldestTime) {
						oldestTime = other.lastUsed;
						oldestKey = key;
					}
				}
				cache.remove(oldestKey);
			}

			Paint paint = GlCanvas.textPaint;
			TextSprite newItem = new TextSprite(text, size);
			// On large screens, size 12 becomes 24, or 48 when the width is at least 1920;
			// otherwise finalSize equals size.
			int scaleFactor = 2;
			if (ScreenSize.getWidth() >= 1920) {
				scaleFactor = 4;
			}

			// The glyphs are drawn in opaque white (-1 is 0xFFFFFFFF), and the requested colour is
			// kept only as the sprite's tint, so reuse can recolour without redrawing.
			paint.setColor(-1);
			int finalSize = DeviceInfo.isLargeScreen() ? size * scaleFactor : size;
			paint.setTextSize(finalSize);
			paint.setAntiAlias(true);

			// The width is the measured text width truncated to an int, and the height leaves 2
			// pixels below finalSize.
			Bitmap bitmap = Bitmap.createBitmap((int) paint.measureText(text),
					finalSize + 2, Bitmap.Config.ARGB_8888);
			new Canvas(bitmap).drawText(
					text,
					0.0f,
					finalSize
							- (DeviceInfo.isLargeScreen() ? scaleFactor
									: 1), paint);

			BitmapTexture texture = new BitmapTexture(bitmap, true);
			Sprite sprite = new Sprite();
			sprite.texture = new TextureData();
			sprite.texture.tint = argb;
			sprite.texture.bitmapTexture = texture;
			newItem.sprite = sprite;
			// Density records the same factor the text was enlarged by.
			sprite.density = DeviceInfo.isLargeScreen() ? scaleFactor : 1;

			cache.putObject(size + ":" + text, newItem);
			item = newItem;
		}

		return item;
	}

	public static void clearCache() {
		cache = new ObjectMap();
	}
}
