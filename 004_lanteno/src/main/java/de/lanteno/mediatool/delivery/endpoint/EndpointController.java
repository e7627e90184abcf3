package de.lanteno.mediatool.delivery.endpoint;

import com.beust.jcommander.internal.Maps;

import de.lanteno.media.components.endpoint.Endpoint;
import de.lanteno.media.components.endpoint.EndpointBuilder;
import de.lanteno.media.components.endpoint.Protocol;
import de.lanteno.mediatool.endpoint.ConnectionBinding;

import java.util.Map;

import javax.inject.Inject;

/**
 * Edits the label and password of one endpoint. The values travel through the endpoint's options
 * under the keys "label" and "password".
 */
public class EndpointController extends ConnectionBinding<EndpointModel> {

    @Inject
    public EndpointController(Protocol provider, Endpoint endpoint) {
        super(provider, endpoint, new EndpointModel());
    }

    /**
     * Builds the endpoint from the form values. The keys must match those read in readFrom.
     */
    @Override
    public Endpoint buildEndpoint() {
        Map<String, Object> values = Maps.newHashMap();
        values.put("label", config.getLabel());
        values.put("password", config.getPassword());
        return EndpointBuilder.forProtocol(provider).withOptions(values).build();
    }

    @Override
    protected void readFrom(EndpointModel model, Endpoint endpoint) {
        Map<String, Object> values = endpoint.getOptions();
        model.labelProperty().setValue((String) values.get("label"));
        model.passwordProperty().setValue((String) values.get("password"));
    }

}
