/*
 * Defines product editions as Feature values, each built from a fixed list of other features drawn
 * from add-on, experimental, protocol and codec groups; hasFeature answers whether a given feature
 * is in that list.
 */
package de.lanteno.mediatool.services;

import de.lanteno.core.feature.Feature;
import de.lanteno.media.components.endpoint.ProtocolType;
import de.lanteno.media.components.index.CodecSupport;
import de.lanteno.media.components.transcode.ExperimentalFeature;

import java.util.Arrays;

public enum Edition implements Feature {
    PREMIUM_EDITION(AddonFeature.ARCHIWARE_P5,
            ExperimentalFeature.AUDIO_MAPPING,
            AddonFeature.CONFIGURABLE_METADATA_STORAGE,
            ExperimentalFeature.DENOISE_CONFIGURABLE,
            ExperimentalFeature.DNXHD,
            ProtocolType.FILE_SYSTEM,
            ProtocolType.FRAME_IO,
            ProtocolType.FTP,
            AddonFeature.METADATA_SETS,
            AddonFeature.MULTI_DESTINATION_OFFLOADING,
            ExperimentalFeature.MXF_CREATION,
            CodecSupport.OP_ATOM_SUPPORT,
            CodecSupport.P2_SUPPORT,
            CodecSupport.R3D_SUPPORT,
            ProtocolType.SFTP,
            AddonFeature.SHARED_CACHE,
            CodecSupport.VOLUME_SETTINGS);

    private final Feature[] features;

    private Edition(Feature... features) {
        this.features = features;
    }

    @Override
    public boolean hasFeature(Feature feature) {
        // Wraps the array in a list view and scans it with equals on each call; a feature not
        // named in the constant's constructor gives false.
        return Arrays.asList(features).contains(feature);
    }
}
