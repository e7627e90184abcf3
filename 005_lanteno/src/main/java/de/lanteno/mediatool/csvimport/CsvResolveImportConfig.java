/*
 * Holds the settings model for the CSV resolve import, keeping its stored values in the
 * "resolveCSVImport" namespace of the loaded settings. The constructor hands the registry, tags
 * and folders to the superclass, then resets and loads the policy, and both of those reach storage
 * through getPreferences.
 */
package de.lanteno.mediatool.csvimport;

import de.lanteno.content.FsNode;
import de.lanteno.datastore.DataStore;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.mediatool.importmetadata.ImportMetadataModel;

import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

public class CsvResolveImportConfig extends ImportMetadataModel {

    /**
     * Changing this key points the model at a different settings namespace, so values stored under
     * the old key are no longer read.
     */
    private static final String IMPORT_KEY = "resolveCSVImport";

    private final DataStore importHandle;

    @Inject
    public CsvResolveImportConfig(IndexControl providerRegistry,
                                  CustomConfigLoader actionContext,
                                  List<DescriptiveMetaData> availableMetaTags,
                                  Collection<FsNode> foldersToImport) {
        super(providerRegistry, availableMetaTags, foldersToImport);

        // Assigned before resetPolicy and loadPolicy run, because getPreferences returns this field and would
        // give null otherwise.
        importHandle = actionContext.getSettings().namespace(IMPORT_KEY);

        resetPolicy();
        loadPolicy();
    }

    @Override
    protected DataStore getPreferences() {
        return importHandle;
    }
}
