package de.lanteno.media.components.transcode;

/**
 * Frame rate conversion mode.
 */
public enum FrameConversionMode {

	/**
	 * values() and ordinal() follow this declaration order.
	 */
	DROP_DUPLICATE_FRAMES,
	
	CONFORM,
	
	BLEND,
	
	AUTOMATIC;
	
}
