/*
 * Restores the pattern field's caret once, after focus comes back. On the first focusGained it
 * puts the caret just before the given suffix, then removes itself, so later focus changes leave
 * the caret where the user puts it.
 */
package de.lanteno.mediatool.rename;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class CaretRestoreFocusListener extends FocusAdapter {
    final String suffix;
    final VariablesButtonListener listener;

    CaretRestoreFocusListener(VariablesButtonListener listener, String suffix) {
        this.listener = listener;
        this.suffix = suffix;
    }

    @Override
    public void focusGained(FocusEvent e) {
        // Example: for text "ab${x}cd" and suffix "cd", the caret goes to 8 - 2 = 6, right after
        // the inserted variable.
        listener.dialog.patternField.setCaretPosition(listener.dialog.patternField.getText().length() - suffix.length());
        listener.dialog.patternField.removeFocusListener(CaretRestoreFocusListener.this);
    }
}
