/*
 * One packed block as filled by TileLayer.readBlocks: its read size code, field count, target
 * indices and bit widths.
 */
package app.sprite;

public final class TileBlock {
	byte sizeCode;
	byte count;
	byte[] indices;
	byte[] bitCounts;

	public TileBlock() {
		sizeCode = 0;
		count = 0;
		indices = null;
		bitCounts = null;
	}
}
