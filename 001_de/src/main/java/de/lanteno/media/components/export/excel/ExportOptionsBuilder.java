package de.lanteno.media.components.export.excel;

import de.lanteno.base.Checks;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;

/**
 * Builder for the export options and excel style settings.
 * 
 * @see ExportOptions 
 * @see ExcelStyle
 */
public class ExportOptionsBuilder {
	/**
	 * The constructor replaces this default after the same non-empty check as setTitle, so build()
	 * does not start from "".
	 */
	private String title	= "";
	/**
	 * If the layout is kept as SHOTLIST, the exporter builds a shot list writer.
	 */
	private LayoutType layout = LayoutType.SHOTLIST;

	// Shot list...
    private boolean showImageStart = false;
    /**
     * Only showImageStart and showImageTitle default to false; every other flag starts true. With
     * showImageTitle false, MarkerExcelExporter2 picks ShotListCompactWriter by default.
     */
    private boolean showImageEnd = true;
    private boolean showImageTitle = false;

    private boolean timecodeLine = true;
    private boolean durationLine = true;
    private boolean titleLine = true;
    private boolean descriptionLine = true;
    private boolean showDuration = true;
    private boolean formatLine = true;

    /**
     * For a shot list, hasVisibleContent() needs at least one of these two enabled.
     */
    private boolean defaultEnabled = true;
    private boolean subclipEnabled = true;

    private boolean startColumn = true;
    private boolean startImage = true;

    private boolean endColumn = true;
    private boolean endImage = true;

    private boolean titleColumn = true;
    private boolean descriptionColumn = true;

    // Clip list...
    private boolean showClipStart = true;
    private boolean showClipEnd = true;
    private boolean showClipName = true;
    private boolean showClipInfo = true;

	/**
	 * Package-private; reached through ExportOptions.newBuilder().
	 */
	ExportOptionsBuilder(String title) {
		// The check uses the same condition and message as setTitle(), so the title rule holds
		// from construction on.
		Checks.checkNotEmpty(title, "Empty or null title not allowed");
		this.title = title;
	}

    /**
     * <p>
     * Sets the title; it must not be null or empty.
     * </p>
     *
     * @param title the description of this option collection
     * @return this builder for chaining
     */
    public ExportOptionsBuilder setTitle(String title) {
        Checks.checkNotEmpty(title, "Empty or null title not allowed");
        this.title = title;
        return this;
    }

    /**
     * <p>
     * If not specified, the shot list is used.<br />
     *
     * @param layout the layout
     * @return this builder for chaining
     */
    public ExportOptionsBuilder setLayout(LayoutType layout) {
        // null is stored as given. Options built with it answer false to both isShotList() and
        // isClipList(), and switching on it in MarkerExcelExporter2.onItemsChanged throws a
        // NullPointerException.
        this.layout = layout;
        return this;
    }

    /**
     * <p>
     * Whether to show images or not.
     * </p>
     *
     * @param showImageStart
     * @return this builder for chaining
     */
    public ExportOptionsBuilder setShowImageStart(boolean showImageStart) {
        this.showImageStart = showImageStart;
        return this;
    }

    /**
     * <p>
     * Defaults to {@code true}.
     * </p>
     *
     * @param showImageEnd
     * @return this builder for chaining
     */
    public ExportOptionsBuilder setShowImageEnd(boolean showImageEnd) {
        this.showImageEnd = showImageEnd;
        return this;
    }

    /**
     * <p>
     * Defaults to {@code false}.
     * </p>
     *
     * @param showImageTitle
     * @return this builder for chaining
     */
    public ExportOptionsBuilder setShowImageTitle(boolean showImageTitle) {
        // Chooses the writer: true gives ShotListTableWriter with one sheet per item, false gives
        // ShotListCompactWriter with all items in one sheet.
        this.showImageTitle = showImageTitle;
        return this;
    }

