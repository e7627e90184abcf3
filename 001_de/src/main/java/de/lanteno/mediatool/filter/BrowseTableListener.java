/*
 * Relays BrowseModel events to BrowseTableModel as row insert, update and delete events over the
 * same inclusive range, each model entry being one table row.
 */
package de.lanteno.mediatool.filter;

class BrowseTableListener implements BrowseModelListener
{
	final BrowseTableModel tableModel;


	BrowseTableListener(final BrowseTableModel tableModel)
	{ this.tableModel = tableModel; }


	@Override
	public void itemsAdded(BrowseModel model, int index0, int index1)
	{
		tableModel.fireTableRowsInserted(index0, index1);
	}


	@Override
	public void itemsChanged(BrowseModel model, int index0, int index1)
	{
		tableModel.fireTableRowsUpdated(index0, index1);
	}


	@Override
	public void itemsRemoved(BrowseModel model, int index0, int index1)
	{
		tableModel.fireTableRowsDeleted(index0, index1);
	}

}
