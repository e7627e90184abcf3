/*
 * Application-modal license dialog offering a premium trial, driven by the inherited state machine
 * that starts at TryPremiumMainState. The constructor stores the services and serial number before
 * addStates because the state objects are built from these fields and would otherwise receive
 * nulls. getCurrentLicense is handed over as a supplier, so states read the license when they run
 * rather than at construction.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.mediatool.Resources;
import de.lanteno.datastore.DataStore;
import de.lanteno.license.License;
import de.lanteno.license.LicenseManager;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.async.DpiScaler;
import de.lanteno.swing.dialog.ButtonType;
import de.lanteno.swing2.SwingApplication;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class TryPremiumDialog extends LicenseDialog<TryPremiumDialog> {
	@Nonnull private final SwingApplication licenseService;
	@Nonnull private final LicenseManager licenseStore;
	@Nonnull private final String serialNumber;

	public TryPremiumDialog(@Nullable final Window owner, @Nonnull final SwingApplication licenseService, @Nonnull final LicenseManager licenseStore, @Nonnull final DataStore trialStatus, @Nonnull final String serialNumber) {
		super(licenseService, licenseStore, trialStatus, owner, Resources.getText("LicenseDialog.Title"), 140, Dialog.ModalityType.APPLICATION_MODAL, ButtonType.OK_BUTTON, ButtonType.CANCEL_BUTTON);

		this.serialNumber = serialNumber;
		this.licenseService = licenseService;
		this.licenseStore = licenseStore;

		// The minimum height goes through DpiScaler so it keeps its visual size on scaled
		// displays.
		setMinimumSize(new Dimension(LayoutConstants.spanWidthWithPadding(11), DpiScaler.scale(400)));

		addStates(this::getCurrentLicense);
	}

	private void addStates(final Supplier<License> appfactCurrentLicense) {
		final String initialStateTag = TryPremiumMainState.stateId;

		// The error, no-connection and no-trial states each receive the main state's tag, the same
		// tag the machine starts from.
		stateMachine.addState(new LicenseErrorState(initialStateTag, "Try Premium Dialog - Error", Resources.getText("Actions.Close")));
		stateMachine.addState(new TryPremiumMainState());
		stateMachine.addState(new NoConnectionDialog(initialStateTag, Resources.getText("Actions.Close"), "Try Premium Dialog - No Connection"));
		stateMachine.addState(new NoTrialAvailableState(initialStateTag,"Try Premium Dialog - No Premium Trial Available"));
		stateMachine.addState(new TrialActivatedState("Try Premium Dialog - Premium Trial Activated"));
		stateMachine.addState(new LicenseActivatedState(this.licenseService));
		stateMachine.addState(new TrialSignupState(appfactCurrentLicense, this.serialNumber, licenseService, licenseStore));
		stateMachine.addState(new OpenLinkState());

		// Set after every state is registered, including the one it names.
		stateMachine.setInitialState(initialStateTag);
	}
}
