/*
 * Adapts CellEditorDelegate to a JTextArea: values go in as their toString text, with null as
 * empty, and come back as the area's current String.
 */
package de.lanteno.swing;

import javax.swing.JTextArea;

class TextAreaDelegate extends CellEditorDelegate {
	
	final JTextArea textArea;
	final TextAreaCellEditor editor2;
	
	TextAreaDelegate(final TextAreaCellEditor editor, final JTextArea renderer) {
		super(editor);
		this.editor2 = editor;
		textArea = renderer;
	}

	// Overridden methods
	@Override
	public void setValue(Object value) {
		textArea.setText((value != null) ? value.toString() : "");
	}

	@Override
	public Object getValue() {
		return textArea.getText();
	}
	
}
