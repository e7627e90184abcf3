/*
 * Creates the paste tasks, passing every new task the metadata service and config loader injected
 * into the factory.
 */
package de.lanteno.mediatool.actions.pastemetadata;

import de.lanteno.media.components.metadata.MetadataService;
import de.lanteno.media.components.config.CustomConfigLoader;

import javax.inject.Inject;

/**
 * Factory to create {@link PasteMetadataTask} instances.
 *
 */
public class PasteTaskFactory {

    private final MetadataService mediaService;
    private final CustomConfigLoader registry;

    @Inject
    public PasteTaskFactory(MetadataService mediaService, CustomConfigLoader registry) {
        this.mediaService = mediaService;
        this.registry = registry;
    }

    public PasteMetadataTask createTask() {
        // Each call returns a new task, so settings made through the task's with-methods never
        // carry over between pastes.
        return new PasteMetadataTask(mediaService, registry);
    }
}
