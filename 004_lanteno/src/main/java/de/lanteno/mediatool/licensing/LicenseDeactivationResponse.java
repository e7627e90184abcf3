package de.lanteno.mediatool.licensing;

import de.lanteno.media.components.rest.JsonType;

/**
 * Adds no fields of its own; the validation errors and success flag are inherited.
 */
@JsonType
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
