package de.lanteno.media.player;

/**
 * Deinterlace setting of the player's video renderer: off, or show the top or the bottom field
 * line-doubled. The parameter is the value handed to the renderer's "deinterlaceMode" uniform.
 */
public enum DeinterlaceMode {
	OFF(0),
	TOP_FIELD(1),
	BOTTOM_FIELD(2);

	public final int parameter;

	DeinterlaceMode(int parameter) {
		this.parameter = parameter;
	}
}
