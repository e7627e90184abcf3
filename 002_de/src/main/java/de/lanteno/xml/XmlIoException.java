package de.lanteno.xml;

import java.io.IOException;

/**
 * 
 * {@link XmlIoException} is an {@link IOException} unifying several Exceptions to a single checked exception 
 * that may occur on IO operations with XML contents.
 */
public class XmlIoException extends IOException {

	/**
	 * Keeps the cause so the underlying parse error stays reachable.
	 */
	public XmlIoException(String message, Throwable cause) {
		super(message, cause);
	}

	public XmlIoException(String message) {
		super(message);
	}

}
