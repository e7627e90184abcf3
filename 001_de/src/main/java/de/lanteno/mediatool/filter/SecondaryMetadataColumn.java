/*
 * Defines the description column: hidden by default, 100 pixels wide after DPI scaling, sorted
 * with ViewItem.descriptionOrder and drawn by the given renderer. Each cell value is the item's
 * description, whatever dataFormat is.
 */
package de.lanteno.mediatool.filter;

import javax.swing.table.TableCellRenderer;

import org.jdesktop.swingx.table.TableColumnExt;

import de.lanteno.swing.async.DpiScaler;

class SecondaryMetadataColumn extends TableColumnSpec {

	final TableCellRenderer renderer;	

	SecondaryMetadataColumn(String name, TableCellRenderer renderer) {
		super(name);
		this.renderer = renderer;
	}

	@Override
	public void configureColumn(TableColumnExt column, ColumnContext context) {
		column.setPreferredWidth(DpiScaler.scale(100));
		column.setComparator(ViewItem.descriptionOrder);
		column.setCellRenderer(renderer);
		column.setVisible(false);
		column.setIdentifier(name);
	}

	@Override
	public Object getValue(ViewItem item, int dataFormat) {
		return item.getDescription();
	}

}
