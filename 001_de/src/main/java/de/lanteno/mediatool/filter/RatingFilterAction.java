package de.lanteno.mediatool.filter;

import javax.swing.JComboBox;

import org.jdesktop.swingx.JXPanel;

/**
 * Rating filter.
 */
@SuppressWarnings("serial")
class RatingFilterAction extends FilterPanelAction {

	private JComboBox<RatingMatchMode> mode;
	private JComboBox<RatingLevel> level;

	RatingFilterAction(BrowsePanel browser, String name, JXPanel header) {
		super(browser, name, header);
	}

	@Override
	void addEditors() {
		mode = combo(RatingMatchMode.values());
		level = combo(RatingLevel.values());
	}

	@Override
	ListenableFilter createFilter() {
		return MediaFilter.newPairFilter(selected(mode), selected(level));
	}
}
