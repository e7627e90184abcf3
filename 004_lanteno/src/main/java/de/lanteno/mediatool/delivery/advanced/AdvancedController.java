/*
 * Binds a fresh AdvancedModel to the injected protocol and endpoint through UrlBinding, so each
 * controller instance edits its own model.
 */
package de.lanteno.mediatool.delivery.advanced;

import de.lanteno.media.components.endpoint.Endpoint;
import de.lanteno.media.components.endpoint.Protocol;
import de.lanteno.mediatool.endpoint.UrlBinding;

import javax.inject.Inject;

public class AdvancedController extends UrlBinding<AdvancedModel> {

    @Inject
    public AdvancedController(Protocol protocol, Endpoint endpoint) {
        super(protocol, endpoint, new AdvancedModel());
    }

}
