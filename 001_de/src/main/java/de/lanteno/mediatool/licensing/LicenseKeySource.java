package de.lanteno.mediatool.licensing;

import javax.annotation.Nonnull;

/**
 * Implementations must never return null.
 */
public interface LicenseKeySource {
	/**
	 * @return the current license key.
	 */
	@Nonnull
	public String getLicenseKey();
}
