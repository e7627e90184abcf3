/*
 * Static Apache POI helpers that name and create sheets, draw borders over cell ranges, write
 * styled text, anchor PNG pictures, fit row heights to wrapped text and delete a column by
 * shifting cells left. Row heights go through ensureRowHeight, which never lowers a row, and
 * defaultRowHeight, which is twice the font size of the style on the row's first cell. The border
 * helpers expect every row and cell they touch to exist already.
 */
package de.lanteno.f;

import com.google.common.base.Strings;

import de.lanteno.excel.BorderColor;

import de.lanteno.base.LineSeparators;

import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.io.File;
import java.io.FileInputStream;
import java.text.AttributedString;
import java.util.HashMap;
import java.util.Map;

import lombok.SneakyThrows;

import org.apache.poi.hssf.usermodel.HSSFClientAnchor;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.ClientAnchor.AnchorType;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellUtil;
import org.apache.poi.util.IOUtils;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFSheet;

public class SheetUtils {
    /**
     * Width of one character as a share of the font height, used to turn points into characters.
     */
    private static final float CHAR_WIDTH_FACTOR = 0.556F;
    private static final short WIDTH_UNIT = 256;
    /**
     * max horizontal offset within a cell for HSSF anchors.
     */
    private static final int HSSF_MAX_OFFSET = 1023;
    /**
     * max size in cell units. 256 == line height.
     */
    private static final int HSSF_MAX_SIZE = 255;

    public static Sheet createSheet(Workbook workbook, String name) {
        // replace characters not allowed in sheet names and shorten long names
        String sheetName = name.replaceAll("[\\:\\*\\\\\\/\\?\\[\\]\\']", " ");
        // A 30-character name keeps its first 24 characters plus "...", 27 in all.
        if (sheetName.length() > 26) {
            sheetName = sheetName.substring(0, 24).concat("...");
        }
        String sheetNameFinal = LineSeparators.uniqueName(sheetName, s -> workbook.getSheet(s) == null);
        return workbook.createSheet(sheetNameFinal);
    }

    /**
     * Outlines the inclusive rectangle: top and bottom edges along rowStart and rowEnd, left and
     * right edges down colStart and colEnd; a one-row box gets both top and bottom on the same
     * cells.
     */
    public static void setBorderBox(Sheet sheet, int colStart, int rowStart, int colEnd, int rowEnd, short borderType, BorderColor color) {

        for (int i = colStart; i <= colEnd; i++) {
            applyBorder(sheet.getRow(rowStart).getCell(i), BorderSide.TOP, borderType, color);
            applyBorder(sheet.getRow(rowEnd).getCell(i), BorderSide.BOTTOM, borderType, color);
        }
        for (int i = rowStart; i <= rowEnd; i++) {
            applyBorder(sheet.getRow(i).getCell(colStart), BorderSide.LEFT, borderType, color);
            applyBorder(sheet.getRow(i).getCell(colEnd), BorderSide.RIGHT, borderType, color);
        }
    }

    /**
     * Right edges go only on columns colStart to colEnd - 1, so for 0 and 3, columns 0, 1 and 2
     * change in every row of the range.
     */
    public static void setRightBorders(Sheet sheet, int colStart, int rowStart, int colEnd, int rowEnd, short borderType, BorderColor color) {
        for (int i = colStart; i < colEnd; i++) {
            for (int j = rowStart; j <= rowEnd; j++) {
                applyBorder(sheet.getRow(j).getCell(i), BorderSide.RIGHT, borderType, color);
            }
        }
    }

    /**
     * Bottom edges go only on rows rowStart to rowEnd - 1, across every column of the range.
     */
    public static void setBottomBorders(Sheet sheet, int colStart, int rowStart, int colEnd, int rowEnd, short borderType, BorderColor color) {
        for (int j = rowStart; j < rowEnd; j++) {
            for (int i = colStart; i <= colEnd; i++) {
                applyBorder(sheet.getRow(j).getCell(i), BorderSide.BOTTOM, borderType, color);
            }
        }
    }

