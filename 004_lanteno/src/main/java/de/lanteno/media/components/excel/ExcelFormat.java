/*
 * The two workbook formats a CellStyle2 can be set to, tested by isXls and isXlsx.
 */
package de.lanteno.media.components.excel;

public enum ExcelFormat {
    XLS,
    XLSX;
}
