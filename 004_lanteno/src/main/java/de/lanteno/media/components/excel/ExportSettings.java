/*
 * Carries the user's choices for an Excel export: the sheet title, the layout, the marker mode and
 * many show flags that decide which info rows and columns the writers emit. It answers the
 * base-class questions about thumbnails, page fitting and repeated headers. It also derives the
 * row width and text length from the layout through the CellStyle2 constants.
 */
package de.lanteno.media.components.excel;

import de.lanteno.base.Checks;
import de.lanteno.media.av.ImageSizes;
import de.lanteno.media.components.export.output.BaseExportSettings;

public class ExportSettings extends BaseExportSettings {

    /**
     * Must be non-empty when passed to the constructor; ClipListWriter passes it to createSheet
     * for the shared sheet.
     */
    private String title;
    /**
     * Chooses the writer class and the size limits; any value other than SHOTLIST, including null,
     * counts as a clip list in getRowWidth and getMaxLength.
     */
    private LayoutType layout;
    private boolean showIndex;
    private boolean showLogo;
    /**
     * Read only for the SHOTLIST layout: true gives ShotListWriter with a sheet per item, false
     * gives ClipListWriter with one shared sheet.
     */
    private boolean markerMode;
    /**
     * The timecode and duration flags each add an info row above the header in
     * ShotListWriter.writeInfoRows; the item metadata must then be an AvMetadataHolder or null,
     * because it is cast.
     */
    private boolean showTimecode;
    private boolean showDuration;
    private boolean showItemTitle;
    /**
     * The notes row appears only when the descriptive metadata has notes, and it is merged across
     * the data columns.
     */
    private boolean showNotes;
    private boolean showMetadata;
    private boolean showFormat;
    private boolean fitToPage;
    private boolean repeatHeaders;
    /**
     * The start and end flags each add a timecode column in ShotListWriter; the thumbnail flags
     * place a picture into that column and matter only when the matching column is shown.
     */
    private boolean showStart;
    private boolean showStartThumbnail;
    private boolean showEnd;
    private boolean showEndThumbnail;
    /**
     * The title and description columns together set the text column width: the max length times
     * two when both are shown, times three for one.
     */
    private boolean showTitle;
    private boolean showDescription;
    /**
     * Read by ClipListWriter.prepareFor to write the item count above the first item.
     */
    private boolean showAssetCount;
    private boolean showFileInfo;
    private boolean showPreview;
    private boolean showComments;
    private boolean showTags;
    private boolean showRating;
    private boolean showColor;
    private boolean showKeywords;
    private boolean showLocation;
    private boolean showCreated;
    private boolean showModified;
    private boolean showCredits;
    private boolean showLicense;
    private boolean showRights;
    private boolean showThumbnailBorders;
    /**
     * One style object per settings instance with CellStyle2 defaults; its format is the only
     * value with a setter.
     */
    private final CellStyle2 styleSettings = new CellStyle2();

    /*
     * Constructors
     */
    public ExportSettings(
            String title, LayoutType layout, boolean showIndex, boolean showLogo, boolean markerMode,
            boolean showTimecode, boolean showDuration, boolean showItemTitle, boolean showNotes,
            boolean showMetadata, boolean showFormat, boolean fitToPage, boolean repeatHeaders, boolean showStart,
            boolean showStartThumbnail, boolean showEnd, boolean showEndThumbnail, boolean showTitle,
            boolean showDescription, boolean showAssetCount, boolean showFileInfo, boolean showPreview,
            boolean showComments, boolean showTags, boolean showRating, boolean showColor, boolean showKeywords,
            boolean showLocation, boolean showCreated, boolean showModified, boolean showCredits, boolean showLicense,
            boolean showRights, boolean showThumbnailBorders) {
        // Rejects a null or empty title before any field is assigned; a throwing constructor
        // yields no instance.
        Checks.checkNotEmpty(title, "Empty or null title not allowed");
        this.title = title;
        this.layout = layout;
        this.showIndex = showIndex;
        this.showLogo = showLogo;
        this.markerMode = markerMode;
        
        this.showTimecode = showTimecode;
        this.showDuration = showDuration;
        this.showItemTitle = showItemTitle;
        this.showNotes = showNotes;
        this.showMetadata = showMetadata;
        this.showFormat = showFormat;
        this.fitToPage = fitToPage;
        this.repeatHeaders = repeatHeaders;
        this.showStart = showStart;
        this.showStartThumbnail = showStartThumbnail;
        this.showEnd = showEnd;
        this.showEndThumbnail = showEndThumbnail;
        this.showTitle = showTitle;
        this.showDescription = showDescription;
        this.showAssetCount = showAssetCount;
        this.showFileInfo = showFileInfo;
        this.showPreview = showPreview;
        this.showComments = showComments;
        this.showTags = showTags;
        this.showRating = showRating;
        this.showColor = showColor;
        this.showKeywords = showKeywords;
        this.showLocation = showLocation;
        this.showCreated = showCreated;
        this.showModified = showModified;
        this.showCredits = showCredits;
        this.showLicense = showLicense;
        this.showRights = showRights;
        this.showThumbnailBorders = showThumbnailBorders;
    }

