/*
 * Holds one JavaFX property per export setting and converts between those properties and
 * SheetSettings. Settings come in through updateFrom, which copies each SheetSettings getter into
 * its property. Callers change the properties through the getters, and toSettings reads them back
 * into a new SheetSettings. Some property names differ from the SheetSettings accessors, for
 * example addTitleToHeader against isAddExportTitleToHeader, so the pairing exists only in the
 * lines of toSettings and updateFrom.
 */
package de.lanteno.mediatool.export3;

import de.lanteno.media.components.excel.sheet.SheetSettings;
import de.lanteno.media.components.excel.LayoutType;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * JavaFX property holder for the export dialog, with one property per SheetSettings field.
 * toSettings and updateFrom convert in each direction. Until updateFrom runs, the properties hold
 * their initial values: null title, null layout and every flag false.
 */
public class ExcelExportSettingsModel {

    /**
     * JavaFX isEmpty treats a null string as empty, so toSettings substitutes the default title
     * for null as well as for "".
     */
    private StringProperty title = new SimpleStringProperty();

    private ObjectProperty<LayoutType> layout = new SimpleObjectProperty<LayoutType>();

    /**
     * Maps to isAddExportTitleToHeader; the word Export is dropped here, so searching by the
     * settings name does not find this field.
     */
    private BooleanProperty addTitleToHeader = new SimpleBooleanProperty();

    private BooleanProperty addTitleToSheet = new SimpleBooleanProperty();

    private BooleanProperty useOneSheetPerItem = new SimpleBooleanProperty();

    private BooleanProperty includeItemStartTimeCode = new SimpleBooleanProperty();

    private BooleanProperty includeItemDuration = new SimpleBooleanProperty();

    private BooleanProperty includeItemTitle = new SimpleBooleanProperty();

    private BooleanProperty includeItemDescription = new SimpleBooleanProperty();

    private BooleanProperty includeFrameRate = new SimpleBooleanProperty();

    private BooleanProperty includeItemFormat = new SimpleBooleanProperty();

    /**
     * Independent of the marker detail properties below; neither toSettings nor updateFrom links a
     * detail flag to this one.
     */
    private BooleanProperty includeMarkers = new SimpleBooleanProperty();

    private BooleanProperty includeSubclips = new SimpleBooleanProperty();

    private BooleanProperty includeMarkerStart = new SimpleBooleanProperty();

    private BooleanProperty includeMarkerStartThumbnail = new SimpleBooleanProperty();

    private BooleanProperty includeMarkerEnd = new SimpleBooleanProperty();

    private BooleanProperty includeMarkerEndThumbnail = new SimpleBooleanProperty();

    private BooleanProperty includeMarkerTitle = new SimpleBooleanProperty();

    private BooleanProperty includeMarkerDescription = new SimpleBooleanProperty();

    private BooleanProperty includeAssetCount = new SimpleBooleanProperty();

    private BooleanProperty includeTotalDuration = new SimpleBooleanProperty();

    private BooleanProperty includeItemThumbnail = new SimpleBooleanProperty();

    private BooleanProperty includeItemFileName = new SimpleBooleanProperty();

    private BooleanProperty includeFilePath = new SimpleBooleanProperty();

    private BooleanProperty includeFileSize = new SimpleBooleanProperty();

    private BooleanProperty includeItemRating = new SimpleBooleanProperty();

    /**
     * Reel, scene, shot and take are plain flags; no relation among them is enforced here.
     */
    private BooleanProperty includeReel = new SimpleBooleanProperty();

    private BooleanProperty includeScene = new SimpleBooleanProperty();

    private BooleanProperty includeShot = new SimpleBooleanProperty();

    private BooleanProperty includeTake = new SimpleBooleanProperty();

    private BooleanProperty includeDateCreated = new SimpleBooleanProperty();

    private BooleanProperty includeDateModified = new SimpleBooleanProperty();

    private BooleanProperty includeDateRecorded = new SimpleBooleanProperty();

    private BooleanProperty includeItemTags = new SimpleBooleanProperty();

    /**
     * Package-private, so a model can be created only from within this package.
     */
    ExcelExportSettingsModel() {
    }

