/*
 * Filter row with a single combo of CompatibilityMode values, turned into a node filter by
 * MediaFilter.
 */
package de.lanteno.mediatool.filter;

import javax.swing.JComboBox;

import org.jdesktop.swingx.JXPanel;

/**
 * Final-cut compatible or incompatible files (macOS).
 */
@SuppressWarnings("serial")
class FcpxFilterAction extends FilterPanelAction {

	private JComboBox<CompatibilityMode> mode;

	FcpxFilterAction(BrowsePanel browser, String name, JXPanel header) {
		super(browser, name, header);
	}

	@Override
	void addEditors() {
		mode = combo(CompatibilityMode.values());
	}

	@Override
	ListenableFilter createFilter() {
		// Never returns null, so once the row is opened a filter is always attached, for whichever
		// mode is selected.
		return MediaFilter.newNodeFilter(selected(mode));
	}
}
