/*
 * Defines a table column that shows the name of each item's video codec and is hidden at first;
 * configureColumn prepares the column once, and getValue fills each cell from the item.
 */
package de.lanteno.mediatool.filter;

import javax.swing.table.TableCellRenderer;

import org.jdesktop.swingx.table.TableColumnExt;

import de.lanteno.swing.async.DpiScaler;

class VideoCodecColumn extends TableColumnSpec {
    final TableCellRenderer renderer;

    VideoCodecColumn(String name, TableCellRenderer renderer) {
        super(name);
        this.renderer = renderer;
    }

    @Override
    public void configureColumn(TableColumnExt column, ColumnContext context) {
        // The width of 60 is scaled by DpiScaler for high-density screens.
        column.setPreferredWidth(DpiScaler.scale(60));
        column.setComparator(ViewItem.videoCodecOrder);
        column.setCellRenderer(renderer);
        column.setVisible(false);
        column.setIdentifier(name);
    }

    @Override
    public Object getValue(ViewItem item, int count) {
        // Items without a video codec show "-" instead of an empty cell.
        return item.getVideoStream() != null ? item.getVideoStream().getName() : "-";
    }
}
