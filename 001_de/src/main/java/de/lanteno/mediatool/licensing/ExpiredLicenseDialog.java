/*
 * Builds the expired-license warning. It has an optional orange line with the owner's message and
 * the fixed expiry text. When the store resource flag is set, it also adds a button that opens the
 * purchase page in the system browser. The pieces go into a padded inner panel that fills the
 * content panel, and each piece is placed after two skipped cells.
 */
package de.lanteno.mediatool.licensing;

import com.google.common.base.Strings;

import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.ServiceUrls;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.StyleClass;
import de.lanteno.swing.StyleClasses;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.autocomplete.TextComponents;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.ButtonType;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Window;
import java.net.URI;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.text.JTextComponent;

import net.miginfocom.swing.MigLayout;

class ExpiredLicenseDialog extends ButtonDialog<Void> {

	/**
	 * Its message is read in buildContent, so it must be set before the dialog builds its content.
	 */
	final LicenseErrorAction owner;

	ExpiredLicenseDialog(LicenseErrorAction owner, Window parent, String title, Dialog.ModalityType modality, ButtonType... buttons) {
		super(parent, title, modality, buttons);

		this.owner = owner;
	}

	@Override
	protected void buildContent(Container contentPanel) {
		contentPanel.setLayout(new MigLayout("insets 0, fill"));
		contentPanel.setBackground(ThemeConstants.OFF_WHITE);

		String text = Resources.getText("WelcomeDialog.LicenseExpired.Text");

		MigLayout layout = new MigLayout(LayoutConstants.createPaddedLayout().fill(), LayoutConstants.createRowsSpec(8));
		JPanel panel = new JPanel(layout);

		// A null message and an empty message both skip this line, so the dialog then shows only
		// the standard text.
		if (!Strings.isNullOrEmpty(owner.message)) {
			JTextComponent activationMsg = TextComponents.newLabeledField(owner.message);
			activationMsg.setForeground(ThemeConstants.ORANGE);
			panel.add(activationMsg, "skip 2, span, growx, gapbottom 10");
		}

		panel.add(TextComponents.newSizedTextArea(text, 0, 3), "skip 2, span, growx, gapbottom 10");

		// Only when this resource flag is set does the dialog get the store button.
		if (Resources.getOptionalBoolean("de.lanteno.mediatool.hasStore")) {
			JButton storeButton = new JButton(Resources.formatText("Actions.Ellipsify", Resources.getText("LicenseDialog.Buttons.VisitStore")));
			storeButton.setFocusable(false);
			storeButton.setCursor(Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR));
			storeButton.setForeground(Color.WHITE);
			StyleClasses.addStyleClasses(storeButton, StyleClass.NAKED, StyleClass.BUTTON_NO_INSETS);
			// Any failure, whether building the URI or opening the browser, is only logged. The
			// dialog stays open and the user sees nothing.
			storeButton.addActionListener(e -> {
				String buyUrl = ServiceUrls.getInstance().buyUrl("");
				try {
					Desktop.getDesktop().browse(new URI(buyUrl));
				} catch (Exception ex) {
					LicenseErrorAction.LOG.warn("Could not parse and open link {}", buyUrl);
				}
			});
			panel.add(storeButton, "skip 2, span");
		}

		contentPanel.add(panel, "span, growx, growy");

	}	
}
