/*
 * Accumulates textured, coloured quads in float buffers and draws them with one indexed
 * glDrawElements call, using a single texture, blend mode and clip for every quad in the batch.
 * Each quad takes 12 vertex floats (four x, y, z corners), 16 colour floats (four RGBA), 8 texture
 * floats (four u, v) and six short indices forming two triangles. add appends quads and doubles
 * the capacity when full, draw resets the read positions and submits everything, and clear resets
 * the count so the next batch starts at the front of the buffers.
 */
package app.render;

import app.audio.NoOp;
import app.audio.Rect2;
import app.audio.ScreenSize;
import app2.Base;

import glutil.BufferFactory;
import glutil.FloatArrayBuffer;
import glutil.ScissorBox;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

public final class SpriteBatch extends Base {

	/**
	 * Starting capacity in quads, and the size clear returns to; set to 500 in the static block.
	 */
	public static int DEFAULT_CAPACITY;
	public static int MODE_PLAIN;
	/**
	 * Values for blendMode; in draw MODE_ALPHA selects GL_SRC_ALPHA as the source factor and any
	 * other value selects GL_ONE.
	 */
	public static int MODE_ALPHA;

	public FloatArrayBuffer vertices;
	public FloatArrayBuffer colors;
	public FloatArrayBuffer texCoords;

	public ShortBuffer indices;
	/**
	 * Quads added since the last clear; draw submits count * 6 indices.
	 */
	public int count;
	public int capacity;
	public int textureId;
	public int blendMode;
	/**
	 * Set to true by SpriteRenderer.draw when it adds a quad, and reset by clear.
	 */
	public boolean dirty;
	/**
	 * Clip in logical screen units, turned into a pixel scissor box in draw; starts as the whole
	 * logical screen.
	 */
	Rect2 clip;

	{
		// -1 differs from DEFAULT_CAPACITY, so the first allocate call never takes its early
		// return.
		this.capacity = -1;
		this.dirty = false;
		this.clip = new Rect2(0, 0, ScreenSize.getLogicalWidth(), ScreenSize.getLogicalHeight());
	}

	public SpriteBatch() {
		this.allocate(SpriteBatch.DEFAULT_CAPACITY);
	}

	/**
	 * -1 means the default size. It returns early only when the current capacity equals
	 * DEFAULT_CAPACITY, so clear keeps a default-sized batch's buffers but replaces a batch grown
	 * to 1000 with fresh 500-quad buffers.
	 */
	private void allocate(int maxSprites) {
		if (maxSprites == -1) {
			maxSprites = SpriteBatch.DEFAULT_CAPACITY;
		}
		if (this.capacity == SpriteBatch.DEFAULT_CAPACITY) {
			return;
		}
		this.capacity = maxSprites;
		this.vertices = new FloatArrayBuffer(maxSprites * 12);
		this.colors = new FloatArrayBuffer(maxSprites * 16);
		this.texCoords = new FloatArrayBuffer(maxSprites * 8);
		this.count = 0;
		this.indices = BufferFactory.newShortBuffer(maxSprites * 6);
		// two triangles per sprite quad
		for (int i = 0; i < maxSprites; ++i) {
			// Quad i refers to its own corners 4i to 4i+3, in the order SpriteRenderer writes
			// them; for i = 1 the six entries are 4, 5, 6 and 5, 6, 7.
			this.indices.put(i * 6 + 0, (short) (i * 4 + 0));
			this.indices.put(i * 6 + 1, (short) (i * 4 + 1));
			this.indices.put(i * 6 + 2, (short) (i * 4 + 2));
			this.indices.put(i * 6 + 3, (short) (i * 4 + 1));
			this.indices.put(i * 6 + 4, (short) (i * 4 + 2));
			this.indices.put(i * 6 + 5, (short) (i * 4 + 3));
		}
	}

