/*
 * Sets up the fixed-width, unsortable thumbnail column and ties the table's row height to its
 * visibility. Cells are drawn by a new ThumbnailRenderer2, and getValue supplies no value.
 */
package de.lanteno.mediatool.filter;

import org.jdesktop.swingx.table.TableColumnExt;

import de.lanteno.swing.async.DpiScaler;

class ThumbnailColumn extends TableColumnSpec {

	ThumbnailColumn(String name) {
		super(name);
	}

	@Override
	public void configureColumn(TableColumnExt column, ColumnContext context) {
		column.setCellRenderer(new ThumbnailRenderer2());
		column.setPreferredWidth(ColumnRegistry.CELL_SIZE.width);
		column.setMinWidth(ColumnRegistry.CELL_SIZE.width);
		column.setMaxWidth(ColumnRegistry.CELL_SIZE.width);
		column.setSortable(false);
		column.setIdentifier("Thumbnail");
		column.setHideable(true);
		column.setVisible(true);
		context.getTable().setRowHeight(ColumnRegistry.CELL_SIZE.height);
		// Showing the column restores the cell height and schedules a thumbnail refresh on the
		// browse panel. Hiding it shrinks rows to 20 pixels after DPI scaling. Other property
		// changes are ignored.
		column.addPropertyChangeListener(evt -> {
			if ("visible".equals(evt.getPropertyName())) {
				boolean visible = Boolean.TRUE.equals(evt.getNewValue());
				context.getTable().setRowHeight(visible ? ColumnRegistry.CELL_SIZE.height : DpiScaler.scale(20));
				if (visible) {
					context.getModel().scheduleThumbnailRefresh();
				}
			}
		});
		column.setResizable(false);
	}

	@Override
	public Object getValue(ViewItem item, int dataFormat) {
		return null;
	}

}
