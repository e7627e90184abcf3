/*
 * Exposes BrowseModel as a Swing table with one row per entry, column count and headers from
 * ColumnRegistry, and each cell returning the row's whole ViewItem. A BrowseTableListener
 * registered in the constructor keeps row events in step with the model.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.mediatool.Resources;

import java.text.MessageFormat;

import javax.swing.table.AbstractTableModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class BrowseTableModel
extends AbstractTableModel
{

	private BrowseModel browseModel;

	
	public BrowseTableModel(final BrowseModel model)
	{
		super ();
		
		this.browseModel = model;
		model.addListener(new BrowseTableListener(this));
	}


	@Override
	public int getColumnCount()
	{
		return (ColumnRegistry.columns.size());
	}
	
	
	@Override
	public String getColumnName(int column)
	{
		// Header text is the resource keyed by the registry column's name under
		// "BrowsePanel.TableColumns.".
		return (Resources.getText("BrowsePanel.TableColumns." +
				ColumnRegistry.columns.get(column).getName()));
	}


	@Override
	public int getRowCount()
	{
		return (browseModel.size3());
	}

	
	@Override
	public Object getValueAt(int rowIndex, int columnIndex)
	{
		return (browseModel.getItem(rowIndex));
	}
	
	
	@Override
	public void setValueAt(Object value, int rowIndex, int columnIndex)
	{
		final ViewItem item = browseModel.getItem(rowIndex);
		Logger logger = LoggerFactory.getLogger(getClass().getName());
		logger.debug(MessageFormat.format("setValueAt {0}, was {1}", value, item.getFileName()));
		// Fires a cell update only when the rename succeeds; the value must be a String.
		if (browseModel.filter.renameBrowseItem(item, (String) value))
			fireTableCellUpdated(rowIndex, columnIndex);
	}


	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex)
	{
		// Only column 1 accepts edits, and editing it renames the item.
		if (columnIndex != 1)
			return (false);
		
		return (true);
	}
}
