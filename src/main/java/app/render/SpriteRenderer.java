/*
 * Records one sprite draw request and later turns it into a quad appended to a SpriteBatch. setup
 * stores a centred sprite with position, rotation, flip, scale, colour and clip (type 0), while
 * setupCropped stores part of the sprite's texture placed on a fixed rectangle (type 1); both
 * capture GlCanvas.depth. draw fills the static vertices, texCoords and colors arrays and compares
 * texture, blend mode and clip with the previous sprite's state held in static fields. On a change
 * it records the new state and returns true without adding anything, so a repeated draw call for
 * the same sprite adds it.
 */
package app.render;

import android.graphics.Matrix;

import app.audio.GlCanvas;
import app.audio.Rect2;
import app.audio.Sprite;
import app2.Base;

public final class SpriteRenderer extends Base {

	/**
	 * Scratch objects shared by all instances and rewritten by every draw call; cornersA to
	 * cornersD hold the untransformed corners and the src/dst points their mapped positions.
	 */
	static Matrix matrix;
	static float[] srcPointsA;
	static float[] srcPointsB;
	static float[] dstPointsA;
	static float[] dstPointsB;
	static float[] cornersA;
	static float[] cornersB;
	static float[] cornersC;
	static float[] cornersD;
	public static float[] vertices;
	public static float[] texCoords;
	public static float[] colors;
	/**
	 * State of the last sprite seen by draw, added or not; lastTextureId starts at -1.
	 */
	static int lastTextureId;
	static int lastFilter;
	static Rect2 lastClip;

	Rect2 clip;
	Sprite sprite;
	float x;
	float y;
	float rotation;
	boolean flipped;
	float scaleX;
	float scaleY;
	int color;
	short cropX;
	short cropY;
	short cropWidth;
	short cropHeight;
	short left;
	short top;
	short frameWidth;
	short frameHeight;

	/**
	 * 0 for setup, 1 for setupCropped; draw picks its branch by this value.
	 */
	byte type;
	public float depth;

	{
		this.clip = new Rect2();
	}

	public final void reset() {
		this.sprite = null;
	}

	public final void setup(Sprite sprite, float x, float y, float rotation, boolean flipped, float scaleX,
			float scaleY, int color, Rect2 clip) {
		// Depth is read at setup time, so later changes to GlCanvas.depth do not move a sprite
		// already recorded.
		this.depth = GlCanvas.depth;
		this.type = 0;
		this.sprite = sprite;
		this.x = x;
		this.y = y;
		this.rotation = rotation;
		this.flipped = flipped;
		this.scaleX = scaleX;
		this.scaleY = scaleY;
		this.color = color;
		// The clip is copied field by field into this object's own Rect2, so later changes to the
		// caller's rectangle do not reach it.
		this.clip.left = clip.left;
		this.clip.top = clip.top;
		this.clip.width = clip.width;
		this.clip.height = clip.height;
	}

	public final void setupCropped(Sprite sprite, int cropX, int cropY, int cropWidth, int cropHeight, int left,
			int top, int frameWidth, int frameHeight, int color, Rect2 clip) {
		this.depth = GlCanvas.depth;
		this.type = 1;
		this.sprite = sprite;
		// Narrowed to short, so arguments outside -32768 to 32767 wrap.
		this.cropX = (short) cropX;
		this.cropY = (short) cropY;
		this.cropWidth = (short) cropWidth;
		this.cropHeight = (short) cropHeight;
		this.left = (short) left;
		this.top = (short) top;
		this.frameWidth = (short) frameWidth;
		this.frameHeight = (short) frameHeight;
		this.color = color;
		this.clip.left = clip.left;
		this.clip.top = clip.top;
		this.clip.width = clip.width;
		this.clip.height = clip.height;
	}

