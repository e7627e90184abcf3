/*
 * Base for one row of a dialog that edits several items at once: an option combo that decides
 * whether and how the value is applied, a label, and an editor made by the subclass. The dialog
 * reads the chosen option and the edited value back when saving. Each option change or value
 * change asks the dialog to refresh its OK button.
 */
package de.lanteno.mediatool.browse;

import com.google.common.base.Objects;
import com.google.common.collect.Sets;

import de.lanteno.mediatool.Resources;
import de.lanteno.swing.ListRenderers;
import de.lanteno.swing.plaf.dark.UI;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JComboBox;

abstract class MultiEditField<T> {

	private final String labelKey;
	protected final JComboBox combo;
	protected final T originalValue;
    final EditMultipleDialog owner;

    MultiEditField(final EditMultipleDialog owner, String labelKey,
            Object originalValue) {
        this.owner = owner;
        // getOptions is called while the object is still being constructed, so an override must
        // not rely on subclass fields, which are unset at this point.
        this.combo = createComboBox(getOptions());
        this.labelKey = labelKey;
        this.originalValue = (T) originalValue;
	}

	EditOption getSelectedOption() {
		return (EditOption) combo.getSelectedItem();
	}

	protected EditOption[] getOptions() {
		return new EditOption[] { EditOption.KEEP, EditOption.CHANGE };
	}

	protected JComboBox createComboBox(EditOption... options) {
		return new JComboBox(options);
	}

	/**
	 * Adds three cells to a MigLayout container: the option combo at a fixed width of 100, the
	 * resource label, and the editor, which grows and ends the row. initEditor runs before the
	 * editor is fetched.
	 */
	void addTo(Container container) {
        combo.setRenderer(ListRenderers
                .fromFunction(new EditOptionLabeler(this)));
        combo.addItemListener(new EditOptionChangeListener(this));
		initEditor();
		container.add(combo, "top, w 100!");
		container.add(UI.createFieldLabel(Resources
				.getString(labelKey)), UI.rightAlignedLabelConstraints());
		container.add(createWrappedEditor(), "growx, wrap");
	}

	abstract T getValue();

	protected abstract Component createEditor();

	protected abstract void initEditor();

	/**
	 * Override for text components etc.
	 */
	protected Component createWrappedEditor() {
		return createEditor();
	}

	protected void setValue(T value) {
		// Only fields offering exactly KEEP and CHANGE switch automatically; for example, editing
		// a value from "A" to "B" selects CHANGE, and going back to "A" selects KEEP.
		if (Sets.newHashSet(this.getOptions()).equals(
				Sets.newHashSet(EditOption.KEEP, EditOption.CHANGE))) {
			combo.setSelectedItem(!Objects.equal(getValue(), originalValue) ? EditOption.CHANGE
					: EditOption.KEEP);
		}
        owner.updateOkButton();
	}

}
