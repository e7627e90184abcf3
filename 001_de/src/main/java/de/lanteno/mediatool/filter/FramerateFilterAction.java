package de.lanteno.mediatool.filter;

import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.jdesktop.swingx.JXPanel;

/**
 * Frame rate filter (rates compared to 3 decimals).
 */
@SuppressWarnings("serial")
class FramerateFilterAction extends FilterPanelAction {

	private JComboBox<NumericMatchMode> mode;
	private JTextField rate;

	FramerateFilterAction(BrowsePanel browser, String name, JXPanel header) {
		super(browser, name, header);
	}

	@Override
	void addEditors() {
		mode = combo(NumericMatchMode.values());
		rate = field(6);
	}

	@Override
	ListenableFilter createFilter() {
		Double value = number(rate);
		return value == null ? null : MediaFilter.newRoundedDoubleFilter(value, selected(mode));
	}
}
