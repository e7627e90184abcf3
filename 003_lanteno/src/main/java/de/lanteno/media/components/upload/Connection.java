package de.lanteno.media.components.upload;

/**
 * An upload connects before starting and always disconnects afterwards, even after a failure.
 */
public interface Connection {

	/**
	 * Establishes the connection.
	 */
	void connect() throws ConnectionException;

	/**
	 * Disconnect the connection.
	 */
	void disconnect() throws ConnectionException;

	/**
	 * The endpoint that will receive the content.
	 */
	Endpoint2 getEndpoint();

}
