/*
 * Builds a table column, hidden by default, for a media item's description. It gets a scaled base
 * width of 150, the widest of the plain text columns here, plus the MediaItem.DESCRIPTION
 * comparator.
 */
package de.lanteno.mediatool.filter;

import javax.swing.table.TableCellRenderer;

import org.jdesktop.swingx.table.TableColumnExt;

import de.lanteno.swing.async.DpiScaler;

class DescriptionColumn extends ItemColumn {

    final TableCellRenderer renderer;

    DescriptionColumn(String title, TableCellRenderer renderer) {
        super(title);
        this.renderer = renderer;
    }

    @Override
    public void configure(final TableColumnExt column, final ColumnContext context) {
        column.setPreferredWidth(DpiScaler.scale(150));
        column.setComparator(MediaItem.DESCRIPTION);
        column.setCellRenderer(renderer);
        column.setVisible(false);
        column.setIdentifier(identifier);
    }

    @Override
    public Object getValue(final MediaItem mediaItem, final int width) {
        // ItemFormatter turns the description into the cell value, whatever the column width.
        return ItemFormatter.format(mediaItem.getDescription());
    }

}
