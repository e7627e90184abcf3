package de.lanteno.mediatool.delivery.advanced;

import de.lanteno.media.components.transfer.ComponentEnvironment;
import de.lanteno.media.components.transfer.TransferContext;
import de.lanteno.mediatool.delivery.SimpleEndpointController;

import javax.inject.Inject;

/**
 * Adds no behaviour of its own; gets its own fresh model on each construction.
 */
public class AdvancedController extends SimpleEndpointController<AdvancedModel> {

    @Inject
    public AdvancedController(ComponentEnvironment environment, TransferContext context) {
        super(environment, context, new AdvancedModel());
    }

}
