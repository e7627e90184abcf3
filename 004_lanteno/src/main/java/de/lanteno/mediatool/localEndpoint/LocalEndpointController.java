package de.lanteno.mediatool.localEndpoint;

import com.google.common.collect.Maps;

import de.lanteno.media.components.transfer.ComponentEnvironment;
import de.lanteno.media.components.transfer.TransferContext;
import de.lanteno.media.components.transfer.TransferContextBuilder;
import de.lanteno.mediatool.delivery.EndpointController;

import java.io.File;
import java.util.Map;

import javax.inject.Inject;

/**
 * Stores a local directory endpoint. The path goes into the context URI and the label into its
 * properties.
 */
public class LocalEndpointController extends EndpointController<LocalEndpointModel> {

	@Inject
	public LocalEndpointController(ComponentEnvironment componentEnvironment, TransferContext context) {
		super(componentEnvironment, context, new LocalEndpointModel());
	}

	@Override
	public TransferContext buildSettings() {
		Map<String, Object> settings = Maps.newHashMap();
		settings.put("label", model.getLabel());
		// File.toURI resolves a relative path against the working directory. An empty path
		// therefore becomes the current directory's file URI.
		return TransferContextBuilder.from(context).properties(settings).uri(new File(model.getPath()).toURI()).build();
	}

	@Override
	protected void applySettings(LocalEndpointModel model, TransferContext context) {
		// The path is read back decoded from the URI. A relative path entered earlier comes back
		// absolute.
		model.pathProperty().setValue(context.getUri().getPath());
		// If there is no "label" property, the label becomes null rather than "".
		model.labelProperty().setValue((String) context.getProperties().get("label"));
	}
}
