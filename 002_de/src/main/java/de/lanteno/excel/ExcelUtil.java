package de.lanteno.excel;

import com.google.common.base.Strings;

import de.lanteno.base.LineSeparators;

import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.io.File;
import java.io.FileInputStream;
import java.text.AttributedString;

import lombok.SneakyThrows;

import org.apache.poi.hssf.usermodel.HSSFClientAnchor;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.util.IOUtils;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFSheet;

/**
 * Some sort of utility class for POI Excel reports.
 */
public class ExcelUtil {
	/**
	 * POI column widths count in 1/256 of a character width.
	 */
	private static final short COLUMN_WIDTH_UNITS = 256;
	/**
	 * A character is taken to be this fraction of the font size wide: an 11 pt font gives 6.116 pt
	 * per character.
	 */
	private static final float CHAR_WIDTH_FACTOR = 0.556f;
	/**
	 * HSSF anchor offsets run 0 to 1023 across a cell and 0 to 255 down it.
	 */
	private static final int MAX_OFFSET = 1023;
	private static final int ANCHOR_SCALE = 255;

	/**
	 * Creates a sheet that has a name that is compatible with Excel.
	 * @param wb workbook in which to create the sheet.
	 * @param desiredName name that the new sheet will have, if possible.
	 * @return the created sheet.
	 */
	public static Sheet createSheet(Workbook wb, String desiredName) {
		// Characters Excel rejects in sheet names, plus the apostrophe, become spaces.
		String candidate = desiredName.replaceAll("[\\:\\*\\\\\\/\\?\\[\\]\\']", " ");

		// Names over 26 characters become the first 24 plus "...", 27 characters, below Excel's
		// 31-character limit.
		if (candidate.length() > 26) {
			candidate = candidate.substring(0, 24).concat("...");
		}

		// A name counts as free when the workbook has no sheet of that name.
		String name = LineSeparators.makeUnique(candidate, (String n) -> wb.getSheet(n) == null);

		return wb.createSheet(name);
	}

	/**
	 * Draws an Excel border around the given parameters.
	 * @param sheet existing spreadsheet.
	 * @param startColumn left column of the border's rectangle.
	 * @param startRow top row of the border's rectangle.
	 * @param endColumn rightmost column of the border's rectangle.
	 * @param endRow bottom row of the border's rectangle.
	 */
	public static void drawBorder(
		Sheet sheet,
		int startColumn,
		int startRow,
		int endColumn,
		int endRow,
		short borderStyle,
		PaletteColor color
	) {
		// Every row and cell on the rectangle's edges must already exist, otherwise getRow or
		// getCell returns null and this throws; getOrCreateCell can prepare them.
		for (int i = startColumn; i <= endColumn; i++) {
			// Each cell gets a fresh clone of its own style, so cells sharing a style are
			// unaffected; every call adds new styles to the workbook.
			CellStyle topBorderStyle = sheet.getWorkbook().createCellStyle();
			CellStyle bottomBorderStyle = sheet.getWorkbook().createCellStyle();
			Cell topCell = sheet.getRow(startRow).getCell(i);
			topBorderStyle.cloneStyleFrom(topCell.getCellStyle());
			topBorderStyle.setBorderTop(borderStyle);
			topBorderStyle.setTopBorderColor(color.getIndex());
			topCell.setCellStyle(topBorderStyle);

			Cell bottomCell = sheet.getRow(endRow).getCell(i);
			bottomBorderStyle.cloneStyleFrom(bottomCell.getCellStyle());
			bottomBorderStyle.setBorderBottom(borderStyle);
			bottomBorderStyle.setBottomBorderColor(color.getIndex());
			bottomCell.setCellStyle(bottomBorderStyle);
		}

		// draw side lines
		for (int i = startRow; i <= endRow; i++) {
			// Runs after the top and bottom pass and clones the styles set there, so corner cells
			// keep both borders.
			CellStyle leftBorderStyle = sheet.getWorkbook().createCellStyle();
			CellStyle rightBorderStyle = sheet.getWorkbook().createCellStyle();
			Cell leftCell = sheet.getRow(i).getCell(startColumn);
			leftBorderStyle.cloneStyleFrom(leftCell.getCellStyle());
			leftBorderStyle.setBorderLeft(borderStyle);
			leftBorderStyle.setLeftBorderColor(color.getIndex());
			leftCell.setCellStyle(leftBorderStyle);

			Cell rightCell = sheet.getRow(i).getCell(endColumn);
			rightBorderStyle.cloneStyleFrom(rightCell.getCellStyle());
			rightBorderStyle.setBorderRight(borderStyle);
			rightBorderStyle.setRightBorderColor(color.getIndex());
			rightCell.setCellStyle(rightBorderStyle);
		}
	}

