package de.lanteno.media.components.export.excel;

import java.io.File;

/**
 * A picture waiting to be placed in the sheet: its anchor cell, four float offsets passed on as
 * given, and the temporary image file.
 */
class ImageEntry {
	final int col;
	final int row;
	final float left;
	final float top;
    final float right;
    final float bottom;
	final File file;
	
	ImageEntry(int col, int row, float left, float top, float right, float bottom, File file) {
		this.col = col;
		this.row = row;
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
		this.file = file;
	}
}
