/*
 * Reply to a license deactivation that adds no fields to ValidResponse; only its text form,
 * listing validation errors and success, is its own.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.media.components.http.RestResource;

@RestResource
public class LicenseDeactivationResponse extends ValidResponse {

	public LicenseDeactivationResponse() {}

	@Override
	public String toString() {
		return "LicenseDeactivationResponse{" +
				"validationErrors=" + getValidationErrors() +
				", success=" + isSuccess() +
				'}';
	}
	
}
