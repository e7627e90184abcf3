package de.lanteno.mediatool.filter;

import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.jdesktop.swingx.JXPanel;

/**
 * Duration filter in whole seconds.
 */
@SuppressWarnings("serial")
class DurationFilterAction extends FilterPanelAction {

	private JComboBox<NumericMatchMode> mode;
	private JTextField seconds;

	DurationFilterAction(BrowsePanel browser, String name, JXPanel header) {
		super(browser, name, header);
	}

	@Override
	void addEditors() {
		mode = combo(NumericMatchMode.values());
		seconds = field(6);
	}

	@Override
	ListenableFilter createFilter() {
		Double value = number(seconds);
		return value == null ? null : MediaFilter.newScaledDoubleFilter(value, selected(mode));
	}
}
