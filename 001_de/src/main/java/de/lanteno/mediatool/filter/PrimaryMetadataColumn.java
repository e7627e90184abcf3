/*
 * Defines the title column: hidden by default, 100 pixels wide after DPI scaling, sorted with
 * ViewItem.titleOrder and drawn by the renderer given at construction. Each cell value is the
 * item's title, and dataFormat is not consulted.
 */
package de.lanteno.mediatool.filter;

import javax.swing.table.TableCellRenderer;

import org.jdesktop.swingx.table.TableColumnExt;

import de.lanteno.swing.async.DpiScaler;

class PrimaryMetadataColumn extends TableColumnSpec {

	final TableCellRenderer renderer;	

	PrimaryMetadataColumn(String name, TableCellRenderer renderer) {
		super(name);
		this.renderer = renderer;
	}

	@Override
	public void configureColumn(TableColumnExt column, ColumnContext context) {
		column.setPreferredWidth(DpiScaler.scale(100));
		column.setComparator(ViewItem.titleOrder);
		column.setCellRenderer(renderer);
		column.setVisible(false);
		column.setIdentifier(name);
	}

	@Override
	public Object getValue(ViewItem item, int dataFormat) {
		return item.getTitle();
	}

}
