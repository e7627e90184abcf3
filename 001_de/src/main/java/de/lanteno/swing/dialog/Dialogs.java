/*
 * Convenience entry points that each build an application-modal dialog with Cancel and OK buttons,
 * show it and return what the dialog yields.
 */
package de.lanteno.swing.dialog;

import java.awt.Dialog;
import java.awt.Window;
import java.util.function.Consumer;

import javax.annotation.Nullable;

/**
 * Static factory methods to create and show dialogs.
 */
public class Dialogs {

    public static String textInput(Window parent, String title, String label, String initialText) {
        TextInputDialog dlg = new TextInputDialog(parent, title, Dialog.ModalityType.APPLICATION_MODAL, new ButtonType[] {ButtonType.CANCEL_BUTTON, ButtonType.OK_BUTTON}, label, initialText);
        // TextInputDialog extends the raw ButtonDialog and returns its field text as the result,
        // hence the cast. What a cancel yields is up to showForResult.
        return (String) dlg.showForResult();
    }

    public static DialogResult warning(Window owner, String title, String message) {
        // No checkbox text and no listener, so WarningDialog adds no checkbox.
        return warning(owner, title, message, null, null);
    }

    public static DialogResult warning(Window owner, String title, String message, @Nullable String checkboxText,
            @Nullable Consumer<Boolean> checkboxListener) {
        // The checkbox appears only when checkboxListener is non-null; checkboxText alone shows
        // nothing.
        WarningDialog dlg = new WarningDialog(owner, title, Dialog.ModalityType.APPLICATION_MODAL, message, checkboxText, checkboxListener,
                ButtonType.CANCEL_BUTTON, ButtonType.OK_BUTTON);
        return dlg.showDialog();
    }

}
