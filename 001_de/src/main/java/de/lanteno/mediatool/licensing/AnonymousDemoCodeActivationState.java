/*
 * Sends the anonymous demo-code trial signup after the signup form and routes the dialog by the
 * server's reply. On entry it disables the buttons, takes the EULA choice from the preceding
 * AnonymousDemoCodeSignupState and posts an activation request with hardware id, machine model and
 * serial number to the trial URL in the background. A successful reply is activated in the license
 * store and leads to WelcomeActivatedState. A rejected reply is kept in lastResponse and sends the
 * machine back to the signup state, which reads it through getLastResponse to show its errors.
 */
package de.lanteno.mediatool.licensing;

import com.google.common.base.Preconditions;

import de.lanteno.license.LicenseManager;
import de.lanteno.media.components.http.RestClient;
import de.lanteno.media.components.http.RestRequest;
import de.lanteno.mediatool.ServiceUrls;
import de.lanteno.ui.DefaultState;
import de.lanteno.ui.State;
import de.lanteno.ui.StateMachine;
import de.lanteno.swing.async.AsyncTasks;
import de.lanteno.swing2.SwingApplication;

import java.security.SignatureException;

import javax.annotation.Nonnull;

class AnonymousDemoCodeActivationState extends DefaultState<WelcomeDialog> implements LicenseKeySource {

	static final String stateId = AnonymousDemoCodeActivationState.class.getSimpleName();
	private final SwingApplication licenseService;
	private final LicenseManager licenseStore;
	private final String serialNumber;

	/**
	 * Set only when the server rejects the request, so it stays null until the first rejection and
	 * then holds the most recent one.
	 */
	private LicenseKeyResponse lastResponse;

	AnonymousDemoCodeActivationState(final SwingApplication licenseService, final LicenseManager licenseStore, final String serialNumber) {
		super(stateId);
		this.licenseService = licenseService;
		this.licenseStore = licenseStore;
		this.serialNumber = serialNumber;
	}

	@Override
	public void onEnter(final StateMachine<WelcomeDialog> splashDialog, final State<WelcomeDialog> previousState) {
		// The cast below and the EULA flag need the signup state as predecessor; any other
		// previous state makes Guava throw IllegalArgumentException before any request is sent.
		Preconditions.checkArgument(previousState instanceof AnonymousDemoCodeSignupState, "Previous state must be AnonymousTrialSignupFormState");
		WelcomeDialog dialog = splashDialog.getComponent();
		dialog.showDisabledButtons();

		final AnonymousDemoCodeSignupState signupState = (AnonymousDemoCodeSignupState) previousState;

		LicenseActivationRequest request = dialog.createActivationRequest(licenseService.createWindow(), splashDialog.getComponent().getHardwareId(), splashDialog.getComponent().getMachineModel(), serialNumber, signupState.isEulaAccepted());

		AsyncTasks
				.run(RestRequest.post(ServiceUrls.getInstance().trialUrl(), LicenseKeyResponse.class).build(request))
				.thenAccept(response -> {
					// The glass pane is hidden before the reply is examined, and the failure
					// branch below hides it too, so neither outcome leaves the dialog covered.
					dialog.setGlassPaneVisible(false);
					LicenseKeyResponse licenseResponse = response.requireValue();
					if (licenseResponse.isSuccess()) {
						WelcomeDialog.log.debug("Trial signup successful {}", licenseResponse);
						dialog.trackEvent("Anonymous Demo Code Activation", "Welcome Dialog", "Signed up for anonymous Kyno trial with burned in demo code");

						// Activate license
						try {
							licenseStore.activate(licenseResponse.getLicenseKey());
						} catch (SignatureException e) {
							splashDialog.transitionTo(LicenseErrorState.simpleName);
							return;
						}

						splashDialog.transitionTo(WelcomeActivatedState.stateName);
					} else {
						WelcomeDialog.log.debug("Input error {}", licenseResponse);
						this.lastResponse = licenseResponse;
						splashDialog.transitionTo(AnonymousDemoCodeSignupState.stateId);
					}
				}).exceptionally(e -> {
					RestClient.logFailure(WelcomeDialog.log, e);
					dialog.setGlassPaneVisible(false);
					// Failures the dialog counts as unexpected go to the no-connection state, and
					// all others go to the error state; returning null completes the chain.
					if (dialog.isUnexpectedError(e)) {
						splashDialog.transitionTo(NoConnectionDialog.TAG);
					} else {
						splashDialog.transitionTo(LicenseErrorState.simpleName);
					}
					return null;
				});
	}

	LicenseKeyResponse getLastResponse() {
		return lastResponse;
	}

	@Nonnull
	@Override
	public String getLicenseKey() {
		return AnonymousDemoCodeSignupState.stateId;
	}
}
