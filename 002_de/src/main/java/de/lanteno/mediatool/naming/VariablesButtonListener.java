/*
 * Opens the variable picker for the pattern field and inserts the chosen variable at the caret as
 * ${name}. It then requests focus and registers a one-shot CaretRestoreListener holding the text
 * after the caret. When focus returns, the caret is placed just after the insertion instead of
 * wherever setText left it.
 */
package de.lanteno.mediatool.naming;

import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.dialogs.SelectVariablesDialog;
import de.lanteno.mediatool.variables.Variable;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class VariablesButtonListener implements ActionListener {
    final Window window;

    final PresetManagerDialog dialog;

    VariablesButtonListener(PresetManagerDialog dialog, Window window) {
      this.dialog = dialog;
      this.window = window;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      Variable var = (Variable) new SelectVariablesDialog(window,
          Resources.getString("SelectVariablesDialog.Title"), dialog.model.getSupportedKinds())
              .showAndGetValue();
      // A null result from the picker leaves the text untouched.
      if (var != null) {
        int pos = dialog.patternField.getCaretPosition();
        String text = dialog.patternField.getText();
        String before = text.substring(0, pos);
        String after = text.substring(pos);
        // Example: text "ab_cd" with the caret at 3 and variable date gives before "ab_", after
        // "cd", and the result "ab_${date}cd".
        dialog.patternField.setText(before + "${" + var.getName() + "}" + after);
        CaretRestoreListener caretListener = new CaretRestoreListener(this, after);
        dialog.patternField.addFocusListener(caretListener);
        dialog.patternField.requestFocus();
      }
    }
  }
