/*
 * Hands license and platform details to the Sparkle updater as a list of dictionaries, one per
 * parameter: license type, expiration, app version, CPU architecture and OS name. The license is
 * fixed at construction and read again on each call.
 */
package de.lanteno.mediatool;

import com.google.common.base.Preconditions;

import de.lanteno.app.licensing.License;
import de.lanteno.apple.frameworks.foundation.NSArray;
import de.lanteno.apple.frameworks.foundation.NSDictionary;
import de.lanteno.apple.frameworks.foundation.NSString;
import de.lanteno.apple.frameworks.sparkle.SUUpdater;

import java.time.Instant;

public class MediaToolUpdaterDelegate {

    private final License license;

    public MediaToolUpdaterDelegate(License license) {
        Preconditions.checkNotNull(license);
        this.license = license;
    }

    /**
     * Every dictionary is built from the shared keyArray, so each has the keys "key" and "value".
     * For example, typeDict holds "licenseType" under key and the LicenseType name under value.
     */
    public NSArray feedParametersForUpdater_sendingSystemProfile(SUUpdater updater, boolean sending) {
        String licenseType = LicenseType.fromLicenseStatus(license).name();

        // The expiration must be non-null because it is turned into epoch seconds; an instant one
        // day after the epoch is sent as "86400".
        Instant expirationDate = license.getExpirationDate();
        NSArray keyArray = NSArray.create(NSString.create("key"), NSString.create("value"));
        NSArray typeParamArray = NSArray.create(NSString.create("licenseType"), NSString.create(licenseType));
        NSArray dateParamArray = NSArray.create(NSString.create("expirationDate"),
                NSString.create(expirationDate.getEpochSecond() + ""));
        NSArray versionParamArray = NSArray.create(NSString.create("currentVersion"), NSString.create(MediaTool.version.getVersionString()));
        // Architecture and OS come from ServerUrls, so on an unsupported OS getPlatformName throws
        // and no parameter list is returned.
        NSArray archParamArray = NSArray.create(NSString.create("arch"), NSString.create(ServerUrls.getArchitecture()));
        NSArray osParamArray = NSArray.create(NSString.create("os"), NSString.create(ServerUrls.getPlatformName()));

        NSDictionary typeDict = NSDictionary.create(keyArray, typeParamArray);
        NSDictionary expirationDict = NSDictionary.create(keyArray, dateParamArray);
        NSDictionary versionDict = NSDictionary.create(keyArray, versionParamArray);
        NSDictionary archDict = NSDictionary.create(keyArray, archParamArray);
        NSDictionary osArchDict = NSDictionary.create(keyArray, osParamArray);

        return NSArray.create(typeDict, expirationDict, versionDict, archDict, osArchDict);
    }
}
