package de.lanteno.media.components.export.excel;

/**
 * Tracks one exported column's sheet index and whether any cell in it got real content, which
 * decides whether save auto-sizes it.
 */
class ColumnInfo {
	private final int column;
	final MarkerExcelExporter owner;
	private boolean needsAutoSize;
	
	ColumnInfo(MarkerExcelExporter owner, int columnPosition) {
		this.owner = owner;
		this.column = columnPosition;
		this.needsAutoSize = false;
	}
	
	public int getColumn() {
		return column;
	}
	
	public boolean getNeedsAutoSize() {
		return needsAutoSize;
	}
	
	public void setNeedsAutoSize(boolean value) {
		this.needsAutoSize = value;
	}
}
