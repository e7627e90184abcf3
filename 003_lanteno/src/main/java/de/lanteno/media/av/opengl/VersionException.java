/*
 * Reports an OpenGL version below the minimum required. It keeps both version strings for callers
 * and puts them in the message.
 */
package de.lanteno.media.av.opengl;

public class VersionException extends GlException {

	private String required;
	private String found;
	
	public VersionException(String required, String found) {
		super("Minimum required OpenGL version is " + required + " but found " + found);
		this.required = required;
		this.found = found;
	}

	public String getRequired() {
		return required;
	}

	public String getFound() {
		return found;
	}
	
}
