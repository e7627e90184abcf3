/*
 * Holds where and how large one queued thumbnail is drawn, plus its temporary JPEG file, until
 * finishSheet places the image and deletes the file.
 */
package de.lanteno.media.components.excel;

import java.io.File;

class ThumbnailEntry {

    final int column;
    final int row;
    final float width;
    final float height;
    final float offsetX;
    final float offsetY;
    final File file;

    ThumbnailEntry(int column, int row, float width, float height, float offsetX, float offsetY, File file) {
        this.column = column;
        this.row = row;
        this.width = width;
        this.height = height;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.file = file;
    }
}