	/**
	 * True when the texture id, blend mode or any of the four clip fields differs from the
	 * recorded state.
	 */
	private static boolean isStateChanged(int textureId, int filter, Rect2 clip) {
		return (lastTextureId != textureId) ||
				(filter != lastFilter) ||
				(clip.left != lastClip.left) ||
				(clip.top != lastClip.top) ||
				(clip.width != lastClip.width) ||
				(clip.height != lastClip.height);
	}

	/**
	 * Adds this sprite to the batch. Returns true when the texture, filter or clip
	 * differs from the previous sprite and the batch must be flushed first.
	 */
	public final boolean draw(SpriteBatch spriteBatch, boolean first) {
		boolean state = false;
		int textureId;
		float colorR;
		float colorG;
		float colorB;
		float colorA;
		int filter;
		float imageWidth;
		float imageHeight;
		if (this.type == 0) {
			imageWidth = (float) this.sprite.getWidth();
			imageHeight = (float) this.sprite.getHeight();
			// Scaling runs first, then rotation about the origin, then translation to (x, y); with
			// corners centred on the origin the sprite scales and turns about its centre, and a
			// negative X scale mirrors it.
			matrix.reset();
			matrix.postScale(this.flipped ? -this.scaleX : this.scaleX, this.scaleY);
			matrix.postRotate(this.rotation);
			matrix.postTranslate(this.x, this.y);
			// A 32 by 16 image at (100, 50) with scale 1 and no rotation maps to (84, 42), (116,
			// 42), (84, 58) and (116, 58).
			cornersA[0] = (-imageWidth) / 2f;
			cornersA[1] = (-imageHeight) / 2f;
			cornersB[0] = imageWidth / 2f;
			cornersB[1] = (-imageHeight) / 2f;
			cornersC[0] = (-imageWidth) / 2f;
			cornersC[1] = imageHeight / 2f;
			cornersD[0] = imageWidth / 2f;
			cornersD[1] = imageHeight / 2f;
			matrix.mapPoints(srcPointsA, cornersA);
			matrix.mapPoints(srcPointsB, cornersB);
			matrix.mapPoints(dstPointsA, cornersC);
			matrix.mapPoints(dstPointsB, cornersD);
			textureId = this.sprite.getTextureId();
			// Channels come from an ARGB int; 0x80FF0000 gives R 1.0, G 0, B 0 and A about 0.502.
			colorR = (float) ((this.color >> 16 & 0xff)) / 255.0f;
			colorG = (float) ((this.color >> 8 & 0xff)) / 255.0f;
			colorB = (float) ((this.color & 0xff)) / 255.0f;
			colorA = (float) ((this.color >> 24 & 0xff)) / 255.0f;
			// fully opaque colors use the plain mode, others the alpha mode, as SpriteBatch2 draws them
			if ((this.color & ~0xffffff) == 0xff000000) {
				filter = SpriteBatch.MODE_PLAIN;
			} else {
				filter = SpriteBatch.MODE_ALPHA;
			}
			// Corners go in the order the index buffer expects: (left, top), (right, top), (left,
			// bottom), (right, bottom), each with the recorded depth as z.
			vertices[0] = srcPointsA[0];
			vertices[1] = srcPointsA[1];
			vertices[2] = this.depth;
			vertices[3] = srcPointsB[0];
			vertices[4] = srcPointsB[1];
			vertices[5] = this.depth;
			vertices[6] = dstPointsA[0];
			vertices[7] = dstPointsA[1];
			vertices[8] = this.depth;
			vertices[9] = dstPointsB[0];
			vertices[10] = dstPointsB[1];
			vertices[11] = this.depth;
			texCoords[0] = this.sprite.getMinU();
			texCoords[1] = this.sprite.getMinV();
			texCoords[2] = this.sprite.getMaxU();
			texCoords[3] = this.sprite.getMinV();
			texCoords[4] = this.sprite.getMinU();
			texCoords[5] = this.sprite.getMaxV();
			texCoords[6] = this.sprite.getMaxU();
			texCoords[7] = this.sprite.getMaxV();
			colors[0] = colorR;
			colors[1] = colorG;
			colors[2] = colorB;
			colors[3] = colorA;
			colors[4] = colorR;
			colors[5] = colorG;
			colors[6] = colorB;
			colors[7] = colorA;
			colors[8] = colorR;
			colors[9] = colorG;
			colors[10] = colorB;
			colors[11] = colorA;
			colors[12] = colorR;
			colors[13] = colorG;
			colors[14] = colorB;
			colors[15] = colorA;
			// For the first sprite its state becomes the reference and the change test is skipped,
			// so it is always added.
			if (first) {
				lastTextureId = textureId;
				lastFilter = filter;
				lastClip.left = this.clip.left;
				lastClip.top = this.clip.top;
				lastClip.width = this.clip.width;
				lastClip.height = this.clip.height;
			}
			// A changed state is recorded but the quad is not added, keeping one texture, blend
			// mode and clip per batch; the next call with this sprite finds no change and adds it.
			if (!first && isStateChanged(textureId, filter, this.clip)) {
				lastTextureId = textureId;
				lastFilter = filter;
				lastClip.left = this.clip.left;
				lastClip.top = this.clip.top;
				lastClip.width = this.clip.width;
				lastClip.height = this.clip.height;
				state = true;
			} else {
				// Each added sprite sets the batch's texture, blend mode and clip to its own,
				// which match the recorded state.
				spriteBatch.textureId = textureId;
				spriteBatch.blendMode = filter;
				spriteBatch.add(vertices, colors, texCoords);
				spriteBatch.dirty = true;
				spriteBatch.clip.left = this.clip.left;
				spriteBatch.clip.top = this.clip.top;
				spriteBatch.clip.width = this.clip.width;
				spriteBatch.clip.height = this.clip.height;
			}
		} else {
			// The reset matrix is identity, so the mapped points equal the corners: a quad from
			// (left, top) to (left + frameWidth, top + frameHeight).
			matrix.reset();
			cornersA[0] = (float) this.left;
			cornersA[1] = (float) this.top;
			cornersB[0] = (float) (this.left + this.frameWidth);
			cornersB[1] = (float) this.top;
			cornersC[0] = (float) this.left;
			cornersC[1] = (float) (this.top + this.frameHeight);
			cornersD[0] = (float) (this.left + this.frameWidth);
			cornersD[1] = cornersC[1];
			matrix.mapPoints(srcPointsA, cornersA);
			matrix.mapPoints(srcPointsB, cornersB);
			matrix.mapPoints(dstPointsA, cornersC);
			matrix.mapPoints(dstPointsB, cornersD);
			textureId = this.sprite.getTextureId();
			colorR = (float) ((this.color >> 16 & 0xff)) / 255.0f;
			colorG = (float) ((this.color >> 8 & 0xff)) / 255.0f;
			colorB = (float) ((this.color & 0xff)) / 255.0f;
			colorA = (float) ((this.color >> 24 & 0xff)) / 255.0f;
			if ((this.color & ~0xffffff) == 0xff000000) {
				filter = SpriteBatch.MODE_PLAIN;
			} else {
				filter = SpriteBatch.MODE_ALPHA;
			}
			vertices[0] = srcPointsA[0];
			vertices[1] = srcPointsA[1];
			vertices[2] = this.depth;
			vertices[3] = srcPointsB[0];
			vertices[4] = srcPointsB[1];
			vertices[5] = this.depth;
			vertices[6] = dstPointsA[0];
			vertices[7] = dstPointsA[1];
			vertices[8] = this.depth;
			vertices[9] = dstPointsB[0];
			vertices[10] = dstPointsB[1];
			vertices[11] = this.depth;
			Rect2 bounds = this.sprite.getBounds();
			int textureWidth = this.sprite.getTextureWidth();
			int textureHeight = this.sprite.getTextureHeight();
			// U and V cover the crop rectangle offset by the sprite's bounds in its texture;
			// bounds.left 128, cropX 16, cropWidth 32 and width 512 give U from 0.28125 to
			// 0.34375.
			texCoords[0] = (1.0f * ((float) (bounds.left + this.cropX)) / ((float) textureWidth));
			texCoords[1] = (1.0f * ((float) (bounds.top + this.cropY)) / ((float) textureHeight));
			texCoords[2] = (1.0f * ((float) (bounds.left + this.cropX + this.cropWidth)) / ((float) textureWidth));
			texCoords[3] = (1.0f * ((float) (bounds.top + this.cropY)) / ((float) textureHeight));
			texCoords[4] = (1.0f * ((float) (bounds.left + this.cropX)) / ((float) textureWidth));
			texCoords[5] = (1.0f * ((float) (bounds.top + this.cropY + this.cropHeight)) / ((float) textureHeight));
			texCoords[6] = (1.0f * ((float) (bounds.left + this.cropX + this.cropWidth)) / ((float) textureWidth));
			texCoords[7] = (1.0f * ((float) (bounds.top + this.cropY + this.cropHeight)) / ((float) textureHeight));
			colors[0] = colorR;
			colors[1] = colorG;
			colors[2] = colorB;
			colors[3] = colorA;
			colors[4] = colorR;
			colors[5] = colorG;
			colors[6] = colorB;
			colors[7] = colorA;
			colors[8] = colorR;
			colors[9] = colorG;
			colors[10] = colorB;
			colors[11] = colorA;
			colors[12] = colorR;
			colors[13] = colorG;
			colors[14] = colorB;
			colors[15] = colorA;
			if (first) {
				lastTextureId = textureId;
				lastFilter = filter;
				lastClip.left = this.clip.left;
				lastClip.top = this.clip.top;
				lastClip.width = this.clip.width;
				lastClip.height = this.clip.height;
			}
			if (!first && isStateChanged(textureId, filter, this.clip)) {
				lastTextureId = textureId;
				lastFilter = filter;
				lastClip.left = this.clip.left;
				lastClip.top = this.clip.top;
				lastClip.width = this.clip.width;
				lastClip.height = this.clip.height;
				state = true;
			} else {
				spriteBatch.textureId = textureId;
				spriteBatch.blendMode = filter;
				spriteBatch.add(vertices, colors, texCoords);
				spriteBatch.dirty = true;
				spriteBatch.clip.left = this.clip.left;
				spriteBatch.clip.top = this.clip.top;
				spriteBatch.clip.width = this.clip.width;
				spriteBatch.clip.height = this.clip.height;
			}
		}
		return state;
	}

	static {
		// Sizes match one SpriteBatch quad: 12 vertex, 8 texture and 16 colour floats.
		vertices = new float[12];
		SpriteRenderer.texCoords = new float[8];
		SpriteRenderer.colors = new float[16];
		SpriteRenderer.matrix = new Matrix();
		SpriteRenderer.srcPointsA = new float[]{0.0f, 0.0f};
		SpriteRenderer.srcPointsB = new float[]{0.0f, 0.0f};
		SpriteRenderer.dstPointsA = new float[]{0.0f, 0.0f};
		SpriteRenderer.dstPointsB = new float[]{0.0f, 0.0f};
		SpriteRenderer.cornersA = new float[]{0.0f, 0.0f};
		SpriteRenderer.cornersB = new float[]{0.0f, 0.0f};
		SpriteRenderer.cornersC = new float[]{0.0f, 0.0f};
		SpriteRenderer.cornersD = new float[]{0.0f, 0.0f};
		SpriteRenderer.lastTextureId = -1;
		SpriteRenderer.lastFilter = 0;
		SpriteRenderer.lastClip = new Rect2();
	}

}
