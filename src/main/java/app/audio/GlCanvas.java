/*
 * Draws 2D primitives, text and sprites through OpenGL ES. Each call becomes a centred, scaled and
 * rotated sprite draw, which SpriteBatch2 either queues with the current clip rectangle or draws
 * at once, depending on its batching flag. Solid fills reuse one lazily built 1x1 white sprite,
 * scaled to the rectangle and tinted with the colour. Bitmap-font strings are laid out glyph by
 * glyph in eight orientations, while system-font text is turned into sprites by TextSprite at the
 * shared static text size. A clip rectangle and a stack of saved copies let callers narrow drawing
 * to a region and restore it later, with pushClip and popClip called in pairs.
 */
package app.audio;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import app.render.SpriteBatch2;
import app.render.TextSprite;
import app2.AppHost;
import core.Config;
import core.TextureData;
import gles.BitmapTexture;

import javax.microedition.khronos.opengles.GL10;

public final class GlCanvas extends AppHost {
   /**
    * Saved copies of clipRect, pushed by pushClip and restored last-in first-out by popClip.
    */
   public ObjectList clipStack;
   /**
    * Current clip in logical coordinates; it is passed only to batched draws and is changed in
    * place by clipTo and setClipRect.
    */
   private Rect2 clipRect;
   /**
    * GL context handed to every SpriteBatch2 call and to sprite uploads.
    */
   public GL10 gl2;
   public static boolean smoothing = true;
   /**
    * Shared by every instance: measureText, drawText, getLineHeight and the styled-text box all
    * read it.
    */
   static int textSize;
   /**
    * A 1x1 white sprite built on the first fillRect and shared by all canvases afterwards.
    */
   private static Sprite whiteSprite;
   public static float depth = 1.0F;
   /**
    * Used only for measuring text widths; measureText resets its size on each call.
    */
   public static Paint textPaint;

   /**
    * Extracts the top byte of an ARGB colour, e.g. 0x80FF0000 gives 128; the mask removes the sign
    * extension left by the shift.
    */
   public static final int alphaOf(int color) {
      return color >> 24 & 255;
   }

   /**
    * Replaces the alpha byte and keeps the low 24 RGB bits, e.g. withAlpha(0xFF336699, 0x40) gives
    * 0x40336699.
    */
   public static final int withAlpha(int color, int alpha) {
      return alpha << 24 & -16777216 | color & 16777215;
   }

   public static final int argbOf(int alpha, int red, int green, int blue) {
      // Packs the channels into ARGB; each one is masked to 8 bits, so out-of-range values wrap
      // rather than clamp, e.g. red 256 contributes 0.
      return alpha << 24 & -16777216 | blue & 255 | green << 8 & '\uff00' | red << 16 & 16711680;
   }

   public static final int measureText(MString text) {
      return measureText(text.value);
   }

