package de.lanteno.f;

import org.apache.poi.ss.usermodel.IndexedColors;

/**
 * The colours of the spreadsheet exports' cells, fonts and borders, by their index in the
 * workbook's colour palette.
 */
public enum BorderColor {
    BLACK(IndexedColors.BLACK),
    WHITE(IndexedColors.WHITE),
    GREY_25(IndexedColors.GREY_25_PERCENT),
    GREY_80(IndexedColors.GREY_80_PERCENT);

    private final short index;

    BorderColor(IndexedColors color) {
        this.index = color.getIndex();
    }

    public short getIndex() {
        return index;
    }
}
