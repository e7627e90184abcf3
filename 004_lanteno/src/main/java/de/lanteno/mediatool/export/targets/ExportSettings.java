/*
 * Persists the export options in a DataStore namespace under fixed keys. The constructor registers
 * defaults taken from ExportOptions.defaults(), so load finds a value for every key even on first
 * use. load starts from the defaults and overrides each field with the stored value. The two path
 * values are applied only when non-empty, and save writes a path only when its mode is active or
 * removes it when it is empty.
 */
package de.lanteno.mediatool.export.targets;

import com.google.common.base.Strings;

import de.lanteno.apple.fcpxml.model.UpdateBehaviour;
import de.lanteno.datastore.DataStore;
import de.lanteno.media.components.cache.options.fcpxml.ExportOptions;
import de.lanteno.model.ResourcePath;

public class ExportSettings {

    public static final String DIALOG_ID = "exportAsFCPXMLDialog";

    private static final String UPDATE_BEHAVIOUR_KEY = "updateBehaviour";
    private static final String BINS_FROM_FOLDERS_KEY = "binsFromFolders";
    private static final String BINS_FROM_SPECIFIED_KEY = "binsFromSpecified";
    private static final String BINS_FROM_FOLDERS_ROOT_KEY = "binsFromFoldersRoot";
    private static final String BINS_FROM_SPECIFIED_PATH_KEY = "binsFromSpecifiedPath";
    private static final String SUBCLIPS_AS_MARKERS_KEY = "subclipsAsMarkers";
    private static final String CREATE_SUBCLIPS_KEY = "createSubclips";
    private static final String WRITE_XMP_KEY = "writeXMP";
    private static final String USE_RELATIVE_PATHS_KEY = "useRelativePaths";

    private final DataStore settings;

    public ExportSettings(DataStore settings) {
        this.settings = settings;
        storeDefaults();
    }

    public ExportOptions load() {
        ExportOptions options = ExportOptions.defaults();
        // The stored name must match an UpdateBehaviour constant. The registered default supplies
        // one when nothing was saved.
        options.setUpdateBehaviour(UpdateBehaviour.valueOf(settings.getString(UPDATE_BEHAVIOUR_KEY)));
        options.setCreateSubclips(settings.getBoolean(CREATE_SUBCLIPS_KEY));
        options.setSubclipsAsMarkers(settings.getBoolean(SUBCLIPS_AS_MARKERS_KEY));
        options.setUseRelativePaths(settings.getBoolean(USE_RELATIVE_PATHS_KEY));
        options.setBinsFromFolders(settings.getBoolean(BINS_FROM_FOLDERS_KEY));
        // An empty string stands for no root, which leaves the default root in place.
        if (!Strings.isNullOrEmpty(settings.getString(BINS_FROM_FOLDERS_ROOT_KEY))) {
            options.setBinsFromFoldersRoot(ResourcePath.parse(settings.getString(BINS_FROM_FOLDERS_ROOT_KEY)));
        }
        options.setBinsFromSpecified(settings.getBoolean(BINS_FROM_SPECIFIED_KEY));
        if (!Strings.isNullOrEmpty(settings.getString(BINS_FROM_SPECIFIED_PATH_KEY))) {
            options.setBinsFromSpecifiedPath(settings.getString(BINS_FROM_SPECIFIED_PATH_KEY));
        }
        options.setWriteXmp(settings.getBoolean(WRITE_XMP_KEY));
        return options;
    }

    protected void save(ExportOptions options) {
        settings.put(UPDATE_BEHAVIOUR_KEY, options.getUpdateBehaviour().name());
        settings.putBoolean(CREATE_SUBCLIPS_KEY, options.isCreateSubclips());
        settings.putBoolean(SUBCLIPS_AS_MARKERS_KEY, options.isSubclipsAsMarkers());
        settings.putBoolean(USE_RELATIVE_PATHS_KEY, options.isUseRelativePaths());
        settings.putBoolean(BINS_FROM_FOLDERS_KEY, options.isBinsFromFolders());
        // A null root removes the key. A root present while bins-from-folders is off leaves
        // whatever the key already held.
        if (options.getBinsFromFoldersRoot() == null) {
            settings.remove(BINS_FROM_FOLDERS_ROOT_KEY);
        } else if (options.isBinsFromFolders()) {
            // store only if active
            settings.put(BINS_FROM_FOLDERS_ROOT_KEY, options.getBinsFromFoldersRoot().toString());
        }
        settings.putBoolean(BINS_FROM_SPECIFIED_KEY, options.isBinsFromSpecified());
        // An empty or null path removes the key. A path present while specified-bin mode is off
        // leaves the stored value unchanged.
        if (Strings.isNullOrEmpty(options.getBinsFromSpecifiedPath())) {
            settings.remove(BINS_FROM_SPECIFIED_PATH_KEY);
        } else if (options.isBinsFromSpecified()) {
            // store only if active
            settings.put(BINS_FROM_SPECIFIED_PATH_KEY, options.getBinsFromSpecifiedPath());
        }
        settings.putBoolean(WRITE_XMP_KEY, options.isWriteXmp());
    }

    private void storeDefaults() {
        ExportOptions options = ExportOptions.defaults();
        settings.putDefault(UPDATE_BEHAVIOUR_KEY, options.getUpdateBehaviour().name());
        settings.putDefaultBoolean(CREATE_SUBCLIPS_KEY, options.isCreateSubclips());
        settings.putDefaultBoolean(SUBCLIPS_AS_MARKERS_KEY, options.isSubclipsAsMarkers());
        settings.putDefaultBoolean(USE_RELATIVE_PATHS_KEY, options.isUseRelativePaths());
        settings.putDefaultBoolean(BINS_FROM_FOLDERS_KEY, options.isBinsFromFolders());
        // A null root or path is registered as an empty string, which load treats as absent.
        settings.putDefault(BINS_FROM_FOLDERS_ROOT_KEY,
                options.getBinsFromFoldersRoot() != null ? options.getBinsFromFoldersRoot().toString() : "");
        settings.putDefaultBoolean(BINS_FROM_SPECIFIED_KEY, options.isBinsFromSpecified());
        settings.putDefault(BINS_FROM_SPECIFIED_PATH_KEY, Strings.nullToEmpty(options.getBinsFromSpecifiedPath()));
        settings.putDefaultBoolean(WRITE_XMP_KEY, options.isWriteXmp());
    }
}
