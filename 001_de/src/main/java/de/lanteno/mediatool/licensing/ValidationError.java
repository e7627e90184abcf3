package de.lanteno.mediatool.licensing;

import de.lanteno.media.components.http.RestResource;

/**
 * One validation error of a licence server response: the form field it belongs to (its path,
 * null for an error of the whole form) and the server's message.
 */
@RestResource
public class ValidationError {

	private String path;

	private String message;

	public String getPath() {
		return path;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return "ValidationError{path='" + path + "', message='" + message + "'}";
	}
}
