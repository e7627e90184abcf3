package de.lanteno.mediatool.filter;

import javax.swing.JCheckBox;

import org.jdesktop.swingx.JXPanel;

/**
 * In or out point filter (the negated flag filter).
 */
@SuppressWarnings("serial")
class InOrOutPointFilterAction extends FilterPanelAction {

	private JCheckBox present;

	InOrOutPointFilterAction(BrowsePanel browser, String name, JXPanel header) {
		super(browser, name, header);
	}

	@Override
	void addEditors() {
		present = checkBox();
		present.setSelected(true);
	}

	@Override
	ListenableFilter createFilter() {
		return MediaFilter.newInverseFlagFilter(present.isSelected());
	}
}
