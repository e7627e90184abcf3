/*
 * Forwards each BrowseModel add, change and remove to BrowseListModel as the matching list event,
 * with the list model as source and the same inclusive index range.
 */
package de.lanteno.mediatool.filter;

class BrowseListListener implements BrowseModelListener
{
	final BrowseListModel listModel;


	BrowseListListener(final BrowseListModel listModel)
	{ this.listModel = listModel; }


	@Override
	public void itemsAdded(BrowseModel model, int index0, int index1)
	{
		listModel.fireIntervalAdded(listModel, index0, index1);
	}


	@Override
	public void itemsChanged(BrowseModel model, int index0, int index1)
	{
		listModel.fireContentsChanged(listModel, index0, index1);
	}


	@Override
	public void itemsRemoved(BrowseModel model, int index0, int index1)
	{
		listModel.fireIntervalRemoved(listModel, index0, index1);
	}
}
