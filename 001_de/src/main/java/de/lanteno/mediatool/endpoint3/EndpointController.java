/*
 * Converts between an EndpointModel and an endpoint's option map, using the keys label and
 * password in both directions. buildEndpoint copies the current model values into a new map and
 * builds an endpoint for the injected protocol. readFrom copies those two options back into the
 * model's properties. The config and provider fields it reads come from ConnectionBinding.
 */
package de.lanteno.mediatool.endpoint3;

import com.beust.jcommander.internal.Maps;

import de.lanteno.media.components.endpoint.Endpoint;
import de.lanteno.media.components.endpoint.EndpointBuilder;
import de.lanteno.media.components.endpoint.Protocol;
import de.lanteno.mediatool.endpoint.ConnectionBinding;

import java.util.Map;

import javax.inject.Inject;

public class EndpointController extends ConnectionBinding<EndpointModel> {

    @Inject
    public EndpointController(Protocol provider, Endpoint endpoint) {
        super(provider, endpoint, new EndpointModel());
    }

    @Override
    public Endpoint buildEndpoint() {
        Map<String, Object> options = Maps.newHashMap();
        options.put("label", config.getLabel());
        options.put("password", config.getPassword());

        return EndpointBuilder.forProtocol(provider).withOptions(options).build();
    }

    @Override
    protected void readFrom(EndpointModel config, Endpoint endpoint) {
        Map<String, Object> options = endpoint.getOptions();
        // The casts expect string values, and a missing key puts null into the property.
        config.labelProperty().setValue((String) options.get("label"));
        config.passwordProperty().setValue((String) options.get("password"));
    }
}
