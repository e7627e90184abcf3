/*
 * Holds license fields for LicenseXml.fromXml. Licensee and email must be non-null, while
 * maxVersion, features and expiry may be null, which means absent. LicenseInspector prints a null
 * features array as unrestricted and a null expiry as never. The features array is stored and
 * returned as given.
 */
package de.lanteno.support.license;

import com.google.common.base.Preconditions;

import de.lanteno.base.Version;

import java.util.Date;

public class LicenseData implements License {
    private final String licensee;
    private final String email;
    private final Version maxVersion;
    private final long[] features;
    private final Date expiry;

    LicenseData(String licensee, String email, Version maxVersion, long[] features, Date expiry) {
        Preconditions.checkNotNull(licensee);
        Preconditions.checkNotNull(email);

        this.licensee = licensee;
        this.email = email;
        this.maxVersion = maxVersion;
        this.features = features;
        this.expiry = expiry;
    }

    @Override
    public String getLicensee() {
        return licensee;
    }

    @Override
    public String getEmail() {
        return email;
    }

    @Override
    public Version getMaxVersion() {
        return maxVersion;
    }

    @Override
    public long[] getFeatures() {
        return features;
    }

    @Override
    public Date getExpiry() {
        return expiry;
    }
}
