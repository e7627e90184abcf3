package de.lanteno.excel;

/**
 * Excel palette color identifier as used by Apache POI.
 */
public enum PaletteColor {

	/**
	 * Values are POI palette indices passed to the border colour setters.
	 */
	BLACK((short) 8),
	WHITE((short) 9),
	GREY_25((short) 22),
	GREY_80((short) 63);

	private short index;

	PaletteColor(short index) {
		this.index = index;
	}

	public short getIndex() {
		return index;
	}
}
