package de.lanteno.media.components.export.excel;

import de.lanteno.media.av.Dimension2;
import de.lanteno.media.components.export.ExportItem;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.StringProperty;

/**
 * Export options used in the export process.
 *
 * @see ExcelStyle
 */
public class ExportOptions
	extends ExportItem {
	/** The title. */
	StringProperty title;

	/** The layout (shot list or clip list). */
	SimpleObjectProperty<LayoutType>	layout;

	/** The style of the Excel output. */
	ExcelStyle style;

    /**
     * These fields stay null until ExportOptionsBuilder.build() assigns them. Every getter below
     * depends on that, so instances are only usable when they come from the builder.
     */
    BooleanProperty showImageStart, showImageEnd, showImageTitle;

    BooleanProperty timecodeLine;
    BooleanProperty durationLine;
    BooleanProperty titleLine;
    BooleanProperty descriptionLine;
    BooleanProperty showDuration;
    BooleanProperty formatLine;

    BooleanProperty defaultEnabled;
    BooleanProperty subclipEnabled;

    BooleanProperty startColumn;
    BooleanProperty startImage;

    BooleanProperty endColumn;
    BooleanProperty endImage;

    BooleanProperty titleColumn;
    BooleanProperty descriptionColumn;

    BooleanProperty showClipStart;
    BooleanProperty showClipEnd;
    BooleanProperty showClipName;
    BooleanProperty showClipInfo;

    final BooleanProperty includeFooterRows = new SimpleBooleanProperty(false);

    /**
     * Package-private, so callers go through newBuilder() or createUntitled(), which fill every
     * field.
     */
    ExportOptions() {}

    // ########################################
    // Getters.
    public StringProperty getTitle() {
        return this.title;
    }
    
    public SimpleObjectProperty<LayoutType> getLayout() {
        return this.layout;
    }

    /**
     * Both isShotList() and isClipList() return false when the layout property holds null.
     */
    public boolean isShotList() {
        return (LayoutType.SHOTLIST.equals(getLayout().get()));
    }

    public boolean isClipList() {
        return (LayoutType.CLIPLIST.equals(getLayout().get()));
    }

    public ExcelStyle getStyle() {
		return this.style;
	}

	// ########################################
	// Export limitations.
	int getColumnLimit() {
		// Any layout other than SHOTLIST, including null, gets the clip list limit (200 for shot
		// lists, 250 otherwise).
		if(isShotList()) {
			return ExcelStyle.SHOTLIST_COLUMN_LIMIT;
		}
		return ExcelStyle.CLIPLIST_COLUMN_LIMIT;
	}

	/**
	 * The clip list writes each item's row in place through several callbacks, so the row is
	 * closed only when the item ends.
	 */
	public boolean hasTrailingRow() {
		return isClipList();
	}

	/**
	 * The compact shot list (one shared sheet, no title images) leaves two blank rows after each
	 * item, so the last item's two lie below the data.
	 */
	public boolean hasFooterRows() {
		return isShotList() && !getShowImageTitle().get();
	}

	/** Whether those footer rows are drawn inside the borders; off unless set. */
	public BooleanProperty includeFooterRows() {
		return includeFooterRows;
	}

	public int getRowLimit() {
		// Same rule as getColumnLimit(): 5000 rows for shot lists, 10000 for anything else.
		if(isShotList()) {
			return ExcelStyle.SHOTLIST_ROW_LIMIT;
		}
		return ExcelStyle.CLIPLIST_ROW_LIMIT;
	}
	
    // ########################################
    // Getters.
    public BooleanProperty getShowImageStart() {
        return this.showImageStart;
    }

    public BooleanProperty getShowImageEnd() {
        return this.showImageEnd;
    }

    public BooleanProperty getShowImageTitle() {
        return this.showImageTitle;
    }

    public BooleanProperty getTimecodeLine() {
        return this.timecodeLine;
    }

    public BooleanProperty getTitleLine() {
        return this.titleLine;
    }

    public BooleanProperty getDescriptionLine() {
	    return this.descriptionLine;
    }

    public BooleanProperty getShowDuration() {
        return this.showDuration;
    }

    public BooleanProperty getFormatLine() {
        return formatLine;
    }

    public BooleanProperty getDefaultEnabled() {
        return this.defaultEnabled;
    }

    public BooleanProperty getSubclipEnabled() {
        return this.subclipEnabled;
    }

    public BooleanProperty getStartColumn() {
        return this.startColumn;
    }

    public BooleanProperty getStartImage() {
        return this.startImage;
    }

    public BooleanProperty getEndColumn() {
        return this.endColumn;
    }

    public BooleanProperty getEndImage() {
        return this.endImage;
    }

    public BooleanProperty getTitleColumn() {
        return this.titleColumn;
    }
    public BooleanProperty getDescriptionColumn() {
        return this.descriptionColumn;
    }

    public BooleanProperty getShowClipStart() {
        return this.showClipStart;
    }

    public BooleanProperty getShowClipEnd() {
        return this.showClipEnd;
    }

    public BooleanProperty getDurationLine() {
	    return this.durationLine;
    }

    public BooleanProperty getShowClipName() {
        return this.showClipName;
    }

    public BooleanProperty getShowClipInfo() {
        return this.showClipInfo;
    }

    /**
     * The builder will create an {@code ExportOptions} object with the specified values.
     *
     *
     * @param title the title of the options
     * @return an options builder
     */
    public static ExportOptionsBuilder newBuilder(final String title) {
        return new ExportOptionsBuilder(title);
    }

	public static ExportOptions createUntitled() {
		// The placeholder is not empty because the builder rejects null or empty titles.
		return newBuilder("<Untitled>").build();
	}

	@Override
	protected Dimension2 getKeyFrameDimension() {
		// The width follows the layout's column limit and the height is left at Integer.MAX_VALUE.
		// getThumbnailDimension() returns the same size.
		return new Dimension2(getColumnLimit(), Integer.MAX_VALUE);
	}

	@Override
	protected Dimension2 getThumbnailDimension() {
		return new Dimension2(getColumnLimit(), Integer.MAX_VALUE);
	}

	@Override
	protected boolean isExactTimestamps() {
		// Export options always ask for exact timestamps.
		return true;
	}

	@Override
	protected boolean hasDefault() {
		return (defaultEnabled.get());
	}

	@Override
	protected boolean hasSubclip() {
		return (subclipEnabled.get());
	}

    /**
     * Returns whether this set (default and subclip!) has any visible content.
     *
     *
     * @param hasDuration if this setting applies to media files which support durations (audio and video files)
     * @param hasGPS if this setting applies to media files which support GPS locations
     * @param hasDescription if this setting applies to some media file which support a description (audio and video files)
     * @return if there is visible content
     */
    public boolean hasVisibleContent(boolean hasDuration, boolean hasGPS, boolean hasDescription) {
	    if(isShotList()) {
		    // For shot lists the three parameters are ignored. Content is visible only if default
		    // or subclip output is enabled and at least one of the four columns is on.
		    return ((defaultEnabled.get() || subclipEnabled.get()) && (startColumn.get() || endColumn.get() || titleColumn.get() || descriptionColumn.get()));
	    }
	    else if(isClipList()) {
		    // The two flags never hold together. noTimecodes means no duration, GPS and no
		    // description. noDurations means no duration, no GPS and a description.
		    boolean noTimecodes = ( ! hasDuration && (hasGPS && ! hasDescription));
		    boolean noDurations = ( ! hasDuration && (! hasGPS && hasDescription));
		    // The title, end, description, format, name and info lines count whatever the media
		    // flags are. showDuration counts only when hasDuration is true.
		    return
		            ((! noTimecodes && showClipStart.get()) ||
		             (! noDurations && durationLine.get()) ||
		             (! noDurations && timecodeLine.get()) ||
		             (titleLine.get()) ||
		             (showClipEnd.get()) ||
		             (descriptionLine.get()) ||
		             (hasDuration && showDuration.get()) ||
		             (formatLine.get()) ||
		             (showClipName.get()) ||
		             (showClipInfo.get()));
	    }
	    else {
		    // Reached only when the layout is null.
		    return false;
	    }
    }
}
