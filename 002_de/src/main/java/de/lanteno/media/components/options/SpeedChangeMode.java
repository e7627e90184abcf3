package de.lanteno.media.components.options;

/**
 * Specifies the mode for altering the speed of a video.
 *
 */
public enum SpeedChangeMode {

    /** 
     * Specifies speed should be changed by playing the audio or video at a different speed.
     */
    CHANGE_SPEED,

    /**
     * Specifies speed should be changed by time-stretching the audio and video.
     */
    TIME_STRETCH;
    
}
