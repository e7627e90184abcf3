/*
 * Builds a table column, hidden by default, that shows a media item's video format. It sorts with
 * MediaItem.VIDEO_FORMAT and draws cells with the renderer given to the constructor.
 */
package de.lanteno.mediatool.filter;

import javax.swing.table.TableCellRenderer;

import org.jdesktop.swingx.table.TableColumnExt;

import de.lanteno.swing.async.DpiScaler;

class VideoFormatColumn extends ItemColumn {

    final TableCellRenderer renderer;

    VideoFormatColumn(String title, TableCellRenderer renderer) {
        super(title);
        this.renderer = renderer;
    }

    @Override
    public void configure(final TableColumnExt column, final ColumnContext context) {
        column.setPreferredWidth(DpiScaler.scale(60));
        column.setComparator(MediaItem.VIDEO_FORMAT);
        column.setCellRenderer(renderer);
        column.setVisible(false);
        column.setIdentifier(identifier);
    }

    @Override
    public Object getValue(final MediaItem mediaItem, final int width) {
        // A null video format shows as "--", otherwise the format's display name is shown; the
        // width argument is not used.
        return mediaItem.getVideoFormat() != null ? mediaItem.getVideoFormat().getDisplayName() : "--";
    }

}
