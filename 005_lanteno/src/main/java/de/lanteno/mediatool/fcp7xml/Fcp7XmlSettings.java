/*
 * Keeps the FCP 7 XML import preferences in a store named fcpXmlImport. On top of the merge policy
 * handled by MetadataImportModel, it adds one boolean for reading XMP. The constructor registers
 * defaults and then loads, so the options object already holds stored values when a dialog binds
 * to it; saveMergePolicy writes the flag back.
 */
package de.lanteno.mediatool.fcp7xml;

import de.lanteno.app.preferences.PreferenceStore;
import de.lanteno.content.FsNode;

import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.context.ApplicationContext;
import de.lanteno.media.components.mediamanager.ProviderRegistry;
import de.lanteno.mediatool.importmetadata.ImportOptions;
import de.lanteno.mediatool.importmetadata.MetadataImportModel;

import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

public class Fcp7XmlSettings extends MetadataImportModel
{
    private static final String fcpXmlSettingsKey          = "fcpXmlImport";
    private static final String metadataFromXmpKey         = "metadataFromXMP";
    
    private final PreferenceStore settings;
    /**
     * This single instance is handed out by customSettings; the dialog binds to it and
     * saveMergePolicy reads from it.
     */
    private final XmpMetadataOptions options = new XmpMetadataOptions();

    @Inject
    public Fcp7XmlSettings(ProviderRegistry providerRegistry, ApplicationContext applicationContext, List<DescriptiveMetaData> clips, Collection<FsNode> unresolved)
    {
        super(providerRegistry, clips, unresolved);
        settings = applicationContext.getSettings().getStore(fcpXmlSettingsKey);
        // Defaults are registered before loading, so the XMP key has a default of false in the
        // store when loadMergePolicy reads it.
        resetMergePolicy();
        loadMergePolicy();
    }

    @Override
    protected PreferenceStore getPreferences()
    {
        return settings;
    }
    
    @Override
    protected ImportOptions customSettings()
    {
        return options;
    }
    
    @Override
    protected void resetMergePolicy()
    {
        super.resetMergePolicy();
        
        getPreferences().setDefault(metadataFromXmpKey, false);
    }
    
    @Override
    protected void loadMergePolicy()
    {
        super.loadMergePolicy();

        options.readFromXmpProperty().setValue(getPreferences().getBoolean(metadataFromXmpKey));
    }
    
    @Override
    protected void saveMergePolicy()
    {
        super.saveMergePolicy();

        getPreferences().setValue(metadataFromXmpKey, options.isReadFromXmp());
    }

}
