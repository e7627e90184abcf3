/*
 * Groups individual features into named bundles, so that one license key can unlock several
 * features at once. Each constant holds a fixed array of member features drawn from the other
 * feature enums, and Contains tests membership by equality over that array. LicenseFeatureChecker
 * uses it to find every bundle that covers a requested feature.
 */
package de.lanteno.me.licensing;

import de.lanteno.inject.permission.Named2;
import de.lanteno.media.components.transcoding.ExperimentalFeature;
import de.lanteno.media.components.index.MountPointFeature;
import de.lanteno.media.components.upload.ProtocolType;

import java.util.Arrays;

public enum FeatureBundle implements Named2 {

  FOUNDATION_ALL(
          ExperimentalFeature.AUDIO_MAPPING,
          ExperimentalFeature.DENOISE_CONFIGURABLE,
          ExperimentalFeature.SMART_PROXIES,
          ExperimentalFeature.DNXHD,
          ProtocolType.FILE_SYSTEM,
          ProtocolType.FTP,
          ExperimentalFeature.MXF_CREATION,
          MountPointFeature.OP_ATOM_SUPPORT,
          MountPointFeature.P2_SUPPORT,
          MountPointFeature.R3D_SUPPORT,
          MountPointFeature.UNC_SUPPORT,
          ProtocolType.SFTP
  ),
  MEDIA_ENGINE_ALL(
          MediaEngineFeature.META_DATA,
          MediaEngineFeature.THUMBNAILS,
          MediaEngineFeature.TRANSCODING,
          MediaEngineFeature.ANALYSIS
  ),
  ;

  private final Named2[] features;

  FeatureBundle(Named2... features) {
    this.features = features;
  }

  /**
   * Checks whether the given feature is part of this bundle.
   *
   * @param feature feature to check for
   * @return flag indicating membership
   */
  public boolean Contains(Named2 feature) {
    // This is a linear scan over the array. A null argument yields false, since no member is null.
    return Arrays.asList(features).contains(feature);
  }

}
