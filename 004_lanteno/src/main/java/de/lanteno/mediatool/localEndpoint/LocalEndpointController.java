package de.lanteno.mediatool.localEndpoint;

import com.google.common.collect.Maps;

import de.lanteno.media.components.endpoint.Endpoint;
import de.lanteno.media.components.endpoint.EndpointBuilder;
import de.lanteno.media.components.endpoint.Protocol;
import de.lanteno.mediatool.endpoint.ConnectionBinding;

import java.io.File;
import java.util.Map;

import javax.inject.Inject;

/**
 * Stores a local directory endpoint. The path goes into the endpoint URI and the label into its
 * options.
 */
public class LocalEndpointController extends ConnectionBinding<LocalEndpointModel> {

	@Inject
	public LocalEndpointController(Protocol provider, Endpoint endpoint) {
		super(provider, endpoint, new LocalEndpointModel());
	}

	@Override
	public Endpoint buildEndpoint() {
		Map<String, Object> settings = Maps.newHashMap();
		settings.put("label", config.getLabel());
		// File.toURI resolves a relative path against the working directory. An empty path
		// therefore becomes the current directory's file URI.
		return EndpointBuilder.forProtocol(provider).withOptions(settings).withUri(new File(config.getPath()).toURI()).build();
	}

	@Override
	protected void readFrom(LocalEndpointModel model, Endpoint context) {
		// The path is read back decoded from the URI. A relative path entered earlier comes back
		// absolute.
		model.pathProperty().setValue(context.getUri().getPath());
		// If there is no "label" option, the label becomes null rather than "".
		model.labelProperty().setValue((String) context.getOptions().get("label"));
	}
}
