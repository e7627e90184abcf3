package de.lanteno.media.av;

/**
 * A specific media format type.
 */
public enum MediaType {

	/**
	 * The flag marks whether media of this type is timed. Only RASTER_IMAGE, ATTACHMENT and
	 * UNKNOWN are untimed.
	 */
	VIDEO(true),
	RASTER_IMAGE(false),
	AUDIO(true),
	DATA(true),
	SUBTITLE(true),
    ATTACHMENT(false),
	UNKNOWN(false);
	
	private final boolean timed;
	
	private MediaType(boolean timed) {
		this.timed = timed;
	}

	/**
	 * <code>true</code> if media of this type is timed, <code>false</code>
	 * otherwise. Examples for timed media formats are <code>VIDEO</code> and
	 * <code>AUDIO</code>.
	 * 
	 * @return <code>true</code> if media of this type is timed.
	 */
	public boolean isTimed() {
		return timed;
	}

	public String getShortCode() {
		// Every other code is the first letter of the constant name.
		if (this == RASTER_IMAGE) {
			return "I";
		}
		return name().substring(0, 1);
	}
}
