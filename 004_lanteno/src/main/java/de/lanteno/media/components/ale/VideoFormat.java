/*
 * Video format choices whose toString label is written as the VIDEO_FORMAT header value; for
 * example, HD1080 is written as 1080.
 */
package de.lanteno.media.components.ale;

/** Videoformate */
public enum VideoFormat {
	NTSC("NTSC"),
	PAL("PAL"),
	HD1080("1080"),
	HD720("720"),
	CUSTOM("CUSTOM");

	final private String label;

	VideoFormat(final String label) {
		this.label = label;
	}

	@Override
	public String toString() {
		return this.label;
	}
}
