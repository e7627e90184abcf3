/*
 * Reply that adds a license's type and two nullable flags, for anonymous use and customer
 * verification, to ValidResponse's success flag, validation errors and error status.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.media.components.http.RestResource;

@RestResource
public class LicenseTypeResponse extends ValidResponse {

	private LicenseType licenseType;
	/**
	 * Boxed, so null is possible besides true and false; the same holds for customerVerified.
	 */
	private Boolean allowAnonymous;
	private Boolean customerVerified;
	
	/**
	 * No-argument constructor; the three fields here start as null.
	 */
	public LicenseTypeResponse() {}
	
	/**
	 * Passes the success flag straight to ValidResponse; the other fields stay null until their
	 * setters run.
	 */
	public LicenseTypeResponse(boolean success) {
		super(success);
	}

	public LicenseType getLicenseType() {
		return licenseType;
	}

	public void setLicenseType(LicenseType licenseType) {
		this.licenseType = licenseType;
	}

	public Boolean getAllowAnonymous() {
		return allowAnonymous;
	}

	public void setAllowAnonymous(Boolean allowAnonymous) {
		this.allowAnonymous = allowAnonymous;
	}

	public Boolean getCustomerVerified() {
		return customerVerified;
	}

	public void setCustomerVerified(Boolean customerVerified) {
		this.customerVerified = customerVerified;
	}

	@Override
	public String toString() {
		return "LicenseKeyResponse{" +
				"validationErrors=" + getValidationErrors() +
				", success=" + isSuccess() +
				", errorStatus=" + getErrorStatus() +
				", licenseType=" + licenseType +
				", allowAnonymous=" + allowAnonymous +
				", customerVerified=" + customerVerified +
				'}';
	}
	
}
