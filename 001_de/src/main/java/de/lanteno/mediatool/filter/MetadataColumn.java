/*
 * Hidden, unsortable column with the fixed identifier Metadata, whose cells are drawn as icons by
 * a MetadataCellRenderer.
 */
package de.lanteno.mediatool.filter;

import org.jdesktop.swingx.table.TableColumnExt;

import de.lanteno.swing.async.DpiScaler;

class MetadataColumn extends TableColumnSpec {

    MetadataColumn(String name) {
        super(name);
    }

    @Override
    public void configureColumn(TableColumnExt column, ColumnContext context) {
        column.setPreferredWidth(DpiScaler.scale(100));
        // Each configure call creates its own renderer, so a column does not share its panel with
        // others.
        column.setCellRenderer(new MetadataCellRenderer());
        column.setVisible(false);
        column.setSortable(false);
        column.setIdentifier("Metadata");
    }

    @Override
    public Object getValue(ViewItem item, int count) {
        return null;
    }
}
