/*
 * Text action that moves the caret one step forward or backward in the focused text component,
 * collapsing any selection first.
 */
package de.lanteno.mediatool;

import java.awt.event.ActionEvent;

import javax.swing.text.JTextComponent;
import javax.swing.text.TextAction;

class CaretMoveAction extends TextAction {

	private boolean forward;

	public CaretMoveAction(final boolean forward) {
		super(forward ? "Caret Forward" : "Caret Backward");
		this.forward = forward;
	}

	public void actionPerformed(final ActionEvent e) {

		final JTextComponent comp = getFocusedComponent();
		final int selStart = comp.getSelectionStart();
		final int selEnd = comp.getSelectionEnd();
		int dot = comp.getCaretPosition();

		// With a selection, the caret jumps to the edge it is moving toward and steps past that
		// edge only if already on it. For a forward move over selection 3..7, caret 3 goes to 7
		// and caret 7 goes to 8.
		if (selStart != selEnd) {
			if (forward) {
				if (dot == selEnd) {
					dot++;
				} else {
					dot = selEnd;
				}
			}
			else {
				if (dot == selStart) {
					dot--;
				} else {
					dot = selStart;
				}
			}
		}
		else {
			dot += (forward ? 1 : -1);
		}

		// clamp to the document bounds
		comp.setCaretPosition(Math.min(Math.max(dot, 0), comp.getDocument().getLength()));
	}

}
