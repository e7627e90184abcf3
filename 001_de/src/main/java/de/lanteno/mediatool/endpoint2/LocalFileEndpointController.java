/*
 * Converts between a local directory endpoint and its editable model. buildEndpoint turns config's
 * path into a file URI and puts its label under the "label" option. readFrom copies the URI's path
 * and that option back into the model's properties, so the two must use the same option key.
 */
package de.lanteno.mediatool.endpoint2;

import com.google.common.collect.Maps;

import de.lanteno.media.components.endpoint.Endpoint;
import de.lanteno.media.components.endpoint.EndpointBuilder;
import de.lanteno.media.components.endpoint.Protocol;
import de.lanteno.mediatool.endpoint.ConnectionBinding;

import java.io.File;
import java.util.Map;

import javax.inject.Inject;

public class LocalFileEndpointController extends ConnectionBinding<LocalFileEndpointModel> {
    @Inject
    public LocalFileEndpointController(Protocol provider, Endpoint config) {
        // The model starts with empty path and label until readFrom fills it from an existing
        // endpoint.
        super(provider, config, new LocalFileEndpointModel());
    }

    @Override
    public Endpoint buildEndpoint() {
        Map<String, Object> options = Maps.newHashMap();
        options.put("label", config.getLabel());
        // File.toURI resolves a relative path against the working directory, so the stored URI is
        // always absolute.
        return EndpointBuilder.forProtocol(provider)
                .withOptions(options)
                .withUri(new File(config.getPath()).toURI())
                .build();
    }

    @Override
    protected void readFrom(LocalFileEndpointModel config, Endpoint endpoint) {
        config.pathProperty().setValue(endpoint.getUri().getPath());
        // The "label" option must hold a String or null; any other type makes this cast throw
        // ClassCastException.
        config.labelProperty().setValue((String) endpoint.getOptions().get("label"));
    }
}
