/*
 * Application-modal license dialog that registers the license-related states in its state machine
 * and picks the starting state. The current license reaches the states as a supplier bound to
 * getCurrentLicense, so each state reads it when it needs it. Trials start at the registration
 * form and other licenses at LicenseDialog3. That same id is the fallback target of the error,
 * no-connection and activation-limit states. The premium-trial states are added only when
 * hasEditions is true.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.swing2.SwingApplication;
import de.lanteno.datastore.DataStore;
import de.lanteno.license.License;
import de.lanteno.license.LicenseManager;
import de.lanteno.mediatool.LicenseType;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.async.DpiScaler;
import de.lanteno.swing.dialog.ButtonType;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseDialog2 extends LicenseDialog<LicenseDialog2>
{
	/**
	 * Shared logger, also written to by DeactivateLicenseStep.
	 */
	static final Logger LOG3 = LoggerFactory.getLogger(LicenseDialog2.class);

	@Nonnull
	private final SwingApplication licenseServer;
	@Nonnull
	private final LicenseManager licenseStore;
	@Nonnull
	private final DataStore settings;
	@Nonnull
	private final String sourceName;

	public LicenseDialog2(@Nullable final Window parent, @Nonnull SwingApplication licenseServer,
			@Nonnull LicenseManager licenseStore, @Nonnull DataStore settings, @Nonnull String source)
	{
		super(licenseServer, licenseStore, settings, parent, Resources.getText("LicenseDialog.Title"),
				260, Dialog.ModalityType.APPLICATION_MODAL, ButtonType.OK_BUTTON, ButtonType.CANCEL_BUTTON);

		this.sourceName = source;
		this.licenseServer = licenseServer;
		this.licenseStore = licenseStore;
		this.settings = settings;
		// Minimum width is eleven layout spans with padding; minimum height is 400 scaled for
		// screen DPI.
		setMinimumSize(new Dimension(LayoutConstants.spanWidthWithPadding(11), DpiScaler.scale(400)));
		// Called only after the fields are assigned, because addPages hands licenseStore,
		// settings, sourceName and licenseServer to the states.
		addPages(this::getCurrentLicense);
	}

	private void addPages(Supplier<License> license)
	{
		// The supplier is read immediately, so a license must exist at construction; a null result
		// throws here.
		boolean isTrial = license.get().hasFlag(LicenseType.TRIAL);
		// trials start with the registration form
		String transitionId = isTrial ? RegistrationFormState.stateName : LicenseDialog3.TAG;
		stateMachine.addState(new ActivationLimitReachedState(transitionId, "License Dialog - Activation Limit Reached"));
		stateMachine.addState(new DeactivateLicenseStep(license, licenseStore));
		stateMachine.addState(new LicenseErrorState(transitionId,
				"License Dialog - Error", Resources.getText("Actions.Close")));
		// Legacy page: OK leads to LicenseActivatedStep, and its secondary button leads to the
		// entry state.
		stateMachine.addState(new LegacyLicensePage(licenseStore, settings, license,
				transitionId, LicenseActivatedStep.NAME, "License Dialog - Legacy License Input"));
		stateMachine.addState(new LicenseActivatedStep<>());
		stateMachine.addState(new LicenseDeactivatedStep());
		stateMachine.addState(new LicenseDialog3(license));
		stateMachine.addState(
				new NoConnectionDialog(transitionId, Resources.getText("Actions.Close"), "License Dialog - No Connection"));
		if (hasEditions())
		{
			stateMachine.addState(new NoTrialAvailableState(transitionId, "License Dialog - No Premium Trial Available"));
			stateMachine.addState(new TrialActivatedState("License Dialog - Premium Trial Activated"));
			stateMachine.addState(new de.lanteno.mediatool.licensing.TrialSignupState(license, sourceName,
					licenseServer, licenseStore)
			);
		}
		stateMachine.addState(new LicenseActivatedState(licenseServer));
		stateMachine.addState(new ReactivationDialog<>(license, licenseServer, licenseStore, LicenseActivatedStep.NAME));
		// The registration form gets a null transition when it is itself the entry state for a
		// trial, and the entry state otherwise.
		stateMachine.addState(new RegistrationFormState(license, settings, isTrial ? null : transitionId, "License Dialog - License Registration"));
		stateMachine.addState(new LicenseActivationState(licenseServer, licenseStore, LicenseActivatedStep.NAME));
		stateMachine.addState(new VerificationState("License Dialog - Customer Verification"));
		stateMachine.addState(new OpenLinkState());
		// The initial state is set last, after every state it may name has been registered.
		stateMachine.setInitialState(transitionId);
	}

}
