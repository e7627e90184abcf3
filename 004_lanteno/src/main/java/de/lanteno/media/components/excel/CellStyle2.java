/*
 * Holds the fixed styling defaults for the Excel export, such as font, colours, borders, wrapping
 * and centring, plus the size constants that ExportSettings uses to pick row width and text length
 * per layout. Only the workbook format can be changed after construction; every other value is
 * read through a getter.
 */
package de.lanteno.media.components.excel;

import de.lanteno.excel.PaletteColor;

/**
 * Excel document styling informations.
 */
public class CellStyle2 {

    static final int UNLIMITED = Integer.MAX_VALUE;
    /**
     * ExportSettings.getRowWidth returns 200 for a shot list and 250 otherwise, and the same value
     * bounds the thumbnail width.
     */
    static final int SHOT_LIST_ROW_WIDTH = 200;
    static final int CLIP_LIST_ROW_WIDTH = 250;
    /**
     * ExportSettings.getMaxLength picks 5000 for a shot list and 10000 otherwise, and
     * ShotListWriter multiplies the result by two or three for column widths.
     */
    static final int SHOT_LIST_MAX_LENGTH = 5000;
    /**
     * Apache POI Row.setHeight counts in twentieths of a point, so 20 * 50 gives a 50-point marker
     * row.
     */
    static final short ROW_HEIGHT = 20 * 50;  // 1000
    static final int CLIP_LIST_MAX_LENGTH = 10000;
    /**
     * XLS by default; if null is set, isXls and isXlsx both return false.
     */
    private ExcelFormat format = ExcelFormat.XLS;
    private short lineWidth = 1;
    private String fontName = "Arial";
    private PaletteColor fontColor = PaletteColor.BLACK;
    private PaletteColor backgroundColor = PaletteColor.WHITE;
    private short fontSize = 10;
    private short headerFontSize = 12;
    private PaletteColor shadedColor = PaletteColor.GREY_25;
    private short borderWidth = 1;
    private PaletteColor headerColor = PaletteColor.WHITE;
    private PaletteColor borderColor = PaletteColor.GREY_80;
    private boolean wrapText = true;
    private boolean italic = false;
    private boolean bordered = true;
    private boolean centered = true;

    public void setFormat(ExcelFormat format) {
        this.format = format;
    }

    public boolean isXls() {
        return ExcelFormat.XLS.equals(format);
    }

    public boolean isXlsx() {
        return ExcelFormat.XLSX.equals(format);
    }

    public short getLineWidth() {
        return lineWidth;
    }

    public String getFontName() {
        return fontName;
    }

    public PaletteColor getFontColor() {
        return fontColor;
    }

    public PaletteColor getBackgroundColor() {
        return backgroundColor;
    }

    public short getFontSize() {
        return fontSize;
    }

    public short getHeaderFontSize() {
        return headerFontSize;
    }

    public PaletteColor getShadedColor() {
        return shadedColor;
    }

    public short getBorderWidth() {
        return borderWidth;
    }

    public PaletteColor getHeaderColor() {
        return headerColor;
    }

    public PaletteColor getBorderColor() {
        return borderColor;
    }

    public boolean isWrapText() {
        return wrapText;
    }

    public boolean isItalic() {
        return italic;
    }

    public boolean isBordered() {
        return bordered;
    }

    public boolean isCentered() {
        return centered;
    }
}
