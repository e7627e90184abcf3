package de.lanteno.swing.dialog;

/**
 * Button states a dialog is opened with, handed through its builders and context (e.g. the rename
 * preview dialog): the form behind it sets OK enabled while its input is valid.
 */
public class DialogOptions extends FixedButtonEnablement {

    public DialogOptions() {
        super(true);
    }

    /**
     * Called with true while the form's input can be accepted, enabling OK.
     */
    public void setBusy(boolean acceptable) {
        setOkEnabled(acceptable);
    }
}
