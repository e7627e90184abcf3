/*
 * Creates a new DialogBuilder on each call, all of them sharing the registry given at
 * construction.
 */
package de.lanteno.mediatool.delivery;

import de.lanteno.media.components.endpoints.EndpointRegistry;

import javax.inject.Inject;

public class DialogFactory {

    private EndpointRegistry source;

    @Inject
    public DialogFactory(EndpointRegistry source) {
        this.source = source;
    }

    public DialogBuilder createDialog() {
        return new DialogBuilder(source);
    }
}
