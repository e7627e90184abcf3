/*
 * Multi-edit field for tags that shows a tagging panel's list and keeps the chosen edit mode in
 * step with the user's selection. The panel reports changes through TagListUpdater, which
 * refreshes selectedTags and calls updateSelectionMode.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.media.components.metadata.CacheKey;
import de.lanteno.mediatool.ratingtagging.TaggingPanel;

import java.awt.Component;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.JList;

class TagListField extends MultiEditField {

	final EditMultipleDialog parent;

	Set<CacheKey> selectedTags;

	public TagListField(EditMultipleDialog parent, String fieldName, Set<CacheKey> originalValue, TaggingPanel panel) {
		super(parent, fieldName,originalValue);
		this.parent = parent;
		this.panel = panel;
		// Copies the original set, so the original value cannot be null here.
		selectedTags = new LinkedHashSet<CacheKey>(originalValue);
	}

	/**
	 * Original {} with selection {a} switches KEEP to ADD; original {a} with selection {} or {b}
	 * switches KEEP to REPLACE. A selection equal to the original always returns to KEEP, and an
	 * option chosen by the user is otherwise left as it is.
	 */
	protected final void updateSelectionMode(Set<CacheKey> selectedTags) {
		if (((Set<CacheKey>)originalValue).equals(selectedTags)) {
			combo.setSelectedItem(EditOption.KEEP);
		} else if (EditOption.KEEP == combo.getSelectedItem()) {
			if (!selectedTags.isEmpty()) {
				if (((Set<CacheKey>)originalValue).isEmpty()) {
					combo.setSelectedItem(EditOption.ADD);
				} else {
					combo.setSelectedItem(EditOption.REPLACE);
				}
			} else if (!((Set<CacheKey>)originalValue).isEmpty()) {
				combo.setSelectedItem(EditOption.REPLACE);
			}
		}
	}

	@Override
	protected EditOption[] getOptions() {
		return new EditOption[]{EditOption.KEEP, EditOption.ADD, EditOption.REPLACE};
	}

	private TaggingPanel panel;

	protected JList getTagList(){
		return panel.getTagList();
	}

	@Override
	protected Component createWrappedEditor() {
		return panel.getTagsScrollPane();
	}

	protected Set<CacheKey> getSelectedTags() {
		return selectedTags;
	}

	@Override
	protected void initEditor() {
		panel.setChangeListener(new TagListUpdater(this));
	}

	@Override
	protected void setValue(Object newValue) {
		updateSelectionMode((Set<CacheKey>) newValue);
	}

	@Override
	protected Component createEditor() {
		return getTagList();
	}

	@Override
	protected Object getValue() {
		return getSelectedTags();
	}

}
