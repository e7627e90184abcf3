/*
 * Selects which sheet writer MarkerExcelExporter2 creates for an export.
 */
package de.lanteno.media.components.export.excel;

public enum LayoutType {
	SHOTLIST,
	CLIPLIST;
}
