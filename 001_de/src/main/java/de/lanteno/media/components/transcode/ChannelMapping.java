package de.lanteno.media.components.transcode;

/**
 * 
 * A mapping from source to target audio channels.
 * 
 */
public enum ChannelMapping {

	KEEP_FIRST_TRACK_ONLY,

	KEEP_LAYOUT,

	SPLIT_TO_MONO,

	COMBINE_TO_STEREO,

	CUSTOM_MAPPING
}
