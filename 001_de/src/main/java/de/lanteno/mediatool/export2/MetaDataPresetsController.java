/*
 * Keeps the store, request factory and settings loader given to its constructor, and registers the
 * model and assign-dialog classes with its ComponentProvider base. The window is not set by the
 * constructor; it is assigned afterwards through the chained setter.
 */
package de.lanteno.mediatool.export2;

import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.ui.ComponentProvider;
import de.lanteno.ui.InjectedField;

import java.awt.Window;

/**
 * Provides MetaDataPresetsModel and AssignMetaDataPresetsDialog to ComponentProvider, with the fields
 * marked for injection.
 */
public class MetaDataPresetsController extends ComponentProvider<MetaDataPresetsModel, AssignMetaDataPresetsDialog> {

    @InjectedField
    private final DescriptiveMetadataStore metaDataService;
    @InjectedField
    private Window window;
    @InjectedField
    private final ExportRequestFactory dialogFactory;
    @InjectedField
    private final CustomConfigLoader settings;

    MetaDataPresetsController(DescriptiveMetadataStore metaDataService, ExportRequestFactory dialogFactory, CustomConfigLoader settings) {
        super(MetaDataPresetsModel.class, AssignMetaDataPresetsDialog.class);
        this.metaDataService = metaDataService;
        this.dialogFactory = dialogFactory;
        this.settings = settings;
    }

    /**
     * Returns the metadata store that was passed to the constructor.
     */
    public DescriptiveMetadataStore createInjector() {
        return metaDataService;
    }

    public CustomConfigLoader getSettings() {
        return settings;
    }

    public Window getWindow() {
        return window;
    }

    /**
     * Returns this instance so the call can be chained after construction.
     */
    public MetaDataPresetsController setWindow(Window window) {
        this.window = window;
        return this;
    }

}
