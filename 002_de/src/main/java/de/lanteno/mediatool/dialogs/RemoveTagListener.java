/*
 * Removes the tags selected in a TagsPanel from the store after a yes/no confirmation, then
 * reloads the panel's list so the removed tags disappear.
 */
package de.lanteno.mediatool.dialogs;

import de.lanteno.media.components.metadata.MediaItemId;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.mediatool.Resources;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

class RemoveTagListener implements ActionListener
{
	final DescriptiveMetadataStore tagService;
	final TagsPanel panel;

	RemoveTagListener(final TagsPanel panel, final DescriptiveMetadataStore tagService)
	{
		this.panel = panel;
		this.tagService = tagService;
	}

	@Override
	public void actionPerformed(final ActionEvent e)
	{
		// 0 is JOptionPane.YES_OPTION, so "no", closing the dialog, or any other answer returns
		// without removing anything.
		if (0 != JOptionPane.showConfirmDialog(SwingUtilities.getWindowAncestor(panel),
				Resources.getString("PreferencesDialog.Tabs.Tags.RemoveDialog.Labels.Description"), Resources.getString("PreferencesDialog.Tabs.Tags.RemoveDialog.Title"),
				JOptionPane.YES_NO_OPTION))
		{
			return;
		}
		// The model is reloaded only after the loop, so each selected index still points into the
		// unchanged list while tags are removed.
		for (final int i : panel.tagList.getSelectedIndices())
		{
			final MediaItemId key = panel.tagListModel.getElementAt(i);
			tagService.removeTag(key);
		}
		panel.refreshTags();
	}
}
