/*
 * Handles the add button of a TagsPanel: it opens a NewTagDialog over the panel's window and
 * treats the dialog's result as the new tag. A non-null result is stored in the metadata store,
 * and then the panel reloads its list from the store so the new tag appears.
 */
package de.lanteno.mediatool.dialogs;

import de.lanteno.media.components.metadata.MediaItemId;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.export2.NewTagDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

class AddTagListener implements ActionListener
{
	final DescriptiveMetadataStore tagService;
	final TagsPanel panel;

	AddTagListener(final TagsPanel panel, final DescriptiveMetadataStore tagService)
	{
		this.panel = panel;
		this.tagService = tagService;
	}

	@Override
	public void actionPerformed(final ActionEvent e)
	{
		final MediaItemId tag = (MediaItemId) new NewTagDialog(tagService,
				SwingUtilities.getWindowAncestor(panel), Resources.getString("NewTagDialog.Title")).showForResult();
		// Only a non-null result is stored; otherwise nothing is added and the list is not
		// reloaded.
		if (tag != null)
		{
			tagService.addTag(tag);
			panel.refreshTags();
		}
	}
}