	/**
	 * Resets positions and count so new quads overwrite old data, then lets allocate replace grown
	 * buffers with default-sized ones.
	 */
	public final void clear() {
		this.dirty = false;
		this.vertices.rewind();
		this.colors.rewind();
		this.texCoords.rewind();
		this.indices.position(0);
		this.count = 0;
		this.allocate(SpriteBatch.DEFAULT_CAPACITY);
	}

	public final void draw(GL10 gl) {
		if (this.count > 0) {
			gl.glLoadIdentity();
			// Ratio of physical to logical pixels; a 1280-pixel screen with a 640 logical width
			// gives 2.0. Only scaleX is raised to at least 1.
			float scaleX = 1.0f * ScreenSize.getWidth() / ScreenSize.getLogicalWidth();
			float scaleY = 1.0f * ScreenSize.getHeight() / ScreenSize.getLogicalHeight();
			if (scaleX < 1.0f) {
				scaleX = 1.0f;
			}
			int scissorLeft = (int) (this.clip.left * scaleX);
			// Scissor coordinates start at the bottom edge, so the clip is flipped: with logical
			// height 480, clip top 100 and height 200, the bottom is scaleY * 180.
			int scissorBottom = (int) (scaleY * (ScreenSize.getLogicalHeight() - this.clip.top - this.clip.height));
			int scissorWidth = (int) (scaleX * this.clip.width);
			int scissorHeight = (int) (scaleY * this.clip.height);
			ScissorBox.set(scissorLeft, scissorBottom, scissorWidth, scissorHeight);
			ScissorBox.apply();
			gl.glBindTexture(GL10.GL_TEXTURE_2D, this.textureId);
			gl.glBlendFunc(this.blendMode == SpriteBatch.MODE_ALPHA ? GL10.GL_SRC_ALPHA : GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
			// Resets read positions so the pointer calls and glDrawElements start at the first
			// quad.
			this.vertices.rewind();
			this.colors.rewind();
			this.texCoords.rewind();
			this.indices.position(0);
			FloatBuffer vertexBuffer = this.vertices.buffer;
			FloatBuffer textureBuffer = this.texCoords.buffer;
			FloatBuffer colorBuffer = this.colors.buffer;
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureBuffer);
			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
			gl.glColorPointer(4, GL10.GL_FLOAT, 0, colorBuffer);
			// Every quad in the batch is drawn with the texture and blend function set above.
			gl.glDrawElements(GL10.GL_TRIANGLES, this.count * 6, GL10.GL_UNSIGNED_SHORT, this.indices);
		}
	}

	/**
	 * count is raised before the check, so with capacity 500 the 501st add doubles it to 1000 and
	 * rebuilds the index buffer for 1000 quads before appending.
	 */
	public final void add(float[] vertices, float[] colors, float[] texCoords) {
		++this.count;
		if (this.count > this.capacity) {
			this.capacity *= 2;
			NoOp.run();
			this.vertices.grow();
			this.colors.grow();
			this.texCoords.grow();
			this.indices = BufferFactory.newShortBuffer(this.capacity * 6);
			for (int i = 0; i < this.capacity; ++i) {
				this.indices.put(i * 6 + 0, (short) (i * 4 + 0));
				this.indices.put(i * 6 + 1, (short) (i * 4 + 1));
				this.indices.put(i * 6 + 2, (short) (i * 4 + 2));
				this.indices.put(i * 6 + 3, (short) (i * 4 + 1));
				this.indices.put(i * 6 + 4, (short) (i * 4 + 2));
				this.indices.put(i * 6 + 5, (short) (i * 4 + 3));
			}
		}
		this.vertices.put(vertices);
		this.colors.put(colors);
		this.texCoords.put(texCoords);
	}

	static {
		SpriteBatch.DEFAULT_CAPACITY = 500;
		SpriteBatch.MODE_PLAIN = 0;
		SpriteBatch.MODE_ALPHA = 1;
	}

}
