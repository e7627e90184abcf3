/*
 * Runs one demo code activation per entry. It reads the code and EULA choice from the form state
 * it came from, posts them to the trial endpoint asynchronously, and moves the machine on when the
 * answer arrives. An accepted key is stored in the licence manager before the move to the
 * activated page. A rejected answer is kept in lastResponse so the form can show its errors when
 * it is entered again.
 */
package de.lanteno.mediatool.licensing;

import com.google.common.base.Preconditions;

import de.lanteno.license.LicenseManager;
import de.lanteno.media.components.http.RestClient;
import de.lanteno.media.components.http.RestRequest;
import de.lanteno.mediatool.ServiceUrls;
import de.lanteno.swing.async.AsyncTasks;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.ui.DefaultState;
import de.lanteno.ui.State;
import de.lanteno.ui.StateMachine;

import java.security.SignatureException;

import javax.annotation.Nonnull;

/**
 * Sends the demo code entered on DemoCodeFormState to the trial service and routes to getting
 * started, back to the form, or to an error page, like AnonymousDemoCodeActivationState does for
 * the built-in code.
 */
class DemoCodeActivationState extends DefaultState<WelcomeDialog> implements LicenseKeySource {

	static final String CLASS_NAME = DemoCodeActivationState.class.getSimpleName();

	private final SwingApplication licenseService;
	private final LicenseManager licenseStore;

	/**
	 * Set only when the server rejects the code, and read by DemoCodeFormState right after the
	 * move back to it; an older rejection stays here until the next one replaces it.
	 */
	private LicenseKeyResponse lastResponse;

	DemoCodeActivationState(SwingApplication licenseService, LicenseManager licenseStore) {
		super(CLASS_NAME);
		this.licenseService = licenseService;
		this.licenseStore = licenseStore;
	}

	@Override
	public void onEnter(StateMachine<WelcomeDialog> stateMachine, State<WelcomeDialog> fromState) {
		// The form state is the only source of the code and EULA flag, so entering from any other
		// state fails here with IllegalArgumentException before a request is built.
		Preconditions.checkArgument(fromState instanceof DemoCodeFormState, "Previous state must be DemoCodeFormState");
		WelcomeDialog dialog = stateMachine.getComponent();
		dialog.showDisabledButtons();

		DemoCodeFormState form = (DemoCodeFormState) fromState;
		LicenseActivationRequest request = dialog.createActivationRequest(licenseService.createWindow(), dialog.getHardwareId(), dialog.getMachineModel(), form.getEnteredDemoCode(), form.isEulaAccepted());

		AsyncTasks.run(RestRequest.post(ServiceUrls.getInstance().trialUrl(), LicenseKeyResponse.class).build(request))
				.thenAccept(response -> {
					dialog.setGlassPaneVisible(false);
					LicenseKeyResponse result = response.requireValue();
					if (result.isSuccess()) {
						WelcomeDialog.log.debug("Demo code activation successful {}", result);
						dialog.trackEvent(TrackingEvents.DEMO_CODE_ACTIVATION, TrackingEvents.WELCOME_DIALOG, TrackingEvents.SIGNED_UP_DEMO_CODE);
						try {
							// If the key fails its signature check, nothing is activated and the
							// user sees the licence error page instead of the activated page.
							licenseStore.activate(result.getLicenseKey());
						} catch (SignatureException e) {
							stateMachine.transitionTo(LicenseErrorState.simpleName);
							return;
						}
						stateMachine.transitionTo(WelcomeActivatedState.stateName);
					} else {
						WelcomeDialog.log.debug("Demo code input error {}", result);
						lastResponse = result;
						stateMachine.transitionTo(DemoCodeFormState.CLASS_NAME);
					}
				}).exceptionally(e -> {
					RestClient.logFailure(WelcomeDialog.log, e);
					dialog.setGlassPaneVisible(false);
					// Failures the dialog classes as unexpected lead to the no-connection page;
					// every other failure lands on the licence error page.
					if (dialog.isUnexpectedError(e)) {
						stateMachine.transitionTo(NoConnectionDialog.TAG);
					} else {
						stateMachine.transitionTo(LicenseErrorState.simpleName);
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
		return DemoCodeFormState.CLASS_NAME;
	}
}