    /**
     * Only one side's border and colour go into the map, so setCellStyleProperties keeps the
     * cell's other style settings and reuses a matching workbook style rather than adding one per
     * cell.
     */
    private static void applyBorder(Cell cell, BorderSide border, short borderType, BorderColor color) {
        Map<String, Object> styleMap = new HashMap<>();
        switch (border) {
            case TOP:
                styleMap.put("borderTop", borderType);
                styleMap.put("topBorderColor", color.getIndex());
                break;
            case BOTTOM:
                styleMap.put("borderBottom", borderType);
                styleMap.put("bottomBorderColor", color.getIndex());
                break;
            case LEFT:
                styleMap.put("borderLeft", borderType);
                styleMap.put("leftBorderColor", color.getIndex());
                break;
            case RIGHT:
                styleMap.put("borderRight", borderType);
                styleMap.put("rightBorderColor", color.getIndex());
                break;
        }
        CellUtil.setCellStyleProperties(cell, styleMap);
    }

    public static void setCellText(Sheet sheet, int rowIndex, int columnIndex, String text, CellStyle cellStyle) {
        Cell cell = getOrCreateCell(sheet, rowIndex, columnIndex);
        cell.setCellValue(text);
        cell.setCellStyle(cellStyle);
    }

    /**
     * Column 0 is created if missing and is then the row's first cell, so the reset height is
     * twice the font size of cellStyle, e.g. 20 points for a 10-point font.
     */
    public static void formatRow(Sheet sheet, int rowNumber, CellStyle cellStyle) {
        Cell cell = getOrCreateCell(sheet, rowNumber, 0);
        cell.setCellStyle(cellStyle);

        resetRowHeight(sheet.getRow(rowNumber));
    }

    public static Cell getOrCreateCell(Sheet sheet, int rowNumber, int columnIndex) {
        if (sheet.getRow(rowNumber) == null) {
            sheet.createRow(rowNumber);
        }
        if (sheet.getRow(rowNumber).getCell(columnIndex) == null) {
            sheet.getRow(rowNumber).createCell(columnIndex);
        }
        return sheet.getRow(rowNumber).getCell(columnIndex);
    }

    /**
     * Add an image to the sheet. Will create the starting cell if it does not exist.
     *
     * @param sheet          the sheet to which to add the image
     * @param colFr          the col index of the starting cell
     * @param rowFr          the row index of the starting cell
     * @param colTo          the col index of the ending cell
     * @param rowTo          the row index of the ending cell
     * @param addXPixels     the width of the image in points (xlsx only, xls uses the full cell width).
     * @param addYPixels     the height of the image in points.
     * @param additionalLine the vertical offset of the image within the starting row, in points.
     * @param imagePadding   additional row height in points added below the image.
     * @param file           the image file
     * @param drawing        the drawing to add the image to
     */
    @SneakyThrows
    public static void addPicture2(Sheet sheet, int colFr, int rowFr, int colTo, int rowTo, float addXPixels, float addYPixels, float additionalLine, float imagePadding, File file, Drawing drawing) {
        // make sure the cell exist
        getOrCreateCell(sheet, rowFr, colFr);

        // load image from file
        try (FileInputStream is = new FileInputStream(file)) {

            // The bytes are registered as PNG whatever the file holds.
            byte[] bytes = IOUtils.toByteArray(is);
            int pictureIdx = sheet.getWorkbook().addPicture(bytes, Workbook.PICTURE_TYPE_PNG);
            // The starting row must fit the image, the offset above it and the padding below it,
            // e.g. 40 + 5 + 2 = 47 points.
            float rowHeightInPoint = addYPixels + additionalLine + imagePadding;
            Row row = sheet.getRow(rowFr);
            ensureRowHeight(row, rowHeightInPoint);

            // set image width and height
            float targetHeight;
            float offsetX;
            float targetWidth;
            // xlsx offsets are EMUs, 12700 per point, so 40 points give 508000; targetWidth
            // carries the vertical offset additionalLine, and offsetX carries the image width.
            if (sheet instanceof XSSFSheet) {
                // sheet is xlsx
                // offset is EMU=1/12700 of a pt
                targetHeight = addYPixels * 12700f;
                offsetX = addXPixels * 12700f;
                targetWidth = additionalLine * 12700f;
            } else {
                // sheet is xls (HSSF)
                targetHeight = addYPixels / row.getHeightInPoints() * 255f;
                // The largest offset reaches the cell's right edge, so the image spans the full
                // width.
                offsetX = HSSF_MAX_OFFSET;
                targetWidth = additionalLine / row.getHeightInPoints() * 255f;
            }

            // create anchor
            ClientAnchor anchor;
            int dx;
            int dy;
            int dx2;
            int dy2;
            dx = 0;
            // Casts truncate, so with the xls numbers above dy is 27 and dy2 is 244.
            dy = (int) targetWidth;
            dx2 = (int) (dx + offsetX);
            dy2 = (int) (dy + targetHeight);

            if (sheet instanceof XSSFSheet) {
                anchor = new XSSFClientAnchor(dx, dy, dx2, dy2, colFr, rowFr, colTo, rowTo);
            } else {
                anchor = new HSSFClientAnchor(dx, dy, dx2, dy2, (short) colFr, rowFr, (short) colTo, rowTo);
            }
            anchor.setAnchorType(AnchorType.MOVE_AND_RESIZE);

            // create picture
            drawing.createPicture(anchor, pictureIdx);
        }

    }

