/*
 * Wraps a frame.io client and the endpoint it came from as a Connection. Connecting only probes
 * the client by fetching the current user, and disconnecting does nothing.
 */
package de.lanteno.media.components.frameio.endpoint;

import de.lanteno.media.components.endpoint.Connection;
import de.lanteno.media.components.endpoint.Endpoint;
import de.lanteno.media.components.endpoint.TransferException;
import de.lanteno.media.components.frameio.FrameIoClient;
import de.lanteno.media.components.http.RestLoadException;
import de.lanteno.media.components.http.RestResponseException;

import java.net.ConnectException;
import java.net.UnknownHostException;

import org.apache.http.conn.ConnectTimeoutException;

public class FrameIoConnection implements Connection {

	private final FrameIoEndpoint endpoint;
	private final FrameIoClient client;
	

	public FrameIoConnection(FrameIoEndpoint endpoint, FrameIoClient client2) {
		this.endpoint = endpoint;
		this.client = client2;
	}

	@Override
	public void connect() throws TransferException {
		try {
			// The returned user is discarded. The call only shows that the client can reach the
			// service.
			client.getCurrentUser();
		} catch(Exception e) {
			throw new TransferException("Failed to conncet to frame.io client " + client, e);
		}
	}

	@Override
	public void disconnect() {
	}


	@Override
	public Endpoint getEndpoint() {
		return endpoint;
	}
	
	public FrameIoClient getClient() {
		return client;
	}


}
