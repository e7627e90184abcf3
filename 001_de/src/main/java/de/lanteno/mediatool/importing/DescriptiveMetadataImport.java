/*
 * Import model for descriptive metadata that keeps its preferences in a separate namespace of the
 * configured settings. getPreferences hands that namespace to the base class.
 */
package de.lanteno.mediatool.importing;

import de.lanteno.content.FsNode;
import de.lanteno.datastore.DataStore;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.mediatool.importmetadata.ImportMetadataModel;

import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

public class DescriptiveMetadataImport extends ImportMetadataModel
{
    private static final String IMPORT_KEY = "descriptiveMetadataImport";

    private final DataStore configStore;

    @Inject
    public DescriptiveMetadataImport(IndexControl indexControl, CustomConfigLoader configLoader, List<DescriptiveMetaData> metadataTypes, Collection<FsNode> roots)
    {
        super(indexControl, metadataTypes, roots);

        // Assigned before resetPolicy and loadPolicy run, so anything they read through
        // getPreferences finds the namespace rather than null.
        this.configStore = configLoader.getSettings().namespace(IMPORT_KEY);

        resetPolicy();
        loadPolicy();
    }

    @Override
    protected DataStore getPreferences()
    {
        return configStore;
    }
}
