/*
 * Unchecked exception that keeps an NSError; its message is the error's localized description, a
 * colon and its numeric code.
 */
package de.lanteno.apple.frameworks.jni.foundation;

import javax.annotation.Nonnull;

/**
 * Exception that wraps an {@code NSError}.
 */
public class NSErrorException extends RuntimeException {

	private final NSError error;

	public NSErrorException(@Nonnull NSError error) {
		super(NSString.string(
			error.localizedDescription()) + ": " + error.code()
		);

		this.error = error;
	}

	public NSError getError() {
		return this.error;
	}
}
