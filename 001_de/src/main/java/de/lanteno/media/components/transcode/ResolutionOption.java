/*
 * Choices for output resolution: follow the source, a fixed standard size, a custom size held
 * elsewhere, or a fraction of the source. resolve turns an option plus the source size into a
 * concrete Resolution, and fromResolution and fromScale look an option up from a size or a factor.
 */
package de.lanteno.media.components.transcode;

import de.lanteno.media.av.Resolution;

public enum ResolutionOption {

	LIKE_SOURCE(null), 
	/**
	 * DCI 4K
	 */
	CINEMA_4K(Resolution.DCI_4K), 
	/**
	 * UHDTV
	 */
	UHTDV_4K(Resolution.UHD_4K), 
	/**
	 * DCI 2K
	 */
	HD_2K(Resolution.DCI_2K), 
	/**
	 * 1920x1080
	 */
	HD_1080(Resolution.FULL_HD), 
	/**
	 * 1440x1080
	 */
	HD_1080_ANAMORPHIC(Resolution.HDV_1080), 
	/**
	 * 1280x720
	 */
	HD_720(Resolution.HD_720), 
	/**
	 * 16:9 interpretation of 720x480
	 */
	SD_480_169(Resolution.of(854, 480)), 
	/**
	 * 16:9 interpretation of 480x360
	 */
	SD_360_169(Resolution.of(640, 360)),
	/**
	 * 720x576
	 */
	PAL(Resolution.PAL_D1), 
	/**
	 * 720x480
	 */
	NTSC(Resolution.NTSC_D1),
	/**
	 * Custom resolution
	 */
	CUSTOM(null), 
	/**
	 * Scaled options have no fixed size; a scale other than 1 is what makes resolve compute from
	 * the source.
	 */
	SCALED_50_PERCENT(null, 0.5),
	SCALED_25_PERCENT(null, 0.25);

	private final Resolution resolution;
	/**
	 * Is 1 for every option built with the one-argument constructor.
	 */
	private final double scale;
	
	private ResolutionOption(Resolution resolution) {
		this(resolution, 1);
	}
	
	private ResolutionOption(Resolution resolution, double scale) {
		this.resolution = resolution;
		this.scale = scale;
	}
	
	public Resolution resolve(Resolution source) {
		if (this == LIKE_SOURCE) {
			return source;
		} else if (this == CUSTOM) {
			return null;
		} else if (scale != 1) {
			// Width and height are multiplied and truncated to int, so 1920x1080 at 0.25 gives
			// 480x270 and a width of 1921 at 0.5 gives 960. A null source gives null.
			return (source == null) ? null : Resolution.of((int) (source.getWidth() * scale), (int) (source.getHeight() * scale));
		} else {
			return resolution;
		}
	}
	
	public double getScale() {
		return scale;
	}

	/**
	 * Compares against the fixed size only, so options without one never match. A null argument
	 * throws NullPointerException, and an unknown size throws IllegalArgumentException.
	 */
	public static ResolutionOption fromResolution(Resolution res) {
		for(ResolutionOption o : values()) {
			if (res.equals(o.resolution)) {
				return o;
			}
		}
		throw new IllegalArgumentException("No option found for resolution " + res);
	}
	
	/**
	 * Returns the first option in declaration order with an equal scale, so fromScale(1) returns
	 * LIKE_SOURCE.
	 */
	public static ResolutionOption fromScale(double scale) {
		for(ResolutionOption o : values()) {
			if (o.scale == scale) {
				return o;
			}
		}
		throw new IllegalArgumentException("No option found for scale factor " + scale);
	}
}
