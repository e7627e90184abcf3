/*
 * Groups feature flags into licensable editions, each constant holding a fixed list of flags from
 * four feature enums. includes answers membership by equality. An edition is itself a FeatureFlag,
 * so FeatureChecker maps it to its own license key and uses includes to find which edition keys
 * also grant a single feature.
 */
package de.lanteno.mediatool.services;

import de.lanteno.core.features.FeatureFlag;
import de.lanteno.media.components.mediamanager.Feature;
import de.lanteno.media.components.transcoding.TranscodingFeature;
import de.lanteno.media.components.transfer.TransferFeature;

import java.util.Arrays;

public enum Edition implements FeatureFlag {
	PREMIUM_EDITION(
			TranscodingFeature.AUDIO_MAPPING,
			MediaToolFeature.AVID,
			MediaToolFeature.CONFIGURABLE_METADATA_STORAGE,
			TranscodingFeature.DENOISE_CONFIGURABLE,
			TranscodingFeature.SMART_PROXIES,
			TranscodingFeature.DNXHD,
			TransferFeature.FILE_SYSTEM,
			TransferFeature.FTP,
			MediaToolFeature.METADATA_SETS,
			MediaToolFeature.MULTI_DESTINATION_OFFLOADING,
			MediaToolFeature.CONFIGURABLE_CHECKSUM_METHOD,
			TranscodingFeature.MXF_CREATION,
			Feature.OP_ATOM_SUPPORT,
			Feature.P2_SUPPORT,
			Feature.R3D_SUPPORT,
			TransferFeature.SFTP,
			MediaToolFeature.SHARED_CACHE,
			Feature.VOLUME_SETTINGS
			),
	JELLYFISH_EDITION(
			TranscodingFeature.AUDIO_MAPPING,
			MediaToolFeature.AVID,
			MediaToolFeature.CONFIGURABLE_CHECKSUM_METHOD,
			TranscodingFeature.DENOISE_CONFIGURABLE,
			TranscodingFeature.DNXHD,
			MediaToolFeature.METADATA_SETS,
			MediaToolFeature.MULTI_DESTINATION_OFFLOADING,
			TranscodingFeature.MXF_CREATION,
			Feature.OP_ATOM_SUPPORT,
			Feature.P2_SUPPORT,
			Feature.R3D_SUPPORT,
			TranscodingFeature.SMART_PROXIES
			)
	;

	private final FeatureFlag[] features;

	/**
	 * Keeps the varargs array as given and never changes it here, so each constant's feature list
	 * stays fixed.
	 */
	private Edition(FeatureFlag... features) {
		this.features = features;
	}

	public boolean includes(FeatureFlag feature) {
		// Linear scan using equals; a flag listed in neither edition, or null, gives false.
		return Arrays.asList(features).contains(feature);
	}

}
