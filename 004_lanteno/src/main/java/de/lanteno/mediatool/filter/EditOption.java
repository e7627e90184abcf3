package de.lanteno.mediatool.filter;

import com.google.common.base.Objects;
import com.google.common.collect.Sets;

import de.lanteno.mediatool.Resources;
import de.lanteno.swing.ComboBoxLabels;
import de.lanteno.swing.EnumComboBoxModel;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.plaf.dark.UI;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;

/**
 * Option class which controls some aspect of the metadata item's fields via an option combo box and a field of class <code>T</code>.
 * 
 * @param <T> Type of the field, either tags, description, rating or a single-line field.
 */
abstract class EditOption<T> {

	private final String labelKey;

	final T value;

	final JComboBox<EditChoice> optionBox;

	final EditMultipleDialog dialog;

	/**
	 * defaultChoices is called during construction, so an override runs before the subclass's own
	 * fields are set.
	 */
	EditOption(EditMultipleDialog owner, String labelKey, Object value) {
		this.dialog = owner;
		this.optionBox = createOptionBox(defaultChoices());
		this.labelKey = labelKey;
		// Unchecked cast. This initial value is the baseline updateChoice compares the input
		// against.
		this.value = (T) value;
	}

	EditChoice getChoice() {
		return (EditChoice) optionBox.getSelectedItem();
	}

	protected EditChoice[] defaultChoices() {
		return new EditChoice[] { EditChoice.KEEP, EditChoice.CHANGE };
	}

	JComboBox<EditChoice> createOptionBox(EditChoice... choices) {
		return new JComboBox<EditChoice>(new EnumComboBoxModel(choices));
	}

	/**
	 * Layouts the choice combo box and the input field into the specified container.
	 */
	void layoutInto(Container contentPane) {
		ComboBoxLabels.setLabelFunction(optionBox, choice -> {
			if (choice == null) {
				return "";
			} else {
				return Resources.getString("EditMultipleDialog.EditOption." + choice.name());
			}
		});

		// Each call adds another listener, so layoutInto must run only once per option.
		optionBox.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent event) {
				// A selection change fires both DESELECTED and SELECTED; reacting to one of them
				// refreshes only once.
				if (event.getStateChange() == ItemEvent.SELECTED) {
					dialog.refreshApplyState();
				}
			}
		});

		initInput();

		// Three cells per option: choice box, label, then the field, which ends the row with wrap.
		contentPane.add(optionBox, "top, w 100!");
		contentPane.add(UI.createFormLabel(Resources.getString(labelKey)), UI.rightAlignedConstraints().height("26").alignY("top"));
		contentPane.add(createFieldComponent(), "growx, wrap, wmin " + LayoutConstants.scaled(6));
	}

	/**
	 * Returns the current value of the input field.
	 */
	abstract T getValue();

	protected abstract Component createInputComponent();

	/**
	 * Initializes the entry field.
	 */
	protected abstract void initInput();
	
	
	protected Component createFieldComponent() {
		return createInputComponent();
	}

	/**
	 * Invoked by changes to the input field in order to keep the option box in sync.
	 */
	protected void updateChoice(T newValue) {
		// Only automatic for plain KEEP/CHANGE boxes: returning to the initial value selects KEEP,
		// anything else CHANGE. Boxes offering ADD or REPLACE keep the user's choice.
		if (Sets.newHashSet(defaultChoices()).equals(Sets.newHashSet(EditChoice.KEEP, EditChoice.CHANGE))) {
			optionBox.setSelectedItem(Objects.equal(getValue(), this.value) ? EditChoice.KEEP : EditChoice.CHANGE);
		}
		dialog.refreshApplyState();
	}
}