   // Draws one glyph sprite per character and returns the end position along the drawing axis.
   private int drawSpriteSequence(ObjectList sprites, char firstChar, int spacing, MString text, int x, int y, int scaleX, int scaleY, int orientation, int tint) {
      // The step between glyph origins is one glyph width plus spacing, scaled by scaleX where
      // 10000 means 1.0, e.g. width 8 and spacing 2 at 10000 give 10. Orientations 0-3 step along
      // x (2 and 3 backwards) and 4-7 along y (6 and 7 backwards). Every character advances by the
      // first sprite's width.
      int stepX = 0;
      int stepY = 0;
      Sprite first = (Sprite)sprites.getItem(0);
      switch(orientation) {
      case 0:
         stepX = (first.getWidth() + spacing) * scaleX / 10000;
         break;
      case 1:
         stepX = (first.getWidth() + spacing) * scaleX / 10000;
         break;
      case 2:
         stepX = -(first.getWidth() + spacing) * scaleX / 10000;
         break;
      case 3:
         stepX = -(first.getWidth() + spacing) * scaleX / 10000;
         break;
      case 4:
         stepY = (first.getWidth() + spacing) * scaleX / 10000;
         break;
      case 5:
         stepY = (first.getWidth() + spacing) * scaleX / 10000;
         break;
      case 6:
         stepY = -(first.getWidth() + spacing) * scaleX / 10000;
         break;
      case 7:
         stepY = -(first.getWidth() + spacing) * scaleX / 10000;
      }

      for(int i = 0; i < text.length(); ++i) {
         // Glyph index is the character's offset from firstChar; a character below firstChar or
         // past the list end has no sprite and leaves its step blank.
         if(text.charAt(i) < firstChar || text.charAt(i) - firstChar >= sprites.size()) {
            x += stepX;
            y += stepY;
            continue;
         }
         Sprite glyph = (Sprite)sprites.getItem(text.charAt(i) - firstChar);
         // drawSpriteFixed expects a centre, so the pen position is offset by half the scaled
         // glyph size (20000 is 2 x 10000) toward the drawing direction; cases 4-7 swap width and
         // height because the glyph is turned 90 or 270 degrees.
         switch(orientation) {
         case 0:
            this.drawSpriteFixed(glyph, x + glyph.getWidth() * scaleX / 20000, y + glyph.getHeight() * scaleY / 20000, 0, false, scaleX, scaleY, tint);
            break;
         case 1:
            this.drawSpriteFixed(glyph, x + glyph.getWidth() * scaleX / 20000, y - glyph.getHeight() * scaleY / 20000, 1800000, true, scaleX, scaleY, tint);
            break;
         case 2:
            this.drawSpriteFixed(glyph, x - glyph.getWidth() * scaleX / 20000, y + glyph.getHeight() * scaleY / 20000, 0, true, scaleX, scaleY, tint);
            break;
         case 3:
            this.drawSpriteFixed(glyph, x - glyph.getWidth() * scaleX / 20000, y - glyph.getHeight() * scaleY / 20000, 1800000, false, scaleX, scaleY, tint);
            break;
         case 4:
            this.drawSpriteFixed(glyph, x + glyph.getHeight() * scaleY / 20000, y + glyph.getWidth() * scaleX / 20000, 2700000, true, scaleX, scaleY, tint);
            break;
         case 5:
            this.drawSpriteFixed(glyph, x - glyph.getHeight() * scaleY / 20000, y + glyph.getWidth() * scaleX / 20000, 900000, false, scaleX, scaleY, tint);
            break;
         case 6:
            this.drawSpriteFixed(glyph, x + glyph.getHeight() * scaleY / 20000, y - glyph.getWidth() * scaleX / 20000, 2700000, false, scaleX, scaleY, tint);
            break;
         case 7:
            this.drawSpriteFixed(glyph, x - glyph.getHeight() * scaleY / 20000, y - glyph.getWidth() * scaleX / 20000, 900000, true, scaleX, scaleY, tint);
         }

         x += stepX;
         y += stepY;
      }

      // Returns the pen position after the last glyph on the axis being advanced, so a caller can
      // continue a run from there.
      return orientation >= 4 ? y : x;
   }

   public static final int measureText(String text) {
      // Screens at least 1920 pixels wide measure at textSize + 1; the paint keeps that size until
      // the next call.
      if(ScreenSize.width >= 1920) {
         textPaint.setTextSize((float)(textSize + 1));
      } else {
         textPaint.setTextSize((float)textSize);
      }

      return (int)textPaint.measureText(text);
   }

   private void drawText(String text, int x, int y, int color) {
      // Blank or whitespace-only strings draw nothing, so no text sprite is requested for them.
      if(text.trim().length() > 0) {
         // The sprite TextSprite supplies for this string, colour and size is drawn unrotated,
         // with x, y as its top-left corner.
         this.drawRotated(TextSprite.getTextSprite(text, color, textSize).sprite, x, y, 0);
      }

   }

   public static int getTextSize() {
      return textSize;
   }

   // Multiplies both colours channel by channel; -1 stands for plain white.
   public static final int blendColor(int tint, int color) {
      // With both colours set, each channel becomes the product divided by 255, e.g. alpha 128
      // with 255 gives 128, and red 255 with 100 gives 100. A -1 tint returns color unchanged, and
      // a -1 color returns the tint.
      if(tint != -1) {
         if(color == -1) {
            color = tint;
         } else {
            color = (tint >> 24 & 255) * (color >> 24 & 255) / 255 << 24 & -16777216 | (tint >> 0 & 255) * (color >> 0 & 255) / 255 & 255 | (tint >> 8 & 255) * (color >> 8 & 255) / 255 << 8 & '\uff00' | (tint >> 16 & 255) * (color >> 16 & 255) / 255 << 16 & 16711680;
         }
      }

      return color;
   }

