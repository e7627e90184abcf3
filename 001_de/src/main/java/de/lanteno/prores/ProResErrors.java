package de.lanteno.prores;

/**
 * Turns the status codes of the ProRes library's calls into exceptions.
 */
public final class ProResErrors {

	private ProResErrors() {
	}

	/**
	 * 0 is success; any other status throws IllegalStateException naming the code.
	 */
	public static void check(int status) {
		if (status != 0) {
			throw new IllegalStateException("ProRes call failed with status " + status);
		}
	}
}
