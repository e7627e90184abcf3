/*
 * Holds the spreadsheet's look (font, colours, border widths, header fill, text wrapping) and the
 * per-layout size limits that ExportOptions and the shot-list writers read. Only the file format
 * can change after construction, through setFileFormat; every styling value keeps its initial
 * value because the class has no other setters.
 */
package de.lanteno.media.components.export.excel;

import de.lanteno.excel.BorderColor;

public class ExcelStyle {
	static final int UNLIMITED = Integer.MAX_VALUE;
	/**
	 * Pixel width that ExportOptions.getColumnLimit returns: 200 for the shot list and 250
	 * otherwise. It sizes the image columns and the key frame and thumbnail dimensions.
	 */
	static final int SHOTLIST_COLUMN_LIMIT	= 200;
	static final int CLIPLIST_COLUMN_LIMIT = 250;

	/**
	 * ExportOptions.getRowLimit returns 5000 for the shot list and 10000 otherwise. The shot-list
	 * writer also uses this value as the width base for its title and description columns.
	 */
	static final int SHOTLIST_ROW_LIMIT	= 5000;
	/**
	 * Passed to POI's Row.setHeight, which counts in twentieths of a point, so 1000 gives 50-point
	 * rows in shot-list rows that carry a start timecode.
	 */
	static final short ROW_HEIGHT = 1000;
	static final int CLIPLIST_ROW_LIMIT = 10000;

	/**
	 * Stays XLS unless setFileFormat is called; a null format makes both isXls and isXlsx return
	 * false.
	 */
	private FileFormat	fileFormat = FileFormat.XLS;

	// ########################################
	// Global styling of spreadsheet...
	private short borderWidth = 1;
	private String fontName = "Arial";
	private BorderColor fontColor = BorderColor.BLACK;
	private BorderColor backgroundColor = BorderColor.WHITE;
	private short fontSize = 10;

	// ########################################
	// The "head" of the sheet and its cells.
	private short headerFontSize = 12;
	private BorderColor headerFillColor = BorderColor.GREY_25;
	private short headerBorderWidth = 1;
	private BorderColor headerFontColor = BorderColor.WHITE;

	// ########################################
	// The "body" of the sheet.

	private BorderColor borderColor = BorderColor.GREY_80;


	// ########################################

	private boolean wrapText = true;
	private boolean boldHeader = false;
	private boolean fillHeader = true;

	// Border by default.
	private boolean bordersEnabled = true;

	public void setFileFormat(FileFormat format) {
		this.fileFormat = format;
	}

	public boolean isXls() {
		return FileFormat.XLS.equals(fileFormat);
	}

	public boolean isXlsx() {
		return FileFormat.XLSX.equals(fileFormat);
	}

	// ########################################
	// Getters.
	public short getBorderWidth() {
		return this.borderWidth;
	}

	public String getFontName() {
		return this.fontName;
	}

	public BorderColor getFontColor() {
		return this.fontColor;
	}

	public BorderColor getBackgroundColor() {
		return this.backgroundColor;
	}

	public short getFontSize() {
		return this.fontSize;
	}

	public short getHeaderFontSize() {
		return this.headerFontSize;
	}

	public BorderColor getHeaderFillColor() {
		return this.headerFillColor;
	}

	public short getHeaderBorderWidth() {
		return this.headerBorderWidth;
	}

	public BorderColor getHeaderFontColor() {
		return this.headerFontColor;
	}

	public BorderColor getBorderColor() {
		return this.borderColor;
	}

	// ########################################

	public boolean isWrapText() {
		return this.wrapText;
	}

	public boolean isBoldHeader() {
		return this.boldHeader;
	}

	public boolean isFillHeader() {
		return this.fillHeader;
	}

	public boolean isBordersEnabled() {
		return this.bordersEnabled;
	}

}
