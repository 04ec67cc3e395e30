/*
 * Holds one laid-out row of styled words, copied from a word vector.
 */
package ui.text;

import java.util.Vector;

public final class TextLine {
	public TextWord[] words;

	public TextLine(Vector src) {
		this.words = new TextWord[src.size()];
		src.copyInto(this.words);
	}
}
