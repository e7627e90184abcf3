package de.lanteno.mediatool.csvimport;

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

/**
 * Settings are stored under the "resolveCSVImport" preference node, separate from other importers.
 */
public class CsvResolveImportConfig extends MetadataImportModel {

    private static final String IMPORT_KEY = "resolveCSVImport";

    private final PreferenceStore importHandle;

    @Inject
    public CsvResolveImportConfig(ProviderRegistry providerRegistry,
                                  ApplicationContext actionContext,
                                  List<DescriptiveMetaData> availableMetaTags,
                                  Collection<FsNode> foldersToImport) {
        super(providerRegistry, availableMetaTags, foldersToImport);

        // Assigned before loadSettings runs, because getPreferences returns this field and would
        // give null otherwise.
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
        return MetadataOptions.builder().overwriteExisting(true)
                .matchByFileName(true)
                .build();
    }
}