   public static final void setTextSize(int size) {
      // The negative presets -1, -2 and -3 map to 12, 16 and 20; zero and any other negative value
      // are stored as given.
      if(size <= 0) {
         switch(size) {
         case -3:
            size = 20;
            break;
         case -2:
            size = 16;
            break;
         case -1:
            size = 12;
         }
      }

      textSize = size;
   }

   private void drawRegionCell(Sprite sprite, int srcX, int srcY, int srcWidth, int srcHeight, int dstX, int dstY, int dstWidth, int dstHeight, int tint) {
      // Batched draws carry the clip rectangle; the immediate path receives no clip from here.
      if(SpriteBatch2.batching) {
         SpriteBatch2.instance.queueRegion(this.gl2, sprite, srcX, srcY, srcWidth, srcHeight, dstX, dstY, dstWidth, dstHeight, tint, this.clipRect);
      } else {
         SpriteBatch2.drawRegion(this.gl2, sprite, srcX, srcY, srcWidth, srcHeight, dstX, dstY, dstWidth, dstHeight, tint);
      }

   }

   public static int getLineHeight() {
      // Adds two pixels of leading to the text size, e.g. size 16 gives 18.
      return textSize + 2;
   }

   public final int drawSequence(ObjectList sprites, char firstChar, int spacing, MString text, int x, int y, int areaWidth, int areaHeight, int anchor, int orientation, int scaleX, int scaleY, int tint) {
      // Only the width and height of the IntRange are used, as the measured block size for
      // alignment.
      IntRange size = new IntRange();
      Sprite first = (Sprite)sprites.getItem(0);
      if(orientation < 4) {
         // For horizontal text width is the run length and height the glyph height; for vertical text
         // they swap. The trailing spacing is subtracted once, e.g. 3 glyphs of width 8 with
         // spacing 2 give 30 - 2 = 28.
         size.width = (first.getWidth() + spacing) * scaleX / 10000 * text.length() - spacing * scaleX / 10000;
         size.height = first.getHeight() * scaleY / 10000;
      } else {
         size.height = (first.getWidth() + spacing) * scaleX / 10000 * text.length() - spacing * scaleX / 10000;
         size.width = first.getHeight() * scaleY / 10000;
      }

      // Anchor flags shift the start inside the area using the horizontal extent in width and the
      // vertical one in height.
      x = MathUtil.alignX(size.width, x, areaWidth, anchor);
      y = MathUtil.alignY(size.height, y, areaHeight, anchor);
      // Cases that are flipped or run backwards start from the far edge of the measured block,
      // e.g. case 2 begins at x + width and steps left. An orientation outside 0-7 draws nothing
      // and returns 0.
      switch(orientation) {
      case 0:
         x = this.drawSpriteSequence(sprites, firstChar, spacing, text, x, y, scaleX, scaleY, orientation, tint);
         break;
      case 1:
         x = this.drawSpriteSequence(sprites, firstChar, spacing, text, x, y + size.height, scaleX, scaleY, orientation, tint);
         break;
      case 2:
         x = this.drawSpriteSequence(sprites, firstChar, spacing, text, x + size.width, y, scaleX, scaleY, orientation, tint);
         break;
      case 3:
         x = this.drawSpriteSequence(sprites, firstChar, spacing, text, x + size.width, y + size.height, scaleX, scaleY, orientation, tint);
         break;
      case 4:
         x = this.drawSpriteSequence(sprites, firstChar, spacing, text, x, y, scaleX, scaleY, orientation, tint);
         break;
      case 5:
         x = this.drawSpriteSequence(sprites, firstChar, spacing, text, x + size.width, y, scaleX, scaleY, orientation, tint);
         break;
      case 6:
         x = this.drawSpriteSequence(sprites, firstChar, spacing, text, x, y + size.height, scaleX, scaleY, orientation, tint);
         break;
      case 7:
         x = this.drawSpriteSequence(sprites, firstChar, spacing, text, x + size.width, y + size.height, scaleX, scaleY, orientation, tint);
         break;
      default:
         x = 0;
      }

      return x;
   }

   public final void clearScreen() {
      // Covers the logical screen with opaque black; the fill goes through drawSprite, so a
      // narrower clip still applies when batching.
      this.fillRect(0, 0, ScreenSize.getLogicalWidth(), ScreenSize.getLogicalHeight(), -16777216);
   }

