package de.lanteno.mediatool.util;

import java.util.regex.Pattern;

/**
 * Plain syntax check of an e-mail address as the licence forms enter it: one '@', a local part
 * without spaces, and a domain of dot-separated labels ending in a name of two or more letters.
 */
public final class EmailValidator {

	private static final Pattern EMAIL = Pattern.compile(
			"^[^@\\s]+@(?:[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?\\.)+[A-Za-z]{2,}$");

	private EmailValidator() {
	}

	public static boolean isValid(String email) {
		return email != null && EMAIL.matcher(email).matches();
	}
}
