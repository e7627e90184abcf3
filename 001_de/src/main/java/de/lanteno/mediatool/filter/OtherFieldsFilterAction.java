/*
 * Builds a filter row from three editors: a field name, a match mode and a text. Their current
 * values become a string pair filter when createFilter is called.
 */
package de.lanteno.mediatool.filter;

import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.jdesktop.swingx.JXPanel;

/**
 * Filter on one descriptive field (title, description, reel, scene, shot, take, angle, camera).
 */
@SuppressWarnings("serial")
class OtherFieldsFilterAction extends FilterPanelAction {

	/**
	 * Set only in addEditors, so all three are null until that has run; createFilter reads each of
	 * them.
	 */
	private JComboBox<String> field;
	private JComboBox<NameMatchMode> mode;
	private JTextField text;

	OtherFieldsFilterAction(BrowsePanel browser, String name, JXPanel header) {
		super(browser, name, header);
	}

	@Override
	void addEditors() {
		field = combo("Title", "Description", "Reel", "Scene", "Shot", "Take", "Angle", "Camera");
		mode = combo(NameMatchMode.values());
		text = field(12);
	}

	@Override
	ListenableFilter createFilter() {
		// An empty text gives null instead of a filter, while any other text, even spaces, is
		// passed on unchanged.
		return text.getText().isEmpty() ? null : MediaFilter.newStringPairFilter(selected(mode), selected(field), text.getText());
	}
}
