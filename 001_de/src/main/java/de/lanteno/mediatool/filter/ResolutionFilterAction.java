package de.lanteno.mediatool.filter;

import de.lanteno.media.av.Resolution;

import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.jdesktop.swingx.JXPanel;

/**
 * Resolution filter: is or is not a width x height.
 */
@SuppressWarnings("serial")
class ResolutionFilterAction extends FilterPanelAction {

	private JComboBox<NumericMatchMode> mode;
	private JTextField size;

	ResolutionFilterAction(BrowsePanel browser, String name, JXPanel header) {
		super(browser, name, header);
	}

	@Override
	void addEditors() {
		mode = combo(NumericMatchMode.IS, NumericMatchMode.IS_NOT);
		size = field(9);
	}

	@Override
	ListenableFilter createFilter() {
		try {
			return size.getText().isBlank() ? null : MediaFilter.newStreamFilter(Resolution.parse(size.getText().trim()), selected(mode));
		} catch (RuntimeException e) {
			return null;
		}
	}
}
