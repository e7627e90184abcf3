/*
 * Creates ValidationModule instances, whose constructor is package-private.
 */
package de.lanteno.mediatool.validation;

public class ValidationContextFactory {
	public ValidationModule createModule() {
		return new ValidationModule();
	}
}
