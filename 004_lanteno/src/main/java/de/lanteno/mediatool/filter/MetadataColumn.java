/*
 * Builds a hidden, unsortable column with the fixed identifier "Metadata". Each configure call
 * gives it a new MarkerCellRenderer.
 */
package de.lanteno.mediatool.filter;

import org.jdesktop.swingx.table.TableColumnExt;

import de.lanteno.swing.async.DpiScaler;

class MetadataColumn extends ItemColumn {

    MetadataColumn(String title) {
        super(title);
    }

    @Override
    public void configure(final TableColumnExt column, final ColumnContext context) {
        column.setPreferredWidth(DpiScaler.scale(100));
        column.setCellRenderer(new MarkerCellRenderer());
        column.setVisible(false);
        column.setSortable(false);
        column.setIdentifier("Metadata");
    }

    @Override
    public Object getValue(final MediaItem mediaItem, final int width) {
        // Always returns null, so the column supplies no value of its own.
        return null;
    }

}
