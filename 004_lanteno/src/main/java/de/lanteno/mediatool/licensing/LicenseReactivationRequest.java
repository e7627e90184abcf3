/*
 * Mutable bean for a license reactivation request: an identifier plus this machine's hardware id,
 * hardware model, hostname and application version. Every field is set and read through its setter
 * and getter. There is no validation, and the implicit no-argument constructor leaves every field
 * null until it is set.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.base.VersionInfo;
import de.lanteno.media.components.http.RestResource;

@RestResource
public class LicenseReactivationRequest {
	
	private String uid;
	private String hardwareId;
	private String hardwareModel;
	private String hostname;
	private VersionInfo appVersion;

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getHardwareId() {
		return hardwareId;
	}

	public void setHardwareId(String hardwareId) {
		this.hardwareId = hardwareId;
	}

	public String getHardwareModel() {
		return hardwareModel;
	}

	public void setHardwareModel(String hardwareModel) {
		this.hardwareModel = hardwareModel;
	}

	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public VersionInfo getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(VersionInfo appVersion) {
		this.appVersion = appVersion;
	}
	
	/**
	 * Text form for logging; string fields are quoted, and the uid appears under the serialNumber
	 * label.
	 */
	@Override
	public String toString() {
		return "LicenseActivationRequest{" +
				"serialNumber='" + uid + '\'' +
				", hardwareId='" + hardwareId + '\'' +
				", hardwareModel='" + hardwareModel + '\'' +
				", hostname='" + hostname + '\'' +
				", appVersion=" + appVersion +
				'}';
	}

}