    @Override
    protected ImageSizes getImageSize() {
        // The thumbnail width is bounded by the layout's row width (200 or 250), and the height
        // bound is Integer.MAX_VALUE.
        return new ImageSizes(getRowWidth(), Integer.MAX_VALUE);
    }

    @Override
    protected ImageSizes getAltImageSize() {
        // Same bound as the main image, so start and end thumbnails share one width limit.
        return new ImageSizes(getRowWidth(), Integer.MAX_VALUE);
    }

    @Override
    protected boolean isThumbnailsEnabled() {
        // Always true; the writers decide from the start and end thumbnail flags whether a picture
        // is placed.
        return true;
    }

    @Override
    protected boolean isFitToPageEnabled() {
        return fitToPage;
    }

    @Override
    protected boolean isRepeatHeadersEnabled() {
        return repeatHeaders;
    }

    /*
     * Accessors
     */
    public String getTitle() {
        return title;
    }

    public void setTitle(String value) {
        this.title = value;
    }

    public LayoutType getLayout() {
        return layout;
    }

    public void setLayout(LayoutType value) {
        this.layout = value;
    }

    public boolean isShotList() {
        // Calling equals on the constant handles null, so a null layout is neither a shot list nor
        // a clip list.
        return LayoutType.SHOTLIST.equals(layout);
    }

    public boolean isClipList() {
        return LayoutType.CLIPLIST.equals(layout);
    }

    public CellStyle2 getStyleSettings() {
        return styleSettings;
    }

    int getRowWidth() {
        // Example: SHOTLIST gives 200, and CLIPLIST or null gives 250; ShotListWriter converts
        // this into a column width with ExcelUtil.columnWidth.
        return (isShotList()) ? CellStyle2.SHOT_LIST_ROW_WIDTH : CellStyle2.CLIP_LIST_ROW_WIDTH;
    }

    int getMaxLength() {
        // Example: SHOTLIST gives 5000, and anything else gives 10000; ShotListWriter doubles or
        // triples it for text column widths and cell extents.
        return (isShotList()) ? CellStyle2.SHOT_LIST_MAX_LENGTH : CellStyle2.CLIP_LIST_MAX_LENGTH;
    }

    public boolean isShowIndex() {
        return showIndex;
    }

    public void setShowIndex(boolean value) {
        this.showIndex = value;
    }

    public boolean isShowLogo() {
        return showLogo;
    }

    public void setShowLogo(boolean value) {
        this.showLogo = value;
    }

    public boolean isMarkerMode() {
        return markerMode;
    }

    public void setMarkerMode(boolean value) {
        this.markerMode = value;
    }

    public boolean isShowTimecode() {
        return showTimecode;
    }

    public void setShowTimecode(boolean value) {
        this.showTimecode = value;
    }

    public boolean isShowDuration() {
        return showDuration;
    }

    public void setShowDuration(boolean value) {
        this.showDuration = value;
    }

    public boolean isShowItemTitle() {
        return showItemTitle;
    }

    public void setShowItemTitle(boolean value) {
        this.showItemTitle = value;
    }

    public boolean isShowNotes() {
        return showNotes;
    }

    public void setShowNotes(boolean value) {
        this.showNotes = value;
    }

    public boolean isShowMetadata() {
        return showMetadata;
    }

