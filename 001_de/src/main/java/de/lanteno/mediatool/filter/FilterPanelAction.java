package de.lanteno.mediatool.filter;

import com.google.common.base.Strings;

import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Function;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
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

	/** Adds the editors through combo, field and checkBox. */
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

	/** The distinct non-null values the browser's items give, for a choice among them. */
	final <T> JComboBox<T> itemChoice(Function<ViewItem, ? extends Collection<T>> value, T[] none) {
		Set<T> values = new LinkedHashSet<>();
		for (ViewItem item : browser.getItems()) {
			for (T v : value.apply(item)) {
				if (v != null) {
					values.add(v);
				}
			}
		}
		return combo(values.toArray(none));
	}

	final JTextField field(int columns) {
		JTextField field = new JTextField(columns);
		field.addActionListener(e -> update());
		panel.add(field);
		return field;
	}

	final JCheckBox checkBox() {
		JCheckBox box = new JCheckBox();
		box.addActionListener(e -> update());
		panel.add(box);
		return box;
	}

	@SuppressWarnings("unchecked")
	static <T> T selected(JComboBox<T> box) {
		return (T) box.getSelectedItem();
	}

	/** The field's number, or null when it holds none. */
	static Double number(JTextField field) {
		String text = Strings.nullToEmpty(field.getText()).trim().replace(',', '.');
		try {
			return text.isEmpty() ? null : Double.valueOf(text);
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
