package de.lanteno.media.components.options;

import de.lanteno.media.components.i18n.Localizer;

/**
 * Specifies one of different rate control modes for encoding.
 *
 */
public enum RateControlMode {

    /**
     * Specifies the encoding should be driven by a quality setting.
     */
    QUALITY_BASED,

    /**
     * Specifies the encoding should be driven by 
     * a target bitrate instead.
     */
    BITRATE_BASED;

    @Override
    public String toString() {
        // The text comes from Localizer under a key of class name, underscore and constant name,
        // e.g. "RateControlMode_BITRATE_BASED".
        return Localizer.translate(RateControlMode.class.getSimpleName() + "_" + super.toString());
    }
}
