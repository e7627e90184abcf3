/*
 * Mutable settings that ExcelExporter and its layout read straight from the public fields during
 * an export.
 */
package de.lanteno.media.components.metadata;

import de.lanteno.excel.PaletteColor;

public class ExportOptions
{
    /**
     * Thumbnail widths in pixels, chosen by thumbnailSize: 200 for shot lists and 250 for clip
     * lists.
     */
    private static final int SHOT_THUMBNAIL_SIZE = 200;
    private static final int CLIP_THUMBNAIL_SIZE = 250;

    // general
    public boolean thumbnailColumn = true;
    public boolean descriptionColumn = true;
    public boolean endColumn = true;
    public boolean formatColumn = true;
    /**
     * Drives only the layout's grid flag.
     */
    public boolean showCount = true;
    
    /**
     * Puts the title into the printed page header instead of a cell row.
     */
    public boolean useHeaderText = true;

    public String title = "";
    public ExportMode mode = ExportMode.SHOTLIST;
    public ExcelFormat format;

    // layout
    int thumbnailSize() { return mode == ExportMode.SHOTLIST ? SHOT_THUMBNAIL_SIZE : CLIP_THUMBNAIL_SIZE; }
    /**
     * Added to each thumbnail's offsets in addThumbnail.
     */
    public short imageOffset = 1;
    public String fontName = "Arial";
    public PaletteColor textColor = PaletteColor.BLACK;
    public PaletteColor headerTextColor = PaletteColor.WHITE;
    /**
     * Point size; the header row height is fontSize + 8, and marker thumbnails are offset by
     * fontSize × 1.3.
     */
    public short fontSize = 10;
    public short headerFontSize = 12;
    public PaletteColor borderColor = PaletteColor.GREY_25;
    public short borderWidth = 1;
    public PaletteColor dataFillColor = PaletteColor.WHITE;
    public PaletteColor headerFillColor = PaletteColor.GREY_80;
    /**
     * These three flags draw outline, right (grid) and bottom (thick) borders, only on sheets
     * without a frame picture.
     */
    public boolean outlineBorder = true;
    public boolean gridBorder = false;
    public boolean thickBorder = true;
    public boolean landscape = true;
}
