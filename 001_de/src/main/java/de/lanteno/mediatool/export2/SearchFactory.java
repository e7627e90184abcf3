/*
 * Passes the injected metadata store, export request factory and config loader to a new
 * MetaDataPresetsController on each create call, so every caller gets its own controller built on
 * the same injected instances.
 */
package de.lanteno.mediatool.export2;

import javax.inject.Inject;

import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;

public class SearchFactory {

    private final DescriptiveMetadataStore store;
    private final ExportRequestFactory options;
    private final CustomConfigLoader mediaLibrary;

    @Inject
    public SearchFactory(DescriptiveMetadataStore store, ExportRequestFactory options, CustomConfigLoader mediaLibrary) {
        this.store = store;
        this.options = options;
        this.mediaLibrary = mediaLibrary;
    }

    public MetaDataPresetsController create() {
        return new MetaDataPresetsController(store, options, mediaLibrary);
    }
}
