package app.render;

import android.graphics.Matrix;

import app.audio.GlCanvas;
import app.audio.ObjectList;
import app.audio.Rect2;
import app.audio.Sprite;
import glutil.BufferFactory;
import glutil.FloatArrayBuffer;

import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

import app2.AppHost;

public final class SpriteBatch2 extends AppHost {
	public static boolean batching;
	public static SpriteBatch2 instance = new SpriteBatch2();
	private ObjectList items = new ObjectList(2000);
	private SpriteBatch batchState = new SpriteBatch();
	private int count = 0;
	public static ShortBuffer indexBuffer = BufferFactory.newShortBuffer(6);
	static {
		for (int i = 0; i <= 0; i++) {
			indexBuffer.put(6 * i + 0, (short) (0 + 4
					* i));
			indexBuffer.put(6 * i + 1, (short) (1 + 4
					* i));
			indexBuffer.put(6 * i + 2, (short) (2 + 4
					* i));
			indexBuffer.put(6 * i + 3, (short) (1 + 4
					* i));
			indexBuffer.put(6 * i + 4, (short) (2 + 4
					* i));
			indexBuffer.put(6 * i + 5, (short) (3 + 4
					* i));
		}
	}

	public final void flush(GlCanvas canvas) {
		this.batchState.clear();
		for (int i = 0; i < count; i++) {
			SpriteRenderer item = (SpriteRenderer) items.getItem(i);
			boolean isFirst = i == 0;
			if (item.draw(batchState, isFirst)) {
				// the batch is full: draw it and retry this item in a fresh batch
				this.batchState.draw(canvas.gl2);
				this.batchState.clear();
				i--;
			} else {
				if (i == count - 1) {
					this.batchState.draw(canvas.gl2);
					this.batchState.clear();
				}
			}
		}

		for (int i = 0; i < count; i++) {
			SpriteRenderer item = (SpriteRenderer) items.getItem(i);
			item.reset();
		}
		count = 0;
	}

	public final void queueScaled(GL10 gl, Sprite sprite, float x, float y,
			float angle, boolean flip, float scaleX, float scaleY, int argb,
			Rect2 clipRect) {
		GlCanvas.depth -= 1.0f;
		sprite.ensureUploaded(gl);

		SpriteRenderer item = (SpriteRenderer) items.getItem(count);
		if (item == null) {
			item = new SpriteRenderer();
			items.setItemAt(count, item);
		}
		++count;
		if (count >= items.size()) {
			items.setSize(count * 2);
		}
		item.setup(sprite, x, y, angle, flip, scaleX, scaleY, argb, clipRect);
	}

	public final void queueRegion(GL10 gl, Sprite sprite, int subX, int subY,
			int subW, int subH, int dstX, int dstY, int dstW, int dstH,
			int argb, Rect2 clipRect) {
		GlCanvas.depth -= 1.0f;
		sprite.ensureUploaded(gl);

		SpriteRenderer item = (SpriteRenderer) items.getItem(count);
		if (item == null) {
			item = new SpriteRenderer();
			items.setItemAt(count, item);
		}
		++count;
		if (count >= items.size()) {
			items.setSize(count * 2);
		}
		item.setupCropped(sprite, subX, subY, subW, subH, dstX, dstY, dstW,
				dstH, argb, clipRect);
	}

	private static void rewindBuffers() {
		vertexBuffer.rewind();
		colorBuffer.rewind();
		uvBuffer.rewind();
		indexBuffer.position(0);
	}

