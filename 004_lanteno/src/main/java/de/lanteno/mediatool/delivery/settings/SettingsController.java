package de.lanteno.mediatool.delivery.settings;

import de.lanteno.media.components.transfer.ComponentEnvironment;
import de.lanteno.media.components.transfer.TransferContext;
import de.lanteno.mediatool.delivery.SimpleEndpointController;

import javax.inject.Inject;

/**
 * Adds no behaviour of its own; gets its own fresh model on each construction.
 */
public class SettingsController extends SimpleEndpointController<SettingsModel> {

    @Inject
    public SettingsController(ComponentEnvironment environment, TransferContext context) {
        super(environment, context, new SettingsModel());
    }

}