    /**
     * <p>
     * Whether to show the timecode line or not.
     * </p>
     *
     * @param timecodeLine
     * @return this builder for chaining
     */
    public ExportOptionsBuilder setTimecodeLine(boolean timecodeLine) {
        this.timecodeLine = timecodeLine;
        return this;
    }

    /**
     * <p>
     * Defaults to {@code true}.
     * </p>
     *
     * @param defaultEnabled
     * @return this builder for chaining
     */
    public ExportOptionsBuilder setDefaultEnabled(boolean defaultEnabled) {
        this.defaultEnabled = defaultEnabled;
        return this;
    }

    /**
     * <p>
     * Defaults to {@code true}.
     * </p>
     *
     * @param subclipEnabled
     * @return this builder for chaining
     */
    public ExportOptionsBuilder setSubclipEnabled(boolean subclipEnabled) {
        this.subclipEnabled = subclipEnabled;
        return this;
    }

    /**
     * <p>
     * Whether to show the title line.
     * </p>
     *
     * @param titleLine
     * @return this builder for chaining
     */
    public ExportOptionsBuilder setTitleLine(boolean titleLine) {
        this.titleLine = titleLine;
        return this;
    }

    /**
     * <p>
     * Whether to show the description line or not.
     * </p>
     *
     * @param descriptionLine
     * @return this builder for chaining
     */
    public ExportOptionsBuilder setDescriptionLine(boolean descriptionLine) {
	    this.descriptionLine = descriptionLine;
	    return this;
    }

    /**
     * <p>
     * Defaults to {@code true}.
     * </p>
     *
     * @param showDuration
     * @return this builder for chaining
     */
    public ExportOptionsBuilder setShowDuration(boolean showDuration) {
        this.showDuration = showDuration;
        return this;
    }

    /**
     * <p>
     * Whether to show the format line or not.
     * </p>
     *
     * @param formatLine
     * @return this builder for chaining
     */
    public ExportOptionsBuilder setFormatLine(boolean formatLine) {
        this.formatLine = formatLine;
        return this;
    }

    /**
     * <p>
     * Whether to show the start column or not.
     * </p>
     *
     * @param startColumn
     * @return this builder for chaining
     */
    public ExportOptionsBuilder setStartColumn(boolean startColumn) {
        // This is also one of the four columns that make a shot list count as visible in
        // hasVisibleContent().
        this.startColumn = startColumn;
        return this;
    }

    /**
     * <p>
     * Whether to show the start image column or not (most times makes no sense without startColumn).
     * </p>
     *
     * @param startImage
     * @return this builder for chaining
     */
    public ExportOptionsBuilder setStartImage(boolean startImage) {
        // Has an effect only together with startColumn. The start image is queued inside the start
        // column cell, and reset() widens that column only when both flags are set.
        this.startImage = startImage;
        return this;
    }

    /**
     * <p>
     * Whether to show the end column or not.
     * </p>
     *
     * @param endColumn
     * @return this builder for chaining
     */
    public ExportOptionsBuilder setEndColumn(boolean endColumn) {
        this.endColumn = endColumn;
        return this;
    }

    /**
     * <p>
     * Whether to show the end image column or not (most times makes no sense without endColumn).
     * </p>
     *
     * @param endImage
     * @return this builder for chaining
     */
    public ExportOptionsBuilder setEndImage(boolean endImage) {
        // Has an effect only together with endColumn, in the same way as startImage and
        // startColumn.
        this.endImage = endImage;
        return this;
    }

    /**
     * <p>
     * Whether to show the title column or not.
     * </p>
     *
     * @param titleColumn
     * @return this builder for chaining
     */
    public ExportOptionsBuilder setTitleColumn(boolean titleColumn) {
        this.titleColumn = titleColumn;
        return this;
    }

    /**
     * <p>
     * Whether to show the description column or not.
     * </p>
     *
     * @param descriptionColumn
     * @return this builder for chaining
     */
    public ExportOptionsBuilder setDescriptionColumn(boolean descriptionColumn) {
        this.descriptionColumn = descriptionColumn;
        return this;
    }

