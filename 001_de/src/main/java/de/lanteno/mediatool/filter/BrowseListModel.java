/*
 * Adapts BrowseModel to a Swing list model: size and elements are read straight from the model,
 * and the BrowseListListener registered in the constructor turns model events into list events.
 * Every row is editable, and an edit renames the item through the model's ItemRenamer.
 */
package de.lanteno.mediatool.filter;

import java.text.MessageFormat;

import javax.swing.AbstractListModel;

import de.lanteno.swing.EditableListModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ListModel view of a BrowseModel. Indexes are the model's own, because isCellEditable accepts every
 * row.
 */
class BrowseListModel
extends AbstractListModel implements EditableListModel
{
	private BrowseModel model;


	public BrowseListModel(final BrowseModel model)
	{
		super();

		this.model = model;
		model.addListener(new BrowseListListener(this));
	}


	public ViewItem getItem2(final int index)
	{
		return (model.getItem(index));
	}


	@Override
	public int getSize()
	{
		return (model.size3());
	}


	@Override
	public boolean isCellEditable(int index)
	{
		return (true);
	}


	@Override
	public Object getValueAt(int index)
	{
		// Both getValueAt and getElementAt hand out the ViewItem itself, not a display string, so
		// renderers and editors pick the field they show.
		return (model.getItem(index));
	}


	@Override
	public void setValueAt(Object value, int index)
	{
		final ViewItem item = model.getItem(index);
		Logger logger = LoggerFactory.getLogger(getClass().getName());
		logger.debug(MessageFormat.format("setValueAt {0}, was {1}", value, item.getFileName()));
		// The value is cast to String, so editors must supply one; a change event fires only when
		// the rename succeeds, so a refused name leaves the row as it was.
		if (model.filter.renameBrowseItem(item, (String) value))
			fireContentsChanged(this, index, index);
	}


	@Override
	public Object getElementAt(int index)
	{
		return (getItem2(index));
	}


	// Overridden so that BrowseListListener, in this package, can forward the model's events.
	@Override
	protected void fireIntervalAdded(Object source, int index0, int index1)
	{
		super.fireIntervalAdded(source, index0, index1);
	}


	@Override
	protected void fireContentsChanged(Object source, int index0, int index1)
	{
		super.fireContentsChanged(source, index0, index1);
	}


	@Override
	protected void fireIntervalRemoved(Object source, int index0, int index1)
	{
		super.fireIntervalRemoved(source, index0, index1);
	}
}
