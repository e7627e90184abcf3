package de.lanteno.mediatool.licensing;

// Data handed from one dialog state to the next; holds the serial number key
class DialogState {
	/**
	 * Set once. VerificationWaitState sends it as the serial number.
	 */
	private final String key;

	DialogState(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}
}
