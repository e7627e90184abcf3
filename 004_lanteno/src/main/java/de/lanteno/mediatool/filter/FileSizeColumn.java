/*
 * Builds a file size column, sorted by MediaItem.FILE_SIZE and not hidden in configure. Its
 * identifier comes from MediaItem.FILE_SIZE's id.
 */
package de.lanteno.mediatool.filter;

import org.jdesktop.swingx.table.TableColumnExt;

import de.lanteno.swing.async.DpiScaler;

class FileSizeColumn extends ItemColumn {

    final TimeCodeRenderer renderer;

    FileSizeColumn(String title, TimeCodeRenderer renderer) {
        super(title);
        this.renderer = renderer;
    }

    @Override
    public void configure(final TableColumnExt column, final ColumnContext context) {
        column.setPreferredWidth(DpiScaler.scale(55));
        column.setComparator(MediaItem.FILE_SIZE);
        column.setCellRenderer(renderer);
        column.setIdentifier(MediaItem.FILE_SIZE.getId());
    }

    @Override
    public Object getValue(final MediaItem mediaItem, final int width) {
        // Returns the raw file size with no formatting or null check, so the TimeCodeRenderer
        // decides how it looks.
        return mediaItem.getFileSize();
    }

}
