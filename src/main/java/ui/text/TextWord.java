package ui.text;

/** A run of text drawn in one colour, back colour and style. */
public final class TextWord {
	public String text;
	public int textColor;
	public int backColor;
	public int style;

	/**
	 * Fields stay public and can be changed after construction.
	 */
	public TextWord(String text, int textColor, int backColor, int style) {
		this.text = text;
		this.textColor = textColor;
		this.backColor = backColor;
		this.style = style;
	}
}
