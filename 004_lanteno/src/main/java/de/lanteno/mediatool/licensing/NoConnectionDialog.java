/*
 * License-dialog state built around the NoConnection texts. The constructor registers NEXT to
 * onConfirm and the left button to OfflineActivationState. initDialog picks the NEXT target from
 * the previous state and sets up the buttons. buildPanel fills the content panel with the
 * description, an offline-activation hint, the machine's hardware ID and a button that opens the
 * support-ticket URL in the desktop browser.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.mediatool.DialogTransitions;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.Widgets.LinkComponents;
import de.lanteno.statemachine.AbstractState;
import de.lanteno.statemachine.State;
import de.lanteno.statemachine.StateMachine;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.IconStyle;
import de.lanteno.swing.IconType;
import de.lanteno.swing.StyleClass;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.SelectableLabel;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.StyleClasses;
import de.lanteno.swing.async.DpiScaler;
import de.lanteno.swing.plaf.dark.UI;

import java.awt.Desktop;
import java.net.URI;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class NoConnectionDialog<C extends LicenseDialog<C>> extends AbstractState<C> {

	private static final Logger log = LoggerFactory.getLogger(NoConnectionDialog.class);

	static String NAME = NoConnectionDialog.class.getSimpleName();
	@Nonnull
	private final String onConfirm;
	/**
	 * Used as the next button's text in initDialog, not as a transition target.
	 */
	@Nullable
	private final String onRetry;

	NoConnectionDialog(@Nonnull String onConfirm, @Nonnull String onRetry, @Nonnull String title) {
		super(NAME, title);
		this.onConfirm = onConfirm;
		this.onRetry = onRetry;
		addTransition(DialogTransitions.NEXT, onConfirm);
		addTransition(LicenseDialog.leftButtonTransition, OfflineActivationState.stateName);
	}

	@Override
	public void initDialog(@Nonnull StateMachine<C> holder, @Nullable State<C> previousState) {
		// NEXT is registered again on every entry: after an ExportOptions state it leads to the
		// state that state names, and after any other it leads to onConfirm.
		if (previousState instanceof ExportOptions) {
			addTransition(DialogTransitions.NEXT, ((ExportOptions)previousState).getNextState());
		} else {
			addTransition(DialogTransitions.NEXT, onConfirm);
		}

		LicenseDialog licenseDialog = holder.getDialog();
		// Clears the busy indicator, then arranges the buttons: next is labelled with onRetry and
		// hidden, back opens offline activation with an ellipsis label, and the secondary button
		// is fully hidden.
		licenseDialog.setBusy(false);
		licenseDialog.showInfoWithButtons(Resources.getString("LicenseDialog.Buttons.TryAgain"));
		licenseDialog.showNextWithText(onRetry);
		licenseDialog.hideNextButton();
		licenseDialog.showBackButton(Resources.formatText(Resources.getString("Actions.Ellipsify"), Resources.getString("LicenseDialog.Buttons.OfflineActivation")));
		licenseDialog.hideSecondaryButtonFully();
	}
	
	@Override
	public boolean buildPanel(@Nonnull StateMachine<C> holder) {
		LicenseDialog licenseDialog = holder.getDialog();
		JPanel panel = licenseDialog.getContentPanel();
		LinkComponents.addDescription(panel, Resources.getString("LicenseDialog.NoConnection.Headline"), Resources.getString("LicenseDialog.NoConnection.Text"), false);
		JLabel offlineActivationText = new JLabel(UI.toHtmlWithColor(Resources.getString("LicenseDialog.NoConnection.OfflineText"), ThemeConstants.MUTED_TEXT_COLOR, LayoutConstants.textWidth(7)));
		panel.add(offlineActivationText, "newline, skip 3, span, gapbottom 0, gaptop " + LicenseDialog.largeGap);
		// The hardware ID goes in a SelectableLabel directly under the offline text, with zero
		// gaps and a negative scaled top pad of 5 pixels pulling it closer.
		SelectableLabel hardwareId = new SelectableLabel(licenseDialog.getHardwareId());
		hardwareId.setForeground(ThemeConstants.VALUE_TEXT_COLOR);
		panel.add(hardwareId, "newline, skip 3, span, gaptop 0, pad " + DpiScaler.scale(-5) + " 0 0 0");

		// SUPPORT button
		JButton supportButton = new JButton(Resources.getString("LicenseDialog.Buttons.ContactSupport"), SwingResources.getIcon(IconType.ARROW_RIGHT_CIRCLE.getPath(), IconStyle.REGULAR, ThemeConstants.LIGHT_GRAY));
		StyleClasses.addStyleClasses(supportButton, StyleClass.NAKED, StyleClass.BUTTON_NO_INSETS);
		// The URL is read from resources at click time; any exception, from URI parsing or from
		// Desktop.browse, is logged at warn level and swallowed.
		supportButton.addActionListener(e -> {
			String supportUrl = Resources.getString("Url.SupportTicket");
				try {
					Desktop.getDesktop().browse(new URI(supportUrl));
				} catch(Exception e1) {
					log.warn("Could not parse and open link {}", supportUrl);
				}
		});
		panel.add(supportButton, "newline, skip 3, span, pushy, ay top");
		return true;
	}
}
