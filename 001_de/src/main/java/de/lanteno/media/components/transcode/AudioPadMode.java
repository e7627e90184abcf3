package de.lanteno.media.components.transcode;

/**
 * 
 * How the audio length is handled.
 * 
 */
public enum AudioPadMode {
    /** Audio data is left as is. */
    LEAVE_AS_IS,

    /** The audio stream is trimmed or padded. */
    TRIM_OR_PAD_AUDIO;
}
