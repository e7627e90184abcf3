/*
 * Base class for one item-table column. Subclasses set up a TableColumnExt from the shared
 * ColumnContext and return the cell value for a ViewItem under the name given at construction.
 */
package de.lanteno.mediatool.filter;

import org.jdesktop.swingx.table.TableColumnExt;

public abstract class TableColumnSpec {
	public String name;
	
	public TableColumnSpec(String name) {
		this.name = name;
	}
	
	public abstract void configureColumn(TableColumnExt column, ColumnContext context);
	public abstract Object getValue(ViewItem item, int dataFormat);
	public String getName() {
		return name;
	}
}
