/*
 * Keeps a TagsPanel's remove button enabled only while its tag list has a selection, checking
 * again on every selection change.
 */
package de.lanteno.mediatool.dialogs;

import javax.swing.JButton;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class TagSelectionListener implements ListSelectionListener
{
	final JButton removeButton;
	final TagsPanel panel;

	TagSelectionListener(final TagsPanel panel, final JButton removeButton)
	{
		this.panel = panel;
		this.removeButton = removeButton;
	}

	@Override
	public void valueChanged(final ListSelectionEvent e)
	{
		removeButton.setEnabled(panel.tagList.getSelectedValue() != null);
	}
}
