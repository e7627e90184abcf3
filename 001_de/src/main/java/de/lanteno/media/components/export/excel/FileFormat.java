package de.lanteno.media.components.export.excel;

/**
 * <p>
 * Supported spreadsheet file formats.
 * </p>
 */
public enum FileFormat {
	/**
	 * Chosen through ExcelStyle.setFileFormat(); XLS is the default there.
	 */
	XLS,
	XLSX;
}
