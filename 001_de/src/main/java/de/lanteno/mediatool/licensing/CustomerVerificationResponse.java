package de.lanteno.mediatool.licensing;

import de.lanteno.media.components.http.RestResource;

/**
 * Licence server answer to the customer verification poll: whether the customer has confirmed
 * the registration.
 */
@RestResource
public class CustomerVerificationResponse {
	private boolean verified;

	public boolean isVerified() {
		return verified;
	}
}