	/**
	 * Draws vertical Excel border around the given parameters.
	 * @param sheet existing spreadsheet.
	 * @param startColumn left column of the border's rectangle.
	 * @param startRow top row of the border's rectangle.
	 * @param endColumn rightmost column of the border's rectangle.
	 * @param endRow bottom row of the border's rectangle.
	 */
	public static void drawRightBorders(
		Sheet sheet,
		int startColumn,
		int startRow,
		int endColumn,
		int endRow,
		short borderStyle,
		PaletteColor color
	) {
		// Stops before endColumn, so only inner dividers are drawn: columns 0 to 3 get right
		// borders on 0, 1 and 2.
		for (int i = startColumn; i < endColumn; i++) {
			for (int j = startRow; j <= endRow; j++) {
				CellStyle rightBorderStyle = sheet.getWorkbook().createCellStyle();
				Cell cell = sheet.getRow(j).getCell(i);
				rightBorderStyle.cloneStyleFrom(cell.getCellStyle());
				rightBorderStyle.setBorderRight(borderStyle);
				rightBorderStyle.setRightBorderColor(color.getIndex());
				cell.setCellStyle(rightBorderStyle);
			}
		}
	}

	/**
	 * Draws horizontal Excel border around the given parameters.
	 * @param sheet existing spreadsheet.
	 * @param startColumn left column of the border's rectangle.
	 * @param startRow top row of the border's rectangle.
	 * @param endColumn rightmost column of the border's rectangle.
	 * @param endRow bottom row of the border's rectangle.
	 */
	public static void drawBottomBorders(
		Sheet sheet,
		int startColumn,
		int startRow,
		int endColumn,
		int endRow,
		short borderStyle,
		PaletteColor color
	) {
		// Stops before endRow, so the last row gets no bottom border.
		for (int i = startRow; i < endRow; i++) {
			for (int j = startColumn; j <= endColumn; j++) {
				CellStyle rightBorderStyle = sheet.getWorkbook().createCellStyle();
				Cell cell = sheet.getRow(i).getCell(j);
				rightBorderStyle.cloneStyleFrom(cell.getCellStyle());
				rightBorderStyle.setBorderBottom(borderStyle);
				rightBorderStyle.setBottomBorderColor(color.getIndex());
				cell.setCellStyle(rightBorderStyle);
			}
		}
	}

	/**
	 * Sets the cell's text and style.
	 * @param sheet sheet in which the cell to be set lives.
	 * @param rowIdx row position of the cell.
	 * @param colIdx column position of the cell.
	 * @param text text to set the cell's content to.
	 * @param style the cell style to use.
	 */
	public static void setCellText(Sheet sheet, int rowIdx, int colIdx, String text, CellStyle style) {
		// Creates the row and cell when missing; the given style replaces the cell's existing one
		// outright.
		Cell cell = getOrCreateCell(sheet, rowIdx, colIdx);
		cell.setCellValue(text);
		cell.setCellStyle(style);
	}

	/**
	 * Resets the row's height to the default height in case the row previously was resized.
	 * @param sheet sheet in which the row to be reset was prepared.
	 * @param rowIdx row index of the row to reset.
	 * @param style not used.
	 */
	public static void autoFitRow(Sheet sheet, int rowIdx, CellStyle style) {
		// Ensures the row has a cell, since the default height is read from the style of the row's
		// first cell.
		getOrCreateCell(sheet, rowIdx, 0);
		resetRowHeight(sheet.getRow(rowIdx));
	}

	/**
	 * Existing rows and cells are returned untouched.
	 */
	public static Cell getOrCreateCell(Sheet sheet, int rowIdx, int colIdx) {
		if (sheet.getRow(rowIdx) == null) {
			sheet.createRow(rowIdx);
		}

		if (sheet.getRow(rowIdx).getCell(colIdx) == null) {
			sheet.getRow(rowIdx).createCell(colIdx);
		}

		return sheet.getRow(rowIdx).getCell(colIdx);
	}

