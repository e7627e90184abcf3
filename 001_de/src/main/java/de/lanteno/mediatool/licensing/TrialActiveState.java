/*
 * Welcome dialog state shown during an active trial. It ends the flow as a terminal state, offers
 * Register and, when the store resource flag is set, Visit Store, and shows how many trial days
 * remain. needsRepaint rebuilds the content each time from the current license. It adds a progress
 * bar of days left out of the trial length and, for dialogs with editions, a premium note and a
 * features link.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.license.License;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.ServiceUrls;
import de.lanteno.mediatool.menu.LinkAction;
import de.lanteno.mediatool.util.LinkPanels;
import de.lanteno.swing.Size;
import de.lanteno.swing.IconName;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.StyleClass;
import de.lanteno.swing.StyleClasses;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.async.DpiScaler;
import de.lanteno.ui.DefaultState;
import de.lanteno.ui.State;
import de.lanteno.ui.StateMachine;

import java.time.Duration;
import java.time.Instant;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

class TrialActiveState extends DefaultState<WelcomeDialog> {

	static final String stateName = TrialActiveState.class.getSimpleName();

	private final Supplier<License> licenseSupplier;

	/**
	 * Read once from resources in the constructor; it decides both whether the store transition
	 * exists and whether onEnter shows the store button, so the two always agree.
	 */
	private final boolean hasStore;

	TrialActiveState(Supplier<License> licenseSupplier) {
		super(stateName, "Welcome Dialog - Trial Active");
		this.licenseSupplier = licenseSupplier;
		setTerminal(true);

		hasStore = Resources.getBoolean("de.lanteno.mediatool.hasStore");

		addTransition(LicenseDialog.leftButtonTransition, RegistrationFormState.stateName);
		
		if (hasStore) {
			addTransition(LicenseDialog.secondaryLeftButtonTransition, OpenLinkState.stateId);
		}
	}

	@Override
	public void onEnter(StateMachine<WelcomeDialog> stateMachine, State<WelcomeDialog> fromState) {
		WelcomeDialog dialog = stateMachine.getComponent();
		dialog.showNextAndSecondary(Resources.getString("WelcomeDialog.Buttons.ContinueTrial"));
		dialog.hideSecondaryButtons();
		// After the continue-trial label is set up, the secondary group and the next button are
		// hidden, leaving Register and, with a store, Visit Store as the buttons shown.
		dialog.hideNextButton();
		dialog.showPreviousButton(Resources.formatText("Actions.Ellipsify", Resources.getString("LicenseDialog.Buttons.Register")));

		if (hasStore) {
			dialog.showSecondaryButton(Resources.formatText("Actions.Ellipsify", Resources.getString("LicenseDialog.Buttons.VisitStore")));
		} else {
			dialog.hideSecondaryButton();
		}
	}

	@Override
	public boolean canExit(StateMachine<WelcomeDialog> stateMachine, State<WelcomeDialog> toState) {
		return false;
	}

	@Override
	public boolean needsRepaint(StateMachine<WelcomeDialog> stateMachine) {
		JPanel panel = stateMachine.getComponent().prepareContent();

		License license = licenseSupplier.get();
		
		// Without a license both instants are the epoch, which yields zero days left and zero
		// total, so the bar runs from 0 to 0.
		Instant expires = license != null ? license.getExpires() : Instant.EPOCH;
		Instant issued = license != null ? license.getIssued() : Instant.EPOCH;
		Instant now = Instant.now();
		long daysLeft = 0;
		if (expires.isAfter(now)) {
			// Hours are truncated before dividing, then rounded up. For example, 36 hours left
			// gives 1.5, shown as 2 days, while less than one hour left gives 0 hours and so 0
			// days.
			daysLeft = (long) Math.ceil(Duration.between(now, expires).toHours() / 24.0);
		}
		
		
		long daysTotal = 0;
		if (issued.isBefore(expires)) {
			// Same rounding for the whole trial length. A license issued 14 days before it expires
			// gives 14, and the bar then shows daysLeft out of that total.
			daysTotal = (long) Math.ceil(Duration.between(issued, expires).toHours() / 24.0);
		}

		LinkPanels.addDescription(panel, Resources.getString("WelcomeDialog.TrialActive.Headline"), Resources.formatText("WelcomeDialog.TrialActive.Text", daysLeft), false);

		JProgressBar bar = new JProgressBar(0, (int) daysTotal);
		bar.setValue((int) daysLeft);
		bar.setStringPainted(false);
		panel.add(bar, "newline, skip 3, span 6, growx, gapbottom " + DpiScaler.scale(5));
		
		JLabel info = new JLabel("<html>" + Resources.getString("WelcomeDialog.TrialActive.Text2") + "</html>");

		// without editions the info label takes up the remaining vertical space
		String infoConstraints = "newline, skip 3, span 6, growx, gapbottom " + DpiScaler.scale(20);
		if (!stateMachine.getComponent().hasEditions()) {
			infoConstraints += ", pushy, ay top";
		}
		
		panel.add(info, infoConstraints);
		
		// With editions, the features link below takes the pushy constraint, so it, rather than
		// the info label, fills the remaining height.
		if (stateMachine.getComponent().hasEditions()) {
			JLabel premium = new JLabel();
			premium.setText(Resources.getString("WelcomeDialog.TrialActive.Premium"));
			premium.setForeground(ThemeConstants.LIGHT_GRAY_MEDIUM);
			premium.setFont(ThemeConstants.FONT_LIGHT_ITALIC);

			panel.add(premium, "newline, skip 3, span, gaptop " + DpiScaler.scale(1));

			JButton featureLink = new JButton(new LinkAction(
					ServiceUrls.getInstance().featuresUrl(),
					Resources.getString("WelcomeDialog.TrialActive.FeatureLink"),
					SwingResources.getIcon(IconName.ANGLE_RIGHT.onHoverStart(), Size.X_SMALL, ThemeConstants.LIGHT_GRAY)));
			featureLink.setFocusable(false);
			StyleClasses.addStyleClasses(featureLink, StyleClass.NAKED, StyleClass.BUTTON_NO_INSETS);
			panel.add(featureLink, "newline, skip 3, span, pushy, ay top, gaptop " + DpiScaler.scale(0));
		}
		
		return true;
	}
}
