/*
 * Wraps the injected AdvancedController in the inherited EndpointFormPanel and adds no components
 * or behaviour.
 */
package de.lanteno.mediatool.delivery.advanced;

import de.lanteno.mediatool.endpoint.EndpointFormPanel;

import javax.inject.Inject;

public class AdvancedView extends EndpointFormPanel<AdvancedModel> {

    @Inject
    public AdvancedView(AdvancedController controller) {
        super(controller);
    }

}
