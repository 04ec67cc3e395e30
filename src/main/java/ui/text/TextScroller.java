/*
 * Parses a markup string into lines of coloured, styled words, wrapping each line to the box width
 * measured with the configured font. It then paints a window of those lines and moves that window
 * in response to drags, taps and held keys. setText builds the line array that paint, the scroll
 * methods and handleInput all read; while it is null, which empty text also leaves, they return
 * early. setSize must come before setText because wrapping reads width. scrollOffset is the shared
 * scroll state: zero or positive pushes the text down, negative moves it up, and paint splits it
 * into a first line index plus a pixel remainder.
 */
package ui.text;

import app2.AppHost;
import app.audio.GlCanvas;
import app.audio.MathUtil;
import app.audio.MString;
import app.audio.Rect2;
import app.audio.TouchInput;

import java.util.Vector;

// Scrollable text box with touch drag and key input. Lays out styled words and lines from a markup string, wrapping by text width.
public final class TextScroller extends AppHost {
	private static final int MODE_PAGED = 1;
	private static final int MODE_CUSTOM = 2;
	private static final int MODE_SMOOTH = 0;

	/**
	 * Layout stops once this many lines exist, and the rest of the text is dropped.
	 */
	private static final int MAX_LINES = 1000;

	public int width;
	public int height;
	/**
	 * Blended into the fill, text and back colours each time the box is painted.
	 */
	public int fgColor = -1;
	public int lineHeight;
	private int padding = 1;
	private int paddingY = 1;
	public int fillColor;
	private int defaultStyle = 0;
	public int margin = 20;
	private int fontFace = 11;
	private TextLine[] lines;
	private int scrollOffset = 0; // negative = scrolled down
	private int mode; // 0=smooth, 1=paged, 2=custom(scroller)
	/**
	 * Pixels moved per automatic step in custom mode; zero stops the motion.
	 */
	private int scrollStep = 1;
	private boolean dragging;
	private int downX;
	private int downY;
	/**
	 * Pointer Y and scroll offset captured when a drag starts; during the drag the offset follows
	 * the pointer's movement away from dragOrigin.
	 */
	int dragOrigin;
	int dragScroll;
	private int textColor;
	private int backColor;

	/**
	 * Stores layout and colour settings and resets scrolling. A negative lineHt is replaced by the
	 * font's line height for face plus padY above and below, so a 12-pixel font with padY 1 gives
	 * 14.
	 */
	private void configure(int lineHt, int pad, int padY, int textColor, int bgColor, int defStyle, int marg, int face) {
		if (lineHt < 0) {
			// derive the line height from the font
			int savedSize = GlCanvas.getTextSize();
			new GlCanvas();
			GlCanvas.setTextSize(face);
			lineHt = GlCanvas.getLineHeight() + padY * 2;
			GlCanvas.setTextSize(savedSize);
		}
		this.lineHeight = lineHt;
		this.padding = pad;
		this.paddingY = padY;
		this.fillColor = 0;
		this.textColor = textColor;
		this.backColor = bgColor;
		this.defaultStyle = defStyle;
		this.margin = marg;
		this.fontFace = face;
		scrollStep = 1;
		scrollOffset = 0;
	}

	// paged preset: 14px line, 1px padding, white text on black, style 0x100, margin 6, face 14
	public final void setDefaults() {
		mode = MODE_PAGED;
		configure(14, 1, 1, 0xFFFFFFFF, 0xFF000000, 256, 6, 14);
	}

	public final void setSize(int w, int h) {
		width = w;
		height = h;
	}

	// smooth-scrolling preset without horizontal padding
	public final void setSmoothMode(int lineHt, int padY, int textColor, int bgColor, int defStyle, int marg, int face) {
		mode = MODE_SMOOTH;
		configure(lineHt, 0, padY, textColor, bgColor, defStyle, marg, face);
	}

	/**
	 * An empty buffer adds nothing, so consecutive markup commands create no empty words.
	 */
	private static void flushWord(Vector words, StringBuffer buf, int textColor, int backColor, int style) {
		if (buf.length() > 0) {
			words.addElement(new TextWord(buf.toString(), textColor, backColor, style));
			buf.setLength(0);
		}
	}

