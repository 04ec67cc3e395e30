/*
 * Represents an image that is decoded from bytes, read from a download stream, or linked to a
 * frame of another image's texture. A linkType of 1 routes size, bounds, texture coordinates and
 * texture id through the parent frame and its owning image; otherwise they come from the sprite's
 * own TextureData. Pixel sizes are divided by density to give logical sizes. On the download path,
 * readFrom fills the texture, optionally saves it to a cache file, records the size and notifies
 * the callback, after which isDone reports loaded.
 */
package app.audio;

import java.io.InputStream;

import javax.microedition.khronos.opengles.GL10;

import app.download.DownloadRequest;
import app.download.ReadyListener;
import app.render.SpriteFrame;
import app.resource.ResourceEntry;
import core.TextureData;

public final class Sprite extends DownloadRequest {
   public TextureData texture = null;
   public int frameIndex = 0;
   /**
    * Fallback size reported when neither a link nor a texture is present; readFrom stores the
    * decoded size here, truncated to short.
    */
   private short texWidth = 1;
   private short texHeight = 1;
   /**
    * The value 1 means this sprite draws a frame of parent.image; any other value uses its own
    * texture.
    */
   public int linkType = 0;
   public SpriteFrame parent;
   public boolean flipped = false;
   /**
    * Divisor from texture pixels to logical pixels, e.g. a 64-pixel frame at density 2 reports 32.
    */
   public int density = 1;
   public ReadyListener callback;
   public boolean loaded;

   public static int redOf(int color) {
      return color >> 16 & 255;
   }

   public static Sprite fromFrame(MString path) {
      ResourceEntry entry = new ResourceEntry();
      entry.loadFile(path);
      // The path also becomes cacheFile, so a later readFrom with caching enabled saves back to
      // the same file.
      Sprite sprite = fromBytes(entry.data, entry.scale);
      sprite.cacheFile = path;
      return sprite;
   }

   public static Sprite fromBytes(byte[] data, float density) {
      Sprite sprite = new Sprite();
      // The float scale is truncated, e.g. 1.5 becomes 1.
      sprite.density = (int)density;
      sprite.texture = TextureData.fromBytes(data);
      sprite.loaded = true;
      return sprite;
   }

   public static int blueOf(int color) {
      return color & 255;
   }

   @Override
   public final Object getResult() {
      return this.texture;
   }

   @Override
   public final void readFrom(InputStream stream) {
      ResourceEntry entry = new ResourceEntry();
      entry.readFrom(stream);
      this.texture = fromBytes(entry.data, entry.scale).texture;
      if(this.cacheEnabled) {
         if(this.cacheFile != null) {
            entry.saveFile(this.cacheFile);
         } else {
            entry.saveFile(new MString(this.url));
         }
      }

      int width = this.texture.getWidth();
      int height = this.texture.getHeight();
      this.texWidth = (short)width;
      this.texHeight = (short)height;
      // The callback runs before loaded is set, so inside onReady isDone still returns the
      // previous value.
      if(this.callback != null) {
         this.callback.onReady();
      }

      this.loaded = true;
      this.linkType = 0;
   }

   @Override
   public final void copyFrom(Object payload) {
      this.texture = (TextureData)payload;
   }

   public final boolean ensureUploaded(GL10 gl) {
      // follow linked frames to the sprite that owns the texture
      Sprite source;
      for(source = this; source.linkType == 1; source = source.parent.image) {
         ;
      }

      boolean uploaded;
      // Returns false when there is no texture or bitmap to upload.
      if(source.texture != null && source.texture.bitmapTexture != null) {
         uploaded = source.texture.bitmapTexture.upload(gl);
      } else {
         uploaded = false;
      }

      return uploaded;
   }

   @Override
   public final boolean isDone() {
      return this.loaded;
   }

   public final int getWidth() {
      int width;
      if(this.linkType == 1) {
         width = this.parent.rect.width / this.density;
      } else if(this.texture != null) {
         width = this.texture.getWidth() / this.density;
      } else {
         width = this.texWidth;
      }

      return width;
   }

   public final int getHeight() {
      int height;
      if(this.linkType == 1) {
         height = this.parent.rect.height / this.density;
      } else if(this.texture != null) {
         height = this.texture.getHeight() / this.density;
      } else {
         height = this.texHeight;
      }

      return height;
   }

   public final Rect2 getBounds() {
      Rect2 bounds;
      if(this.linkType == 1) {
         bounds = new Rect2(this.parent.rect.left / this.density, this.parent.rect.top / this.density, this.parent.rect.width / this.density, this.parent.rect.height / this.density);
      } else {
         bounds = new Rect2(0, 0, this.getWidth(), this.getHeight());
      }

      return bounds;
   }

   public final int getTextureWidth() {
      int textureWidth;
      if(this.linkType == 1) {
         textureWidth = this.parent.size.width / this.density;
      } else {
         // The unlinked branch returns the uploaded texture's size as it is, without the density
         // division used for linked frames.
         textureWidth = this.texture.bitmapTexture.textureWidth;
      }

      return textureWidth;
   }

   public final int getTextureHeight() {
      int textureHeight;
      if(this.linkType == 1) {
         textureHeight = this.parent.size.height / this.density;
      } else {
         textureHeight = this.texture.bitmapTexture.textureHeight;
      }

      return textureHeight;
   }

   public final float getMinU() {
      return this.linkType == 1?this.parent.uMin:0.0F;
   }

   public final float getMinV() {
      return this.linkType == 1?this.parent.vMin:0.0F;
   }

   public final float getMaxU() {
      // Unlinked sprites span texture coordinates from 0 to the bitmap texture's maxU and maxV.
      return this.linkType == 1?this.parent.uMax:this.texture.bitmapTexture.maxU;
   }

   public final float getMaxV() {
      return this.linkType == 1?this.parent.vMax:this.texture.bitmapTexture.maxV;
   }

   public final int getTextureId() {
      return this.linkType == 1?this.parent.image.texture.bitmapTexture.textureId:this.texture.bitmapTexture.textureId;
   }
}