    /**
     * Returns the property itself rather than its value. A caller can bind a control to it or set
     * it, and the next toSettings call sees the change.
     */
    public StringProperty getTitle() {
        return title;
    }

    /**
     * Typed on LayoutType, so only constants of that enum or null can be set.
     */
    public ObjectProperty<LayoutType> getLayout() {
        return layout;
    }

    public BooleanProperty getAddTitleToHeader() {
        return addTitleToHeader;
    }

    public BooleanProperty getAddTitleToSheet() {
        return addTitleToSheet;
    }

    public BooleanProperty getUseOneSheetPerItem() {
        return useOneSheetPerItem;
    }

    public BooleanProperty getIncludeItemStartTimeCode() {
        return includeItemStartTimeCode;
    }

    public BooleanProperty getIncludeItemDuration() {
        return includeItemDuration;
    }

    public BooleanProperty getIncludeItemTitle() {
        return includeItemTitle;
    }

    public BooleanProperty getIncludeItemDescription() {
        return includeItemDescription;
    }

    public BooleanProperty getIncludeFrameRate() {
        return includeFrameRate;
    }

    public BooleanProperty getIncludeItemFormat() {
        return includeItemFormat;
    }

    public BooleanProperty getIncludeMarkers() {
        return includeMarkers;
    }

    public BooleanProperty getIncludeSubclips() {
        return includeSubclips;
    }

    public BooleanProperty getIncludeMarkerStart() {
        return includeMarkerStart;
    }

    public BooleanProperty getIncludeMarkerStartThumbnail() {
        return includeMarkerStartThumbnail;
    }

    public BooleanProperty getIncludeMarkerEnd() {
        return includeMarkerEnd;
    }

    public BooleanProperty getIncludeMarkerEndThumbnail() {
        return includeMarkerEndThumbnail;
    }

    public BooleanProperty getIncludeMarkerTitle() {
        return includeMarkerTitle;
    }

    public BooleanProperty getIncludeMarkerDescription() {
        return includeMarkerDescription;
    }

    public BooleanProperty getIncludeAssetCount() {
        return includeAssetCount;
    }

    public BooleanProperty getIncludeTotalDuration() {
        return includeTotalDuration;
    }

    public BooleanProperty getIncludeItemThumbnail() {
        return includeItemThumbnail;
    }

    public BooleanProperty getIncludeItemFileName() {
        return includeItemFileName;
    }

    public BooleanProperty getIncludeFilePath() {
        return includeFilePath;
    }

    public BooleanProperty getIncludeFileSize() {
        return includeFileSize;
    }

    public BooleanProperty getIncludeItemRating() {
        return includeItemRating;
    }

    public BooleanProperty getIncludeReel() {
        return includeReel;
    }

    public BooleanProperty getIncludeScene() {
        return includeScene;
    }

    public BooleanProperty getIncludeShot() {
        return includeShot;
    }

    public BooleanProperty getIncludeTake() {
        return includeTake;
    }

    public BooleanProperty getIncludeDateCreated() {
        return includeDateCreated;
    }

    public BooleanProperty getIncludeDateModified() {
        return includeDateModified;
    }

    public BooleanProperty getIncludeDateRecorded() {
        return includeDateRecorded;
    }

    public BooleanProperty getIncludeItemTags() {
        return includeItemTags;
    }

    /**
     * Builds an SheetSettings from the current property values. The arguments are positional in
     * the constructor's order, the same order as in ExcelExportSettingsBinder.load; swapping two
     * flag lines compiles but swaps those settings. layout.get() is passed unchecked and is null
     * until updateFrom or a bound control sets it. ExcelExportSettingsBinder.save calls name() on
     * the layout, so such settings cannot be saved.
     */
    SheetSettings toSettings() {
        // An empty title falls back to SheetSettings.createDefault().getTitle(), not to the
        // binder's resource string. isEmpty does not trim, so a title of "  " is passed through
        // unchanged.
        return new SheetSettings((title.isEmpty().get() ? SheetSettings.createDefault().getTitle() : title.get()),
                                  layout.get(),
                                  addTitleToHeader.get(),
                                  addTitleToSheet.get(),
                                  useOneSheetPerItem.get(),
                                  includeItemStartTimeCode.get(),
                                  includeItemDuration.get(),
                                  includeItemTitle.get(),
                                  includeItemDescription.get(),
                                  includeFrameRate.get(),
                                  includeItemFormat.get(),
                                  includeMarkers.get(),
                                  includeSubclips.get(),
                                  includeMarkerStart.get(),
                                  includeMarkerStartThumbnail.get(),
                                  includeMarkerEnd.get(),
                                  includeMarkerEndThumbnail.get(),
                                  includeMarkerTitle.get(),
                                  includeMarkerDescription.get(),
                                  includeAssetCount.get(),
                                  includeTotalDuration.get(),
                                  includeItemThumbnail.get(),
                                  includeItemFileName.get(),
                                  includeFilePath.get(),
                                  includeFileSize.get(),
                                  includeItemRating.get(),
                                  includeReel.get(),
                                  includeScene.get(),
                                  includeShot.get(),
                                  includeTake.get(),
                                  includeDateCreated.get(),
                                  includeDateModified.get(),
                                  includeDateRecorded.get(),
                                  includeItemTags.get());
    }

