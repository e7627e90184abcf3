package de.lanteno.media.components.transcode;

import de.lanteno.inject.features.FeatureFlag;

/**
 * Feature flags that gate experimental transcode options.
 */
public enum ExperimentalFeature implements FeatureFlag {
	
	EXPERIMENTAL,
	DNXHD,
	FILTER_OVERLAY,
	AUDIO_MAPPING,
	DENOISE_CONFIGURABLE,
	MXF_CREATION(),
}
