package de.lanteno.mediatool.delivery.endpoint;

import com.beust.jcommander.internal.Maps;

import de.lanteno.media.components.transfer.ComponentEnvironment;
import de.lanteno.media.components.transfer.TransferContext;
import de.lanteno.media.components.transfer.TransferContextBuilder;
import de.lanteno.mediatool.delivery.EndpointControllerBase;

import java.util.Map;

import javax.inject.Inject;

/**
 * Edits the label and password of one endpoint. The values travel through the transfer context
 * under the keys "label" and "password".
 */
public class EndpointController extends EndpointControllerBase<EndpointModel> {

    @Inject
    public EndpointController(ComponentEnvironment environment, TransferContext context) {
        super(environment, context, new EndpointModel());
    }

    /**
     * Builds a new context from the current one plus the form values. The keys must match those
     * read in populate.
     */
    @Override
    public TransferContext createContext() {
        Map<String, String> values = Maps.newHashMap();
        values.put("label", model.getLabel());
        values.put("password", model.getPassword());
        return TransferContextBuilder.of(context).withValues(values).build();
    }

    @Override
    protected void populate(EndpointModel model, TransferContext context) {
        Map<String, String> values = context.getValues();
        model.labelProperty().setValue(values.get("label"));
        model.passwordProperty().setValue(values.get("password"));
    }

}