    /**
     * Copies each getter of settings into its property: title and layout first, then the flags in
     * constructor order. Each set fires that property's listeners immediately, so an observer can
     * see the new title while later flags still hold old values. Setting a property to the value
     * it already holds fires nothing. A null settings throws NullPointerException at the first
     * line, before any property changes. If a property was bound with bind(), its set throws a
     * RuntimeException, and the properties after it keep their old values.
     */
    void updateFrom(SheetSettings settings) {
        // Stores the title as given, so the property can hold empty text; only toSettings
        // substitutes a default.
        title.set(settings.getTitle());
        // A null layout from settings is copied as null.
        layout.set(settings.getLayout());
        // The header and sheet flags pair the settings' ExportTitle getters with the shorter
        // property names; the pairing is made by these lines, not by name.
        addTitleToHeader.set(settings.isAddExportTitleToHeader());
        addTitleToSheet.set(settings.isAddExportTitleToSheet());
        useOneSheetPerItem.set(settings.isUseOneSheetPerItem());
        // From here on, each property has its getter's name without the "is" prefix, in
        // SheetSettings constructor order.
        includeItemStartTimeCode.set(settings.isIncludeItemStartTimeCode());
        includeItemDuration.set(settings.isIncludeItemDuration());
        includeItemTitle.set(settings.isIncludeItemTitle());
        includeItemDescription.set(settings.isIncludeItemDescription());
        includeFrameRate.set(settings.isIncludeFrameRate());
        includeItemFormat.set(settings.isIncludeItemFormat());
        // A detail flag such as includeMarkerStart keeps its own value even when includeMarkers is
        // false.
        includeMarkers.set(settings.isIncludeMarkers());
        includeSubclips.set(settings.isIncludeSubclips());
        includeMarkerStart.set(settings.isIncludeMarkerStart());
        includeMarkerStartThumbnail.set(settings.isIncludeMarkerStartThumbnail());
        includeMarkerEnd.set(settings.isIncludeMarkerEnd());
        includeMarkerEndThumbnail.set(settings.isIncludeMarkerEndThumbnail());
        includeMarkerTitle.set(settings.isIncludeMarkerTitle());
        includeMarkerDescription.set(settings.isIncludeMarkerDescription());
        includeAssetCount.set(settings.isIncludeAssetCount());
        includeTotalDuration.set(settings.isIncludeTotalDuration());
        includeItemThumbnail.set(settings.isIncludeItemThumbnail());
        includeItemFileName.set(settings.isIncludeItemFileName());
        includeFilePath.set(settings.isIncludeFilePath());
        includeFileSize.set(settings.isIncludeFileSize());
        includeItemRating.set(settings.isIncludeItemRating());
        includeReel.set(settings.isIncludeReel());
        includeScene.set(settings.isIncludeScene());
        includeShot.set(settings.isIncludeShot());
        includeTake.set(settings.isIncludeTake());
        includeDateCreated.set(settings.isIncludeDateCreated());
        includeDateModified.set(settings.isIncludeDateModified());
        includeDateRecorded.set(settings.isIncludeDateRecorded());
        // After this line every property matches settings, so toSettings returns the same values,
        // except that a null or empty title is replaced.
        includeItemTags.set(settings.isIncludeItemTags());
    }

}
