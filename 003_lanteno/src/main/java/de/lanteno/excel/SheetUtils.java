/*
 * Static helpers for Apache POI sheets: safe sheet names, cell borders, cell creation, image
 * anchoring, row heights fitted to text or images, and column deletion. Row sizing goes through
 * adjustRowHeight, which compares against a default of twice the font height of the row's first
 * cell, so a sized row needs at least one cell. Width conversions assume 256 units per character
 * and a character width of 0.556 times the font height; toColumnWidth and columnWidthToPixels are
 * inverses of each other.
 */
package de.lanteno.excel;

import com.google.common.base.Strings;

import de.lanteno.base.TextUtils;

import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.io.File;
import java.io.FileInputStream;
import java.text.AttributedString;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFClientAnchor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellUtil;
import org.apache.poi.util.IOUtils;
import org.apache.poi.util.Units;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFSheet;

public class SheetUtils {

  private static final float CHAR_WIDTH_FACTOR = 0.556F;
  private static final short UNITS_PER_CHAR = 256;
  private static final int HSSF_MAX_DX = 1023, HSSF_MAX_DY = 255;

  /*
   * [] : * \ / ?
   */
  public static Sheet createSafeSheet(Workbook workbook, String rawName) {
    // Each of : * \ / ? [ ] and the apostrophe becomes a space, so "Q1/Q2" becomes "Q1 Q2".
    String name = rawName.replaceAll("[\\:\\*\\\\\\/\\?\\[\\]\\']", " ");
    // A name longer than 26 characters keeps its first 24 and gains "...", so a 30-character name
    // becomes 27 characters.
    if (name.length() > 26) {
      name = name.substring(0, 24).concat("...");
    }
    // The predicate accepts a candidate only when the workbook has no sheet of that name.
    String safeName = TextUtils.makeUnique(name, (n) -> (workbook.getSheet(n) == null));

    return workbook.createSheet(safeName);
  }

  public static void applyBorder(
    Sheet sheet,
    int firstColumn,
    int firstRow,
    int lastColumn,
    int lastRow,
    BorderStyle style,
    BorderColor color
  ) {
    // Draws only the outline: the top and bottom edges across every column, then the left and
    // right edges down every row. Corner cells are styled twice, once per side, and CellUtil
    // merges each change into the cell's current style, so both sides remain. Every row and cell
    // in the range must already exist.
    for (int columnIndex = firstColumn; columnIndex <= lastColumn; columnIndex++) {
      applyCellBorder(sheet.getRow(firstRow).getCell(columnIndex), BorderSide.TOP, style, color);
      applyCellBorder(sheet.getRow(lastRow).getCell(columnIndex), BorderSide.BOTTOM, style, color);
    }

    for (int rowIndex = firstRow; rowIndex <= lastRow; rowIndex++) {
      applyCellBorder(sheet.getRow(rowIndex).getCell(firstColumn), BorderSide.LEFT, style, color);
      applyCellBorder(sheet.getRow(rowIndex).getCell(lastColumn), BorderSide.RIGHT, style, color);
    }
  }

  public static void applyRightBorders(
    Sheet sheet,
    int firstColumn,
    int firstRow,
    int lastColumn,
    int lastRow,
    BorderStyle style,
    BorderColor color
  ) {
    // Draws the inner vertical lines. Each column from firstColumn up to, but not including,
    // lastColumn gets a right border, so columns 2 to 4 give borders on 2 and 3.
    for (int columnIndex = firstColumn; columnIndex < lastColumn; columnIndex++) {
      for (int rowIndex = firstRow; rowIndex <= lastRow; rowIndex++) {
        applyCellBorder(sheet.getRow(rowIndex).getCell(columnIndex), BorderSide.RIGHT, style, color);
      }
    }
  }

  public static void applyBottomBorders(
    Sheet sheet,
    int firstColumn,
    int firstRow,
    int lastColumn,
    int lastRow,
    BorderStyle style,
    BorderColor color
  ) {
    // Draws the inner horizontal lines: rows from firstRow up to, but not including, lastRow get a
    // bottom border in every column of the range.
    for (int rowIndex = firstRow; rowIndex < lastRow; rowIndex++) {
      for (int columnIndex = firstColumn; columnIndex <= lastColumn; columnIndex++) {
        applyCellBorder(sheet.getRow(rowIndex).getCell(columnIndex), BorderSide.BOTTOM, style, color);
      }
    }
  }

