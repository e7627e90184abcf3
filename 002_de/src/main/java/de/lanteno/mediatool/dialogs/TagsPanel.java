/*
 * Panel that lists the store's user-defined tags, with add and remove buttons under the list. The
 * listeners in this package use its package-visible list and model. AddTagListener and
 * RemoveTagListener change the store and then call refreshTags. TagSelectionListener enables the
 * remove button only while a tag is selected.
 */
package de.lanteno.mediatool.dialogs;

import de.lanteno.media.components.metadata.MediaItemId;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.ArrayListModel;
import de.lanteno.swing.plaf.dark.UI;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

/**
 * Components to maintain user defined tags.
 *
 */
public class TagsPanel extends JPanel
{
	private static final int ZERO = 0;
	/**
	 * Package-visible so RemoveTagListener can map selected indices to tags.
	 */
	ArrayListModel<MediaItemId> tagListModel = new ArrayListModel<>();
	JList tagList = new JList<>(tagListModel);
	private final DescriptiveMetadataStore tagService;

	public TagsPanel(final DescriptiveMetadataStore tagService)
	{
		this.tagService = tagService;
		setLayout(new MigLayout(new LC().debug(ZERO)));
		add(UI.createFieldLabel(Resources.getString("PreferencesDialog.Tabs.Tags.Labels.UserDefinedTags")), UI.rightAlignedLabelConstraints());
		add(new JScrollPane(tagList), new CC().width("150!").height("200!").wrap());

		final JButton addButton = new JButton(Resources.getString("PreferencesDialog.Tabs.Tags.Buttons.Add"));
		add(addButton, new CC().skip().split());
		final JButton removeButton = new JButton(Resources.getString("PreferencesDialog.Tabs.Tags.Buttons.Remove"));
		add(removeButton, new CC().wrap());

		addButton.addActionListener(new AddTagListener(this, tagService));
		// Starts disabled because the freshly built list has no selection.
		removeButton.setEnabled(false);
		tagList.addListSelectionListener(new TagSelectionListener(this, removeButton));
		removeButton.addActionListener(new RemoveTagListener(this, tagService));

		
		// Loads the store's tags once the listeners are attached.
		refreshTags();
	}

	/**
	 * Loads tagList
	 */
	final void refreshTags()
	{
		// Clearing before adding makes the list match the store exactly, including tags that were
		// removed.
		tagListModel.clear();
		tagListModel.addAllElements(tagService.getTags());
	}

}