    /**
     * <p>
     * Whether to show the clip start column or not.
     * </p>
     *
     * @param showClipStart
     * @return this builder for chaining
     */
    public ExportOptionsBuilder setShowClipStart(boolean showClipStart) {
        this.showClipStart = showClipStart;
        return this;
    }

    /**
     * <p>
     * Whether to show the clip end column or not.
     * </p>
     *
     * @param showEnd
     * @return this builder for chaining
     */
    public ExportOptionsBuilder setShowClipEnd(boolean showEnd) {
        this.showClipEnd = showEnd;
        return this;
    }

    /**
     * <p>
     * Whether to show the duration line or not.
     * </p>
     *
     * @param durationLine
     * @return this builder for chaining
     */
    public ExportOptionsBuilder setDurationLine(boolean durationLine) {
	    this.durationLine = durationLine;
	    return this;
    }

    /**
     * <p>
     * Whether to show the clip name column or not.
     * </p>
     *
     * @param showClipName Whether to show the clip name column or not.
     * @return this builder for chaining
     */
    public ExportOptionsBuilder setShowClipName(boolean showClipName) {
        this.showClipName = showClipName;
        return this;
    }

    /**
     * <p>
     * Whether to show the clip information column or not.
     * </p>
     *
     * @param showClipInfo
     * @return this builder for chaining
     */
    public ExportOptionsBuilder setShowClipInfo(boolean showClipInfo) {
        this.showClipInfo = showClipInfo;
        return this;
    }

    /**
     * Returns a new {@code ExportOptions} instance with the values of this builder.
     *
     *
     * @return a new {@code ExportOptions} instance
     */
	public ExportOptions build() {
		// Each call creates fresh properties. Options built earlier share no state with each other
		// and are unaffected by later setter calls on this builder.
		ExportOptions options = new ExportOptions();

        options.title = new SimpleStringProperty(this.title);
		options.layout = new SimpleObjectProperty<>(layout);

		// The builder offers no style settings. Every build gets a default ExcelStyle: XLS, Arial
		// 10, and so on.
		options.style = new ExcelStyle();
		options.showImageStart = new SimpleBooleanProperty(this.showImageStart);
		options.showImageEnd = new SimpleBooleanProperty(this.showImageEnd);
		options.showImageTitle = new SimpleBooleanProperty(this.showImageTitle);

		options.timecodeLine = new SimpleBooleanProperty(this.timecodeLine);
		options.durationLine = new SimpleBooleanProperty(this.durationLine);
		options.titleLine = new SimpleBooleanProperty(this.titleLine);
		options.descriptionLine = new SimpleBooleanProperty(this.descriptionLine);
		options.showDuration = new SimpleBooleanProperty(this.showDuration);
		options.formatLine = new SimpleBooleanProperty(this.formatLine);

		options.defaultEnabled = new SimpleBooleanProperty(this.defaultEnabled);
		options.subclipEnabled = new SimpleBooleanProperty(this.subclipEnabled);

		options.startColumn = new SimpleBooleanProperty(this.startColumn);
		options.startImage = new SimpleBooleanProperty(this.startImage);

		options.endColumn = new SimpleBooleanProperty(this.endColumn);
		options.endImage = new SimpleBooleanProperty(this.endImage);


		options.titleColumn = new SimpleBooleanProperty(this.titleColumn);
		options.descriptionColumn = new SimpleBooleanProperty(this.descriptionColumn);

        // Clip list...
		options.showClipStart = new SimpleBooleanProperty(this.showClipStart);
		options.showClipEnd = new SimpleBooleanProperty(this.showClipEnd);
		options.showClipName = new SimpleBooleanProperty(this.showClipName);
		options.showClipInfo = new SimpleBooleanProperty(this.showClipInfo);

		return options;
	}

}
