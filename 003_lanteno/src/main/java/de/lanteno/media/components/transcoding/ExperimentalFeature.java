package de.lanteno.media.components.transcoding;

import de.lanteno.app.feature.FeatureToggle;

/**
 * Each constant is a toggle through FeatureToggle and carries no fields of its own.
 */
public enum ExperimentalFeature implements FeatureToggle {

  EXPERIMENTAL,
  DNXHD,
  FILTER_OVERLAY,
  AUDIO_MAPPING,
  DENOISE_CONFIGURABLE,
  MXF_CREATION,
  SMART_PROXIES;

}
