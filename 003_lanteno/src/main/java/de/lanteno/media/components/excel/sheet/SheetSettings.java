/*
 * Holds the options for a spreadsheet export: the list title and type, toggles for header, footer,
 * author, list content, which items to include and which clip list columns to show, plus a nested
 * StyleSettings with fonts, colors and sizes. As a RenderOptions subclass it reports thumbnail and
 * fallback sizes, key frame extraction and the default and subclip include choices. The list type
 * picks the text width and character limit read by the sheet writers. The constructor rejects an
 * empty title, and defaultSettings gives a ready shot list configuration.
 */
package de.lanteno.media.components.excel.sheet;

import de.lanteno.base.EmptyChecks;
import de.lanteno.excel.BorderColor;
import de.lanteno.media.av.Dimension2;
import de.lanteno.media.components.sources.RenderOptions;

import org.apache.poi.ss.usermodel.BorderStyle;

public class SheetSettings extends RenderOptions {

	/**
	 * Output workbook format; StyleSettings starts with XLS.
	 */
	public enum FileFormat {
		XLS, XLSX
	}

	/**
	 * Chooses between the two list layouts and through that the values of textWidth and
	 * maxCharacters.
	 */
	public enum ListType {
		SHOTLIST, CLIPLIST
	}

	private String title;
	private ListType listType;

	private boolean showHeader, showFooter, showAuthor;

	// content of lists
	private boolean timecode, duration, showTitle, description, frameRate, format;

	/**
	 * Filters for which items enter the list; includeDefault and includeSubclips are also reported
	 * to RenderOptions through the overrides below.
	 */
	private boolean includeDefault, includeSubclips, includeMarkers, includeRanges, includeKeywords,
			includeComments, includeRejected, includeOffline;

	/**
	 * In the clip list the first two add info lines above the header and the third adds the
	 * thumbnail column.
	 */
	private boolean assetCount, totalDuration, thumbnail;

	// additional clip list info
	private boolean file, filePath, fileSize, rating, reel, scene, shot, take, dateCreated, dateModified,
			dateRecorded, tags;

	// video-only clip list info, cleared for lists without video
	private boolean resolution = true, aspectRatio = true;

	// shot list columns: start and end time with their thumbnails, marker title and description
	private boolean showStart = true, startThumbnail = true, showEnd = true, endThumbnail = true,
			showMarkerTitle = true, showMarkerDescription = true;

	// style settings
	private final StyleSettings style = new StyleSettings();

	/**
	 * Arguments are taken strictly by position, so callers such as defaultSettings must keep this
	 * order. The title is checked before anything is stored and a null or empty one throws;
	 * listType may be null, in which case both isShotList and isClipList return false and the clip
	 * list sizes apply.
	 */
	public SheetSettings(String title, ListType listType, boolean showHeader, boolean showFooter,
			boolean showAuthor, boolean timecode, boolean duration, boolean showTitle, boolean description,
			boolean frameRate, boolean format, boolean includeDefault, boolean includeSubclips,
			boolean includeMarkers, boolean includeRanges, boolean includeKeywords, boolean includeComments,
			boolean includeRejected, boolean includeOffline, boolean assetCount,
			boolean totalDuration, boolean thumbnail, boolean file, boolean filePath, boolean fileSize,
			boolean rating, boolean reel, boolean scene, boolean shot, boolean take,
			boolean dateCreated, boolean dateModified, boolean dateRecorded, boolean tags) {
		EmptyChecks.requireNonEmptyWithMessage(title, "Empty or null title not allowed");
		this.title = title;
		this.listType = listType;
		this.showHeader = showHeader;
		this.showFooter = showFooter;
		this.showAuthor = showAuthor;
		this.timecode = timecode;
		this.duration = duration;
		this.showTitle = showTitle;
		this.description = description;
		this.frameRate = frameRate;
		this.format = format;
		this.includeDefault = includeDefault;
		this.includeSubclips = includeSubclips;
		this.includeMarkers = includeMarkers;
		this.includeRanges = includeRanges;
		this.includeKeywords = includeKeywords;
		this.includeComments = includeComments;
		this.includeRejected = includeRejected;
		this.includeOffline = includeOffline;
		this.assetCount = assetCount;
		this.totalDuration = totalDuration;
		this.thumbnail = thumbnail;
		this.file = file;
		this.filePath = filePath;
		this.fileSize = fileSize;
		this.rating = rating;
		this.reel = reel;
		this.scene = scene;
		this.shot = shot;
		this.take = take;
		this.dateCreated = dateCreated;
		this.dateModified = dateModified;
		this.dateRecorded = dateRecorded;
		this.tags = tags;
	}

