/*
 * Multi-line text option for the edit dialog. It builds one word-wrapping text area on first use,
 * filled with the initial value, and shows it inside a scroll pane. The bare area is what is
 * exposed as the input component.
 */
package de.lanteno.mediatool.filter;

import java.awt.Component;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.JTextComponent;

/**
 * Option field with a multiple line layout.
 * 
 */
class DescriptionField extends TextEditOption {
	
	private JTextArea textArea = null;
	
	final EditMultipleDialog dialog;

	DescriptionField(EditMultipleDialog owner, String labelKey, String value) {
		super(owner, labelKey, value);
		this.dialog = owner;
	}
	
	/** 
	 * {@inheritDoc}
	 */
	@Override
	protected JTextComponent getTextComponent() {
		// The area is created only once, so the scroll pane and the input share the same instance.
		if (textArea == null) {
			textArea = new JTextArea(3, 20);
			textArea.setLineWrap(true);
			textArea.setWrapStyleWord(true);
			// The initial value is cast to String, so a value of another type throws
			// ClassCastException here.
			textArea.setText((String) value);
		}
		return textArea;
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	protected Component createFieldComponent() {
		return new JScrollPane(getTextComponent());
	}
	
	/** 
	 * {@inheritDoc}
	 */
	@Override
	protected Component createInputComponent() {
		return getTextComponent();
	}
}
