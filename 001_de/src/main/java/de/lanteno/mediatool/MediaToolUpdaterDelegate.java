/*
 * Supplies extra license parameters for the updater's feed request. Each call builds two
 * dictionaries that share the keys "key" and "value". One carries the license type name; the other
 * carries the expiry as decimal seconds since the epoch, so an expiry 90 seconds after the epoch
 * gives "90".
 */
package de.lanteno.mediatool;

import com.google.common.base.Preconditions;

import de.lanteno.license.License;
import de.lanteno.apple.frameworks.foundation.NSArray;
import de.lanteno.apple.frameworks.foundation.NSDictionary;
import de.lanteno.apple.frameworks.foundation.NSString;
import de.lanteno.apple.frameworks.sparkle.SUUpdater;

import java.time.Instant;

public class MediaToolUpdaterDelegate
{
	private final License license;

	public MediaToolUpdaterDelegate(License license)
	{
		// A null license fails here with NullPointerException.
		Preconditions.checkNotNull(license);
		this.license = license;
	}

	public NSArray feedParametersForUpdater_sendingSystemProfile(SUUpdater updater, boolean sendingProfile)
	{
		String licenseType = LicenseType.fromChecker(license).name();
		Instant instant = license.getExpires();

		NSArray dictionaryKeys = NSArray.create(NSString.create("key"), NSString.create("value"));
		NSArray dictionaryValues1 = NSArray.create(NSString.create("licenseType"), NSString.create(licenseType));
		NSArray dictionaryValues2 = NSArray.create(NSString.create("expirationDate"), NSString.create("" + instant.getEpochSecond()));
		return NSArray.create(NSDictionary.create(dictionaryKeys, dictionaryValues1), NSDictionary.create(dictionaryKeys, dictionaryValues2));
	}
}