	/**
	 * Inserts a picture into Excel, automatically adjusting the row's height to fit the picture.
	 * @param sheet existing spreadsheet.
	 * @param startColumn left column of the cell in which the picture starts (usually upper left).
	 * @param startRow top row of the cell in which the picture starts (usually upper left).
	 * @param endColumn rightmost column of the cell in which the picture ends (usually lower right).
	 * @param endRow bottom row of the cell in which the picture ends (usually lower right).
	 * @param widthMm width of the picture in points (HSSF sheets always use the full column width).
	 * @param topOffsetMm height of the picture in points.
	 * @param bottomOffsetMm offset of the picture from the top border of the starting cell in points.
	 * @param extraHeightMm extra space in points added to the row height below the picture.
	 * @param pictureFile a file with a PNG picture to add to the sheet.
	 */
	@SneakyThrows
	public static void insertPicture(
		Sheet sheet,
		int startColumn,
		int startRow,
		int endColumn,
		int endRow,
		float widthMm,
		float topOffsetMm,
		float bottomOffsetMm,
		float extraHeightMm,
		File pictureFile,
		Drawing drawing
	) {

		// The row needs a cell before adjustRowHeight reads its first cell's font.
		getOrCreateCell(sheet, startRow, startColumn);

		// The stream closes on exit; @SneakyThrows rethrows IOException unchecked.
		try (FileInputStream stream = new FileInputStream(pictureFile)) {
			byte[] bytes = IOUtils.toByteArray(stream);
			int pictureIdx = sheet.getWorkbook().addPicture(bytes, Workbook.PICTURE_TYPE_PNG);
			// The row must fit the top gap, the picture height and the extra space below.
			float heightMm = topOffsetMm + bottomOffsetMm + extraHeightMm;
			Row row = sheet.getRow(startRow);
			// Must run before the HSSF branch, which scales offsets by the row's final height.
			adjustRowHeight(row, heightMm);
			float topOffset, bottomOffset, leftOffset, rightOffset;

			// Sheet has to be either XSSFSheet or HSSFSheet.
			if (sheet instanceof XSSFSheet) {
				// Offsets are points, EMU are Excel units (1point = 12,700 English Metric Units).
				topOffset = topOffsetMm * 12700.0F;
				// XSSF example: a 5 pt gap is 63,500 EMU; a 40 pt picture then ends at 63,500 +
				// 508,000 = 571,500.
				leftOffset = widthMm * 12700.0F;
				bottomOffset = bottomOffsetMm * 12700.0F;
			} else {
				// Offsets are relative to the cell size (0 to 1023 horizontally, 0 to 255 vertically), so we
				// normalize them here according to the actual row height.
				topOffset = (topOffsetMm / row.getHeightInPoints()) * ANCHOR_SCALE;
				// Column has width of full offset range.
				leftOffset = MAX_OFFSET;
				bottomOffset = (bottomOffsetMm / row.getHeightInPoints()) * ANCHOR_SCALE;
			}

			rightOffset = 0;
			// Casts truncate toward zero.
			int adjustedBottomOffset = (int) bottomOffset;
			int adjustedTopOffset = (int) (adjustedBottomOffset + topOffset);
			int adjustedLeftOffset = (int) (rightOffset + leftOffset);
			int adjustedRightOffset = (int) rightOffset;

			Object anchor;

			if (sheet instanceof XSSFSheet) {
				// Arguments are dx1, dy1, dx2, dy2: the picture starts at the cell's left edge,
				// the gap below its top, and ends the width across and the picture height below
				// that.
				anchor = new XSSFClientAnchor(
					adjustedRightOffset,
					adjustedBottomOffset,
					adjustedLeftOffset,
					adjustedTopOffset,
					startColumn,
					startRow,
					endColumn,
					endRow
				);
			} else {
				anchor = new HSSFClientAnchor(
					adjustedRightOffset,
					adjustedBottomOffset,
					adjustedLeftOffset,
					adjustedTopOffset,
					(short) startColumn,
					startRow,
					(short) endColumn,
					endRow
				);
			}

			((ClientAnchor) anchor).setAnchorType(ClientAnchor.DONT_MOVE_AND_RESIZE);

			// The anchor was set to neither move nor resize with the cells.
			drawing.createPicture((ClientAnchor) anchor, pictureIdx);
		}
	}