   public final void fillRectAlpha(int x, int y, int width, int height, int color) {
      // ORing in 0xFF000000 forces the alpha byte to 255, so whatever alpha the caller passes is
      // replaced by full opacity.
      this.fillRect(x, y, width, height, color | -16777216);
   }

   public final void drawFrame(int x, int y, int width, int height, int thickness, int color) {
      // The four strips form a pinwheel, so no pixel is filled twice, e.g. a 10x10 frame of
      // thickness 1 draws strips of 9x1, 1x9, 9x1 and 1x9.
      this.fillRect(x, y, width - thickness, thickness, color);
      this.fillRect(x + width - thickness, y, thickness, height - thickness, color);
      this.fillRect(x + thickness, y + height - thickness, width - thickness, thickness, color);
      this.fillRect(x, y + thickness, thickness, height - thickness, color);
   }

   public final void drawLabel(MString text, int color, int outlineColor, int x, int y, int areaWidth, int areaHeight, int flags, int anchor) {
      // Alignment uses the measured string width as width and textSize as height, so the anchor
      // places the label inside the area before the outline and box are drawn.
      x = MathUtil.alignX(measureText(text.value), x, areaWidth, anchor);
      y = MathUtil.alignY(textSize, y, areaHeight, anchor);
      this.drawStyledText(text.value, x, y, color, outlineColor, flags);
   }

   public final void drawSprite(Sprite sprite, float x, float y, float rotation, boolean mirror, float scaleX, float scaleY, int tint) {
      // The coordinates are the sprite's centre; batched draws are queued with the current clip,
      // and others go straight to GL.
      if(SpriteBatch2.batching) {
         SpriteBatch2.instance.queueScaled(this.gl2, sprite, x, y, rotation, mirror, scaleX, scaleY, tint, this.clipRect);
      } else {
         SpriteBatch2.drawScaled(this.gl2, sprite, x, y, rotation, mirror, scaleX, scaleY, tint);
      }

   }

   public final void drawRotated(Sprite sprite, int x, int y, int orientation) {
      float rotation = 0.0F;
      boolean mirror = false;
      // Uses the same orientation table as drawOriented, but in degrees, and takes x, y as the
      // top-left corner, which is converted to the centre below.
      switch(orientation) {
      case 1:
         rotation = 180.0F;
         mirror = true;
         break;
      case 2:
         mirror = true;
         break;
      case 3:
         rotation = 180.0F;
         break;
      case 4:
         rotation = 270.0F;
         mirror = true;
         break;
      case 5:
         rotation = 90.0F;
         break;
      case 6:
         rotation = 270.0F;
         break;
      case 7:
         rotation = 90.0F;
         mirror = true;
      }

      float left = (float)x;
      float centerX = (float)sprite.getWidth() / 2.0F + left;
      float centerY = (float)y;
      centerY += (float)sprite.getHeight() / 2.0F;
      int tint;
      // The tint comes from the texture data, through the owning image for a linked sprite, not
      // from a parameter.
      if(sprite.linkType == 1) {
         tint = sprite.parent.image.texture.tint;
      } else {
         tint = sprite.texture.tint;
      }

      this.drawSprite(sprite, centerX, centerY, rotation, mirror, 1.0F, 1.0F, tint);
   }

   // Orientations 0-7 combine a rotation in steps of 90 degrees with mirroring.
   public final void drawOriented(Sprite sprite, int x, int y, int orientation, int scaleX, int scaleY, int tint) {
      switch(orientation) {
      case 0:
         this.drawSpriteFixed(sprite, x, y, 0, false, scaleX, scaleY, tint);
         break;
      case 1:
         this.drawSpriteFixed(sprite, x, y, 1800000, true, scaleX, scaleY, tint);
         break;
      case 2:
         this.drawSpriteFixed(sprite, x, y, 0, true, scaleX, scaleY, tint);
         break;
      case 3:
         this.drawSpriteFixed(sprite, x, y, 1800000, false, scaleX, scaleY, tint);
         break;
      case 4:
         this.drawSpriteFixed(sprite, x, y, 2700000, true, scaleX, scaleY, tint);
         break;
      case 5:
         this.drawSpriteFixed(sprite, x, y, 900000, false, scaleX, scaleY, tint);
         break;
      case 6:
         this.drawSpriteFixed(sprite, x, y, 2700000, false, scaleX, scaleY, tint);
         break;
      case 7:
         this.drawSpriteFixed(sprite, x, y, 900000, true, scaleX, scaleY, tint);
      }

   }

