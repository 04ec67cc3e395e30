/*
 * Keeps reference-counted sprites behind a two-step key. The static keyMap, filled by mapKey, maps
 * "pakId_frame" to "pakId_texId", and the per-instance images and refCounts maps use that mapped
 * string. A pair must be mapped before acquire, release or getImage can reach its sprite, because
 * lookupKey returns null for unmapped pairs.
 */
package app.render;

import app.audio.NoOp;
import app.audio.ObjectMap;
import app.audio.Sprite;

import app2.Base;

import java.util.Hashtable;

public final class TextureCache extends Base {
	public ObjectMap images = new ObjectMap();
	public ObjectMap refCounts = new ObjectMap();
	public static Hashtable keyMap = new Hashtable();

	public static void mapKey(int pakId, int frame, int texId) {
		String key = keyOf(pakId, frame);
		String value = pakId + "_" + texId;
		keyMap.put(key, value);
	}

	private static String keyOf(int index, int level) {
		return index + "_" + level;
	}

	private static String lookupKey(int index, int level) {
		String key = keyOf(index, level);
		return keyMap.containsKey(key) ? ((String) keyMap.get(key)) : null;
	}

	public final Sprite getImage(int index, int level) {
		String key = keyOf(index, level);
		key = lookupKey(index, level);
		return key != null && images.containsKey(key) ? ((Sprite) images
				.get(key)) : null;
	}

	public final void release(int composite) {
		// The composite's two parts serve as the pair passed to lookupKey.
		int pakId = Sprite.redOf(composite);
		int texId = Sprite.blueOf(composite);
		String key = lookupKey(pakId, texId);
		if (key == null) {
			NoOp.run();
		}
		if (images.containsKey(key)) {
			int count = ((Integer) refCounts.get(key)).intValue() - 1;
			// After two acquires, the first release leaves a count of 1, and the second removes
			// both the image and its count.
			if (count == 0) {
				images.remove(key);
				refCounts.remove(key);
			} else {
				refCounts.putObject(key, Integer.valueOf(count));
			}
		} else {
			NoOp.run();
		}
	}

	public final void acquire(int pakId, int texId, Sprite sprite) {
		String key = lookupKey(pakId, texId);
		// Only the first acquire stores the sprite; later calls just raise the count.
		if (!images.containsKey(key)) {
			images.putObject(key, sprite);
			refCounts.putObject(key, Integer.valueOf(1));
		} else {
			int count = ((Integer) refCounts.get(key)).intValue();
			refCounts.putObject(key, Integer.valueOf(count + 1));
		}
	}
}