	/**
	 * Inserts a picture into a single cell, automatically adjusting the row's height to fit the picture.
	 * @param sheet existing spreadsheet.
	 * @param startColumn column of the cell in which the picture is placed.
	 * @param startRow row of the cell in which the picture is placed.
	 * @param widthMm width of the picture in points (HSSF sheets always use the full column width).
	 * @param topOffsetMm height of the picture in points.
	 * @param bottomOffsetMm offset of the picture from the top border of the cell in points.
	 * @param extraHeightMm extra space in points added to the row height below the picture.
	 * @param pictureFile a file with a PNG picture to add to the sheet.
	 */
	public static void insertPictureAt(
		Sheet sheet,
		int startColumn,
		int startRow,
		float widthMm,
		float topOffsetMm,
		float bottomOffsetMm,
		float extraHeightMm,
		File pictureFile,
		Drawing drawing
	) {
		insertPicture(
			sheet,
			startColumn,
			startRow,
			startColumn,
			startRow,
			widthMm,
			topOffsetMm,
			bottomOffsetMm,
			extraHeightMm,
			pictureFile,
			drawing
		);
	}

	/**
	 * Adjusts the row height to fit the given string. Will use the style of the row's first cell.
	 * @param row the row to adjust. Gets expanded if not enough space.
	 * @param widthInColumns the column width in character units. This is the number that you see if you click on a
	 * column with the mouse.
	 * @param string the string that is going to fit inside the row. Has to be at start of the row.
	 */
	public static void fitRowHeight(Row row, int widthInColumns, String string) {
		// A null or empty string leaves the row unchanged.
		if (Strings.isNullOrEmpty(string)) {
			return;
		}

		Sheet sheet = row.getSheet();
		// Uses the first cell's font; the row must contain at least one cell.
		Cell targetCell = row.getCell(row.getFirstCellNum());
		CellStyle cellStyle = targetCell.getCellStyle();
		Font font = sheet.getWorkbook().getFontAt(cellStyle.getFontIndex());
		// Line height is 1.3 times the font size: 10 pt gives 13 pt per line, so three lines need
		// 39 pt.
		float rowHeight = font.getFontHeightInPoints() * 1.3f;
		// Converted to points for the line breaker.
		float width = fromColumnWidth(widthInColumns, font.getFontHeightInPoints());
		int style = java.awt.Font.PLAIN;

		if (font.getBold()) {
			style = java.awt.Font.BOLD;
		}

		if (font.getItalic()) {
			style = java.awt.Font.ITALIC;
		}

		// Checked last because the two checks above overwrite each other.
		if (font.getBold() && font.getItalic()) {
			style = java.awt.Font.BOLD + java.awt.Font.ITALIC;
		}

		java.awt.Font awtFont = new java.awt.Font(font.getFontName(), style, font.getFontHeightInPoints());
		AttributedString attributedString = new AttributedString(string);
		attributedString.addAttribute(TextAttribute.FONT, awtFont);
		// Identity transform with anti-aliasing and fractional metrics.
		FontRenderContext renderContext = new FontRenderContext(null, true, true);
		LineBreakMeasurer measurer = new LineBreakMeasurer(attributedString.getIterator(), renderContext);
		int lines = 0;

		// Each nextOffset call takes one line of at most width points.
		while (measurer.getPosition() < string.length()) {
			int next = measurer.nextOffset(width);
			lines++;
			measurer.setPosition(next);
		}

		// adjustRowHeight never lowers the row.
		adjustRowHeight(row, rowHeight * lines);
	}

	/**
	 * Never lowers the height. Example with default 20 pt: current 15, target 13 gives 20; current
	 * 30, target 25 stays 30; current 30, target 45 gives 45.
	 */
	private static void adjustRowHeight(Row row, float targetHeight) {
		float currentHeight = row.getHeightInPoints();
		float defaultHeight = defaultRowHeight(row);

		if (currentHeight < defaultHeight && targetHeight < defaultHeight) {
			resetRowHeight(row);
		} else if (currentHeight < targetHeight) {
			row.setHeightInPoints(targetHeight);
		}
	}

	public static void resetRowHeight(Row row) {
		row.setHeightInPoints(defaultRowHeight(row));
	}

