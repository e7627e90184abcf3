/*
 * Injected UrlBinding that pairs the given protocol and endpoint with a new DefaultEndpoint
 * settings object for editing.
 */
package de.lanteno.mediatool.endpoint.editor;

import de.lanteno.media.components.endpoint.Endpoint;
import de.lanteno.media.components.endpoint.Protocol;
import de.lanteno.mediatool.endpoint.UrlBinding;

import javax.inject.Inject;

public class DefaultEndpointEditor extends UrlBinding<DefaultEndpoint> {
	@Inject
	public DefaultEndpointEditor(Protocol protocol, Endpoint endpoint) {
		super(protocol, endpoint, new DefaultEndpoint());
	}
}