  private static void applyCellBorder(Cell cell, BorderSide side, BorderStyle style, BorderColor color) {
    // Only the two properties for this side are set. setCellStyleProperties keeps the cell's other
    // style settings and finds or creates a matching workbook style, instead of editing a style
    // that other cells may share.
    Map<String, Object> properties = new HashMap<>();
    switch (side) {
      case TOP: {
        properties.put(CellUtil.BORDER_TOP, style);
        properties.put(CellUtil.TOP_BORDER_COLOR, color.getIndex());
        break;
      }
      case BOTTOM: {
        properties.put(CellUtil.BORDER_BOTTOM, style);
        properties.put(CellUtil.BOTTOM_BORDER_COLOR, color.getIndex());
        break;
      }
      case LEFT: {
        properties.put(CellUtil.BORDER_LEFT, style);
        properties.put(CellUtil.LEFT_BORDER_COLOR, color.getIndex());
        break;
      }
      case RIGHT: {
        properties.put(CellUtil.BORDER_RIGHT, style);
        properties.put(CellUtil.RIGHT_BORDER_COLOR, color.getIndex());
        break;
      }
      default:
    }

    CellUtil.setCellStyleProperties(cell, properties);
  }

  public static void writeCell(Sheet target, int row, int column, String text, CellStyle style) {
    Cell cell = getOrCreateCell(target, row, column);
    cell.setCellValue(text);
    cell.setCellStyle(style);
  }

  public static void fitRow(Sheet sheet, int row, CellStyle style) {
    // Creating cell 0 first gives defaultRowHeight a cell to read the font from.
    getOrCreateCell(sheet, row, 0).setCellStyle(style);
    resetRowHeight(sheet.getRow(row));
  }

  public static Cell getOrCreateCell(Sheet sheet, int rowIndex, int columnIndex) {
    if (sheet.getRow(rowIndex) == null) {
      sheet.createRow(rowIndex);
    }

    if (sheet.getRow(rowIndex).getCell(columnIndex) == null) {
      sheet.getRow(rowIndex).createCell(columnIndex);
    }

    return sheet.getRow(rowIndex).getCell(columnIndex);
  }

  public static void insertImage(
    Sheet sheet,
    int col1,
    int row1,
    int col2,
    int row2,
    double widthOfImageInPoints,
    double heightOfImageInPoints,
    float padTop,
    float padBottom,
    File image,
    Drawing drawing
  ) {
    try {
      // fetch the start cell
      getOrCreateCell(sheet, row1, col1);

      // retrieve raw image
      try (FileInputStream fis = new FileInputStream(image)) {
        // adds the picture to the workbook
        int pictureIdx = sheet.getWorkbook()
            .addPicture(IOUtils.toByteArray(fis), Workbook.PICTURE_TYPE_PNG);

        // The row must hold the image plus both pads, so a 30pt image with 5pt pads asks for 40pt.
        // A row that is already taller is kept.
        double rowHeight = heightOfImageInPoints + padTop + padBottom;

        // adjust row height
        Row row = sheet.getRow(row1);
        adjustRowHeight(row, (float) rowHeight);

        int dx1 = 0, dy1 = 0, dx2, dy2;

        // XLSX anchors take offsets in EMU, so the point sizes are converted directly.
        if (sheet instanceof XSSFSheet) {
          dx2 = Units.toEMU(widthOfImageInPoints);
          dy2 = Units.toEMU(heightOfImageInPoints);
          dy1 = Units.toEMU(padTop);

        } else {
          // HSSF offsets are fractions of the cell, scaled to 0..1023 across and 0..255 down,
          // measured against the row height after the adjustment above. For example, a 40pt row, a
          // 30pt image and a 5pt top pad give dy2 191 and dy1 31.
          dx2 = HSSF_MAX_DX;
          dy2 = (int) (heightOfImageInPoints / row.getHeightInPoints() * HSSF_MAX_DY);
          dy1 = (int) (padTop / row.getHeightInPoints() * HSSF_MAX_DY);

        }

        // Shifts the end offsets so the image starts below the top pad. With the numbers above,
        // dy2 becomes 222.
        dx2 += dx1;
        dy2 += dy1;

        ClientAnchor anchor;

        if (sheet instanceof XSSFSheet) {
          anchor = new XSSFClientAnchor(dx1, dy1, dx2, dy2, col1, row1, col2, row2);
        } else {
          anchor = new HSSFClientAnchor(dx1, dy1, dx2, dy2, (short) col1, row1, (short) col2, row2);
        }

        anchor.setAnchorType(ClientAnchor.AnchorType.MOVE_AND_RESIZE);

        // creates a picture
        drawing.createPicture(anchor, pictureIdx);
      }
    } catch (Throwable $ex) {
      // rethrow always throws. The throw keyword here only satisfies the compiler, and checked
      // exceptions such as a missing file propagate without being wrapped.
      throw rethrow($ex);
    }

  }

