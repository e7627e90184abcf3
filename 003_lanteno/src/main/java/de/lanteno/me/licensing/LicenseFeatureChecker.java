/*
 * Answers permission and feature-enabled queries against the license returned by the injected
 * LicenseStorage. Each requested feature is translated to its own license key by toLicenseKey, and
 * bundleKeys adds the key of every FeatureBundle that contains it. The feature is granted if the
 * license holds F0, its own key, or any of those bundle keys. The license is fetched anew on every
 * check, and a failing fetch counts as no license, so every query then returns false. allFeatures
 * and featureByName offer name lookup across the bundle and feature enums.
 */
package de.lanteno.me.licensing;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import de.lanteno.core.feature.AppStore;
import de.lanteno.inject.license.Feature;
import de.lanteno.inject.license.License;
import de.lanteno.inject.license.LicenseStorage;
import de.lanteno.inject.permission.Named2;
import de.lanteno.inject.permission.PermissionChecker;
import de.lanteno.media.components.transcoding.ExperimentalFeature;
import de.lanteno.media.components.index.MountPointFeature;
import de.lanteno.media.components.upload.ProtocolType;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link LicenseFeatureChecker} determines a feature's availability from the {@link LicenseFeatureId} found in the license.
 * Bundle keys are evaluated and mapped to features.
 *
 */
public class LicenseFeatureChecker implements PermissionChecker, AppStore {

  private final LicenseStorage provider;
  private final Logger log = LoggerFactory.getLogger(this.getClass());

  @Inject
  public LicenseFeatureChecker(LicenseStorage provider) {
    this.provider = provider;
  }

  /**
   * Order matters for featureByName, which returns the first match: bundles come first, so a name
   * shared by a bundle and a feature resolves to the bundle.
   */
  public static ImmutableList<Named2> allFeatures() {
    ImmutableList.Builder<Named2> allFeatures = ImmutableList.builder();
    allFeatures.addAll(Arrays.asList(FeatureBundle.values()));
    allFeatures.addAll(Arrays.asList(MediaEngineFeature.values()));
    allFeatures.addAll(Arrays.asList(MountPointFeature.values()));
    allFeatures.addAll(Arrays.asList(ExperimentalFeature.values()));
    allFeatures.addAll(Arrays.asList(ProtocolType.values()));

    return allFeatures.build();
  }

  /**
   * Matching on name() is exact and case-sensitive. A null name throws NullPointerException and an
   * unmatched name throws IllegalArgumentException. Each call rebuilds the full list.
   */
  public static Named2 featureByName(String name) {
    for (Named2 named: allFeatures()) {
      if (name.equals(named.name())) {
        return named;
      }
    }
    throw new IllegalArgumentException("Unknown feature name: " + name);
  }

