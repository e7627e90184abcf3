/*
 * Empty BrowseModelListener; subclass it and override only the callbacks you need, the others do
 * nothing.
 */
package de.lanteno.mediatool.filter;

public class BrowseModelAdapter implements BrowseModelListener
{
	public BrowseModelAdapter()
	{
	}


	@Override
	public void itemsAdded(BrowseModel model, int start, int end)
	{
	}


	@Override
	public void itemsChanged(BrowseModel model, int start, int end)
	{
	}


	@Override
	public void itemsRemoved(BrowseModel model, int start, int end)
	{
	}
}
