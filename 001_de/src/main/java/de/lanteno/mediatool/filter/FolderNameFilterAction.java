/*
 * Filter row with scope and match mode combos and a 12-column text field, combined into one
 * MediaFilter triple filter.
 */
package de.lanteno.mediatool.filter;

import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.jdesktop.swingx.JXPanel;

/**
 * Folder name filter: the containing or any parent folder's name.
 */
@SuppressWarnings("serial")
class FolderNameFilterAction extends FilterPanelAction {

	private JComboBox<FolderScope> scope;
	private JComboBox<TextMatchMode> mode;
	private JTextField text;

	FolderNameFilterAction(BrowsePanel browser, String name, JXPanel header) {
		super(browser, name, header);
	}

	@Override
	void addEditors() {
		scope = combo(FolderScope.values());
		mode = combo(TextMatchMode.values());
		text = field(12);
	}

	@Override
	ListenableFilter createFilter() {
		// Empty text yields null, which detaches the filter. The text is not trimmed, so a field
		// holding only spaces still produces a filter.
		return text.getText().isEmpty() ? null : MediaFilter.newTripleFilter(selected(scope), selected(mode), text.getText());
	}
}