    public static void addPictureAt(Sheet sheet, int colFr, int rowFr, float addXPixels, float addYPixels, float additionalLine, float imagePadding, File file, Drawing drawing) {
        addPicture2(sheet, colFr, rowFr, colFr, rowFr, addXPixels, addYPixels, additionalLine, imagePadding, file, drawing);
    }

    /**
     * Counts the lines that value wraps into at maxWidth and raises the row to 1.3 times the font
     * size per line; null or empty text changes nothing. The font comes from the row's first cell.
     */
    public static void autoSizeRow(Row row, int maxWidth, String value) {
        if (!Strings.isNullOrEmpty(value)) {

            Sheet sheet = row.getSheet();
            CellStyle style = row.getCell(row.getFirstCellNum()).getCellStyle();
            org.apache.poi.ss.usermodel.Font poiFont = sheet.getWorkbook().getFontAt(style.getFontIndex());
            float lineHeight = poiFont.getFontHeightInPoints() * 1.3f;

            int fontFlags = 0;
            if (poiFont.getBold()) {
                fontFlags = java.awt.Font.BOLD;
            }
            if (poiFont.getItalic()) {
                fontFlags = java.awt.Font.ITALIC;
            }
            // The italic check replaced the bold flag, so both are combined here when both apply.
            if (poiFont.getBold() && poiFont.getItalic()) {
                fontFlags = java.awt.Font.BOLD | java.awt.Font.ITALIC;
            }

            java.awt.Font font = new java.awt.Font(poiFont.getFontName(), fontFlags, poiFont.getFontHeightInPoints());

            AttributedString stringToWrap = new AttributedString(value);
            stringToWrap.addAttribute(TextAttribute.FONT, font);
            FontRenderContext frc = new FontRenderContext(null, true, true);

            LineBreakMeasurer measurer = new LineBreakMeasurer(stringToWrap.getIterator(), frc);
            int currentPosition = 0;
            int lineCount = 0;
            // Each nextOffset ends one line no wider than maxWidth in points, e.g. 2560 units at a
            // 10-point font give 55.6 points; three lines then need 3 × 13 = 39 points.
            while (measurer.getPosition() < value.length()) {
                currentPosition = measurer.nextOffset(fromColumnWidth(maxWidth, poiFont.getFontHeightInPoints()));
                lineCount++;
                measurer.setPosition(currentPosition);
            }
            ensureRowHeight(row, lineHeight * lineCount);
        }
    }

    /**
     * If both the current and the requested heights are below the default, the row gets the
     * default; otherwise it only grows. With a 20-point default, 15 and 12 give 20, 25 and 30 give
     * 30, and 30 and 12 leave 30.
     */
    private static void ensureRowHeight(Row row, float newHeight) {
        float currentHeight = row.getHeightInPoints();
        float defaultRowHeight = defaultRowHeight(row);
        if (currentHeight < defaultRowHeight && newHeight < defaultRowHeight) {
            resetRowHeight(row);
        } else if (currentHeight < newHeight) {
            row.setHeightInPoints(newHeight);
        }
    }

