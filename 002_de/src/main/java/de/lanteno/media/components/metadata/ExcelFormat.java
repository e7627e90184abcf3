/*
 * Spreadsheet file kinds: XLS makes ExcelExporter use HSSF, XLSX makes it use XSSF.
 */
package de.lanteno.media.components.metadata;

public enum ExcelFormat
{
    XLS,
    XLSX
}