   public final void drawNineSlice(Sprite sprite, int left, int top, int centerWidth, int centerHeight, int x, int y, int width, int height, int tint) {
      // The source is cut into a 3x3 grid by left, top, centerWidth and centerHeight, and the
      // right and bottom strips take what remains. Corners keep their size, edges stretch along
      // one axis and the centre along both. E.g. a 30x30 sprite with left 10, top 10 and a 10x10
      // centre, drawn at 0,0 into 100x50, puts the centre at (10,10) sized 80x30 and the
      // bottom-right corner at (90,40) sized 10x10.
      int spriteWidth = sprite.getWidth();
      int spriteHeight = sprite.getHeight();
      int bottomY = top + centerHeight;
      int bottomHeight = spriteHeight - bottomY;
      int dstBottomY = y + height - bottomHeight;
      int rightX = left + centerWidth;
      int rightWidth = spriteWidth - rightX;
      int dstRightX = x + width - rightWidth;
      this.drawRegionCell(sprite, left, top, centerWidth, centerHeight, x + left, y + top, width - left - rightWidth, height - top - bottomHeight, tint);
      this.drawRegionCell(sprite, 0, top, left, centerHeight, x, y + top, left, height - top - bottomHeight, tint);
      this.drawRegionCell(sprite, rightX, top, rightWidth, centerHeight, dstRightX, y + top, rightWidth, height - top - bottomHeight, tint);
      this.drawRegionCell(sprite, left, bottomY, centerWidth, bottomHeight, x + left, dstBottomY, width - left - rightWidth, bottomHeight, tint);
      this.drawRegionCell(sprite, left, 0, centerWidth, top, x + left, y, width - left - rightWidth, top, tint);
      this.drawRegionCell(sprite, 0, 0, left, top, x, y, left, top, tint);
      this.drawRegionCell(sprite, rightX, 0, rightWidth, top, dstRightX, y, rightWidth, top, tint);
      this.drawRegionCell(sprite, 0, bottomY, left, bottomHeight, x, dstBottomY, left, bottomHeight, tint);
      this.drawRegionCell(sprite, rightX, bottomY, rightWidth, bottomHeight, dstRightX, dstBottomY, rightWidth, bottomHeight, tint);
   }

