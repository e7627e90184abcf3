/*
 * Puts the pattern field's caret back in front of a saved tail of text when the field regains
 * focus, then removes itself so it runs once.
 */
package de.lanteno.mediatool.naming;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class CaretRestoreListener extends FocusAdapter {
    final String tail;
    final VariablesButtonListener listener;
    CaretRestoreListener(VariablesButtonListener listener, String tail) {
      this.listener = listener;
      this.tail = tail;
    }

    @Override
    public void focusGained(FocusEvent e) {
      // The offset counts from the end. With text "ab${x}cd" and tail "cd", the caret goes to 8 -
      // 2 = 6, just after the closing brace.
      listener.dialog.patternField
          .setCaretPosition(listener.dialog.patternField.getText().length() - tail.length());
      listener.dialog.patternField.removeFocusListener(this);
    }
  }
