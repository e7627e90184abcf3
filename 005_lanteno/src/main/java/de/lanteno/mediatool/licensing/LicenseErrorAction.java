/*
 * Swing action that shows an application-modal expired-license dialog over the window of the
 * triggering event, or over the shared root frame when there is none. setDetail stores an optional
 * extra line, which LicenseExpiredDialog reads straight from the detail field.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.mediatool.Resources;
import de.lanteno.swing.EventWindows;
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

   /**
    * Also used by LicenseExpiredDialog to log a failed store link.
    */
   final static Logger logger = LoggerFactory.getLogger(LicenseErrorAction.class);
   /**
    * Read by LicenseExpiredDialog. A null or empty value leaves the detail line out.
    */
   String detail;

   public void setDetail(String detail) {
      this.detail = detail;
   }

   @Override
   public void actionPerformed(ActionEvent event) {
      Window parentWindow = EventWindows.getWindow(event);
      if (parentWindow == null) {
         // JOptionPane's shared root frame serves as parent when the event yields no window.
         parentWindow = JOptionPane.getRootFrame();
      }

      logger.debug("Showing license error");
      showAlternativeWarning(parentWindow);
   }

   private void showAlternativeWarning(Window parentWindow) {
      logger.debug("Showing alternative warning dialog without announcement");
      BaseDialog dialog = new LicenseExpiredDialog(
            this,
            parentWindow,
            Resources.getMessage("LicenseCheck.Expired.Title"),
            Dialog.ModalityType.APPLICATION_MODAL,
            DialogButton.OK_BUTTON);
      // The dialog has only an OK button, and its label is replaced with the exit-application
      // text.
      dialog.setOkText(Resources.getMessage("Actions.ExitKyno"));
      dialog.showDialog();
   }
}
