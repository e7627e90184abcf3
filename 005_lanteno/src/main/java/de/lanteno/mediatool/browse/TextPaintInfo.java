package de.lanteno.mediatool.browse;

/**
 * Holds the text as fitted to the cell and the font's maximum ascent and descent.
 */
class TextPaintInfo {

	final String text;

	/**
	 * How many pixels the text takes above the baseline.
	 */
	private final int maxAscent;

	/**
	 * How many pixels the text takes below the baseline.
	 */
	private final int maxDescent;

	TextPaintInfo(final String text, final int maxAscend, final int maxDescend) {
		this.text = text;
		this.maxAscent = maxAscend;
		this.maxDescent = maxDescend;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("TextPaintInfo [");
		// A null text is left out rather than printed as "null".
		if (text != null) {
			builder.append("text=");
			builder.append(text);
			builder.append(", ");
		}
		builder.append(", maxAscend=");
		builder.append(maxAscent);
		builder.append(", maxDescend=");
		builder.append(maxDescent);
		builder.append("]");
		return builder.toString();
	}

}
