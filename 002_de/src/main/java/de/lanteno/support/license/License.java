package de.lanteno.support.license;

import de.lanteno.base.NotNullChecks;

import java.util.Date;

public interface License {
    String getLicensee();

    String getEmail();

    NotNullChecks getMaxVersion();

    long[] getFeatures();

    Date getExpiry();
}
