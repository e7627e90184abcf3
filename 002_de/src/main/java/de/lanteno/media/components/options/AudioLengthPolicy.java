package de.lanteno.media.components.options;

/**
 * Enumeration of all possibilities how the audio stream of a resulting file should relate
 * to the video stream.
 *
 */
public enum AudioLengthPolicy {

    /**
     * Specifies the audio stream should keep its duration as it is.
     */
    LEAVE_AS_IS,

    /**
     * Specifies the audio stream should get the same duration as the video stream
     * by trimming or padding the audio.
     */
    TRIM_OR_PAD_AUDIO;
}
