/*
 * Welcome dialog state that sends the trial signup. It must be entered from TrialSignupFormState,
 * copies that form's values into an activation request, and posts it asynchronously to the trial
 * service. A successful reply activates the returned license key. A rejected reply is stored and
 * the machine returns to the form, which shows it. A failed request leads to the
 * NoConnectionDialog target or the license error state.
 */
package de.lanteno.mediatool.licensing;

import com.google.common.base.Preconditions;

import de.lanteno.swing2.SwingApplication;
import de.lanteno.license.LicenseManager;
import de.lanteno.mediatool.ServiceUrls;
import de.lanteno.media.components.http.RestClient;
import de.lanteno.media.components.http.RestRequest;
import de.lanteno.swing.async.AsyncTasks;
import de.lanteno.ui.DefaultState;
import de.lanteno.ui.StateMachine;
import de.lanteno.ui.State;

import java.security.SignatureException;

import javax.annotation.Nonnull;

class TrialSignupSubmitState extends DefaultState<WelcomeDialog> implements LicenseKeySource {

	static final String stateName = TrialSignupSubmitState.class.getSimpleName();

	private final SwingApplication licenseService;
	private final LicenseManager licenseStore;
	private final String hardwareId;

	/**
	 * Set only when the server rejects the input, and read by TrialSignupFormState.onEnter through
	 * getLastResponse.
	 */
	private LicenseKeyResponse lastResponse;

	TrialSignupSubmitState(SwingApplication licenseService, LicenseManager licenseStore, String hardwareId) {
		super(stateName);
		this.licenseService = licenseService;
		this.licenseStore = licenseStore;
		this.hardwareId = hardwareId;
	}

	@Override
	public void onEnter(StateMachine<WelcomeDialog> stateMachine, State<WelcomeDialog> fromState) {
		// Throws IllegalArgumentException for any other previous state, since the request is
		// filled from that form's getters.
		Preconditions.checkArgument(fromState instanceof TrialSignupFormState, "Previous state must be TrialSignupFormState");
		WelcomeDialog dialog = stateMachine.getComponent();
		// Shown while the request runs; each outcome branch below hides it again.
		dialog.setGlassPaneVisible(true);
		TrialSignupFormState trialSignupFormState = (TrialSignupFormState)fromState;

		// Built by the dialog from a new application window, both hardware ids, the machine model
		// and the EULA choice. It is then completed with the form's trimmed name and email, the
		// company size and the newsletter flag.
		LicenseActivationRequest requestModel = dialog.createActivationRequest(licenseService.createWindow(), stateMachine.getComponent().getHardwareId(), stateMachine.getComponent().getMachineModel(), hardwareId, trialSignupFormState.isEulaAccepted());
		requestModel.setEmail(trialSignupFormState.getEnteredEmail());
		requestModel.setName(trialSignupFormState.getEnteredName());
		requestModel.setCompanySize(trialSignupFormState.getSelectedCompanySize());
		requestModel.setSubscribeNewsletter(trialSignupFormState.isSubscribeNewsletter());

		AsyncTasks.run(
				RestRequest
						.post(ServiceUrls.getInstance().trialUrl(), LicenseKeyResponse.class)
						.build(requestModel))
				.thenAccept(result -> {
					dialog.setGlassPaneVisible(false);

					LicenseKeyResponse licenseActivation = result.getValue();
					if (licenseActivation.isSuccess()) {
						WelcomeDialog.log.debug("Trial signup successful {}", licenseActivation);
						dialog.trackEvent("Trial Signup", "Welcome Dialog", "Signed up for Kyno trial");
						try {
							licenseStore.activate(licenseActivation.getLicenseKey());
						} catch (SignatureException e) {
							stateMachine.transitionTo(LicenseErrorState.simpleName);
						}
						stateMachine.transitionTo(WelcomeActivatedState.stateName);
					} else {
						WelcomeDialog.log.debug("Input error {}", licenseActivation);
						// Stored before the transition, so the form's onEnter can read it.
						lastResponse = licenseActivation;
						stateMachine.transitionTo(TrialSignupFormState.stateName);
					}
				})
				.exceptionally(t -> {
					RestClient.logFailure(WelcomeDialog.log, t);
					dialog.setGlassPaneVisible(false);

					if (dialog.isUnexpectedError(t)) {
						stateMachine.transitionTo(NoConnectionDialog.TAG);
					} else {
						stateMachine.transitionTo(LicenseErrorState.simpleName);
					}

					// Returns null to complete the exceptionally stage once the transition has
					// been triggered.
					return null;
				});
	}

	LicenseKeyResponse getLastResponse() {
		return lastResponse;
	}

	@Nonnull
	@Override
	public String getLicenseKey() {
		return TrialSignupFormState.stateName;
	}
}
