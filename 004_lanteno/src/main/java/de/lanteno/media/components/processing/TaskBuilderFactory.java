/*
 * Holds the injected cache, metadata store and LUT provider, and uses them to create a new,
 * independent task builder for each processor, so callers only supply the processor. Builders
 * share these services but none of their file, frame or LUT settings.
 */
package de.lanteno.media.components.processing;

import de.lanteno.media.components.lut.StartupLauncher;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.media.components.cache.MetaDataCache;

import javax.inject.Inject;

public class TaskBuilderFactory {

    private final MetaDataCache context;
    private final DescriptiveMetadataStore metadataReader;
    private final StartupLauncher lutProvider;

    @Inject
    public TaskBuilderFactory(final MetaDataCache context,
                              final DescriptiveMetadataStore metadataReader,
                              final StartupLauncher lutProvider) {

        this.context = context;
        this.metadataReader = metadataReader;
        this.lutProvider = lutProvider;
    }

    public ProcessingTaskBuilder newBuilder(final Processor<?> processor) {
        return new ProcessingTaskBuilder(context, metadataReader, lutProvider, processor);
    }
}
