package de.lanteno.mediatool.filter;

import de.lanteno.content.ByteUnit;

import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.jdesktop.swingx.JXPanel;

/**
 * File size filter: less or greater than a size.
 */
@SuppressWarnings("serial")
class SizeFilterAction extends FilterPanelAction {

	private JComboBox<SizeMatchMode> mode;
	private JTextField size;
	private JComboBox<ByteUnit> unit;

	SizeFilterAction(BrowsePanel browser, String name, JXPanel header) {
		super(browser, name, header);
	}

	@Override
	void addEditors() {
		mode = combo(SizeMatchMode.values());
		size = field(6);
		unit = combo(ByteUnit.KILOBYTES, ByteUnit.MEGABYTES, ByteUnit.GIGABYTES, ByteUnit.TERABYTES);
		unit.setSelectedItem(ByteUnit.MEGABYTES);
	}

	@Override
	ListenableFilter createFilter() {
		Double value = number(size);
		return value == null ? null : MediaFilter.newNumericFilter(value, selected(unit), selected(mode));
	}
}
