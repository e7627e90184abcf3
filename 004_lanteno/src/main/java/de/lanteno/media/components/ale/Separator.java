/*
 * Field delimiter choice: toString supplies the text placed between fields, and name() is the
 * value written in the FIELD_DELIM header line.
 */
package de.lanteno.media.components.ale;

/** Feldtrennzeichen */
enum Separator {
	TABS("\t");

	private final String text;

	Separator(final String text) {
		this.text = text;
	}

	@Override
	public String toString() {
		return this.text;
	}
}