    public void setShowMetadata(boolean value) {
        this.showMetadata = value;
    }

    public boolean isShowFormat() {
        return showFormat;
    }

    public void setShowFormat(boolean value) {
        this.showFormat = value;
    }

    public boolean isFitToPage() {
        return fitToPage;
    }

    public void setFitToPage(boolean value) {
        this.fitToPage = value;
    }

    public boolean isRepeatHeaders() {
        return repeatHeaders;
    }

    public void setRepeatHeaders(boolean value) {
        this.repeatHeaders = value;
    }

    public boolean isShowStart() {
        return showStart;
    }

    public void setShowStart(boolean value) {
        this.showStart = value;
    }

    public boolean isShowStartThumbnail() {
        return showStartThumbnail;
    }

    public void setShowStartThumbnail(boolean value) {
        this.showStartThumbnail = value;
    }

    public boolean isShowEnd() {
        return showEnd;
    }

    public void setShowEnd(boolean value) {
        this.showEnd = value;
    }

    public boolean isShowEndThumbnail() {
        return showEndThumbnail;
    }

    public void setShowEndThumbnail(boolean value) {
        this.showEndThumbnail = value;
    }

    public boolean isShowTitle() {
        return showTitle;
    }

    public void setShowTitle(boolean value) {
        this.showTitle = value;
    }

    public boolean isShowDescription() {
        return showDescription;
    }

    public void setShowDescription(boolean value) {
        this.showDescription = value;
    }

    public boolean isShowAssetCount() {
        return showAssetCount;
    }

    public void setShowAssetCount(boolean value) {
        this.showAssetCount = value;
    }

    public boolean isShowFileInfo() {
        return showFileInfo;
    }

    public void setShowFileInfo(boolean value) {
        this.showFileInfo = value;
    }

    public boolean isShowPreview() {
        return showPreview;
    }

    public void setShowPreview(boolean value) {
        this.showPreview = value;
    }

    public boolean isShowComments() {
        return showComments;
    }

    public void setShowComments(boolean value) {
        this.showComments = value;
    }

    public boolean isShowTags() {
        return showTags;
    }

    public void setShowTags(boolean value) {
        this.showTags = value;
    }

    public boolean isShowRating() {
        return showRating;
    }

    public void setShowRating(boolean value) {
        this.showRating = value;
    }

    public boolean isShowColor() {
        return showColor;
    }

    public void setShowColor(boolean value) {
        this.showColor = value;
    }

    public boolean isShowKeywords() {
        return showKeywords;
    }

    public void setShowKeywords(boolean value) {
        this.showKeywords = value;
    }

    public boolean isShowLocation() {
        return showLocation;
    }

    public void setShowLocation(boolean value) {
        this.showLocation = value;
    }

    public boolean isShowCreated() {
        return showCreated;
    }

    public void setShowCreated(boolean value) {
        this.showCreated = value;
    }

    public boolean isShowModified() {
        return showModified;
    }

    public void setShowModified(boolean value) {
        this.showModified = value;
    }

    public boolean isShowCredits() {
        return showCredits;
    }

    public void setShowCredits(boolean value) {
        this.showCredits = value;
    }

    public boolean isShowLicense() {
        return showLicense;
    }

    public void setShowLicense(boolean value) {
        this.showLicense = value;
    }

    public boolean isShowRights() {
        return showRights;
    }

    public void setShowRights(boolean value) {
        this.showRights = value;
    }

    public boolean isShowThumbnailBorders() {
        return showThumbnailBorders;
    }

    public void setShowThumbnailBorders(boolean value) {
        this.showThumbnailBorders = value;
    }

    static public ExportSettings createDefault() {
        // A shot-list layout with marker mode off, so ExcelExportComponent picks ClipListWriter.
        // Index, marker mode, rating, keywords, location, created and modified are off, and every
        // other flag is on. The flags are positional, so a swapped pair still compiles; count
        // against the constructor order when editing.
        return new ExportSettings("<Untitled>", LayoutType.SHOTLIST, false, true, false, true, true, true, true, true, true,
                true, true, true, true, true, true, true, true, true, true,
                true, true, true, false, true, false, false, false, false,
                true, true, true, true);
    }
}
