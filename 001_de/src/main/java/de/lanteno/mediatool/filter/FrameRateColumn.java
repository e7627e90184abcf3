/*
 * Sets up a table column whose cells show MediaFormats.formatResolution of the item's input and
 * stream info. It is sorted by ViewItem.frameRateOrder and has a preferred width of 50 scaled for
 * DPI.
 */
package de.lanteno.mediatool.filter;

import org.jdesktop.swingx.table.TableColumnExt;

import de.lanteno.media.components.metadata.MediaFormats;
import de.lanteno.swing.async.DpiScaler;

class FrameRateColumn extends TableColumnSpec {
    final ItemCellRenderer renderer;

    FrameRateColumn(String name, ItemCellRenderer renderer) {
        super(name);
        this.renderer = renderer;
    }

    @Override
    public void configureColumn(TableColumnExt column, ColumnContext context) {
        column.setPreferredWidth(DpiScaler.scale(50));
        column.setComparator(ViewItem.frameRateOrder);
        column.setCellRenderer(renderer);
        column.setIdentifier(name);
    }

    @Override
    public Object getValue(ViewItem item, int count) {
        // Items without input info show a dash and never reach formatResolution.
        return item.getInputInfo() != null ? MediaFormats.formatResolution(item.getInputInfo(), item.getStreamInfo()) : "-";
    }
}