	/**
	 * TextLine copies the references into its own array, so clearing the vector afterwards leaves
	 * the stored line intact. A line with no words is still added, which keeps blank lines at full
	 * height.
	 */
	private static void flushLine(Vector lines, Vector words) {
		lines.addElement(new TextLine(words));
		words.setSize(0);
	}

	
	/**
	 * Walks the text one char at a time: newline or '|' ends the line, a backquote starts a markup
	 * command, and any other char joins the current word until its measured width plus wordWidth
	 * exceeds the wrap width.
	 */
	public final void setText(MString src) {
		String text = src.value;

		int savedSize = GlCanvas.getTextSize();
		new GlCanvas();
		GlCanvas.setTextSize(fontFace);

		scrollOffset = 0;
		lines = null;

		// With width 100 and padding 1, lines wrap at 98 pixels.
		int wrapWidth = width - padding * 2;

		int curColor = textColor;
		int curBack = backColor;
		int curStyle = defaultStyle;

		StringBuffer buf = new StringBuffer();
		Vector lineVec = new Vector();
		Vector wordVec = new Vector();

		int n = text.length();
		// Width of words already flushed on the current line; it grows only when a markup command
		// splits the text and resets on every new line.
		int wordWidth = 0;

		for (int i = 0; i < n;) {
			if (lineVec.size() >= MAX_LINES) {
				(new StringBuilder()).append(wrapWidth).toString(); // debug overflow reason (unused)
				break;
			}

			char c = text.charAt(i);

			if (c == '\n' || c == '|') {
				flushWord(wordVec, buf, curColor, curBack, curStyle);
				flushLine(lineVec, wordVec);
				wordWidth = 0;
				i += 1;
			} else if (c == '`' && i + 1 < n) {
				wordWidth += GlCanvas.measureText(buf.toString());
				flushWord(wordVec, buf, curColor, curBack, curStyle);

				char cmd = text.charAt(i + 1);
				boolean err;
				switch (cmd) {
				// Six hex digits must follow, e.g. `c00FF00 gives 0xFF00FF00 and consumes 8 chars;
				// otherwise only the backquote is skipped and the letter stays as text.
				case 'c': { // text color: `c + 6 hex digits
					String hex = null;
					err = true;
					if (i + 8 <= n) {
						hex = text.substring(i + 2, i + 8);
						err = false;
						for (int j = 0; j < hex.length(); j++) {
							char h = hex.charAt(j);
							if (!((h >= '0' && h <= '9') || (h >= 'a' && h <= 'f') || (h >= 'A' && h <= 'F'))) {
								err = true;
								break;
							}
						}
					}
					if (!err) {
						// OR-ing in 0xff000000 makes every parsed colour fully opaque.
						curColor = 0xff000000 | Integer.valueOf(hex, 16).intValue();
						i += 8;
					} else {
						i += 1;
					}
					break;
				}
				// A known style letter sets its flag value and consumes three chars; an unknown
				// letter skips only the backquote.
				case 's': { // style: `sN/S/R/C/A
					err = true;
					if (i + 2 < n) {
						switch (text.charAt(i + 2)) {
						case 'N': curStyle = 0x0; err = false; break;
						case 'S': curStyle = 0x100; err = false; break;
						case 'R': curStyle = 0x8000; err = false; break;
						case 'C': curStyle = 0xAA; err = false; break;
						case 'A': curStyle = 0x1EF; err = false; break;
						default: err = true; break;
						}
					} else {
						err = false;
					}
					if (!err)
						i += 3;
					else
						i += 1;
					break;
				}
				// The reset commands restore the colour or style set for the box and consume the
				// backquote and its letter.
				case 'B': // reset back color
					curBack = backColor;
					i += 2;
					break;
				case 'C': // reset text color
					curColor = textColor;
					i += 2;
					break;
				case 'b': { // back color: `b + 6 hex digits
					String hex = null;
					err = true;
					if (i + 8 <= n) {
						hex = text.substring(i + 2, i + 8);
						err = false;
						for (int j = 0; j < hex.length(); j++) {
							char h = hex.charAt(j);
							if (!((h >= '0' && h <= '9') || (h >= 'a' && h <= 'f') || (h >= 'A' && h <= 'F'))) {
								err = true;
								break;
							}
						}
					}
					if (!err) {
						curBack = 0xff000000 | Integer.valueOf(hex, 16).intValue();
						i += 8;
					} else {
						i += 1;
					}
					break;
				}
				case 'S': // reset style
					curStyle = defaultStyle;
					i += 2;
					break;
				// An unknown command letter skips only the backquote and leaves the letter as
				// text.
				default:
					i += 1;
					break;
				}
			} else {
				buf.append(c);
				// The word is measured with the new char included; if it still fits, the char is
				// consumed, otherwise the line breaks before it.
				if (GlCanvas.measureText(buf.toString()) + wordWidth <= wrapWidth) {
					i += 1;
				} else {
					// word too wide to fit from here
					if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '.' || c == '?' || c == '!'
							|| c == ',' || c == ':' || c == ';' || c == '(' || c == ')' || c == '[' || c == ']'
							|| c == '{' || c == '}' || c == '"' || c == '\'') {
						// letter/punct: back up to last non-letter/punct, rewind the source index
						int k = buf.length();
						for (k -= 1; k >= 0; k--) {
							char d = buf.charAt(k);
							if (!((d >= 'a' && d <= 'z') || (d >= 'A' && d <= 'Z') || d == '.' || d == '?'
									|| d == '!' || d == ',' || d == ':' || d == ';' || d == '(' || d == ')'
									|| d == '[' || d == ']' || d == '{' || d == '}' || d == '"' || d == '\''))
								break;
						}
						// The buffer holds contiguous source chars ending at the overflowing one,
						// which i has not passed. For buffer "hi worl" (length 7) with the space
						// at k=2, i moves back 7-2-2=3 to the 'w', the buffer keeps "hi ", and
						// "worl" is laid out again on the next line.
						if (k >= 0) {
							i -= buf.length() - k - 2;
							buf.setLength(k + 1);
						} else {
							// With no break point, only the overflowing char moves to the next
							// line, so a long word is split mid-word.
							buf.setLength(buf.length() - 1);
						}
					} else {
						// non letter/punct: break here, source index unchanged
						buf.setLength(buf.length() - 1);
					}
					flushWord(wordVec, buf, curColor, curBack, curStyle);
					flushLine(lineVec, wordVec);
					wordWidth = 0;
				}
			}

			// final line flush when we've consumed everything
			if (i >= n) {
				flushWord(wordVec, buf, curColor, curBack, curStyle);
				flushLine(lineVec, wordVec);
			}
		}

