package de.lanteno.mediatool.filter;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXPanel;

/**
 * A filter menu entry of the browser: opens a panel under the browser's header whose editors set
 * one quick filter on the browser's filter. Closing the panel removes the filter.
 */
@SuppressWarnings("serial")
abstract class FilterPanelAction extends AbstractAction {

	final BrowsePanel browser;
	private final JXPanel header;
	private AttachablePanel panel;

	FilterPanelAction(BrowsePanel browser, String name, JXPanel header) {
		super(name);
		this.browser = browser;
		this.header = header;
	}

	/** Adds the editors through combo and field. */
	abstract void addEditors();

	/** The filter the editors describe, or null while they describe none. */
	abstract ListenableFilter createFilter();

	@Override
	public void actionPerformed(ActionEvent e) {
		panel = new AttachablePanel(new MigLayout("insets 0", "", ""), MediaFilter.forModel(browser));
		panel.add(new JLabel((String) getValue(NAME)));
		addEditors();
		browser.addCollapsiblePane(header, panel).setCollapsed(false);
		update();
	}

	final void update() {
		ListenableFilter filter = createFilter();
		if (filter == null) {
			panel.detach();
		} else {
			panel.attach(filter);
		}
	}

	@SafeVarargs
	final <T> JComboBox<T> combo(T... values) {
		JComboBox<T> box = new JComboBox<>(values);
		box.addActionListener(e -> update());
		panel.add(box);
		return box;
	}

	final JTextField field(int columns) {
		JTextField field = new JTextField(columns);
		field.addActionListener(e -> update());
		panel.add(field);
		return field;
	}

	@SuppressWarnings("unchecked")
	static <T> T selected(JComboBox<T> box) {
		return (T) box.getSelectedItem();
	}
}
