/*
 * Request body for a license reactivation call, holding the user id, hardware id and model, app
 * version, a token and the host name as mutable bean properties for the REST layer.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.base.Version;
import de.lanteno.media.components.http.RestResource;

@RestResource
public class LicenseReactivationRequest {
	private String uid;
	private String hardwareId;
	private String hardwareModel;
	private Version appVersion;
	private String token;
	private String hostname;

	public String getUid() {
		return uid;
	}

	public void setUid(final String uid) {
		this.uid = uid;
	}

	public String getHardwareId() {
		return hardwareId;
	}

	public void setHardwareId(final String hardwareId) {
		this.hardwareId = hardwareId;
	}

	public String getHardwareModel() {
		return hardwareModel;
	}

	public void setHardwareModel(final String hardwareModel) {
		this.hardwareModel = hardwareModel;
	}

	public Version getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(final Version appVersion) {
		this.appVersion = appVersion;
	}

	/**
	 * Token and hostname have setters but no getters and are not part of toString, so they can be
	 * set on a request but never appear in its printed form.
	 */
	public void setToken(final String token) {
		this.token = token;
	}

	public void setHostname(final String hostname) {
		this.hostname = hostname;
	}

	@Override
	public String toString() {
		return "LicenseActivationRequest{" +
				"serialNumber='" + uid + '\'' +
				", hardwareId='" + hardwareId + '\'' +
				", hardwareModel='" + hardwareModel + '\'' +
				", appVersion=" + appVersion +
				'}';
	}
}
