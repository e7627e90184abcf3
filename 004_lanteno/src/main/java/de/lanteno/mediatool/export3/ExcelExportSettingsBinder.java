/*
 * Maps each SheetSettings field to a string or boolean entry in a DataStore under a fixed key. The
 * constructor registers fallback values before anything else happens, so load can build a
 * SheetSettings from a store that has never been saved to. save writes the fields back under the
 * same keys. The title and layout are stored as strings: the title with a resource-string
 * fallback, and the layout as its enum constant name. All other fields are booleans. load and save
 * must use the same key for a field, or its value does not survive a save-and-load round trip.
 */
package de.lanteno.mediatool.export3;

import com.google.common.base.Strings;

import de.lanteno.datastore.DataStore;
import de.lanteno.media.components.excel.sheet.SheetSettings;
import de.lanteno.media.components.excel.LayoutType;
import de.lanteno.mediatool.Resources;

/**
 * Persists SheetSettings in a DataStore, one key per field, and reads them back. A field
 * added to SheetSettings needs a key constant and a line in load and save. It also needs a
 * default in registerDefaults so load has a value before the first save.
 */
public class ExcelExportSettingsBinder {

    /**
     * Public so other classes can refer to the dialog by the same text; none of the store keys
     * below depend on it.
     */
    public static final String dialogId = "exportMarkerAsExcelDialog";

    /**
     * Looked up from Resources once, when the class is initialized. It is registered as the title
     * fallback, and save writes it in place of a null or empty title, so a blank title is
     * remembered as this text rather than as an empty string.
     */
    static final String defaultExportTitle = Resources.getString("ExportMarkerAsExcelDialog.DefaultExportTitle");

    /**
     * Key for the title, which save writes and load passes as the first SheetSettings argument.
     */
    private static final String lastUsedExportTitleKey = "lastUsedExportTitle";

    /**
     * Key for the layout, stored as the text name() returns. The text is case-sensitive and must
     * match a current LayoutType constant exactly.
     */
    private static final String exportLayoutKey = "exportLayout";

    /**
     * The header and sheet title flags use separate keys and are written independently, so the
     * binder enforces no combination of the two.
     */
    private static final String addExportTitleToHeaderKey = "addExportTitleToHeader";

    private static final String addExportTitleToSheetKey = "addExportTitleToSheet";

    private static final String useOneSheetPerItemKey = "useOneSheetPerItem";

    private static final String includeItemStartTimeCodeKey = "includeItemStartTimeCode";

    private static final String includeItemDurationKey = "includeItemDuration";

    private static final String includeItemTitleKey = "includeItemTitle";

    private static final String includeItemDescriptionKey = "includeItemDescription";

    private static final String includeFrameRateKey = "includeFrameRate";

    private static final String includeItemFormatKey = "includeItemFormat";

    /**
     * Markers and subclips have their own keys. save writes the marker detail flags below whatever
     * this flag holds, so turning markers off in one session keeps the detail choices for a later
     * one.
     */
    private static final String includeMarkersKey = "includeMarkers";

    private static final String includeSubclipsKey = "includeSubclips";

    private static final String includeMarkerStartKey = "includeMarkerStart";

    /**
     * Each thumbnail flag sits next to its start or end flag. save stores both as given, with no
     * check that a thumbnail is only requested together with its time.
     */
    private static final String includeMarkerStartThumbnailKey = "includeMarkerStartThumbnail";

    private static final String includeMarkerEndKey = "includeMarkerEnd";

    private static final String includeMarkerEndThumbnailKey = "includeMarkerEndThumbnail";

    private static final String includeMarkerTitleKey = "includeMarkerTitle";

    private static final String includeMarkerDescriptionKey = "includeMarkerDescription";

    private static final String includeAssetCountKey = "includeAssetCount";

    private static final String includeTotalDurationKey = "includeTotalDuration";

    private static final String includeItemThumbnailKey = "includeItemThumbnail";

    private static final String includeItemFileNameKey = "includeItemFileName";

    private static final String includeFilePathKey = "includeFilePath";

    private static final String includeFileSizeKey = "includeFileSize";

    private static final String includeItemRatingKey = "includeItemRating";

    /**
     * Reel, scene, shot and take keep the same order in load, save and registerDefaults. In load
     * that order must also be the SheetSettings constructor order.
     */
    private static final String includeReelKey = "includeReel";

    private static final String includeSceneKey = "includeScene";

    private static final String includeShotKey = "includeShot";

    private static final String includeTakeKey = "includeTake";

    private static final String includeDateCreatedKey = "includeDateCreated";

    private static final String includeDateModifiedKey = "includeDateModified";

    private static final String includeDateRecordedKey = "includeDateRecorded";

    /**
     * Last key in every list; in load its value is the final constructor argument, after which a
     * newly appended field's line would follow.
     */
    private static final String includeItemTagsKey = "includeItemTags";

    /**
     * The binder keeps no copy of the settings; each load and save goes straight to this store.
     */
    private final DataStore store;

