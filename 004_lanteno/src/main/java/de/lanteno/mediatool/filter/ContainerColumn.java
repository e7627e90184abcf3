/*
 * Builds a table column, hidden by default, for a media item's container. configure sets a scaled
 * base width of 60, the MediaItem.CONTAINER comparator, the renderer and the identifier.
 */
package de.lanteno.mediatool.filter;

import javax.swing.table.TableCellRenderer;

import org.jdesktop.swingx.table.TableColumnExt;

import de.lanteno.swing.async.DpiScaler;

class ContainerColumn extends ItemColumn {

    final TableCellRenderer renderer;

    ContainerColumn(String title, TableCellRenderer renderer) {
        super(title);
        this.renderer = renderer;
    }

    @Override
    public void configure(final TableColumnExt column, final ColumnContext context) {
        column.setPreferredWidth(DpiScaler.scale(60));
        column.setComparator(MediaItem.CONTAINER);
        column.setCellRenderer(renderer);
        column.setVisible(false);
        column.setIdentifier(identifier);
    }

    @Override
    public Object getValue(final MediaItem mediaItem, final int width) {
        // ItemFormatter turns the container value into the cell value, whatever the column width.
        return ItemFormatter.format(mediaItem.getContainer());
    }

}
