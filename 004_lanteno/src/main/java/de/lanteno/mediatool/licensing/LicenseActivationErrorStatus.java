/*
 * Error codes that a license activation reply can carry, marked with RestResource for use in REST
 * exchanges.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.media.components.http.RestResource;

@RestResource
public enum LicenseActivationErrorStatus {

	ACTIVATION_EMAIL_MISMATCH,
	ACTIVATION_LIMIT_REACHED,
	ACTIVATION_REQUIRES_VERIFICATION,
	ACTIVATION_UNCHANGED,
	LICENSE_EXPIRED,
	LICENSE_INVALID,
	LICENSE_INVALID_FOR_VERSION,
	TRIAL_ACTIVATION_EXPIRED,
	TRIAL_NOT_ALLOWED,
	NO_EXISTING_TRIAL

}