    /**
     * Defaults are registered before the caller can reach load. On a store that has never been
     * saved to, load then gets the registered fallbacks, including a layout name that valueOf can
     * parse.
     */
    public ExcelExportSettingsBinder(DataStore preferenceStore) {
        this.store = preferenceStore;
        registerDefaults();
    }

    /**
     * Each call builds a new SheetSettings from the current store contents. A title that save
     * replaced with defaultExportTitle comes back as that text, not as an empty string.
     */
    public SheetSettings load() {

        // The arguments are positional and must follow the SheetSettings constructor order.
        // Swapping two boolean lines still compiles but silently swaps those flags, so keep this
        // list in step with save and with the model's toSettings. The layout is stored as the enum
        // constant name. Renaming or removing a LayoutType constant makes valueOf throw
        // IllegalArgumentException for values saved earlier.
        return new SheetSettings(store.getString(lastUsedExportTitleKey),
                                  LayoutType.valueOf(store.getString(exportLayoutKey)),
                                  store.getBoolean(addExportTitleToHeaderKey),
                                  store.getBoolean(addExportTitleToSheetKey),
                                  store.getBoolean(useOneSheetPerItemKey),
                                  store.getBoolean(includeItemStartTimeCodeKey),
                                  store.getBoolean(includeItemDurationKey),
                                  store.getBoolean(includeItemTitleKey),
                                  store.getBoolean(includeItemDescriptionKey),
                                  store.getBoolean(includeFrameRateKey),
                                  store.getBoolean(includeItemFormatKey),
                                  store.getBoolean(includeMarkersKey),
                                  store.getBoolean(includeSubclipsKey),
                                  store.getBoolean(includeMarkerStartKey),
                                  store.getBoolean(includeMarkerStartThumbnailKey),
                                  store.getBoolean(includeMarkerEndKey),
                                  store.getBoolean(includeMarkerEndThumbnailKey),
                                  store.getBoolean(includeMarkerTitleKey),
                                  store.getBoolean(includeMarkerDescriptionKey),
                                  store.getBoolean(includeAssetCountKey),
                                  store.getBoolean(includeTotalDurationKey),
                                  store.getBoolean(includeItemThumbnailKey),
                                  store.getBoolean(includeItemFileNameKey),
                                  store.getBoolean(includeFilePathKey),
                                  store.getBoolean(includeFileSizeKey),
                                  store.getBoolean(includeItemRatingKey),
                                  store.getBoolean(includeReelKey),
                                  store.getBoolean(includeSceneKey),
                                  store.getBoolean(includeShotKey),
                                  store.getBoolean(includeTakeKey),
                                  store.getBoolean(includeDateCreatedKey),
                                  store.getBoolean(includeDateModifiedKey),
                                  store.getBoolean(includeDateRecordedKey),
                                  store.getBoolean(includeItemTagsKey));
    }

    /**
     * Writes one key per field, title first. If a getter on settings throws, the method stops
     * there. Keys written before that point keep their new values and the rest stay unchanged; a
     * null layout, for example, fails at name() after the title is already stored.
     */
    protected void save(SheetSettings settings) {
        // isNullOrEmpty does not trim. A title of null or "" is stored as defaultExportTitle, but
        // " " is stored as a single space.
        store.putString(lastUsedExportTitleKey,
                        Strings.isNullOrEmpty(settings.getTitle()) ? defaultExportTitle : settings.getTitle());
        // name() gives the declared constant name, which is exactly what LayoutType.valueOf
        // expects in load. toString() is no substitute, since an enum may override it.
        store.putString(exportLayoutKey, settings.getLayout().name());
        // The key follows the SheetSettings getter, while the model's matching property is named
        // addTitleToHeader.
        store.putBoolean(addExportTitleToHeaderKey, settings.isAddExportTitleToHeader());
        store.putBoolean(addExportTitleToSheetKey, settings.isAddExportTitleToSheet());
        store.putBoolean(useOneSheetPerItemKey, settings.isUseOneSheetPerItem());
        store.putBoolean(includeItemStartTimeCodeKey, settings.isIncludeItemStartTimeCode());
        store.putBoolean(includeItemDurationKey, settings.isIncludeItemDuration());
        store.putBoolean(includeItemTitleKey, settings.isIncludeItemTitle());
        store.putBoolean(includeItemDescriptionKey, settings.isIncludeItemDescription());
        store.putBoolean(includeFrameRateKey, settings.isIncludeFrameRate());
        store.putBoolean(includeItemFormatKey, settings.isIncludeItemFormat());
        store.putBoolean(includeMarkersKey, settings.isIncludeMarkers());
        store.putBoolean(includeSubclipsKey, settings.isIncludeSubclips());
        store.putBoolean(includeMarkerStartKey, settings.isIncludeMarkerStart());
        store.putBoolean(includeMarkerStartThumbnailKey, settings.isIncludeMarkerStartThumbnail());
        store.putBoolean(includeMarkerEndKey, settings.isIncludeMarkerEnd());
        store.putBoolean(includeMarkerEndThumbnailKey, settings.isIncludeMarkerEndThumbnail());
        store.putBoolean(includeMarkerTitleKey, settings.isIncludeMarkerTitle());
        store.putBoolean(includeMarkerDescriptionKey, settings.isIncludeMarkerDescription());
        store.putBoolean(includeAssetCountKey, settings.isIncludeAssetCount());
        store.putBoolean(includeTotalDurationKey, settings.isIncludeTotalDuration());
        store.putBoolean(includeItemThumbnailKey, settings.isIncludeItemThumbnail());
        store.putBoolean(includeItemFileNameKey, settings.isIncludeItemFileName());
        store.putBoolean(includeFilePathKey, settings.isIncludeFilePath());
        store.putBoolean(includeFileSizeKey, settings.isIncludeFileSize());
        store.putBoolean(includeItemRatingKey, settings.isIncludeItemRating());
        store.putBoolean(includeReelKey, settings.isIncludeReel());
        store.putBoolean(includeSceneKey, settings.isIncludeScene());
        store.putBoolean(includeShotKey, settings.isIncludeShot());
        store.putBoolean(includeTakeKey, settings.isIncludeTake());
        store.putBoolean(includeDateCreatedKey, settings.isIncludeDateCreated());
        store.putBoolean(includeDateModifiedKey, settings.isIncludeDateModified());
        store.putBoolean(includeDateRecordedKey, settings.isIncludeDateRecorded());
        store.putBoolean(includeItemTagsKey, settings.isIncludeItemTags());
    }

