/*
 * Three size presets, each pairing a width factor used by scaleWidth with a margin factor used by
 * scaleMargin in OverlayTimeCodeSettings.
 */
package de.lanteno.media.components.transcode;

public enum OverlaySize {
	
	SMALL(0.0381, 0.01),
	REGULAR(0.0618, 0.014),
	LARGE(0.1, 0.018);

	private final double widthFactor;
	private final double sizeFactor;

	OverlaySize(double widthFactor, double sizeFactor) {
		this.widthFactor = widthFactor;
		this.sizeFactor = sizeFactor;
	}

	final double getWidthFactor() {
		return widthFactor;
	}

	public double getSizeFactor() {
		return sizeFactor;
	}
}
