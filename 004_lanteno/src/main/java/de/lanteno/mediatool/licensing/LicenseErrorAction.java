/*
 * Action that shows a modal license expired dialog over the window the triggering event came from.
 * An optional message set beforehand is read by that dialog as its headline.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.mediatool.Resources;
import de.lanteno.swing.ComponentUtils;
import de.lanteno.swing.dialog.BaseDialog;
import de.lanteno.swing.dialog.DialogButton;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseErrorAction extends AbstractAction {
    static final Logger LOGGER = LoggerFactory.getLogger(LicenseErrorAction.class);

    /**
     * Package-private so LicenseExpiredDialog2 can read it; a null or empty value means the dialog
     * shows no headline.
     */
    String message;

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Window window = ComponentUtils.getWindow(e);
        // Falls back to the shared root frame when the event has no window.
        window = window != null ? window : JOptionPane.getRootFrame();
        LOGGER.debug("Showing license error");
        showExpiredDialog(window);
    }

    private void showExpiredDialog(Window window) {
        LOGGER.debug("Showing alternative warning dialog without announcement");
        BaseDialog<Void> dialog = new LicenseExpiredDialog2(
                this,
                window,
                Resources.getString("LicenseCheck.Expired.Title"),
                Dialog.ModalityType.APPLICATION_MODAL,
                DialogButton.OK_BUTTON);
        // The only button, OK, is relabeled with the exit action text.
        dialog.setOkButtonText(Resources.getString("Actions.ExitKyno"));
        dialog.showDialog();
    }
}
