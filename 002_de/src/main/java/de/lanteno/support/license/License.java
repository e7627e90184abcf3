/*
 * Read-only view of a license: licensee, email, maximum version, feature numbers and expiry date.
 */
package de.lanteno.support.license;

import de.lanteno.base.Version;

import java.util.Date;

public interface License {
    String getLicensee();

    String getEmail();

    Version getMaxVersion();

    long[] getFeatures();

    Date getExpiry();
}
