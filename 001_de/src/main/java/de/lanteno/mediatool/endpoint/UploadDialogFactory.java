/*
 * Hands out a new UploadDialogBuilder on each call, each sharing the injected registry, so
 * settings made on one builder do not carry over to the next dialog.
 */
package de.lanteno.mediatool.endpoint;

import de.lanteno.media.components.endpoint.EndpointRegistry;

import javax.inject.Inject;

public class UploadDialogFactory {

    private EndpointRegistry registry;

    @Inject
    public UploadDialogFactory(EndpointRegistry registry) {
        this.registry = registry;
    }

    public UploadDialogBuilder createBuilder() {
        return new UploadDialogBuilder(registry);
    }
}