	public static void drawScaled(GL10 gl, Sprite sprite, float x, float y,
			float angle, boolean mirror, float scaleX, float scaleY, int argb) {
		GlCanvas.depth -= 1.0f;
		float width = sprite.getWidth();
		float height = sprite.getHeight();
		sprite.ensureUploaded(gl);
		transform.reset();

		float sx = mirror ? (-scaleX) : scaleX;
		transform.postScale(sx, scaleY);
		transform.postRotate(angle);
		transform.postTranslate(x, y);

		srcTl[0] = -width / 2.0f;
		srcTl[1] = -height / 2.0f;

		srcTr[0] = width / 2.0f;
		srcTr[1] = -height / 2.0f;

		srcBl[0] = -width / 2.0f;
		srcBl[1] = height / 2.0f;

		srcBr[0] = width / 2.0f;
		srcBr[1] = height / 2.0f;

		transform.mapPoints(mappedTl, srcTl);
		transform.mapPoints(mappedTr, srcTr);
		transform.mapPoints(mappedBl, srcBl);
		transform.mapPoints(mappedBr, srcBr);

		// the blend mode depends on whether the colour is fully opaque
		int mode = (argb >>> 24) != 0xFF ? SpriteBatch.MODE_ALPHA
				: SpriteBatch.MODE_PLAIN;

		vertexData[0] = mappedTl[0];
		vertexData[1] = mappedTl[1];
		vertexData[2] = GlCanvas.depth;

		vertexData[3] = mappedTr[0];
		vertexData[4] = mappedTr[1];
		vertexData[5] = GlCanvas.depth;

		vertexData[6] = mappedBl[0];
		vertexData[7] = mappedBl[1];
		vertexData[8] = GlCanvas.depth;

		vertexData[9] = mappedBr[0];
		vertexData[10] = mappedBr[1];
		vertexData[11] = GlCanvas.depth;

		uvData[0] = sprite.getMinU();
		uvData[1] = sprite.getMinV();

		uvData[2] = sprite.getMaxU();
		uvData[3] = sprite.getMinV();

		uvData[4] = sprite.getMinU();
		uvData[5] = sprite.getMaxV();

		uvData[6] = sprite.getMaxU();
		uvData[7] = sprite.getMaxV();

		float red = (argb >> 16 & 255) / 255.0f;
		float green = (argb >> 8 & 255) / 255.0f;
		float blue = (argb & 255) / 255.0f;
		float alpha = (argb >> 24 & 255) / 255.0f;

		colorData[0] = red;
		colorData[1] = green;
		colorData[2] = blue;
		colorData[3] = alpha;

		colorData[4] = red;
		colorData[5] = green;
		colorData[6] = blue;
		colorData[7] = alpha;

		colorData[8] = red;
		colorData[9] = green;
		colorData[10] = blue;
		colorData[11] = alpha;

		colorData[12] = red;
		colorData[13] = green;
		colorData[14] = blue;
		colorData[15] = alpha;

		if (mode == SpriteBatch.MODE_ALPHA) {
			gl.glBlendFunc('\u0302', '\u0303');
		} else {
			gl.glBlendFunc('\u0001', '\u0303');
		}

		rewindBuffers();

		colorBuffer.put(colorData);
		uvBuffer.put(uvData);
		vertexBuffer.put(vertexData);

		rewindBuffers();
		gl.glBindTexture('\u0de1', sprite.getTextureId());
		gl.glTexCoordPointer(2, '\u1406', 0, uvBuffer.buffer);
		gl.glVertexPointer(3, '\u1406', 0, vertexBuffer.buffer);
		gl.glColorPointer(4, '\u1406', 0, colorBuffer.buffer);
		gl.glDrawArrays(5, 0, 4);
	}

	static Matrix transform = new Matrix();
	static float[] mappedTl = new float[] { 0.0f, 0.0f };
	static float[] mappedTr = new float[] { 0.0f, 0.0f };
	static float[] mappedBl = new float[] { 0.0f, 0.0f };
	static float[] mappedBr = new float[] { 0.0f, 0.0f };

	static float[] srcTl = new float[] { 0.0f, 0.0f };
	static float[] srcTr = new float[] { 0.0f, 0.0f };
	static float[] srcBl = new float[] { 0.0f, 0.0f };
	static float[] srcBr = new float[] { 0.0f, 0.0f };

