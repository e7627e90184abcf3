/*
 * Keeps the single XMP import choice, whether metadata is read from the files' XMP, in a DataStore
 * namespace of the application settings and mirrors it in an XmpOptions object. The constructor
 * writes the default, which is off, and then loads the stored value into the options; savePolicy
 * writes the option back. The same options object is handed out as the extra options that the
 * dialog binds to and the importer reads.
 */
package de.lanteno.mediatool.importxmp;

import de.lanteno.datastore.DataStore;
import de.lanteno.content.FsNode;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.mediatool.importmetadata.ImportCallback;
import de.lanteno.mediatool.importmetadata.ImportMetadataModel;

import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

public class XmpImportConfig extends ImportMetadataModel {

    private static final String FCP_XML_IMPORT_KEY = "fcpXmlImport";
    private static final String METADATA_FROM_XMP_KEY = "metadataFromXMP";

    private final DataStore config;
    private final XmpOptions options = new XmpOptions();

    @Inject
    public XmpImportConfig(IndexControl indexControl, CustomConfigLoader configLoader, List<DescriptiveMetaData> existingMetaData, Collection<FsNode> roots) {
        super(indexControl, existingMetaData, roots);
        // Scoped before reset and load, because both go through getPreferences.
        this.config = configLoader.getSettings().namespace(FCP_XML_IMPORT_KEY);

        resetPolicy();
        loadPolicy();
    }

    @Override
    protected DataStore getPreferences() {
        return this.config;
    }

    @Override
    protected ImportCallback createExtraOptions() {
        return this.options;
    }

    @Override
    protected void resetPolicy() {
        super.resetPolicy();
        getPreferences().putTransientBoolean(METADATA_FROM_XMP_KEY, false);
    }

    @Override
    protected void loadPolicy() {
        super.loadPolicy();
        // Copies the stored flag into the options object that the dialog is bound to.
        this.options.enabledProperty().setValue(getPreferences().getBoolean(METADATA_FROM_XMP_KEY));
    }

    @Override
    protected void savePolicy() {
        super.savePolicy();
        getPreferences().putBoolean(METADATA_FROM_XMP_KEY, this.options.isEnabled());
    }
}
