/*
 * Bundles the browse panel, the table and the config loader that each column spec receives in
 * configureColumn, and exposes them through getters only.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.media.components.config.CustomConfigLoader;

import org.jdesktop.swingx.JXTable;

public class ColumnContext {
	private final BrowsePanel model;
	private final JXTable table;
	private final CustomConfigLoader cellRenderer;
	
	public ColumnContext(BrowsePanel model, JXTable table, CustomConfigLoader cellRenderer) {
		this.model = model;
		this.table = table;
		this.cellRenderer = cellRenderer;
	}

	public BrowsePanel getModel() {
		return model;
	}

	public JXTable getTable() {
		return table;
	}

	public CustomConfigLoader getCellRenderer() {
		return cellRenderer;
	}

}
