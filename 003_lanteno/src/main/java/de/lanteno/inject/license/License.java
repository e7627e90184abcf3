package de.lanteno.inject.license;

import java.time.Instant;
import java.util.UUID;

/**
 * Interface to licence data. Instances should always have the signature.
 */
public interface License {

    // standard fields

    int getVersion();

    UUID getUid();

    byte[] getHardwareId();

    String getEmail();

    String getName();

    Instant getIssued();

    Instant getExpires();

    /**
     * Feature bits by index, for example feature 9 is bit 1 of byte 1.
     */
    byte[] getFlags();

    // method for flags
    boolean hasFeature(Feature flag);

    boolean hasAnyFeature(Feature... flags);

    boolean hasAllFeatures(Feature... flags);

    byte[] getSignature();
}
