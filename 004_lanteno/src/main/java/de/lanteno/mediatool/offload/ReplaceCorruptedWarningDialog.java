/*
 * Shows a warning about replacing corrupted files, with a scrollable message and a check box. The
 * check box is bound to the owning dialog's view model, so ticking it stops that dialog from
 * opening this warning again.
 */
package de.lanteno.mediatool.offload;

import de.lanteno.mediatool.Resources;
import de.lanteno.swing.Bindings2;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.ButtonType;
import de.lanteno.swing.widgets.SpinnerUtils;

import java.awt.Container;
import java.awt.Window;

import javax.swing.JCheckBox;
import javax.swing.JScrollPane;
import javax.swing.text.JTextComponent;

import net.miginfocom.swing.MigLayout;

class ReplaceCorruptedWarningDialog extends ButtonDialog {
	/**
	 * Used only to reach the owner's view model for the do-not-show-again setting.
	 */
	final OffloadingDialog owner;

	ReplaceCorruptedWarningDialog(
	        final OffloadingDialog owner,
	        final Window parent,
	        final String title,
	        final ButtonType... buttons) {
		super(parent, title, buttons);

		this.owner = owner;
	}

	@Override
	protected void buildContent(final Container contentPane) {
		final JCheckBox doNotShowWarningAgain = new JCheckBox(
		        Resources.getString(
		                "OffloadingDialog.Labels.ReplaceCorruptedFiles.WarningMessage.DoNotShowAgain"));

		Bindings2.bind(doNotShowWarningAgain,
		        owner.viewModel.doNotShowWarningAgainProperty());

		final JTextComponent hint = SpinnerUtils.createTextComponent(
		        Resources.getString(
		                "OffloadingDialog.Labels.ReplaceCorruptedFiles.WarningMessage.Content"),
		        38, 16, true, false);

		contentPane.setLayout(new MigLayout(LayoutConstants.defaultInsets(), LayoutConstants.columnConstraints(9)));
		// Both rows skip the first grid cell, so the message and the check box start in the same
		// column.
		contentPane.add(new JScrollPane(hint), "skip 1, span, pushy");
		contentPane.add(doNotShowWarningAgain, "newline, skip 1, span");
	}
}
