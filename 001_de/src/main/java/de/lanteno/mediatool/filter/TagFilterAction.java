package de.lanteno.mediatool.filter;

import de.lanteno.media.components.metadata.MediaItemId;

import javax.swing.JComboBox;

import org.jdesktop.swingx.JXPanel;

/**
 * Tag filter: tagged or not tagged as one of the shown items' tags, any tag or none.
 */
@SuppressWarnings("serial")
class TagFilterAction extends FilterPanelAction {

	private JComboBox<TagMatchMode> mode;
	private JComboBox<MediaItemId> tag;

	TagFilterAction(BrowsePanel browser, String name, JXPanel header) {
		super(browser, name, header);
	}

	@Override
	void addEditors() {
		mode = combo(TagMatchMode.values());
		tag = itemChoice(ViewItem::getTags, new MediaItemId[0]);
	}

	@Override
	ListenableFilter createFilter() {
		TagMatchMode m = selected(mode);
		boolean needsTag = m == TagMatchMode.IS_TAGGED_AS || m == TagMatchMode.IS_NOT_TAGGED_AS;
		return needsTag && selected(tag) == null ? null : MediaFilter.newTagFilter(m, selected(tag));
	}
}