   // Fills the rectangle with the sprite, stretching along the flagged axes and tiling along the others.
   public final void drawInRect(Sprite sprite, int x, int y, int width, int height, int orientation, boolean stretchX, boolean stretchY, int tint) {
      // The upload comes first so the sprite has a texture before drawing. Nothing is drawn if the
      // sprite is not loaded or reports zero width, which also guards the width divisions below.
      sprite.ensureUploaded(this.gl2);
      if(sprite.loaded && sprite.getWidth() != 0) {
         if(stretchX && stretchY) {
            int scaleX;
            int scaleY;
            if(orientation < 4) {
               // The scale makes the sprite fill the rectangle exactly, e.g. width 200 over a
               // 50-wide sprite gives 40000 (4.0); rotated orientations swap which side maps to
               // width.
               scaleX = width * 10000 / sprite.getWidth();
               scaleY = height * 10000 / sprite.getHeight();
            } else {
               scaleX = height * 10000 / sprite.getWidth();
               scaleY = width * 10000 / sprite.getHeight();
            }

            this.drawOriented(sprite, x + width / 2, y + height / 2, orientation, scaleX, scaleY, tint);
         } else {
            // Tiles can overrun the rectangle, so drawing is clipped to it and the previous clip
            // is restored afterwards.
            this.pushClip();
            this.clipTo(x, y, width, height);
            if(stretchX) {
               if(orientation < 4) {
                  int scaleX = width * 10000 / sprite.getWidth();
                  int tileSize = sprite.getHeight();
                  // Ceiling division, e.g. height 50 with 16-pixel tiles gives 4 tiles; the clip
                  // cuts off the part of the last tile that falls outside.
                  int count = (height + tileSize - 1) / tileSize;
                  int drawX = x + width / 2;
                  int drawY = y + sprite.getHeight() / 2;

                  for(int i = 0; i < count; ++i) {
                     this.drawOriented(sprite, drawX, drawY, orientation, scaleX, 10000, tint);
                     drawY += tileSize;
                  }
               } else {
                  // A rotated sprite lies sideways, so its stretched width spans the height, and
                  // tiles advance along x by the sprite's height.
                  int scaleX = height * 10000 / sprite.getWidth();
                  int tileSize = sprite.getHeight();
                  int count = (width + tileSize - 1) / tileSize;
                  int drawX = x + sprite.getHeight() / 2;
                  int drawY = y + height / 2;

                  for(int i = 0; i < count; ++i) {
                     this.drawOriented(sprite, drawX, drawY, orientation, scaleX, 10000, tint);
                     drawX += tileSize;
                  }
               }
            } else if(stretchY) {
               if(orientation < 4) {
                  // The sprite is stretched to the height and repeated across the width in steps
                  // of the sprite width.
                  int scaleY = height * 10000 / sprite.getHeight();
                  int tileSize = sprite.getWidth();
                  int count = (width + tileSize - 1) / tileSize;
                  int drawY = y + height / 2;
                  int drawX = x + sprite.getWidth() / 2;

                  for(int i = 0; i < count; ++i) {
                     this.drawOriented(sprite, drawX, drawY, orientation, 10000, scaleY, tint);
                     drawX += tileSize;
                  }
               } else {
                  // Here the sideways sprite's height is stretched to the area width, and tiles
                  // advance down by the sprite width.
                  int scaleY = width * 10000 / sprite.getHeight();
                  int tileSize = sprite.getWidth();
                  int count = (height + tileSize - 1) / tileSize;
                  int drawY = y + sprite.getWidth() / 2;
                  int drawX = x + width / 2;

                  for(int i = 0; i < count; ++i) {
                     this.drawOriented(sprite, drawX, drawY, orientation, 10000, scaleY, tint);
                     drawY += tileSize;
                  }
               }
            } else {
               // rotated orientations (4-7) swap the sprite's width and height
               int tileWidth;
               int tileHeight;
               int startX;
               int drawY;
               if(orientation < 4) {
                  tileWidth = sprite.getWidth();
                  tileHeight = sprite.getHeight();
                  startX = x + sprite.getWidth() / 2;
                  drawY = sprite.getHeight() / 2 + y;
               } else {
                  tileWidth = sprite.getHeight();
                  tileHeight = sprite.getWidth();
                  startX = x + sprite.getHeight() / 2;
                  drawY = sprite.getWidth() / 2 + y;
               }

               // Both counts use ceiling division, e.g. a 100x40 area with 32x32 tiles gives 4
               // columns and 2 rows.
               int columns = (width + tileWidth - 1) / tileWidth;
               int rows = (height + tileHeight - 1) / tileHeight;

               for(int row = 0; row < rows; ++row) {
                  int drawX = startX;

                  for(int column = 0; column < columns; ++column) {
                     this.drawOriented(sprite, drawX, drawY, orientation, 10000, 10000, tint);
                     drawX += tileWidth;
                  }

                  drawY += tileHeight;
               }
            }

            // Restores the clip saved by pushClip above; every branch that pushes reaches this
            // pop.
            this.popClip();
         }
      }

   }

   // Rotation and scales are fixed point with 10000 standing for 1.0.
   public final void drawSpriteFixed(Sprite sprite, int x, int y, int rotation, boolean mirror, int scaleX, int scaleY, int tint) {
      // For example, rotation 900000 becomes 90 degrees, and scaleX 15000 becomes 1.5.
      this.drawSprite(sprite, (float)x, (float)y, (float)rotation / 10000.0F, mirror, (float)scaleX / 10000.0F, (float)scaleY / 10000.0F, tint);
   }