  /**
   * @param feature {@link Named2} feature
   * @return license file representation
   */
  public static Feature toLicenseKey(Named2 feature) {
    LicenseFeatureId featureKey = null;
    // assign license value to enum implementing interface
    if (feature instanceof ExperimentalFeature ff) {
        featureKey = switch (ff) {
          case EXPERIMENTAL -> LicenseFeatureId.F1;
          case MXF_CREATION -> LicenseFeatureId.F3;
          case DNXHD -> LicenseFeatureId.F14;
          case AUDIO_MAPPING -> LicenseFeatureId.F5;
          case FILTER_OVERLAY -> LicenseFeatureId.F8;
          case DENOISE_CONFIGURABLE -> LicenseFeatureId.F13;
          case SMART_PROXIES -> LicenseFeatureId.F33;
      };
    } else if (feature instanceof MediaEngineFeature mf) {
      featureKey = switch (mf) {
        case META_DATA -> LicenseFeatureId.F6;
        case THUMBNAILS -> LicenseFeatureId.F7;
        case TRANSCODING -> LicenseFeatureId.F9;
        case ANALYSIS -> LicenseFeatureId.F32;
      };
    } else if (feature instanceof ProtocolType pt) {
        featureKey = switch (pt) {
          case FTP -> LicenseFeatureId.F16;
          case SFTP -> LicenseFeatureId.F17;
          case FILE_SYSTEM -> LicenseFeatureId.F19;
        };
    } else if (feature instanceof MountPointFeature mff) {
          featureKey = switch (mff) {
            case P2_SUPPORT -> LicenseFeatureId.F21;
            case R3D_SUPPORT -> LicenseFeatureId.F28;
            case OP_ATOM_SUPPORT -> LicenseFeatureId.F31;
            case VOLUME_SETTINGS -> LicenseFeatureId.F35;
            case UNC_SUPPORT -> LicenseFeatureId.F36;
          };
    } else if (feature instanceof FeatureBundle b) {
      // These keys match the switch in bundleKeys, so a new bundle constant needs a case in both.
      featureKey = switch (b) {
        case FOUNDATION_ALL -> LicenseFeatureId.F2;
        case MEDIA_ENGINE_ALL -> LicenseFeatureId.F4;
      };
    }

    // Only reached for a Named2 outside the five enums above, such as a LicenseFeatureId.
    if (featureKey == null) {
      throw new IllegalArgumentException("Unknown feature key: " + feature);
    }

    return featureKey;
  }

  /**
   * @param feature feature to check if part of bundles
   * @return license keys for defined bundles
   */
  @Nonnull
  private static Feature[] bundleKeys(Named2 feature) {
    // For example, ProtocolType.FTP is contained only in FOUNDATION_ALL, giving [F2]. A feature in
    // no bundle gives an empty array, never null.
    return Arrays.stream(FeatureBundle.values())
            .filter(bundle -> bundle.Contains(feature))
            .map(bundle ->
                    switch (bundle) {
                      case FOUNDATION_ALL -> LicenseFeatureId.F2;
                      case MEDIA_ENGINE_ALL -> LicenseFeatureId.F4;
                    }).toArray(Feature[]::new);
  }

  @Override
  public boolean hasPermission(final Named2 feature) {
    // A null feature fails fast here rather than reaching the IllegalArgumentException in
    // toLicenseKey.
    Preconditions.checkNotNull(feature);
    License l = currentLicense();
    // Evaluation short-circuits: with no license nothing else is evaluated. Otherwise F0 grants
    // every feature, then the feature's own key is checked, then any containing bundle key.
    return l != null &&
            (   l.hasFeature(LicenseFeatureId.F0) ||
                l.hasFeature(toLicenseKey(feature)) ||
                l.hasAnyFeature(bundleKeys(feature))
            );
  }

  @Override
  public boolean hasAnyPermission(Named2... features) {
    Preconditions.checkNotNull(features);

    final License l = currentLicense();

    if (l == null) {
      return false;
    }
    // F0 is checked once up front, so a license holding it answers without touching the list.
    // Otherwise an empty list returns false.
    if (l.hasFeature(LicenseFeatureId.F0)) {
      return true;
    }
    for (Named2 feature : features) {
      // Each hasPermission call repeats the license fetch and the F0 test for that feature.
      if (hasPermission(feature)) {
        return true;
      }
    }

    return false;
  }

  /**
   * The program's services ask the same license through AppStore.
   */
  @Override
  public boolean isFeatureEnabled(final de.lanteno.core.feature.Feature feature) {
    return hasPermission(feature);
  }

  @Override
  public boolean isAnyFeatureEnabled(final de.lanteno.core.feature.Feature... features) {
    return hasAnyPermission(features);
  }

  /**
   * Any exception from the storage is logged as a warning and swallowed, returning null, which
   * callers treat as having no permissions.
   */
  private License currentLicense() {
    try {
      return this.provider.getLicense();
    } catch (Exception e) {
      log.warn("Invalid license", e);
    }
    return null;
  }
}
