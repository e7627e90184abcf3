/*
 * Contract for reading, activating, updating, resetting and parsing the current license; several
 * of its operations declare SignatureException.
 */
package de.lanteno.license;

import java.security.SignatureException;

public interface LicenseManager {

	public License getLicense() throws SignatureException;

	public String getLicenseString();

	public void activate(String licenseStr) throws SignatureException;
	
	public void reset();

	public void updateLicense(String licenseStr) throws SignatureException;

	public License parseLicense(final String licenseStr);
	
}