   // Flag 0x8000 draws a framed box behind the text; the low nine bits pick outline offsets in a 3x3 grid.
   public final void drawStyledText(String text, int x, int y, int color, int outlineColor, int flags) {
      // The box is one pixel larger than the text on each side, with a one-pixel frame in the text
      // colour around it.
      if((flags & 32768) != 0) {
         int textWidth = measureText(text);
         this.fillRect(x - 1, y - 1, textWidth + 2, textSize + 2, outlineColor);
         this.drawFrame(x - 2, y - 2, textWidth + 4, textSize + 4, 1, color);
         // Keeps only bit 0x10000, which lies above the nine outline bits, so no outline copies
         // are drawn after a box.
         flags &= 65536;
      }

      if(flags != 0) {
         // Walks the 3x3 neighbourhood row by row: bit 0 is (x-1, y-1), bit 1 is (x, y-1), and so
         // on to bit 8 at (x+1, y+1). Each set bit draws an outlineColor copy there, e.g. flags
         // 0x1EF draws all eight neighbours but not the centre.
         for(int drawY = y - 1; drawY <= y + 1; ++drawY) {
            for(int drawX = x - 1; drawX <= x + 1; ++drawX) {
               if((flags & 1) != 0) {
                  this.drawText(text, drawX, drawY, outlineColor);
               }

               flags >>= 1;
            }
         }
      }

      // The main text is drawn last so it sits on top of the box and the outline copies.
      this.drawText(text, x, y, color);
   }

   public final void setClipRect(int left, int top, int width, int height) {
      // A negative width or height is ignored and leaves the clip unchanged; zero is accepted.
      if(width >= 0 && height >= 0) {
         this.clipRect.left = left;
         this.clipRect.top = top;
         this.clipRect.width = width;
         this.clipRect.height = height;
      }

   }

   public final void fillRect(int x, int y, int width, int height, int color) {
      // Built once, on first use; the colour comes from the tint, so a white texel lets any fill
      // colour through unchanged.
      if(whiteSprite == null) {
         Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_4444);
         Canvas canvas = new Canvas(bitmap);
         Paint paint = new Paint();
         paint.setColor(-1);
         canvas.drawRect(new Rect(0, 0, 1, 1), paint);
         BitmapTexture bitmapTexture = new BitmapTexture(bitmap, false);
         whiteSprite = new Sprite();
         whiteSprite.texture = new TextureData();
         whiteSprite.texture.bitmapTexture = bitmapTexture;
      }

      // The 1x1 sprite, scaled by width and height, covers the rectangle; drawSprite takes the
      // centre.
      this.drawSprite(whiteSprite, (float)(width / 2 + x), (float)(height / 2 + y), 0.0F, false, (float)width, (float)height, color);
   }

   public final void clipTo(int x, int y, int width, int height) {
      // Intersects the current clip with the given rectangle, e.g. clip (0,0,100,100) and
      // clipTo(50,50,100,100) leave (50,50,50,50). Rectangles that do not overlap leave a zero or
      // negative width or height.
      if(width >= 0 && height >= 0) {
         Rect2 clip = this.clipRect;
         int left;
         if(clip.left > x) {
            left = clip.left;
         } else {
            left = x;
         }

         int top;
         if(clip.top > y) {
            top = clip.top;
         } else {
            top = y;
         }

         int right = Math.min(clip.left + clip.width, x + width);
         int bottom = Math.min(clip.top + clip.height, y + height);
         clip.left = left;
         clip.top = top;
         clip.width = right - left;
         clip.height = bottom - top;
         this.setClipRect(this.clipRect.left, this.clipRect.top, this.clipRect.width, this.clipRect.height);
      }

   }

   public final void pushClip() {
      // Stores a copy, so later clipTo calls that change clipRect in place do not alter the saved
      // entry.
      Rect2 saved = new Rect2(this.clipRect.left, this.clipRect.top, this.clipRect.width, this.clipRect.height);
      this.clipStack.addItem(saved);
   }

   public final void popClip() {
      // Restores the most recent push and drops it; each pop needs a matching earlier pushClip.
      Rect2 saved = (Rect2)this.clipStack.getItem(this.clipStack.size() - 1);
      this.setClipRect(saved.left, saved.top, saved.width, saved.height);
      this.clipStack.removeItemAt(this.clipStack.size() - 1);
   }

   public GlCanvas() {
      // The clip starts as the whole screen, using ScreenSize's width and height.
      int width = ScreenSize.width;
      int height = ScreenSize.height;
      this.clipStack = new ObjectList();
      this.clipRect = new Rect2(0, 0, width, height);
   }

   static {
      // The default size comes from configuration until setTextSize is called.
      textSize = Config.defaultTextSize;
      textPaint = new Paint();
   }
}
