package de.lanteno.license;

/**
 * License strings are Base64 encodings of the signed license bytes.
 */
public interface LicenseManager {

	public License getLicense();

	public String getLicenseString();

	public void activate(String licenseStr);
	
	public void reset();

	public void updateLicense(String licenseStr);

	public License parseLicense(final String licenseStr);
	
}