  public static void insertImageAt(
    Sheet sheet,
    int column,
    int row,
    double widthOfImageInPoints,
    double heightOfImageInPoints,
    float padTop,
    float padBottom,
    File image,
    Drawing drawing
  ) {
    insertImage(
      sheet,
      column,
      row,
      column,
      row,
      widthOfImageInPoints,
      heightOfImageInPoints,
      padTop,
      padBottom,
      image,
      drawing
    );
  }

  // width in Excel column width units (1/256 of a character)
  public static void fitRowToText(Row row, int width, String text) {
    if (!Strings.isNullOrEmpty(text)) {
      Sheet sheet = row.getSheet();
      CellStyle style = row.getCell(row.getFirstCellNum()).getCellStyle();
      Font f = sheet.getWorkbook().getFontAt(style.getFontIndex());
      // Each wrapped line is given 1.3 times the font height, which is 13pt per line for a 10pt
      // font.
      float rowHeight = f.getFontHeightInPoints() * 1.3F;
      // italic == 0x0002;
      // bold == 0x0001;
      int fontStyle = 0;
      if (f.getBold()) {
        fontStyle = java.awt.Font.BOLD;
      }

      if (f.getItalic()) {
        fontStyle = java.awt.Font.ITALIC;
      }

      if (f.getBold() && f.getItalic()) {
        fontStyle = java.awt.Font.BOLD | java.awt.Font.ITALIC;
      }

      // The AWT style flags and point size mirror the POI font, so the text is measured with a
      // matching font.
      java.awt.Font font = new java.awt.Font(f.getFontName(), fontStyle, f.getFontHeightInPoints());

      AttributedString attributedString = new AttributedString(text);
      attributedString.addAttribute(TextAttribute.FONT, font);

      FontRenderContext frc = new FontRenderContext(null, true, true);

      // Use LineBreakMeasurer to count number of lines needed for the text

      LineBreakMeasurer measurer = new LineBreakMeasurer(
        attributedString.getIterator(),
        frc
      );
      int nextPos = 0;
      int numLines = 0;
      // Each pass breaks off as much text as fits in the width from columnWidthToPixels and counts
      // one line. For example, width 2560 with a 10pt font allows 55.6 per line, and text that
      // wraps into three pieces gives a target of 39pt.
      while (measurer.getPosition() < text.length()) {
        nextPos = measurer.nextOffset(columnWidthToPixels(width, f.getFontHeightInPoints()));
        numLines++;
        measurer.setPosition(nextPos);
      }

      adjustRowHeight(row, rowHeight * (float) numLines);
    }
  }

  /**
   * With a 10pt font the default is 20pt. A current height of 15 with a request of 12 resets the
   * row to 20; 25 with 30 sets 30; 30 with 12 leaves it at 30.
   */
  private static void adjustRowHeight(Row row, float heightInPoints) {
    float rowHeight = row.getHeightInPoints();
    final float defaultHeight = defaultRowHeight(row);
    if (rowHeight < defaultHeight && heightInPoints < defaultHeight) {
      resetRowHeight(row);
    } else if (rowHeight < heightInPoints) {
      row.setHeightInPoints(heightInPoints);
    }
  }

