package de.lanteno.mediatool.dialogs;

import de.lanteno.media.components.metadata.CacheKey;
import de.lanteno.media.components.metadata.MetadataStore;
import de.lanteno.mediatool.Resources;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

class AddTagListener implements ActionListener
{
	final MetadataStore tagService;
	final TagsPanel panel;

	AddTagListener(final TagsPanel panel, final MetadataStore tagService)
	{
		this.panel = panel;
		this.tagService = tagService;
	}

	@Override
	public void actionPerformed(final ActionEvent e)
	{
		final CacheKey tag = (CacheKey) new NewTagDialog(tagService,
				SwingUtilities.getWindowAncestor(panel), Resources.getString("NewTagDialog.Title")).showAndGetValue();
		// When the dialog yields no tag, nothing is added and the list is left as it is.
		if (tag != null)
		{
			tagService.addTag(tag);
			panel.refreshTags();
		}
	}
}
