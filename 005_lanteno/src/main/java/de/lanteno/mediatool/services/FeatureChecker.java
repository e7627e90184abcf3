/*
 * Decides whether a feature flag is licensed, fetching the current license from the injected
 * LicenseService on every check. licenseKeyOf maps each flag to one key, and bundleKeysOf adds the
 * key of every Edition that lists the flag. isEnabled then tests F0, the flag's own key and the
 * bundle keys against the license. A license that cannot be fetched counts as enabling nothing.
 */
package de.lanteno.mediatool.services;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import de.lanteno.core.features.AppContext;
import de.lanteno.core.features.FeatureFlag;
import de.lanteno.core.license.License;
import de.lanteno.core.license.LicenseKey;
import de.lanteno.core.license.LicenseService;
import de.lanteno.media.components.mediamanager.Feature;
import de.lanteno.media.components.transcoding.TranscodingFeature;
import de.lanteno.media.components.transfer.TransferFeature;
import de.lanteno.mediatool.LicenseType;

import java.util.Arrays;

import javax.annotation.Nonnull;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FeatureChecker implements AppContext {

	private final LicenseService licenseProvider;
	private final Logger logger = LoggerFactory.getLogger(getClass());

	@Inject
	public FeatureChecker(LicenseService licenseProvider) {
		this.licenseProvider = licenseProvider;
	}

	/**
	 * Builds a new list on each call, in the order transcoding, media tool, transfer, then
	 * mediamanager features; Edition constants are left out, so featureByName can never return
	 * one.
	 */
	public static ImmutableList<FeatureFlag> allFeatures() {
		final ImmutableList.Builder<FeatureFlag> builder = ImmutableList.builder();
		builder.addAll(Arrays.asList(TranscodingFeature.values()));
		builder.addAll(Arrays.asList(MediaToolFeature.values()));
		builder.addAll(Arrays.asList(TransferFeature.values()));
		builder.addAll(Arrays.asList(Feature.values()));
		return builder.build();
	}

	/**
	 *
	 * @throws IllegalArgumentException if {@code name} does not identify a known feature
	 */
	public static FeatureFlag featureByName(final String name) {
		// The first flag in allFeatures order whose name() equals name wins, so a name shared by
		// two enums resolves to the earlier one; a null name throws NullPointerException from
		// name.equals.
		final ImmutableList<FeatureFlag> features = allFeatures();
		for (final FeatureFlag feature : features) {
			if (name.equals(feature.name())) {
				return feature;
			}
		}
		throw new IllegalArgumentException("Unknown feature name: " + name);
	}

	/**
	 * Maps each flag constant to one key, e.g. TransferFeature.SFTP gives F17. The switches have
	 * no default, so each constant of these enums needs a case to compile; null or any other
	 * FeatureFlag type reaches the null branch and throws. The edition keys here must match those
	 * in bundleKeysOf.
	 */
	public static LicenseKey licenseKeyOf(final FeatureFlag feature) {
		final LicenseKey result;
		if (feature instanceof TranscodingFeature) {
			result = switch ((TranscodingFeature) feature) {
                case EXPERIMENTAL -> LicenseType.F1;
                case MXF_CREATION -> LicenseType.F3;
                case DNXHD -> LicenseType.F14;
                case AUDIO_MAPPING -> LicenseType.F5;
                case FILTER_OVERLAY -> LicenseType.F8;
                case DENOISE_CONFIGURABLE -> LicenseType.F13;
                case SMART_PROXIES -> LicenseType.F33;
            };
		} else if (feature instanceof MediaToolFeature) {
			result = switch ((MediaToolFeature) feature) {
                case METADATA_MAINTENANCE -> LicenseType.F2;
                case ANALYSIS -> LicenseType.F4;
                case DIAGNOSTICS -> LicenseType.F6;
                case EXPORT_IMAGE_SEQUENCE -> LicenseType.F7;
                case NOTIFICATION_CENTER -> LicenseType.F9;
                case UNLIMITED_NETWORK_INSTANCES -> LicenseType.F11;
                case SHARED_CACHE -> LicenseType.F12;
                case DISPLAY_NON_MEDIA_FILE_TYPES -> LicenseType.F15;
                case CONFIG_OVERRIDE -> LicenseType.F22;
                case METADATA_SETS -> LicenseType.F23;
                case CONFIGURABLE_METADATA_STORAGE -> LicenseType.F24;
                case MULTI_DESTINATION_OFFLOADING -> LicenseType.F27;
                case AVID -> LicenseType.F10;
                case CONFIGURABLE_CHECKSUM_METHOD -> LicenseType.F32;
                case GROWING_FILE_PLAYBACK -> LicenseType.F37;
            };
		} else if (feature instanceof TransferFeature) {
			result = switch ((TransferFeature) feature) {
                case FTP -> LicenseType.F16;
                case SFTP -> LicenseType.F17;
                case FILE_SYSTEM -> LicenseType.F19;
            };
		} else if (feature instanceof Feature) {
			result = switch ((Feature) feature) {
                case P2_SUPPORT -> LicenseType.F21;
                case R3D_SUPPORT -> LicenseType.F28;
                case OP_ATOM_SUPPORT -> LicenseType.F31;
                case VOLUME_SETTINGS -> LicenseType.F35;
                case UNC_SUPPORT -> LicenseType.F36;
            };
		} else if (feature instanceof Edition) {
			result = switch ((Edition) feature) {
                case PREMIUM_EDITION -> LicenseType.F25;
                case JELLYFISH_EDITION -> LicenseType.F34;
            };
		} else {
			result = null;
		}
		if (result == null) {
			throw new IllegalArgumentException("Unknown feature key: " + feature);
		}
		return result;
	}
	
	/**
	 * Collects the key of each edition whose list contains the feature, in declaration order: SFTP
	 * is listed only by PREMIUM_EDITION and gives [F25], while EXPERIMENTAL is in no edition and
	 * gives an empty array.
	 */
	@Nonnull
	private static LicenseKey[] bundleKeysOf(final FeatureFlag feature) {
		return Arrays.stream(Edition.values())
				.filter(bundle -> bundle.includes(feature))
				.map(bundle -> {
					return switch (bundle) {
                        case PREMIUM_EDITION -> LicenseType.F25;
                        case JELLYFISH_EDITION -> LicenseType.F34;
                        default -> throw new IllegalArgumentException("Unknown bundle key: " + bundle);
                    };
				})
				.toArray(LicenseKey[]::new);
	}

	/**
	 * Checks feature existence in license.
	 */
	@Override
	public boolean isEnabled(final FeatureFlag feature) {
		Preconditions.checkNotNull(feature);
		final License license = fetchLicense();
		boolean result = false;
		if (license != null) {
			// F0 short-circuits, so with it even a flag licenseKeyOf cannot map returns true;
			// without it such a flag throws IllegalArgumentException. Example: SFTP with a license
			// holding only F25 fails the F17 test and reaches the bundle check with [F25].
			result = license.hasKey(LicenseType.F0) || license.hasKey(licenseKeyOf(feature)) || license.hasKey(bundleKeysOf(feature));
		}
		return result;
	}

	/**
	 * Checks whether any of the features exists in the license.
	 */
	@Override
	public boolean isAnyEnabled(FeatureFlag... features) {
		Preconditions.checkNotNull(features);
		final License license = fetchLicense();
		boolean result = false;
		if (license != null) {
			// F0 answers for all flags at once; otherwise each flag goes through isEnabled, which
			// fetches the license again, and the loop stops at the first enabled one. An empty
			// array gives false.
			if (license.hasKey(LicenseType.F0)) {
				result = true;
			} else {
				for (FeatureFlag feature : features) {
					if (isEnabled(feature)) {
						result = true;
						break;
					}
				}
			}
		}
		return result;
	}

	private License fetchLicense() {
		License result = null;
		try {
			result = licenseProvider.getLicense();
		} catch (Exception exception) {
			logger.warn("Invalid license", exception);
		}
		return result;
	}

}
