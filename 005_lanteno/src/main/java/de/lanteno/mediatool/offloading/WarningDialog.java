/*
 * Shows the warning about replacing corrupted files, together with a "do not show again" checkbox.
 * The checkbox is bound to the owning OffloadingDialog's model property, and once set, that
 * property stops the dialog's checkbox handler from opening this warning again.
 */
package de.lanteno.mediatool.offloading;

import de.lanteno.mediatool.Resources;
import de.lanteno.swing.Layouts;
import de.lanteno.swing.SwingBindings;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.DialogButton;
import de.lanteno.swing.text.TextComponents;

import java.awt.Container;
import java.awt.Window;

import javax.swing.JCheckBox;
import javax.swing.JScrollPane;
import javax.swing.text.JTextComponent;

import net.miginfocom.swing.MigLayout;

class WarningDialog extends ButtonDialog {

	/**
	 * Used only to reach the dialog's model; the Window passed to the super constructor is the
	 * actual owner window.
	 */
	final OffloadingDialog owner;

	WarningDialog(OffloadingDialog parent, Window owner, String title, DialogButton... buttons) {
		super(owner, title, buttons);
		this.owner = parent;
	}

	@Override
	protected void buildContent(Container contentPanel) {
		JCheckBox doNotShowAgain = new JCheckBox(
				Resources.getText("OffloadingDialog.Labels.ReplaceCorruptedFiles.WarningMessage.DoNotShowAgain"));
		// The binding writes straight into the offloading model, so the choice takes effect even
		// before this dialog closes.
		SwingBindings.bind(doNotShowAgain, this.owner.model.hideReplaceWarningProperty());

		JTextComponent warningText = TextComponents
				.createTextArea(Resources.getText("OffloadingDialog.Labels.ReplaceCorruptedFiles.WarningMessage.Content"),
						38,
						16,
						true,
						false);

		contentPanel.setLayout(new MigLayout(Layouts.layoutConstraints(), Layouts.columnConstraints(9)));
		// "skip 1" leaves the first column empty, so the text and the checkbox both start in the
		// second column.
		contentPanel.add(new JScrollPane(warningText), "skip 1, span, pushy");
		contentPanel.add(doNotShowAgain, "newline, skip 1, span");
	}

}
