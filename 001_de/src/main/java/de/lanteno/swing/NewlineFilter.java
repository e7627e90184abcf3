/*
 * Document filter that removes every "\n" from inserted and replacing text, so the edited text
 * stays on one line; for example, pasting "a\nb" inserts "ab".
 */
package de.lanteno.swing;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

class NewlineFilter extends DocumentFilter {

	final TextAreaCellEditor editor;
	
	NewlineFilter(final TextAreaCellEditor editor) {
		this.editor = editor;
	}
	
	@Override
	public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs)
		throws BadLocationException {
		// A null replacement text is passed on unchanged, so a plain deletion still goes through.
		super.replace(fb, offset, length, text == null ? null : text.replaceAll("\n", ""), attrs);
	}

	@Override
	public void insertString(FilterBypass fb, int offset, String text, AttributeSet attr)
		throws BadLocationException {
		super.insertString(fb, offset, text.replaceAll("\n", ""), attr);
	}
}
