package de.lanteno.mediatool.licensing;

import de.lanteno.license.License;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.util.LinkPanels;
import de.lanteno.ui.DefaultState;
import de.lanteno.ui.State;
import de.lanteno.ui.StateMachine;

import java.util.function.Supplier;

/**
 * Terminal welcome state for a license whose updates ended before this version was built. It
 * offers quit and registration of another serial number.
 */
class LicenseInvalidForVersionState extends DefaultState<WelcomeDialog> {

	static final String CLASS_NAME = LicenseInvalidForVersionState.class.getSimpleName();

	private final Supplier<License> licenseSupplier;

	LicenseInvalidForVersionState(Supplier<License> licenseSupplier) {
		super(CLASS_NAME, "Welcome Dialog - License Invalid For Version");
		this.licenseSupplier = licenseSupplier;
		setTerminal(true);

		addTransition(LicenseDialog.leftButtonTransition, RegistrationFormState.stateName);
	}

	@Override
	public void onEnter(StateMachine<WelcomeDialog> stateMachine, State<WelcomeDialog> fromState) {
		WelcomeDialog dialog = stateMachine.getComponent();
		dialog.clearPreviousAndSecondary();
		dialog.showNextAndPrevious(Resources.getString("WelcomeDialog.Buttons.Quit"));
		dialog.hideNextButton();
		dialog.showPreviousButton(Resources.formatText("Actions.Ellipsify", Resources.getString("LicenseDialog.Buttons.Register")));
		dialog.hideSecondaryButton();
	}

	@Override
	public boolean needsRepaint(StateMachine<WelcomeDialog> stateMachine) {
		// The text names the date the license's updates ended; without a license it is left out.
		License license = licenseSupplier.get();
		Object updatesEnded = license != null && license.getExpires() != null ? LicenseDates.toDate(license.getExpires()) : "";
		LinkPanels.addDescription(stateMachine.getComponent().prepareContent(),
				Resources.getString("WelcomeDialog.LicenseInvalidForVersion.Headline"),
				Resources.formatText("WelcomeDialog.LicenseInvalidForVersion.Text", updatesEnded));
		return true;
	}
}
