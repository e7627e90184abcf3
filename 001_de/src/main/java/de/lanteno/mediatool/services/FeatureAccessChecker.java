/*
 * Answers whether the current license unlocks a feature, for callers that ask through the AppStore
 * interface. Each query fetches the license from the injected manager and treats a failed lookup
 * as no license, which denies everything. Otherwise a feature passes when the license carries F0,
 * the flag that toLicenseFeature maps the feature to, or the flag of any Edition that includes it.
 * Static helpers list the features of four enums and look one up by its exact enum name.
 */
package de.lanteno.mediatool.services;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import de.lanteno.core.feature.AppStore;
import de.lanteno.core.feature.Feature;
import de.lanteno.license.License;
import de.lanteno.license.LicenseFlag;
import de.lanteno.license.LicenseManager;
import de.lanteno.media.components.endpoint.ProtocolType;
import de.lanteno.media.components.index.CodecSupport;
import de.lanteno.media.components.transcode.ExperimentalFeature;
import de.lanteno.mediatool.LicenseType;

import java.util.Arrays;

import javax.annotation.Nonnull;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FeatureAccessChecker implements AppStore {
	
	private Logger logger = LoggerFactory.getLogger(getClass());
	
    /**
     * Source of the license, queried afresh on every check rather than cached here.
     */
    private final LicenseManager licenseProvider;
    
    @Inject
    public FeatureAccessChecker(LicenseManager licenseProvider) {
        this.licenseProvider = licenseProvider;
    }
    
    /**
     * The three tests short-circuit, so with F0 present the feature is never mapped. Without F0, a
     * feature that toLicenseFeature cannot map throws IllegalArgumentException instead of
     * returning false. A null feature fails checkNotNull with NullPointerException.
     */
    @Override
    public boolean isFeatureEnabled(Feature feature) {
        Preconditions.checkNotNull(feature);
        License license = currentLicense();
        // F0 unlocks every feature
        return license != null ?
                (license.hasFlag(LicenseType.F0) || license.hasFlag(toLicenseFeature(feature)) || license.hasAnyFlag(bundleKeysFor(feature))) : false; 
    }
    
    @Override
    public boolean isAnyFeatureEnabled(Feature... features) {
        Preconditions.checkNotNull(features);
        
        License license = currentLicense();
        // A missing license, including a failed lookup, yields false for any input, even an empty
        // array.
        if (license == null) {
            return false;
        }
        
        // F0 is tested once up front, so an F0 license returns true even for an empty array.
        if (license.hasFlag(LicenseType.F0)) {
            return true;
        }
        
        // Each feature goes through isFeatureEnabled, which fetches the license again. The first
        // enabled feature ends the loop, and an unmappable one can still throw.
        for (Feature feature : features) {
            if (isFeatureEnabled(feature)) {
                return true;
            }
        }

        return false;
    }
    
    /**
     * Builds a new list on each call in fixed order: experimental, then add-on, protocol and codec
     * values. Edition values are not included, so featureByName never returns one.
     */
    public static ImmutableList<Feature> allFeatures() {
        ImmutableList.Builder<Feature> builder = ImmutableList.builder();
        builder.addAll(Arrays.asList(ExperimentalFeature.values()));
        builder.addAll(Arrays.asList(AddonFeature.values()));
        builder.addAll(Arrays.asList(ProtocolType.values()));
        builder.addAll(Arrays.asList(CodecSupport.values()));
        return builder.build();
    }
    
    /**
     * Linear, case-sensitive scan of allFeatures by enum name. If two enums share a name, the
     * earlier one in list order wins, and a null name throws NullPointerException.
     */
    public static Feature featureByName(String name) {
        for (Feature feature : allFeatures()) {
            if (name.equals(feature.name())) {
                return feature;
            }
        }
        throw new IllegalArgumentException("Unknown feature name: " + name); 
    }
    
    /**
     * Maps each feature to exactly one flag by switching on its enum class; for example,
     * CodecSupport.R3D_SUPPORT gives F28. A constant with no case, a class not tested here, or a
     * null feature leaves result null and so ends in IllegalArgumentException.
     */
    public static LicenseFlag toLicenseFeature(Feature feature) {
        LicenseFlag result = null; 
        
        if (feature instanceof ExperimentalFeature) {
            switch ((ExperimentalFeature)feature) {
                case EXPERIMENTAL: result = LicenseType.F1; break;
                case MXF_CREATION: result = LicenseType.F3; break;
                case DNXHD: result = LicenseType.F14; break;
                case AUDIO_MAPPING: result = LicenseType.F5; break;
                case FILTER_OVERLAY: result = LicenseType.F8; break;
                case DENOISE_CONFIGURABLE: result = LicenseType.F13; break;
            }
        } else if (feature instanceof AddonFeature) {
            switch ((AddonFeature)feature) {
                case METADATA_MAINTENANCE: result = LicenseType.F2; break;
                case ANALYSIS: result = LicenseType.F4; break;
                case DIAGNOSTICS: result = LicenseType.F6; break;
                case EXPORT_IMAGE_SEQUENCE: result = LicenseType.F7; break;
                case NOTIFICATION_CENTER: result = LicenseType.F9; break;
                case SAMPLE_DB: result = LicenseType.F10; break;
                case UNLIMITED_NETWORK_INSTANCES: result = LicenseType.F11; break;
                case SHARED_CACHE: result = LicenseType.F12; break;
                case DISPLAY_NON_MEDIA_FILE_TYPES: result = LicenseType.F15; break;
                case CONFIG_OVERRIDE: result = LicenseType.F22; break;
                case METADATA_SETS: result = LicenseType.F23; break;
                case CONFIGURABLE_METADATA_STORAGE: result = LicenseType.F24; break;
                case MULTI_DESTINATION_OFFLOADING: result = LicenseType.F27; break;
                case ARCHIWARE_P5: result = LicenseType.F29; break;
                case TELESTREAM_VANTAGE: result = LicenseType.F30; break;
            }
        } else if (feature instanceof ProtocolType) {
            switch ((ProtocolType)feature) {
                case FTP: result = LicenseType.F16; break;
                case SFTP: result = LicenseType.F17; break;
                case FILE_CATALYST: result = LicenseType.F18; break;
                case FILE_SYSTEM: result = LicenseType.F19; break;
                case ASPERA: result = LicenseType.F20; break;
                case FRAME_IO: result = LicenseType.F26; break;
            }
        } else if (feature instanceof CodecSupport) {
            switch ((CodecSupport)feature) {
                case P2_SUPPORT: result = LicenseType.F21; break;
                case R3D_SUPPORT: result = LicenseType.F28; break;
                case OP_ATOM_SUPPORT: result = LicenseType.F31; break;
                case VOLUME_SETTINGS: result = LicenseType.F35; break;
            }
        } else if (feature instanceof Edition) {
            switch ((Edition)feature) {
                case PREMIUM_EDITION: result = LicenseType.F25; break;
            }
        } 
        
        if (result == null) {
            throw new IllegalArgumentException("Unknown feature key: " + feature);
        }
        return result;
    }
    
    /**
     * Collects the flag of every Edition whose hasFeature accepts the feature, giving an empty
     * array when none does. An including Edition other than PREMIUM_EDITION throws, so a new
     * edition needs a case both here and in toLicenseFeature.
     */
    @Nonnull
    private static LicenseFlag[] bundleKeysFor(Feature feature) {
        return Arrays.stream(Edition.values())
                    .filter(b -> b.hasFeature(feature))
                    .map(b -> { 
                        switch (b) {
                            case PREMIUM_EDITION:
                                return LicenseType.F25;
                            default:
                                throw new IllegalArgumentException("Unknown bundle key: " + b);
                        }
                    }
                 )
                .toArray(LicenseFlag[]::new);
    }
        
    /**
     * Any exception from the manager is logged and becomes null, which both public checks read as
     * nothing enabled instead of propagating the error.
     */
    private License currentLicense() {
        try {
            return licenseProvider.getLicense();
        } catch (Exception e) {
            logger.error("No active license", e);
        }
        return null;
    }
}