  public static void resetRowHeight(Row row) {
    row.setHeightInPoints(defaultRowHeight(row));
  }

  /**
   * getFirstCellNum is used as the index, so a row without cells cannot be measured.
   */
  private static float defaultRowHeight(Row row) {
    Sheet sheet = row.getSheet();
    CellStyle style = row.getCell(row.getFirstCellNum()).getCellStyle();

    return (sheet.getWorkbook()
        .getFontAt(style.getFontIndex()).getFontHeightInPoints()) * 2.0F;
  }

  public static void deleteColumn(Sheet sheet, int columnId) {
    // offset ends as the largest last cell number of any row and limits the column width shift
    // below.
    short offset = 0;
    for (int y = 0; y < sheet.getLastRowNum() + 1; y++) {
      Row row = sheet.getRow(y);
      if (row != null) {
        short length = row.getLastCellNum();
        if (length > offset) {
          offset = length;
        }
        // Cells from columnId onward move one column left: each pass removes the cell at x - 1 and
        // rebuilds it from the cell at x. For example, with cells 0..3 and columnId 1, cell 2
        // moves to 1 and cell 3 moves to 2, and the last pass only removes cell 3.
        if (length >= columnId) {
          for (int x = columnId + 1; x < length + 1; x++) {
            Cell cell = row.getCell(x - 1);
            if (cell != null) {
              row.removeCell(cell);
            }
            cell = row.getCell(x);
            if (cell != null) {
              // The new cell takes the source's type, so copyCell picks the matching value setter.
              copyCell(row.createCell(x - 1, cell.getCellType()), cell);
            }
          }
        }
      }
    }

    // Column widths shift left the same way, each column taking the width of the column to its
    // right.
    for (int x = columnId; x < offset; x++) {
      sheet.setColumnWidth(x, sheet.getColumnWidth(x + 1));
    }

  }

  private static void copyCell(Cell target, Cell source) {
    target.setCellStyle(source.getCellStyle());
    // Branches on the target's type, which matches the source's. A blank cell keeps only its
    // style.
    if (target.getCellTypeEnum().equals(CellType.STRING)) {
      target.setCellValue(source.getStringCellValue());
    } else if (target.getCellTypeEnum().equals(CellType.NUMERIC)) {
      target.setCellValue(source.getNumericCellValue());
    } else if (target.getCellTypeEnum().equals(CellType.BOOLEAN)) {
      target.setCellValue(source.getBooleanCellValue());
    } else if (target.getCellTypeEnum().equals(CellType.FORMULA)) {
      target.setCellFormula(source.getCellFormula());
    } else if (target.getCellTypeEnum().equals(CellType.ERROR)) {
      target.setCellErrorValue(source.getErrorCellValue());
    }
  }

  /**
   * Converts points to column width units: 256 units per character, with a character taken as
   * 0.556 of the font height. For example, 55.6pt with a 10pt font gives 2560.
   */
  public static int toColumnWidth(
    final double widthOfImage,
    final float fontHeightInPoints
  ) {
    return (int) ((float) UNITS_PER_CHAR / (fontHeightInPoints * CHAR_WIDTH_FACTOR) * widthOfImage);
  }

  public static int pixelsToColumnWidth(int cellWidthInPixels, float fontHeightInPoints) {
    return toColumnWidth(Units.pixelToPoints(cellWidthInPixels), fontHeightInPoints);
  }

  /**
   * Inverse of toColumnWidth: 2560 units with a 10pt font give 55.6.
   */
  public static float columnWidthToPixels(
    float senselessExcelWorkbookWidth,
    float fontHeightInPoints
  ) {

    return senselessExcelWorkbookWidth
      / ((float) UNITS_PER_CHAR /
        (fontHeightInPoints * CHAR_WIDTH_FACTOR));
  }

  /**
   * Throws its argument unchanged. The unchecked cast to an inferred T lets checked exceptions
   * pass as if they were unchecked, and the RuntimeException return type lets callers write throw
   * rethrow(e).
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  private enum BorderSide {
    TOP, BOTTOM, LEFT, RIGHT
  }
}
