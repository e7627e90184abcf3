package de.lanteno.media.components.options;

/**
 * Mode for how channels from the source item should be mapped to the resulting media file.
 *
 */
public enum ChannelMappingMode {

    /**
     * Specifies that only the first audio track should be kept.
     */
    KEEP_FIRST_TRACK_ONLY,

    /**
     * Specifies that the channel layout of the source should be kept.
     */
    KEEP_LAYOUT,

    /**
     * Specifies that all channels should be transformed into
     * own audio tracks.
     */
    SPLIT_TO_MONO,

    /**
     * Specifies that channels should be combined to stereo.
     */
    COMBINE_TO_STEREO,

    /**
     * Specifies that a custom channel mapping should be used.
     */
    CUSTOM_MAPPING;

}
