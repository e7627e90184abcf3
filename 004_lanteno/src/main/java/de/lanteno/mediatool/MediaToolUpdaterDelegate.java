/*
 * Answers the updater's feed-parameter request with two dictionaries, one holding the license type
 * name and one the license expiration as epoch seconds, both taken from the license state given at
 * construction.
 */
package de.lanteno.mediatool;

import com.google.common.base.Preconditions;

import de.lanteno.core.license.LicenseState;
import de.lanteno.apple.frameworks.foundation.NSArray;
import de.lanteno.apple.frameworks.foundation.NSDictionary;
import de.lanteno.apple.frameworks.foundation.NSString;
import de.lanteno.apple.frameworks.sparkle.SUUpdater;

import java.time.Instant;

/**
 * Supplies the license type and expiration date as feed parameters to the updater.
 */
public class MediaToolUpdaterDelegate {
    private final LicenseState licenseState;

    public MediaToolUpdaterDelegate(LicenseState licenseState) {
        // A null license state is rejected here, not later when the updater asks.
        Preconditions.checkNotNull(licenseState);
        this.licenseState = licenseState;
    }

    public NSArray feedParametersForUpdater_sendingSystemProfile(SUUpdater updater, boolean sendingProfile) {
        String licenseType = LicenseType.of(licenseState).name();
        Instant expirationDate = licenseState.getExpirationDate();

        // Both dictionaries share this header, so each pairs the entries "key" and "value" with a
        // parameter name and its value.
        NSArray keyHeader = NSArray.create(NSString.create("key"), NSString.create("value"));

        NSArray licenseTypeArr = NSArray.create(NSString.create("licenseType"), NSString.create(licenseType));
        NSDictionary licenseDict = NSDictionary.create(keyHeader, licenseTypeArr);

        // Sent as whole seconds since the epoch, in decimal text.
        NSArray dateValueArr = NSArray.create(NSString.create("expirationDate"), NSString.create("" + expirationDate.getEpochSecond()));
        NSDictionary dateValueDict = NSDictionary.create(keyHeader, dateValueArr);

        return NSArray.create(licenseDict, dateValueDict);
    }
}