    public static void resetRowHeight(Row row) {
        row.setHeightInPoints(defaultRowHeight(row));
    }

    /**
     * The row needs at least one cell; an 11-point font gives 22 points.
     */
    private static float defaultRowHeight(Row row) {
        Sheet sheet = row.getSheet();
        CellStyle style = row.getCell(row.getFirstCellNum()).getCellStyle();
        org.apache.poi.ss.usermodel.Font poiFont = sheet.getWorkbook().getFontAt(style.getFontIndex());
        return poiFont.getFontHeightInPoints() * 2f;
    }

    /**
     * Remove a column from a sheet
     *
     * @param sheet  the sheet from which to delete
     * @param column the x position of the column (0-based)
     */
    public static void removeColumn(Sheet sheet, int column) {
        short max = 0;
        for (int r = 0; r < sheet.getLastRowNum() + 1; r++) {
            Row row = sheet.getRow(r);
            if (row != null) {
                short lastCellNum = row.getLastCellNum();
                if (lastCellNum > max) {
                    max = lastCellNum;
                }
                if (lastCellNum >= column) {
                    // Ascending order reads each source before its slot is overwritten: with cells
                    // 0 to 3 and column 1, cell 1 is dropped, cells 2 and 3 move to 1 and 2, and
                    // the old cell 3 is removed.
                    for (int c = column + 1; c < lastCellNum + 1; c++) {
                        Cell cell = row.getCell(c - 1);
                        if (cell != null) {
                            row.removeCell(cell);
                        }
                        Cell cell1 = row.getCell(c);
                        if (cell1 != null) {
                            // The copy takes the source's type, so a blank cell keeps its type and
                            // style even though copyCell sets no value.
                            Cell cell2 = row.createCell(c - 1, cell1.getCellType());
                            copyCell(cell2, cell1);
                        }
                    }
                }
            }
        }
        // max is one past the highest cell index seen; with max 4 and column 1, columns 1, 2 and 3
        // take the widths of columns 2, 3 and 4.
        for (int i = column; i < max; i++) {
            sheet.setColumnWidth(i, sheet.getColumnWidth(i + 1));
        }
    }

    /**
     * The style is copied for every type. String, numeric, boolean, formula and error values are
     * copied.
     */
    private static void copyCell(Cell newCell, Cell oldCell) {
        newCell.setCellStyle(oldCell.getCellStyle());

        if (oldCell.getCellType() == Cell.CELL_TYPE_STRING) {
            newCell.setCellValue(oldCell.getStringCellValue());
        } else if (oldCell.getCellType() == Cell.CELL_TYPE_NUMERIC) {
            newCell.setCellValue(oldCell.getNumericCellValue());
        } else if (oldCell.getCellType() == Cell.CELL_TYPE_BOOLEAN) {
            newCell.setCellValue(oldCell.getBooleanCellValue());
        } else if (oldCell.getCellType() == Cell.CELL_TYPE_FORMULA) {
            newCell.setCellFormula(oldCell.getCellFormula());
        } else if (oldCell.getCellType() == Cell.CELL_TYPE_ERROR) {
            newCell.setCellErrorValue(oldCell.getErrorCellValue());
        }
    }

    public static float toColumnWidth(float widthLine, float lineHeight) {
        // Points divided by one character width, lineHeight × 0.556, give characters, and each
        // character is 256 units: 55.6 points at 10 points is 2560.
        return WIDTH_UNIT / (lineHeight * CHAR_WIDTH_FACTOR) * widthLine;
    }

    public static float pixelsToColumnWidth(int pixels, float lineHeightInPoint) {
        return toColumnWidth(pixelsToPoints(pixels), lineHeightInPoint);
    }

    private static float fromColumnWidth(float columnWidth, float lineHeightInPoint) {
        // Inverse of toColumnWidth: 2560 units at 10 points give 55.6 points.
        return columnWidth / (WIDTH_UNIT / (lineHeightInPoint * CHAR_WIDTH_FACTOR));
    }

    public static float pixelsToPoints(int pixels) {
        // Uses 96 pixels against 72 points per inch, in integer arithmetic before widening, so 10
        // pixels give 7 points, not 7.5.
        return pixels * 72 / 96;
    }
}
