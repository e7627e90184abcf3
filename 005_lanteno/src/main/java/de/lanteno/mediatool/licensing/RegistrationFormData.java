/*
 * Carries the serial key from DialogState plus the entered email and EULA choice from the
 * registration form into activation and verification.
 */
package de.lanteno.mediatool.licensing;

class RegistrationFormData extends DialogState {

	private final String email;
	private final Boolean eulaAccepted;

	RegistrationFormData(String key, String email, Boolean eulaAccepted) {
		super(key);

		this.email = email;
		this.eulaAccepted = eulaAccepted;
	}

	public String getEmail() {
		return email;
	}

	public Boolean getEulaAccepted() {
		return eulaAccepted;
	}

}
