package de.lanteno.media.components.transcoding;

import de.lanteno.inject.permission.Named2;

/**
 * Each constant is a permission that PermissionChecker checks and carries no fields of its own.
 */
public enum ExperimentalFeature implements Named2 {

  EXPERIMENTAL,
  DNXHD,
  FILTER_OVERLAY,
  AUDIO_MAPPING,
  DENOISE_CONFIGURABLE,
  MXF_CREATION,
  SMART_PROXIES;

}
