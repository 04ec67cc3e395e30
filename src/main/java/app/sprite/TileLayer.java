/*
 * Reads a table of bit-packed blocks from a resource entry, then unpacks one packed value per
 * block into an int array. readBlocks must run before unpackValues, which needs blocks to be
 * non-null. unpackValues reads each block's value at its sizeCode and slices it, low bits first,
 * into the slots named by indices.
 */
package app.sprite;

import app.resource.ResourceEntry;

public final class TileLayer {
	TileBlock[] blocks;

	// Codes 1..7 map to themselves, anything else to 0.
	static int mapCode(int size) {
		int code = 0;
		if (size == 1) {
			code = 1;
		} else if (size == 2) {
			code = 2;
		} else if (size == 3) {
			code = 3;
		} else if (size == 4) {
			code = 4;
		} else if (size == 5) {
			code = 5;
		} else if (size == 6) {
			code = 6;
		} else if (size == 7) {
			code = 7;
		}
		return code;
	}

	/**
	 * If the top bit of the low field of width bits is set, all higher bits are filled with ones;
	 * for example, value 6 with bits 3 becomes -2. A width of 32 or more returns the value
	 * unchanged.
	 */
	static int signExtend(int value, int bits) {
		if (bits < 32 && (value & 1 << bits - 1) != 0) {
			value |= -1 << bits;
		}

		return value;
	}

	static void unpackValues(int[] values, TileLayer layer, ResourceEntry payload) {
		for (int i = 0; i < layer.blocks.length; ++i) {
			TileBlock block = layer.blocks[i];
			int packed = payload.readValue(block.sizeCode);
			int shift = 0;

			for (int j = 0; j < block.count; ++j) {
				// Fields are taken from the low end: widths 3 then 5 applied to packed 171 give 3,
				// then 21. A width of 32 or more stores the whole value.
				int width = block.bitCounts[j];
				if (width < 32) {
					int mask = (1 << width) - 1;
					int chunk = packed >> shift & mask;
					int target = block.indices[j];
					values[target] = chunk;
				} else {
					values[block.indices[j]] = packed;
				}

				shift += width;
			}
		}

	}

	public TileLayer() {
		blocks = null;
	}

	final void readBlocks(ResourceEntry payload) {
		short blockCount = payload.readUByte();
		blocks = new TileBlock[blockCount];

		for (int i = 0; i < blockCount; ++i) {
			blocks[i] = new TileBlock();
			TileBlock block = blocks[i];
			byte sizeCode = payload.getPayload();
			// The bit total is rounded up to a read size code of 0, 1, 2 or 4; for example, 12
			// becomes 2.
			if (sizeCode <= 0) {
				block.sizeCode = 0;
			} else if (sizeCode <= 8) {
				block.sizeCode = 1;
			} else if (sizeCode <= 16) {
				block.sizeCode = 2;
			} else {
				block.sizeCode = 4;
			}

			block.count = payload.getPayload();
			block.indices = new byte[block.count];
			block.bitCounts = new byte[block.count];

			for (int j = 0; j < block.count; ++j) {
				block.indices[j] = payload.getPayload();
				block.bitCounts[j] = payload.getPayload();
			}
		}

	}
}