	private static float defaultRowHeight(Row row) {
		Sheet sheet = row.getSheet();
		// The row must contain a cell, since this reads its first one.
		Cell targetCell = row.getCell(row.getFirstCellNum());
		CellStyle cellStyle = targetCell.getCellStyle();
		Font font = sheet.getWorkbook().getFontAt(cellStyle.getFontIndex());

		// Default is twice the font size: 11 pt gives 22 pt.
		return font.getFontHeightInPoints() * 2.0f;
	}

	/**
	 * Removes a column. This method is not very high-performance, but easy to use. Probably use only for removing
	 * columns if you have only a few rows.
	 * @param sheet the sheet to remove the column from
	 * @param columnToRemove the column number to remove: 0 - #Columns
	 */
	public static void removeColumn(Sheet sheet, int columnToRemove) {

		// Keep max column count to be able to copy over the column widths.
		short maxColumn = 0;

		// getLastRowNum is the last index, hence + 1; missing rows are skipped.
		for (int rowIdx = 0; rowIdx < sheet.getLastRowNum() + 1; rowIdx++) {
			Row row = sheet.getRow(rowIdx);

			if (row == null) {
				continue;
			}

			// getLastCellNum is one past the last cell index.
			short lastCelNum = row.getLastCellNum();

			if (lastCelNum > maxColumn) {
				maxColumn = lastCelNum;
			}

			if (lastCelNum < columnToRemove) {
				continue;
			}

			// Remove cells and move all cells from colIdx+1 to the left to their
			// new position
			for (int colIdx = columnToRemove + 1; colIdx < lastCelNum + 1; colIdx++) {
				{
					// Example: cells 0 to 3 (last cell num 4), removing 1: cell 2 goes to 1, 3
					// goes to 2, and at index 4 nothing is copied, so cell 3 is left removed.
					Cell cell = row.getCell(colIdx - 1);

					if (cell != null) {
						row.removeCell(cell);
					}
				}

				{
					Cell cellToCopy = row.getCell(colIdx);

					if (cellToCopy != null) {
						// Using CellType of cellToCopy as otherwise the new cell
						// defaults to BLANK and copyCell() would not copy the
						// string value.
						copyCell(
							row.createCell(
								colIdx - 1,
								cellToCopy.getCellType()
							),
							cellToCopy
						);
					}
				}
			}
		}

		// Widths shift left by one, up to the widest row's last cell num.
		for (int colIdx = columnToRemove; colIdx < maxColumn; colIdx++) {
			sheet.setColumnWidth(colIdx, sheet.getColumnWidth(colIdx + 1));
		}
	}

	private static void copyCell(Cell to, Cell cellToCopy) {
		to.setCellStyle(cellToCopy.getCellStyle());

		if (to.getCellType() == Cell.CELL_TYPE_STRING) {
			to.setCellValue(cellToCopy.getStringCellValue());
		} else if (to.getCellType() == Cell.CELL_TYPE_NUMERIC) {
			to.setCellValue(cellToCopy.getNumericCellValue());
		} else if (to.getCellType() == Cell.CELL_TYPE_BOOLEAN) {
			to.setCellValue(cellToCopy.getBooleanCellValue());
		} else if (to.getCellType() == Cell.CELL_TYPE_FORMULA) {
			to.setCellFormula(cellToCopy.getCellFormula());
		} else if (to.getCellType() == Cell.CELL_TYPE_ERROR) {
			to.setCellErrorValue(cellToCopy.getErrorCellValue());
		}
	}

	public static float toColumnWidth(float pointWidth, float scaledPointSize) {
		// Example: 11 pt font, 100 pt wide: 256 / 6.116 * 100 ≈ 4186 width units.
		return COLUMN_WIDTH_UNITS / (scaledPointSize * CHAR_WIDTH_FACTOR) * pointWidth;
	}

	public static float toColumnWidthFromPixels(int pixels, float scaledPointSize) {
		return toColumnWidth(pixelsToPoints(pixels), scaledPointSize);
	}

	private static float fromColumnWidth(float widthInColumns, float scaledPointSize) {
		// Inverse of toColumnWidth: 4186 units at 11 pt give about 100 pt.
		return widthInColumns / (COLUMN_WIDTH_UNITS / (scaledPointSize * CHAR_WIDTH_FACTOR));
	}

	public static float pixelsToPoints(int pixels) {
		// 72 points and 96 pixels per inch; integer division drops fractions, so 10 px gives 7.
		return ((pixels * 72) / 96);
	}
}
