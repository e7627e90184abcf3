package de.lanteno.mediatool.filter;

import javax.swing.JCheckBox;

import org.jdesktop.swingx.JXPanel;

/**
 * Items with (checked) or without markers or subclips.
 */
@SuppressWarnings("serial")
class MarkersSubclipsFilterAction extends FilterPanelAction {

	private JCheckBox present;

	MarkersSubclipsFilterAction(BrowsePanel browser, String name, JXPanel header) {
		super(browser, name, header);
	}

	@Override
	void addEditors() {
		present = checkBox();
		present.setSelected(true);
	}

	@Override
	ListenableFilter createFilter() {
		return MediaFilter.newFlagFilter(present.isSelected());
	}
}
