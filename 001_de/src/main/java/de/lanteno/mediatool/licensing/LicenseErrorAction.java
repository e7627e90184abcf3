/*
 * Swing action that shows the application-modal expired-license dialog over the window the event
 * came from. If no window is found, it uses the shared root frame. The dialog reads the text set
 * by setMessage while building its content, so set it before the action fires; the dialog's only
 * button carries the exit label.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.mediatool.Resources;
import de.lanteno.swing.EventWindows;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.ButtonType;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseErrorAction extends AbstractAction {

	final static Logger LOG = LoggerFactory.getLogger(LicenseErrorAction.class);

	/**
	 * A null or empty message adds no extra line to the dialog.
	 */
	String message;

	public void setMessage(String message) {
		this.message = message;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		Window owner = EventWindows.getWindow(e);
		owner = owner != null ? owner : JOptionPane.getRootFrame();
		LOG.debug("Showing license error");
		showWarningDialog(owner);
	}

	private void showWarningDialog(Window owner) {
		LOG.debug("Showing alternative warning dialog without announcement");
		ButtonDialog<Void> dialog = new ExpiredLicenseDialog(this, owner, Resources.getText("LicenseCheck.Expired.Title"), Dialog.ModalityType.APPLICATION_MODAL, ButtonType.OK_BUTTON);
		dialog.setOkText(Resources.getText("Actions.ExitKyno"));
		dialog.showDialog();
	}
}