    /*
     * Registers the fallback values used for keys that have not been stored yet.
     */
    private void registerDefaults() {
        // Layout and flag defaults come from SheetSettings.createDefault(), so they follow a
        // single source. The title default is the resource string instead, which is the same value
        // save substitutes for an empty title.
        SheetSettings settings = SheetSettings.createDefault();

        store.setDefaultString(lastUsedExportTitleKey, defaultExportTitle);
        // The layout default comes from createDefault() through name(), so the registered text is
        // a name that valueOf in load can parse.
        store.setDefaultString(exportLayoutKey, settings.getLayout().name());
        // One createDefault() instance supplies every flag default below, so they all come from
        // the same default configuration.
        store.setDefaultBoolean(addExportTitleToSheetKey, settings.isAddExportTitleToSheet());
        store.setDefaultBoolean(useOneSheetPerItemKey, settings.isUseOneSheetPerItem());
        store.setDefaultBoolean(includeItemStartTimeCodeKey, settings.isIncludeItemStartTimeCode());
        store.setDefaultBoolean(includeItemDurationKey, settings.isIncludeItemDuration());
        store.setDefaultBoolean(includeItemTitleKey, settings.isIncludeItemTitle());
        store.setDefaultBoolean(includeItemDescriptionKey, settings.isIncludeItemDescription());
        store.setDefaultBoolean(includeFrameRateKey, settings.isIncludeFrameRate());
        store.setDefaultBoolean(includeItemFormatKey, settings.isIncludeItemFormat());
        store.setDefaultBoolean(includeMarkersKey, settings.isIncludeMarkers());
        store.setDefaultBoolean(includeSubclipsKey, settings.isIncludeSubclips());
        store.setDefaultBoolean(includeMarkerStartKey, settings.isIncludeMarkerStart());
        store.setDefaultBoolean(includeMarkerStartThumbnailKey, settings.isIncludeMarkerStartThumbnail());
        store.setDefaultBoolean(includeMarkerEndKey, settings.isIncludeMarkerEnd());
        store.setDefaultBoolean(includeMarkerEndThumbnailKey, settings.isIncludeMarkerEndThumbnail());
        store.setDefaultBoolean(includeMarkerTitleKey, settings.isIncludeMarkerTitle());
        store.setDefaultBoolean(includeMarkerDescriptionKey, settings.isIncludeMarkerDescription());
        store.setDefaultBoolean(includeAssetCountKey, settings.isIncludeAssetCount());
        store.setDefaultBoolean(includeTotalDurationKey, settings.isIncludeTotalDuration());
        store.setDefaultBoolean(includeItemThumbnailKey, settings.isIncludeItemThumbnail());
        store.setDefaultBoolean(includeItemFileNameKey, settings.isIncludeItemFileName());
        store.setDefaultBoolean(includeFilePathKey, settings.isIncludeFilePath());
        store.setDefaultBoolean(includeFileSizeKey, settings.isIncludeFileSize());
        store.setDefaultBoolean(includeItemRatingKey, settings.isIncludeItemRating());
        store.setDefaultBoolean(includeReelKey, settings.isIncludeReel());
        store.setDefaultBoolean(includeSceneKey, settings.isIncludeScene());
        store.setDefaultBoolean(includeShotKey, settings.isIncludeShot());
        store.setDefaultBoolean(includeTakeKey, settings.isIncludeTake());
        store.setDefaultBoolean(includeDateCreatedKey, settings.isIncludeDateCreated());
        store.setDefaultBoolean(includeDateModifiedKey, settings.isIncludeDateModified());
        store.setDefaultBoolean(includeDateRecordedKey, settings.isIncludeDateRecorded());
        store.setDefaultBoolean(includeItemTagsKey, settings.isIncludeItemTags());
    }

}