	public static void drawRegion(GL10 gl, Sprite sprite, int subX, int subY,
			int subW, int subH, int dstX, int dstY, int dstW, int dstH,
			int argb) {
		GlCanvas.depth -= 1.0f;
		sprite.ensureUploaded(gl);
		transform.reset();

		srcTl[0] = dstX;
		srcTl[1] = dstY;

		srcTr[0] = dstX + dstW;
		srcTr[1] = dstY;

		srcBl[0] = dstX;
		srcBl[1] = dstY + dstH;

		srcBr[0] = dstX + dstW;
		srcBr[1] = dstY + dstH;

		transform.mapPoints(mappedTl, srcTl);
		transform.mapPoints(mappedTr, srcTr);
		transform.mapPoints(mappedBl, srcBl);
		transform.mapPoints(mappedBr, srcBr);

		// the blend mode depends on whether the colour is fully opaque
		int mode = (argb >>> 24) != 0xFF ? SpriteBatch.MODE_ALPHA
				: SpriteBatch.MODE_PLAIN;

		vertexData[0] = mappedTl[0];
		vertexData[1] = mappedTl[1];
		vertexData[2] = GlCanvas.depth;

		vertexData[3] = mappedTr[0];
		vertexData[4] = mappedTr[1];
		vertexData[5] = GlCanvas.depth;

		vertexData[6] = mappedBl[0];
		vertexData[7] = mappedBl[1];
		vertexData[8] = GlCanvas.depth;

		vertexData[9] = mappedBr[0];
		vertexData[10] = mappedBr[1];
		vertexData[11] = GlCanvas.depth;

		Rect2 bounds = sprite.getBounds();
		int aw = sprite.getTextureWidth();
		int ah = sprite.getTextureHeight();

		uvData[0] = (bounds.left + subX) * 1.0f / aw;
		uvData[1] = (bounds.top + subY) * 1.0f / ah;

		uvData[2] = (bounds.left + subX + subW) * 1.0f / aw;
		uvData[3] = (bounds.top + subY) * 1.0f / ah;

		uvData[4] = (bounds.left + subX) * 1.0f / aw;
		uvData[5] = (bounds.top + subY + subH) * 1.0f / ah;

		uvData[6] = (bounds.left + subX + subW) * 1.0f / aw;
		uvData[7] = (bounds.top + subY + subH) * 1.0f / ah;

		float red = (argb >> 16 & 255) / 255.0f;
		float green = (argb >> 8 & 255) / 255.0f;
		float blue = (argb & 255) / 255.0f;
		float alpha = (argb >> 24 & 255) / 255.0f;

		colorData[0] = red;
		colorData[1] = green;
		colorData[2] = blue;
		colorData[3] = alpha;

		colorData[4] = red;
		colorData[5] = green;
		colorData[6] = blue;
		colorData[7] = alpha;

		colorData[8] = red;
		colorData[9] = green;
		colorData[10] = blue;
		colorData[11] = alpha;

		colorData[12] = red;
		colorData[13] = green;
		colorData[14] = blue;
		colorData[15] = alpha;

		if (mode == SpriteBatch.MODE_ALPHA) {
			gl.glBlendFunc('\u0302', '\u0303');
		} else {
			gl.glBlendFunc('\u0001', '\u0303');
		}

		rewindBuffers();
		colorBuffer.put(colorData);
		uvBuffer.put(uvData);
		vertexBuffer.put(vertexData);

		rewindBuffers();
		gl.glBindTexture('\u0de1', sprite.getTextureId());
		gl.glTexCoordPointer(2, '\u1406', 0, uvBuffer.buffer);
		gl.glVertexPointer(3, '\u1406', 0, vertexBuffer.buffer);
		gl.glColorPointer(4, '\u1406', 0, colorBuffer.buffer);
		gl.glDrawArrays(5, 0, 4);
	}

	public static float[] vertexData = new float[12];
	public static float[] uvData = new float[8];
	public static float[] colorData = new float[16];
	public static FloatArrayBuffer vertexBuffer = new FloatArrayBuffer(12);
	public static FloatArrayBuffer colorBuffer = new FloatArrayBuffer(16);
	public static FloatArrayBuffer uvBuffer = new FloatArrayBuffer(8);
}
