package de.lanteno.media.codec;

/** Type of data a specific media stream or buffer contains. */
public enum MediaType {
    VIDEO(true),
    RASTER_IMAGE(false),
    AUDIO(true),
    DATA(true),
    SUBTITLE(true),
    ATTACHMENT(false),
    /** Unknown type. */
    UNKNOWN(false);

    private final boolean hasPlanes;

    MediaType(boolean hasPlanes) {
        this.hasPlanes = hasPlanes;
    }

    public boolean hasPlanes(){
        return hasPlanes;
    }

    /** Returns a single-letter abbreviation of this type. */
    public String getLetter() {
        // The other types use their first letter, so AUDIO and ATTACHMENT both give A.
        return this == RASTER_IMAGE ? "I" : name().substring(0, 1);
    }
}
