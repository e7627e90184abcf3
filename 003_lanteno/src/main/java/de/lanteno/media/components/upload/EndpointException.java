/*
 * Checked failure from createEndpoint; EndpointBuilder logs it and returns null.
 */
package de.lanteno.media.components.upload;

public class EndpointException extends Exception {
	
	public EndpointException(String msg, Throwable t) {
		super(msg, t);
	}

}
