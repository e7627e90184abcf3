/*
 * REST reply to activation and trial requests, carrying a license key and serial number on top of
 * the inherited success flag, validation errors and error status.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.media.components.http.RestResource;

@RestResource
public class LicenseKeyResponse extends ValidResponse {
	/**
	 * The callers shown read it only after isSuccess and pass it to the license store's activate
	 * method.
	 */
	private String licenseKey;
	/**
	 * The serial number the server found for the license; null or empty when it has none.
	 */
	private String serialNumber;

	public LicenseKeyResponse() {
	}

	/**
	 * Builds a reply with its success flag preset through the parent constructor.
	 */
	public LicenseKeyResponse(final boolean valid) {
		super(valid);
	}

	public String getLicenseKey() {
		return licenseKey;
	}

	public void setLicenseKey(final String licenseKey) {
		this.licenseKey = licenseKey;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(final String serialNumber) {
		this.serialNumber = serialNumber;
	}

	@Override
	public String toString() {
		return "LicenseKeyResponse{" +
						"validationErrors=" + getValidationErrors() +
						", success=" + isSuccess() +
						", errorStatus=" + getErrorStatus() +
						", licenseKey='" + licenseKey + '\'' +
						", serialNumber='" + serialNumber + '\'' +
						'}';
	}
}
