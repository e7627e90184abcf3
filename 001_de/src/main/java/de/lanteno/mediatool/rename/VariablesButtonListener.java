package de.lanteno.mediatool.rename;

import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.export2.SelectVariablesDialog;
import de.lanteno.mediatool.variables.Variable;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

/**
 * Inserts a variable reference at the caret of the pattern field.
 */
class VariablesButtonListener implements ActionListener {
    VariablesButtonListener(ManageFileNamingPresetsDialog dialog) {
        this.dialog = dialog;
    }

    final ManageFileNamingPresetsDialog dialog;

    @Override
    public void actionPerformed(ActionEvent e) {
        // Deferred, so the variables dialog opens after this button event has finished.
        SwingUtilities.invokeLater(() -> {
            Variable variable = (Variable) new SelectVariablesDialog(SwingUtilities.getWindowAncestor(dialog.variablesButton),
                    Resources.getText("SelectVariablesDialog.Title"),
                    dialog.viewModel.getMenuActions()).showForResult();
            // Null means nothing was chosen, and the pattern is left unchanged.
            if (variable != null) {
                // is there an easier way to find out where to put the
                //  caret?
                int p = dialog.patternField.getCaretPosition();
                String s = dialog.patternField.getText();
                String pre = s.substring(0, p);
                String suf = s.substring(p);
                // Example: text "ab" with the caret at 1 and identifier x gives "a${x}b".
                dialog.patternField.setText(pre + "${" + variable.getName() + "}" + suf);
                //  caret is not displayed if the text field has no focus.
                //  restore caret position as soon as we're back in focus:
                CaretRestoreFocusListener l = new CaretRestoreFocusListener(this, suf);
                dialog.patternField.addFocusListener(l);
                dialog.patternField.requestFocus();
            }
        });
    }
}
