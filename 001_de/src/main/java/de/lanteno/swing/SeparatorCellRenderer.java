/*
 * List cell renderer that asks a delegate for the cell component. For real rows, abstract
 * predicates decide whether it is wrapped in a shared SeparatorPanel with a separator above or
 * below.
 */
package de.lanteno.swing;

import java.awt.Component;

import javax.swing.JList;
import javax.swing.ListCellRenderer;

public abstract class SeparatorCellRenderer<T> implements ListCellRenderer<T>
{
	private ListCellRenderer<Object> delegate;
	private SeparatorPanel separatorPanel = new SeparatorPanel();

	public SeparatorCellRenderer(ListCellRenderer<Object> delegate)
	{
		this.delegate = delegate;
	}

	@Override
	public Component getListCellRendererComponent(JList<? extends T> list, T value, int index, boolean isSelected, boolean cellHasFocus)
	{
		Component listCellRendererComponent = delegate.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

		// Index -1, which JComboBox passes when painting its closed display, never gets a
		// separator.
		if (index != -1 && hasSeparatorBefore(list, value, index))
		{
			// When both predicates hold, BEFORE wins. The same panel instance is returned for
			// every row and refilled each call.
			separatorPanel.setContent(listCellRendererComponent, SeparatorPosition.BEFORE);
			return separatorPanel;
		}

		if (index != -1 && hasSeparatorAfter(list, value, index))
		{
			separatorPanel.setContent(listCellRendererComponent, SeparatorPosition.AFTER);
			return separatorPanel;
		}

		return listCellRendererComponent;
	}

	protected abstract boolean hasSeparatorAfter(JList list, Object value, int index);

	protected abstract boolean hasSeparatorBefore(JList list, Object value, int index);
}
