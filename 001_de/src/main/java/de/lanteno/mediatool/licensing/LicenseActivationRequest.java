/*
 * Collects the client's version, machine, serial and sign-up details for one licence server call;
 * the setters only store values, and nothing here checks or combines them.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.base.Version;
import de.lanteno.media.components.http.RestResource;

/**
 * Body of the activation and trial requests sent to the licence server. Plain bean: fields stay
 * null (false) until set.
 */
@RestResource
public class LicenseActivationRequest {
	private Version appVersion;
	private String serialNumber;
	private String hardwareId;
	private String hardwareModel;
	/**
	 * The two flags are primitives, so one that is never set reads false rather than null.
	 */
	private boolean acceptEula;
	private String email;
	private String name;
	private CompanySize companySize;
	private boolean subscribeNewsletter;

	public void setAppVersion(final Version appVersion) {
		this.appVersion = appVersion;
	}

	public void setSerialNumber(final String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public void setHardwareId(final String hardwareId) {
		this.hardwareId = hardwareId;
	}

	public void setHardwareModel(final String hardwareModel) {
		this.hardwareModel = hardwareModel;
	}

	public void setAcceptEula(final boolean acceptEula) {
		this.acceptEula = acceptEula;
	}

	public void setEmail(final String email) {
		this.email = email;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public void setCompanySize(final CompanySize companySize) {
		this.companySize = companySize;
	}

	public void setSubscribeNewsletter(final boolean subscribeNewsletter) {
		this.subscribeNewsletter = subscribeNewsletter;
	}
}
