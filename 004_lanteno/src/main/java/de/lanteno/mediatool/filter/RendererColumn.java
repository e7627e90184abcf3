/*
 * Table column that is hidden by default, about 100 pixels wide after DPI scaling, sorted by
 * format info and displaying the item's formatted format info through the given renderer.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.swing.async.DpiScaler;

import javax.swing.table.TableCellRenderer;

import org.jdesktop.swingx.table.TableColumnExt;

class RendererColumn extends ItemColumn {
	
	final TableCellRenderer renderer;

	RendererColumn(String identifier, TableCellRenderer renderer) {
		super(identifier);
		this.renderer = renderer;
	}
	
	@Override
	public void configure(TableColumnExt tableColumnExt, ColumnContext context) {
		tableColumnExt.setPreferredWidth(DpiScaler.scale(100));
		tableColumnExt.setComparator(MediaItem.FORMAT_INFO_COMPARATOR);
		tableColumnExt.setCellRenderer(renderer);
		tableColumnExt.setVisible(false);			
		tableColumnExt.setIdentifier(identifier);
	}

	@Override
	public Object formatValue(MediaItem item, int column) { return ItemFormatter.format(item.getFormatInfo()); }
		
}