	/**
	 * Width is 200 for a shot list and 250 otherwise; the height is passed as Integer.MAX_VALUE.
	 */
	@Override
	protected Dimension2 getThumbnailSize() {
		// Thumbnail size and fallback size share the list text width. Only the width depends on the list
		// type.
		return new Dimension2(textWidth(), Integer.MAX_VALUE);
	}

	/**
	 * Same dimensions as getThumbnailSize, so both sizes change together with the list type.
	 */
	@Override
	protected Dimension2 getFallbackSize() {
		return new Dimension2(textWidth(), Integer.MAX_VALUE);
	}

	@Override
	protected boolean extractsKeyFrames() {
		// This class always extracts key frames.
		return true;
	}

	/**
	 * Reports the includeDefault toggle to RenderOptions; includesSubclips below does the same for
	 * subclips.
	 */
	@Override
	protected boolean includesDefault() {
		return includeDefault;
	}

	@Override
	protected boolean includesSubclips() {
		return includeSubclips;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Unlike the constructor, this setter performs no empty check on the title.
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	public ListType getListType() {
		return listType;
	}

	/**
	 * textWidth, maxCharacters and the reported sizes read the list type on each call, so changing
	 * it here changes all of them.
	 */
	public void setListType(ListType listType) {
		this.listType = listType;
	}

	/**
	 * Equality is tested on the constant, so a null list type gives false rather than an
	 * exception.
	 */
	public boolean isShotList() {
		return ListType.SHOTLIST.equals(listType);
	}

	public boolean isClipList() {
		return ListType.CLIPLIST.equals(listType);
	}

	public StyleSettings getStyle() {
		return style;
	}

	/**
	 * A shot list gives 200; anything else, including a null type, gives 250.
	 */
	int textWidth() {
		return isShotList() ? StyleSettings.SHOT_LIST_TEXT_WIDTH : StyleSettings.CLIP_LIST_TEXT_WIDTH;
	}

	/**
	 * A shot list gives 5000, otherwise 10000; the clip list uses this as the width of its long
	 * text columns and half of it, 5000, for tags.
	 */
	int maxCharacters() {
		return isShotList() ? StyleSettings.SHOT_LIST_MAX_CHARACTERS : StyleSettings.CLIP_LIST_MAX_CHARACTERS;
	}

	public boolean isShowHeader() {
		return showHeader;
	}

	public void setShowHeader(boolean showHeader) {
		this.showHeader = showHeader;
	}

	public boolean isShowFooter() {
		return showFooter;
	}

	public void setShowFooter(boolean showFooter) {
		this.showFooter = showFooter;
	}

	public boolean isShowAuthor() {
		return showAuthor;
	}

	public void setShowAuthor(boolean showAuthor) {
		this.showAuthor = showAuthor;
	}

	/**
	 * The clip list adds a TIMECODE column when this is true; the other content toggles below map
	 * to their columns the same way.
	 */
	public boolean isTimecode() {
		return timecode;
	}

	public void setTimecode(boolean timecode) {
		this.timecode = timecode;
	}

	public boolean isDuration() {
		return duration;
	}

	public void setDuration(boolean duration) {
		this.duration = duration;
	}

	public boolean isShowTitle() {
		return showTitle;
	}

	public void setShowTitle(boolean showTitle) {
		this.showTitle = showTitle;
	}

	public boolean isDescription() {
		return description;
	}

	public void setDescription(boolean description) {
		this.description = description;
	}

	public boolean isFrameRate() {
		return frameRate;
	}

	public void setFrameRate(boolean frameRate) {
		this.frameRate = frameRate;
	}

	public boolean isFormat() {
		return format;
	}

	public void setFormat(boolean format) {
		this.format = format;
	}

	public boolean isIncludeDefault() {
		return includeDefault;
	}

	public void setIncludeDefault(boolean includeDefault) {
		this.includeDefault = includeDefault;
	}

	public boolean isIncludeSubclips() {
		return includeSubclips;
	}

	public void setIncludeSubclips(boolean includeSubclips) {
		this.includeSubclips = includeSubclips;
	}

	public boolean isIncludeMarkers() {
		return includeMarkers;
	}

	public void setIncludeMarkers(boolean includeMarkers) {
		this.includeMarkers = includeMarkers;
	}

	public boolean isIncludeRanges() {
		return includeRanges;
	}

	public void setIncludeRanges(boolean includeRanges) {
		this.includeRanges = includeRanges;
	}

	public boolean isIncludeKeywords() {
		return includeKeywords;
	}

	public void setIncludeKeywords(boolean includeKeywords) {
		this.includeKeywords = includeKeywords;
	}

	public boolean isIncludeComments() {
		return includeComments;
	}

	public void setIncludeComments(boolean includeComments) {
		this.includeComments = includeComments;
	}

	public boolean isIncludeRejected() {
		return includeRejected;
	}

	public void setIncludeRejected(boolean includeRejected) {
		this.includeRejected = includeRejected;
	}

	public boolean isIncludeOffline() {
		return includeOffline;
	}

	public void setIncludeOffline(boolean includeOffline) {
		this.includeOffline = includeOffline;
	}

	/**
	 * When true, the clip list writes a translated asset count line above the header.
	 */
	public boolean isAssetCount() {
		return assetCount;
	}

	public void setAssetCount(boolean assetCount) {
		this.assetCount = assetCount;
	}

	/**
	 * When true, the clip list reserves a row in configure and fills it with the summed duration
	 * on save.
	 */
	public boolean isTotalDuration() {
		return totalDuration;
	}

	public void setTotalDuration(boolean totalDuration) {
		this.totalDuration = totalDuration;
	}

	public boolean isThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(boolean thumbnail) {
		this.thumbnail = thumbnail;
	}

	/**
	 * The toggles from here to setTags each add one column to the clip list when true.
	 */
	public boolean isFile() {
		return file;
	}

	public void setFile(boolean file) {
		this.file = file;
	}

	public boolean isFilePath() {
		return filePath;
	}

	public void setFilePath(boolean filePath) {
		this.filePath = filePath;
	}

	public boolean isFileSize() {
		return fileSize;
	}

	public void setFileSize(boolean fileSize) {
		this.fileSize = fileSize;
	}

	public boolean isRating() {
		return rating;
	}

	public void setRating(boolean rating) {
		this.rating = rating;
	}

	public boolean isReel() {
		return reel;
	}

	public void setReel(boolean reel) {
		this.reel = reel;
	}

	public boolean isScene() {
		return scene;
	}

	public void setScene(boolean scene) {
		this.scene = scene;
	}

	public boolean isShot() {
		return shot;
	}

	public void setShot(boolean shot) {
		this.shot = shot;
	}

	public boolean isTake() {
		return take;
	}

	public void setTake(boolean take) {
		this.take = take;
	}

	public boolean isDateCreated() {
		return dateCreated;
	}

	public void setDateCreated(boolean dateCreated) {
		this.dateCreated = dateCreated;
	}

	public boolean isDateModified() {
		return dateModified;
	}

	public void setDateModified(boolean dateModified) {
		this.dateModified = dateModified;
	}

	public boolean isDateRecorded() {
		return dateRecorded;
	}

	public void setDateRecorded(boolean dateRecorded) {
		this.dateRecorded = dateRecorded;
	}

	public boolean isTags() {
		return tags;
	}

	public void setTags(boolean tags) {
		this.tags = tags;
	}

	/**
	 * These shot list flags start true and nothing in this class changes them, so each getter
	 * returns true.
	 */
	public boolean isShowStart() {
		return showStart;
	}

	public boolean isStartThumbnail() {
		return startThumbnail;
	}

	public boolean isShowEnd() {
		return showEnd;
	}

	public boolean isEndThumbnail() {
		return endThumbnail;
	}

	public boolean isShowMarkerTitle() {
		return showMarkerTitle;
	}

	public boolean isShowMarkerDescription() {
		return showMarkerDescription;
	}

	/**
	 * resolution and aspectRatio start true and can only be switched off through these setters, as
	 * the constructor does not take them.
	 */
	public void setResolution(boolean resolution) {
		this.resolution = resolution;
	}

	public void setAspectRatio(boolean aspectRatio) {
		this.aspectRatio = aspectRatio;
	}

	/**
	 * Builds a shot list titled <Untitled>, which passes the non-empty check. By position: header
	 * off, footer on, author off; all six content and eight include toggles on; asset count, total
	 * duration and thumbnail on; file, file path, rating, the three dates and tags on, while file
	 * size, reel, scene, shot and take are off.
	 */
	public static SheetSettings defaultSettings() {
		return new SheetSettings("<Untitled>", ListType.SHOTLIST,
			false, true, false,
			// content of lists
			true, true, true, true, true, true,
			true, true, true, true, true, true, true, true,
			true, true, true,
			// additional clip list info
			true, true, false, true, false, false, false, false, true, true, true, true);
	}

	/**
	 * Only the file format can be changed after construction; every other value keeps its
	 * initializer. ClipListSheet reads the title size for the thumbnail column width and the
	 * header size for the header row height.
	 */
	public static class StyleSettings {

		/**
		 * The width and character constants are picked through textWidth and maxCharacters;
		 * maxRowsXls equals Integer.MAX_VALUE.
		 */
		static final int maxRowsXls = 2147483647;
		static final int SHOT_LIST_TEXT_WIDTH = 200;
		static final int CLIP_LIST_TEXT_WIDTH = 250;
		static final int SHOT_LIST_MAX_CHARACTERS = 5000;
		static final short DEFAULT_LIMIT = 1000;
		static final int CLIP_LIST_MAX_CHARACTERS = 10000;

		/**
		 * Defaults are XLS output, Arial, BLACK borders on a WHITE fill and a 10 point title size.
		 */
		private FileFormat format = FileFormat.XLS;
		private short columnWidth = 1;
		private String fontName = "Arial";
		private BorderColor borderColor = BorderColor.BLACK;
		private BorderColor fillColor = BorderColor.WHITE;
		private short titleSize = 10;

		private short headerSize = 12;
		/**
		 * Header defaults are a GREY_25 fill, THIN border style, WHITE font color and a GREY_80
		 * border.
		 */
		private BorderColor headerFill = BorderColor.GREY_25;
		private BorderStyle borderStyle = BorderStyle.THIN;
		private BorderColor headerFont = BorderColor.WHITE;
		private BorderColor headerBorder = BorderColor.GREY_80;

		/**
		 * Text wraps and is italic and underlined but not bold by default.
		 */
		private boolean wrapText = true;
		private boolean bold = false;
		private boolean italic = true;
		private boolean underline = true;

		public void setFormat(FileFormat format) {
			this.format = format;
		}

		/**
		 * Both checks compare against a constant, so after setFormat(null) neither returns true.
		 */
		public boolean isXls() {
			return FileFormat.XLS.equals(format);
		}

		public boolean isXlsx() {
			return FileFormat.XLSX.equals(format);
		}

		public short getColumnWidth() {
			return columnWidth;
		}

		public String getFontName() {
			return fontName;
		}

		public BorderColor getBorderColor() {
			return borderColor;
		}

		public BorderColor getFillColor() {
			return fillColor;
		}

		public short getTitleSize() {
			return titleSize;
		}

		public short getHeaderSize() {
			return headerSize;
		}

		public BorderColor getHeaderFill() {
			return headerFill;
		}

		public BorderStyle getBorderStyle() {
			return borderStyle;
		}

		public BorderColor getHeaderFont() {
			return headerFont;
		}

		public BorderColor getHeaderBorder() {
			return headerBorder;
		}

		public boolean isWrapText() {
			return wrapText;
		}

		public boolean isBold() {
			return bold;
		}

		public boolean isItalic() {
			return italic;
		}

		public boolean isUnderline() {
			return underline;
		}
	}
}
