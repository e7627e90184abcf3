/*
 * Feature flags for experimental transcoding options, usable wherever a Feature is expected.
 */
package de.lanteno.media.components.transcode;

import de.lanteno.core.feature.Feature;

public enum ExperimentalFeature implements Feature {
	
	EXPERIMENTAL,
	DNXHD,
	FILTER_OVERLAY,
	AUDIO_MAPPING,
	DENOISE_CONFIGURABLE,
	MXF_CREATION(),
}
