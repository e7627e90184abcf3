/*
 * Sets up a metadata import model for descriptive metadata only, with its settings kept in their
 * own preference node. The import options it builds also allow existing metadata to be updated.
 */
package de.lanteno.mediatool.importing;

import de.lanteno.app.prefs.PreferenceStore;
import de.lanteno.media.components.cache.Clip2;
import de.lanteno.media.components.cache.ImportOptions;
import de.lanteno.media.components.config.ComponentBuilder;
import de.lanteno.media.components.mm.VolumeService;
import de.lanteno.mediatool.importmetadata.ImportMetadataModel;
import de.lanteno.vfs.ResourceEntry;

import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

public class MetadataImportAction extends ImportMetadataModel {

    /**
     * Name of the preference node that holds this import's settings.
     */
    private static final String importKey = "descriptiveMetadataImport";
    private final PreferenceStore importSettings;

    @Inject
    public MetadataImportAction(VolumeService volumeManager, ComponentBuilder builder, List<Clip2> clips, Collection<ResourceEntry> resources) {
        super(volumeManager, clips, resources);
        // The settings node must exist before restoreSettings runs, because that call reads it
        // through getImportSettings.
        this.importSettings = builder.getPreferences().node(importKey);
        restoreSettings();
        // Initialization follows restoring, so it starts from the saved settings.
        initialize();
    }
    
    @Override
    protected PreferenceStore getImportSettings() {
        return importSettings;
    }
    
    @Override
    protected ImportOptions buildImportOptions() {
        // Every import built here is descriptive and updates existing entries.
        return ImportOptions.builder()
            .importDescriptive(true)
            .updateExisting(true)
            .build();
    }
        
}
