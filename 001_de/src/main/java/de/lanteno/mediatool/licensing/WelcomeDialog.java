/*
 * Application-modal welcome dialog for a license that is not usable or is an active trial. The
 * constructor resolves the license state once, refuses to build when that state is not
 * displayable, and registers the pages of the license flow on the inherited state machine, picking
 * the first page from that state. requestRetrialSignup is shared with the anonymous signup state:
 * it asks the trial service for a new trial in the background and, on success, activates the key
 * and moves to the trial-active page. shouldShowWelcome lets callers run the same displayability
 * check before constructing the dialog.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.base.Version;
import de.lanteno.datastore.DataStore;
import de.lanteno.license.License;
import de.lanteno.license.LicenseManager;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.LicenseType;
import de.lanteno.mediatool.ServiceUrls;
import de.lanteno.media.components.http.RestClient;
import de.lanteno.media.components.http.RestRequest;
import de.lanteno.ui.StateMachine;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.async.AsyncTasks;
import de.lanteno.swing.async.DpiScaler;
import de.lanteno.swing.dialog.ButtonType;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.mediatool.util.WindowIcons;

import java.awt.Dialog;
import java.awt.Dimension;
import java.security.SignatureException;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WelcomeDialog extends LicenseDialog<WelcomeDialog> {
	static final Logger log = LoggerFactory.getLogger(WelcomeDialog.class);
	@Nonnull private final SwingApplication licenseService;
	@Nonnull private final LicenseManager licenseStore;
	@Nonnull private final DataStore trialStatus;
	@Nonnull private final String serialNumber;
	/**
	 * Chooses between the anonymous demo-code signup and the regular trial signup form, both for
	 * the default first page and for the main page's signup target.
	 */
	private final boolean showDemoCodeOption;

	public WelcomeDialog(@Nonnull final SwingApplication licenseService, @Nonnull final LicenseManager licenseStore, @Nonnull final DataStore trialStatus, @Nonnull final String serialNumber, boolean showDemoCodeOption) {
		super(licenseService, licenseStore, trialStatus, null, Resources.getText("WelcomeDialog.Title"), 260, Dialog.ModalityType.APPLICATION_MODAL, ButtonType.OK_BUTTON, ButtonType.CANCEL_BUTTON);
		// Fields are assigned before addStates, which passes them into the state constructors.
		this.serialNumber = serialNumber;
		this.showDemoCodeOption = showDemoCodeOption;
		this.licenseService = licenseService;
		this.licenseStore = licenseStore;
		this.trialStatus = trialStatus;

		WindowIcons.applyIcons(this);

		setMinimumSize(new Dimension(LayoutConstants.spanWidthWithPadding(11), DpiScaler.scale(400)));

		final License currentLicense = getCurrentLicense();
		final LicenseState licenseState = resolveLicenseState(currentLicense);
		// Building the dialog for a license that should not be shown throws, so callers can check
		// shouldShowWelcome first to avoid the exception.
		if (!isDisplayable(licenseState)) {
			throw new IllegalStateException("Shouldn't be displayed");
		}

		// The method reference lets pages read the license when they run, while licenseState stays
		// the snapshot resolved just above.
		addStates(this::getCurrentLicense, licenseState);
	}

	public static boolean shouldShowWelcome(final License currentLicense) {
		return isDisplayable(resolveLicenseState(currentLicense));
	}

	/**
	 * True for any unusable state and for an active trial, which is usable but still shown; every
	 * other usable state hides the dialog.
	 */
	private static boolean isDisplayable(final LicenseState m) {
		return !m.isUsable() || m == LicenseState.TRIAL_ACTIVE;
	}

	/**
	 * VERSION supplies the appVersion query parameter through toFullString, and
	 * switchToErrorOnUnexpectedError decides whether a failed call may move the machine.
	 */
	static void requestRetrialSignup(final StateMachine<WelcomeDialog> rootStateMachine, final String hardwareId, final String hardwareModel, final Version VERSION, final String serialNumber, final LicenseManager licenseStore, boolean switchToErrorOnUnexpectedError) {
		// Sends a GET to the trial URL with app version, hardware id, hardware model and serial
		// number as query parameters; the callbacks run when the response arrives.
		AsyncTasks.run(RestRequest
													 .get(ServiceUrls.getInstance().trialUrl(),
																LicenseKeyResponse.class)
													 .addParam("appVersion", VERSION.toFullString())
													 .addParam("hardwareId", hardwareId)
													 .addParam("hardwareModel", hardwareModel)
													 .addParam("serialNumber", serialNumber)
													 .build())
									.thenAccept(response -> {
										LicenseKeyResponse licenseResponse = response.requireValue();
										if (licenseResponse.isSuccess()) {
											log.debug("Re-trial signup successful {}", licenseResponse);
											WelcomeDialog component = rootStateMachine.getComponent();
											component.trackEvent("Re-Trial Activated", "Welcome Dialog", "Automatically signed up for a new Kyno trial");

											try {
												// A key that fails signature checking is only
												// logged, and the move to the trial-active page
												// still follows.
												licenseStore.activate(licenseResponse.getLicenseKey());
											} catch (SignatureException e) {
												log.debug("Importing re-trial failed", e);
											}
											rootStateMachine.transitionTo(TrialActiveState.stateName);
										} else {
											// A refused re-trial only logs, so whatever page is
											// showing stays.
											log.debug("Re-trial not available {}", licenseResponse);
										}
									}).exceptionally(e -> {
										RestClient.logFailure(WelcomeDialog.log, e);
										// Without the flag, or for a failure the dialog does not
										// count as unexpected, the error is only logged and the
										// page stays.
										if (switchToErrorOnUnexpectedError) {
											WelcomeDialog component = rootStateMachine.getComponent();
											if (component.isUnexpectedError(e)) {
												rootStateMachine.transitionTo(NoConnectionDialog.TAG);
											}
										}
										return null;
									});
	}

	private void addStates(final Supplier<License> currentLicenseGetter, final LicenseState e) {
		final String initialStateTag;
		// Maps the resolved license state to the first page, for example TRIAL_EXPIRED to
		// TrialExpiredState and HARDWARE_ID_MISMATCH to HardwareIdMismatchDialog. States without a
		// case fall to the default branch, which starts at the anonymous signup page when
		// showDemoCodeOption is set and at WelcomeMainState otherwise.
		switch (e) {
			case TRIAL_ACTIVE:
				initialStateTag = TrialActiveState.stateName;
				break;
			case TRIAL_EXPIRED:
				initialStateTag = TrialExpiredState.stateName;
				break;
			case TRIAL_HARDWARE_ID_MISMATCH:
				initialStateTag = TrialHardwareIdMismatchState.stateName;
				break;
			case LICENSE_EXPIRED:
				// Beta licenses start on the welcome page instead of the expired-license page.
				final License currentLicense = currentLicenseGetter.get();
				if (currentLicense.hasFlag(LicenseType.BETA)) {
					initialStateTag = WelcomeMainState.STATE_NAME;
				} else {
					initialStateTag = LicenseExpiredDialog.NAME;
				}
				break;
			case LICENSE_INVALID_FOR_VERSION:
				initialStateTag = LicenseInvalidVersionDialog.NAME;
				break;
			case HARDWARE_ID_MISMATCH:
				initialStateTag = HardwareIdMismatchDialog.stateName;
				break;
			case BETA_NOT_ACCEPTED:
				initialStateTag = WelcomeMainState.STATE_NAME;
				break;
			default: {
				if (showDemoCodeOption) {
					initialStateTag = AnonymousDemoCodeSignupState.stateId;
				} else {
					initialStateTag = WelcomeMainState.STATE_NAME;
				}
			}
		}

		// Every page below is registered whatever the first page is, and the pages that take
		// initialStateTag all receive the tag chosen above.
		stateMachine.addState(new ActivationLimitReachedState(initialStateTag, "Welcome Dialog - Activation Limit Reached"));
		stateMachine.addState(new DemoCodeFormState(currentLicenseGetter, trialStatus, initialStateTag));
		stateMachine.addState(new DemoCodeActivationState(licenseService, licenseStore));
		stateMachine.addState(new LicenseErrorState(initialStateTag, "Welcome Dialog - Error", Resources.getText("WelcomeDialog.Buttons.Quit")));
		stateMachine.addState(new WelcomeActivatedState());
		stateMachine.addState(new HardwareIdMismatchDialog(currentLicenseGetter, trialStatus));
		// After a legacy license is entered, this page continues to WelcomeActivatedState.
		stateMachine.addState(new LegacyLicensePage(licenseStore, trialStatus, currentLicenseGetter, initialStateTag, WelcomeActivatedState.stateName, "Welcome Dialog - Legacy License Input"));
		stateMachine.addState(new LicenseExpiredDialog(currentLicenseGetter, trialStatus));
		stateMachine.addState(new LicenseInvalidVersionDialog(currentLicenseGetter, trialStatus));
		stateMachine.addState(new WelcomeReactivatedDialog("Welcome Dialog - License Activated"));
		stateMachine.addState(new ReactivationDialog<>(currentLicenseGetter, licenseService, licenseStore, WelcomeReactivatedDialog.simpleName));
		stateMachine.addState(new SerialNumberSubmitState<>(licenseService, true));
		// The main page's signup target follows showDemoCodeOption, matching the default first
		// page chosen above.
		stateMachine.addState(new WelcomeMainState(currentLicenseGetter, trialStatus, licenseService, licenseStore, serialNumber,
				showDemoCodeOption ? AnonymousDemoCodeSignupState.stateId : TrialSignupFormState.stateName));
		stateMachine.addState(new NoConnectionDialog(initialStateTag, Resources.getText("WelcomeDialog.Buttons.Quit"), "Welcome Dialog - No Connection"));
		stateMachine.addState(new LicenseActivatedState(licenseService));
		stateMachine.addState(new RegistrationFormState(currentLicenseGetter, trialStatus, initialStateTag, "Welcome Dialog - License Registration"));
		stateMachine.addState(new LicenseActivationState(licenseService, licenseStore, WelcomeActivatedState.stateName));
		stateMachine.addState(new VerificationState("Welcome Dialog - Customer Verification"));
		stateMachine.addState(new TrialActiveState(currentLicenseGetter));
		stateMachine.addState(new TrialExpiredState(licenseService, licenseStore, serialNumber));
		stateMachine.addState(new TrialHardwareIdMismatchState());
		stateMachine.addState(new TrialSignupFormState(currentLicenseGetter, trialStatus, initialStateTag));
		stateMachine.addState(new TrialSignupSubmitState(licenseService, licenseStore, serialNumber));
		stateMachine.addState(new OpenLinkState());

		// These two states exist in the machine only with the demo-code option; with it off,
		// neither the default first page nor the main page's signup target names them.
		if (showDemoCodeOption) {
			stateMachine.addState(new AnonymousDemoCodeSignupState(currentLicenseGetter, trialStatus, licenseService, licenseStore, serialNumber));
			stateMachine.addState(new AnonymousDemoCodeActivationState(licenseService, licenseStore, serialNumber));
		}

		// Set after all registrations, so the tag chosen above always names a registered state.
		stateMachine.setInitialState(initialStateTag);
	}
}
