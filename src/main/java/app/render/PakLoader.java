/*
 * Reads a pak's info file in two passes: a table of sizes, then a list of frames that each pick a
 * size by their stored index. Each frame's position is registered with TextureCache and gets a
 * packed layer value, a dirty flag and bounds, so the size table must be read before the frames.
 */
package app.render;

import app.audio.IntRange;
import app.audio.ObjectList;
import app.audio.Rect2;

import app.resource.ResourceEntry;

public final class PakLoader {
	public ObjectList entries;
	public int count = 0;

	public final void load(int pakId) {
		ResourceEntry reader = new ResourceEntry();
		String path = "pak" + pakId + "_inf.dat";
		reader.load(path);
		ObjectList sizes = new ObjectList();

		// count is the length of the size table, not the number of frames.
		this.count = reader.readShort();
		for (int i = 0; i < this.count; i++) {
			IntRange size = new IntRange();
			size.width = reader.readShort();
			size.height = reader.readShort();
			sizes.addItem(size);
		}

		short entryCount = reader.readShort();
		this.entries = new ObjectList(entryCount);

		for (int index = 0; index < entryCount; index++) {
			SpriteFrame frame = new SpriteFrame();
			frame.index = reader.readShort();

			// Registers "pakId_index" so that TextureCache.lookupKey can resolve it to
			// "pakId_frame.index".
			TextureCache.mapKey(pakId, index, frame.index);

			frame.size = (IntRange) sizes.getItem(frame.index);
			frame.layer = SpriteFrame.pack(pakId, index);
			frame.dirty = reader.getPayload() == 1;

			Rect2 bounds = new Rect2();
			bounds.left = reader.readShort();
			bounds.top = reader.readShort();
			bounds.width = reader.readShort();
			bounds.height = reader.readShort();

			frame.rect = bounds;
			this.entries.setItemAt(index, frame);
		}
	}
}
