/*
 * Holds the settings model for descriptive metadata imports, keeping its values under the
 * "descriptiveMetadataImport" preference node. The constructor hands the registry, tags and
 * folders to the superclass, assigns the node, then loads the settings and sets up the selection.
 * By default both existing values are overwritten and items are matched by file name.
 */
package de.lanteno.mediatool.metadataimport;

import de.lanteno.app.prefs.PreferenceStore;
import de.lanteno.content.FsNode;

import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.cache.MetadataOptions;
import de.lanteno.media.components.context.ApplicationContext;
import de.lanteno.media.components.mediamanager.ProviderRegistry;
import de.lanteno.mediatool.importmetadata.MetadataImportModel;

import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

public class DescriptiveMetadataImportConfig extends MetadataImportModel {

    private static final String IMPORT_KEY = "descriptiveMetadataImport";

    private final PreferenceStore importHandle;

    @Inject
    public DescriptiveMetadataImportConfig(ProviderRegistry providerRegistry,
                                           ApplicationContext actionContext,
                                           List<DescriptiveMetaData> availableMetaTags,
                                           Collection<FsNode> foldersToImport) {
        super(providerRegistry, availableMetaTags, foldersToImport);

        // Assigned before loadSettings and initSelection below; getPreferences returns this field,
        // so any earlier call would get null.
        importHandle = actionContext.getPreferenceRoot().node(IMPORT_KEY);

        loadSettings();
        initSelection();
    }

    @Override
    protected PreferenceStore getPreferences() {
        return importHandle;
    }

    @Override
    protected MetadataOptions defaultOptions() {
        // Both flags are set to true; every other option keeps the builder's own default.
        return MetadataOptions.builder().overwriteExisting(true)
                .matchByFileName(true)
                .build();
    }
}