		// lines stays null when nothing was laid out.
		if (lineVec.size() > 0) {
			lines = new TextLine[lineVec.size()];
			lineVec.copyInto(lines);
		}

		GlCanvas.setTextSize(savedSize);
	}

	// ---------------- paint ----------------
	public final void paint(GlCanvas gl, int cx, int cy) {
		// The painted position is stored so handleInput hit-tests drags against where the box was
		// last drawn.
		downX = cx;
		downY = cy;
		if (lines == null)
			return;

		// background fill blended with foreground
		int fill = GlCanvas.blendColor(fillColor, fgColor);
		gl.fillRect(cx, cy, width, height, fill);

		gl.pushClip();
		gl.clipTo(cx, cy, width, height);

		int savedSize = GlCanvas.getTextSize();
		GlCanvas.setTextSize(fontFace);

		// scrolled down: skip whole lines and shift by the remainder
		int y;
		int firstLine;
		if (scrollOffset >= 0) {
			y = cy + scrollOffset;
			firstLine = 0;
		} else {
			// For an offset of -30 and lineHeight 14, firstLine is 2 and y is cy - 2, so the third
			// line starts 2 pixels above the top edge.
			firstLine = (-scrollOffset) / lineHeight;
			y = cy - ((-scrollOffset) % lineHeight);
		}

		// rectangle of the current line
		Rect2 clipRect = new Rect2(padding + cx, y + paddingY, width - padding * 2, lineHeight - paddingY * 2);

		int lineCount = lines.length;
		int li = firstLine;
		while (li < lineCount) {
			TextLine line = lines[li];
			int wordCount = line.words.length;
			int totalW = 0;
			for (int w = wordCount - 1; w >= 0; w--) {
				totalW += GlCanvas.measureText(line.words[w].text);
			}
			int lineX = MathUtil.alignX(totalW, clipRect.left, clipRect.width, margin);
			int lineY = MathUtil.alignY(GlCanvas.getLineHeight(), clipRect.top, clipRect.height, margin);

			for (int w = 0; w < wordCount; w++) {
				TextWord word = line.words[w];
				int wTextCol = GlCanvas.blendColor(word.textColor, fgColor);
				int wBackCol = GlCanvas.blendColor(word.backColor, fgColor);
				gl.drawStyledText(word.text, lineX, lineY, wTextCol, wBackCol, word.style);
				lineX += GlCanvas.measureText(word.text);
			}

			// The loop stops once the next row would start at or below the bottom edge.
			clipRect.top += lineHeight;
			if (clipRect.top >= cy + height)
				break;
			li++;
		}

		GlCanvas.setTextSize(savedSize);
		gl.popClip();
	}

	/**
	 * Positions the box inside the given rectangle with alignment code 3 on both axes, then paints
	 * it there.
	 */
	public final void paintInBounds(GlCanvas gl, int rx, int ry, int rw, int rh) {
		int cx = MathUtil.alignX(width, rx, rw, 3);
		int cy = MathUtil.alignY(height, ry, rh, 3);
		paint(gl, cx, cy);
	}

	

	// recompute view height from line count
	public final void updateHeight() {
		height = ((lines == null) ? 0 : lines.length) * lineHeight;
	}

	/**
	 * Rounds height down to whole lines, e.g. 100 pixels with 14-pixel lines becomes 98.
	 */
	public final void snapHeight() {
		height = lineHeight * linesPerPage();
	}

	/**
	 * Moves the text up by one line. Smooth mode clamps so the last line's bottom meets the box
	 * bottom and returns false when it is already there; custom mode wraps. Paged mode and missing
	 * text return false.
	 */
	private boolean scrollBackward() {
		if (mode == MODE_PAGED || lines == null)
			return false;

		switch (mode) {
		case MODE_SMOOTH: {
			int totalH = lines.length * lineHeight;
			// With 20 lines of 14 pixels (280) and height 98, the lowest smooth offset is 98 - 280
			// = -182.
			if (scrollOffset + totalH == height) {
				return false;
			} else {
				scrollOffset -= lineHeight;
				if (totalH + scrollOffset < height)
					scrollOffset = height - totalH;
			}
			break;
		}
		case MODE_CUSTOM: { // looping custom scroll
			scrollOffset -= lineHeight;
			int totalH = lines.length * lineHeight;
			// Once the text's bottom reaches the top edge, it restarts with its top at the box
			// bottom, just out of view.
			if (totalH + scrollOffset <= 0)
				scrollOffset = height;
			break;
		}
		default:
			break;
		}

		// Smooth mode never scrolls above the first line; custom mode keeps its wrap.
		if (mode == MODE_SMOOTH && scrollOffset > 0)
			scrollOffset = 0;
		return true;
	}

	// whole lines fitting in the view
	private int linesPerPage() {
		return height / lineHeight;
	}

	/**
	 * Moves one page of whole lines. Smooth mode clamps at the end and returns false when already
	 * there; custom mode wraps the same way as scrollBackward. Paged mode moves only while text
	 * remains below the box and does not clamp, so the last page can leave blank space.
	 */
	public final boolean scrollForward() {
		boolean scrolled = true;
		if (lines == null)
			return false;

		int pageTextH = linesPerPage() * lineHeight; // scroll by whole text lines per click

		switch (mode) {
		case MODE_SMOOTH: { // smooth: advance by one page
			int totalH = lines.length * lineHeight;
			if (scrollOffset + totalH == height) {
				scrolled = false;
			} else {
				scrollOffset -= pageTextH;
				if (totalH + scrollOffset < height)
					scrollOffset = height - totalH;
			}
			break;
		}
		case MODE_CUSTOM: { // looping custom scroll
			scrollOffset -= pageTextH;
			int totalH = lines.length * lineHeight;
			if (totalH + scrollOffset <= 0)
				scrollOffset = height;
			break;
		}
		case MODE_PAGED: { // paged: next page when totalH+offset > height
			int totalH = lines.length * lineHeight;
			if (totalH + scrollOffset > height)
				scrollOffset -= pageTextH;
			else
				scrolled = false;
			break;
		}
		}
		return scrolled;
	}

	/**
	 * Polls input and applies at most one key or tap action per call. Returns true when there is
	 * no text or when a requested scroll could not move.
	 */
	public final boolean handleInput() {
		boolean noScroll = false;
		if (lines == null)
			return true;

		switch (mode) {
		case MODE_SMOOTH: {
			// drag to scroll, keys scroll by line or page
			int totalH = lines.length * lineHeight;
			// In smooth mode all input is ignored while the text fits inside the box.
			if (totalH > height) {
				// A press inside the last painted box starts a drag from the current pointer Y and
				// offset.
				if (TouchInput.isPressed(TouchInput.POINTER) && TouchInput.hitTest(downX, downY, width, height)) {
					dragging = true;
					dragOrigin = TouchInput.curY;
					dragScroll = scrollOffset;
				}
				if (dragging && TouchInput.isMoved()) {
					// For a start Y of 200, a start offset of -28 and the pointer now at 170, the
					// offset becomes -58; it stays unclamped until release.
					scrollOffset = TouchInput.curY - dragOrigin + dragScroll;
				}

				// On release the offset is clamped to the range from height - totalH to 0, so the
				// text never starts below the top or ends above the bottom.
				if (TouchInput.wasReleased()) {
					if (scrollOffset > 0)
						scrollOffset = 0;
					if (totalH + scrollOffset < height)
						scrollOffset = height - totalH;
					dragging = false;
				}

				// The tap checks are exclusive, so only the first matching one runs on each call.
				if (TouchInput.isTapped(0x2100)) {
					if (!scrollBackward())
						noScroll = true;
				} else if (TouchInput.isTapped(0x1004)) {
					// Moves the text down one line and stops at offset 0, reporting no scroll when
					// it is already there.
					boolean scrolled = true;
					if (mode != MODE_PAGED && lines != null) {
						switch (mode) {
						case MODE_SMOOTH: // back up one line
							if (scrollOffset == 0) {
								scrolled = false;
							} else {
								scrollOffset += lineHeight;
								if (scrollOffset > 0)
									scrollOffset = 0;
							}
							break;
						case MODE_CUSTOM: // back up one line, wrapping
							scrollOffset += lineHeight;
							if (scrollOffset >= height)
								scrollOffset = height - lines.length * lineHeight;
							break;
						}
					}
					if (!scrolled)
						noScroll = true;
				} else if (TouchInput.isTapped(0x8040)) {
					if (!scrollForward())
						noScroll = true;
				} else if (TouchInput.isTapped(0x4010)) {
					// Moves back one page of whole lines, clamped at offset 0; at the top nothing
					// moves and no scroll is reported.
					boolean scrolled = true;
					if (lines != null) {
						int pageTextH = linesPerPage() * lineHeight; // back up one page, clamp
						switch (mode) {
						case MODE_SMOOTH:
							if (scrollOffset == 0) {
								scrolled = false;
							} else {
								scrollOffset = pageTextH + scrollOffset;
								if (scrollOffset > 0)
									scrollOffset = 0;
							}
							break;
						case MODE_PAGED:
							if (scrollOffset == 0) {
								scrolled = false;
							} else {
								scrollOffset = pageTextH + scrollOffset;
								if (scrollOffset > 0)
									scrollOffset = 0;
							}
							break;
						case MODE_CUSTOM:
							scrollOffset = pageTextH + scrollOffset;
							if (scrollOffset >= height)
								scrollOffset = height - lines.length * lineHeight;
							break;
						default:
							break;
						}
					}
					if (!scrolled)
						noScroll = true;
				}
			}
			break;
		}
		case MODE_PAGED: // paged: one page forward per press
			// Each time isHeld reports this mask, one page is advanced; at the end scrollForward
			// returns false and no scroll is reported.
			if (TouchInput.isHeld(0x8040020)) {
				if (!scrollForward())
					noScroll = true;
			}
			break;
		// Without the checked keys held, each call moves the text up by scrollStep pixels and
		// wraps once it has left the top. One mask pauses the motion, and another steps one line
		// instead.
		case MODE_CUSTOM: // automatic scroll by scrollStep while not held
			if (TouchInput.wasHeld(0x8001004)) {
				// held: no automatic scroll
			} else if (TouchInput.wasHeld(0x2100)) {
				if (!scrollBackward())
					noScroll = true;
			} else {
				boolean scrolled = true;
				// With scrollStep 0 nothing moves, but the call still reports a scroll.
				if (mode != MODE_PAGED && lines != null && scrollStep != 0) {
					switch (mode) {
					case MODE_SMOOTH: { // advance by scrollStep, clamped
						int totalH = lines.length * lineHeight;
						if (totalH + scrollOffset == height) {
							scrolled = false;
						} else {
							scrollOffset -= scrollStep;
							if (totalH + scrollOffset < height)
								scrollOffset = height - totalH;
						}
						break;
					}
					case MODE_CUSTOM: { // advance by scrollStep, wrapping
						scrollOffset -= scrollStep;
						int totalH2 = lines.length * lineHeight;
						if (totalH2 + scrollOffset <= 0)
							scrollOffset = height;
						break;
					}
					default:
						break;
					}
				}
				if (!scrolled)
					noScroll = true;
			}
			break;
		}
		return noScroll;
	}
}
