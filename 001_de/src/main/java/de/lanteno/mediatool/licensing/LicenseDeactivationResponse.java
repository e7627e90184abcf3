/*
 * Server reply to a license deactivation that adds only a toString with the validation errors and
 * success flag.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.media.components.http.RestResource;

@RestResource
public class LicenseDeactivationResponse extends ValidResponse {
	@Override
	public String toString() {
		return "LicenseDeactivationResponse{" +
				"validationErrors=" + getValidationErrors() +
				", success=" + isSuccess() +
				'}';
	}
}
