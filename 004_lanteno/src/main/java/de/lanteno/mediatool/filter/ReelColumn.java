/*
 * Builds a table column, hidden by default, for a media item's reel. Its identifier comes from
 * MediaItem.REEL's id, and it sorts with that same comparator.
 */
package de.lanteno.mediatool.filter;

import javax.swing.table.TableCellRenderer;

import org.jdesktop.swingx.table.TableColumnExt;

import de.lanteno.swing.async.DpiScaler;

class ReelColumn extends ItemColumn {

    final TableCellRenderer renderer;

    ReelColumn(String title, TableCellRenderer renderer) {
        super(title);
        this.renderer = renderer;
    }

    @Override
    public void configure(final TableColumnExt column, final ColumnContext context) {
        column.setPreferredWidth(DpiScaler.scale(100));
        column.setComparator(MediaItem.REEL);
        column.setCellRenderer(renderer);
        column.setVisible(false);
        column.setIdentifier(MediaItem.REEL.getId());
    }

    @Override
    public Object getValue(final MediaItem mediaItem, final int width) {
        // ItemFormatter turns the reel value into the cell value, whatever the column width.
        return ItemFormatter.format(mediaItem.getReel());
    }

}
