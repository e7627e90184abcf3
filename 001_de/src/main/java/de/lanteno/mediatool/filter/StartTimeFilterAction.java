package de.lanteno.mediatool.filter;

import de.lanteno.media.components.index.MetadataType;

import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.jdesktop.swingx.JXPanel;

/**
 * Start timecode filter in seconds (diagnostics).
 */
@SuppressWarnings("serial")
class StartTimeFilterAction extends FilterPanelAction {

	private JComboBox<NumericMatchMode> mode;
	private JTextField seconds;

	StartTimeFilterAction(BrowsePanel browser, String name, JXPanel header) {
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
		return value == null ? null : new NumericFilter(selected(mode), value, MetadataType.TECHNICAL_METADATA) {
			@Override
			protected Double extractValue(ViewItem item) {
				return item.getTimeSpan() == null ? null : item.getTimeSpan().toRationalTime().toSeconds();
			}
		};
	}
}
