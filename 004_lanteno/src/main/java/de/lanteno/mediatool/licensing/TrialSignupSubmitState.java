/*
 * Submits the anonymous trial signup to the server and reacts to the answer. It must be entered
 * from AnonymousTrialSignupFormState, whose serial number data and EULA choice go into an
 * activation request posted as JSON. A successful answer is tracked, and its license key is
 * activated locally before moving to WelcomeActivatedState. An unsuccessful answer is kept in
 * lastResponse, and the machine returns to the form, which reads it through getLastResponse to
 * show the errors. Request failures lead to the no-connection or error state.
 */
package de.lanteno.mediatool.licensing;

import com.google.common.base.Preconditions;

import de.lanteno.mediatool.ServiceUrls;
import de.lanteno.media.components.http.HttpRequests;
import de.lanteno.media.components.http.RequestErrors;
import de.lanteno.states.AbstractState;
import de.lanteno.states.State;
import de.lanteno.states.StateContext;
import de.lanteno.swing.util.SwingFutures;
import de.lanteno.app.core.ActionRegistry;
import de.lanteno.app.license.LicenseService;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrialSignupSubmitState extends AbstractState<WelcomeDialog> implements NamedState {
    static final String stateName = TrialSignupSubmitState.class.getSimpleName();
    private static final Logger LOGGER = LoggerFactory.getLogger(TrialSignupSubmitState.class);
    private final ActionRegistry licenseApi;
    private final LicenseService licenseStore;
    /**
     * Set only on an unsuccessful answer; a later success does not clear it, and it is null before
     * any failure.
     */
    private LicenseKeyResponse lastResponse;


    TrialSignupSubmitState(
            ActionRegistry licenseApi,
            LicenseService licenseStore) {
        super(stateName);
        this.licenseApi = licenseApi;
        this.licenseStore = licenseStore;
    }

    @Override
    public void enter(StateContext<WelcomeDialog> context, State<WelcomeDialog> sendingState) {
        // Throws IllegalArgumentException for any other sender before the dialog is touched.
        Preconditions.checkArgument(sendingState instanceof AnonymousTrialSignupFormState, "Previous state must be AnonymousTrialSignupFormState");
        WelcomeDialog dialog = context.getDialog();
        // Buttons are disabled while the request runs; both handlers below clear the busy flag
        // before transitioning.
        dialog.disableAllButtons();

        AnonymousTrialSignupFormState signupFormState = (AnonymousTrialSignupFormState) sendingState;
        // The request carries the application id, this machine's hardware id, computer name and OS
        // info, the serial number from the form data and the EULA flag.
        LicenseActivationRequest request = dialog.createActivationRequestWithEula(
                licenseApi.getApplicationId(),
                dialog.getHardwareId(),
                dialog.getComputerName(),
                dialog.getOsInfo(),
                signupFormState.getFormData().getSerialNumber(),
                signupFormState.isEulaAccepted()
        );

        SwingFutures.onEdt(HttpRequests.post(ServiceUrls.getInstance().getTrialSignupUrl(), LicenseKeyResponse.class).sendJson(request))
                .thenAccept(response -> {
                    dialog.setBusy(false);
                    LicenseKeyResponse responseData = response.getBody();
                    if (responseData.isSuccess()) {
                        LOGGER.debug("Partner trial signup successful {}", responseData);
                        dialog.trackEvent(LicenseMessages.demoCodeActivationGroup, LicenseMessages.welcomeDialogGroup, LicenseMessages.demoCodeSignedUpMessage);
                        try {
                            // If activating the returned key fails, the error state follows even
                            // though the server signup succeeded.
                            licenseStore.activate(responseData.getLicenseKey());
                        } catch (Exception e) {
                            context.transitionTo(LicenseErrorState.stateName);
                            return;
                        }
                        context.transitionTo(WelcomeActivatedState.stateName);
                    }
                    else {
                        LOGGER.debug("Input error {}", responseData);
                        // Kept so the form state can show the server's field errors after the
                        // transition.
                        lastResponse = responseData;
                        context.transitionTo(AnonymousTrialSignupFormState.stateName);
                    }
                })
                .exceptionally(error -> {
                    RequestErrors.log(LOGGER, error);
                    dialog.setBusy(false);
                    // Errors the dialog judges recoverable go to the no-connection state; all
                    // others go to the error state.
                    if (dialog.isRecoverable(error)) {
                        context.transitionTo(NoConnectionDialog.NAME);
                    }
                    else {
                        context.transitionTo(LicenseErrorState.stateName);
                    }
                    return null;
                });
    }

    LicenseKeyResponse getLastResponse() {
        return lastResponse;
    }

    @Nonnull
    @Override
    public String getStateName() {
        // Reports the signup form's state name rather than this state's own.
        return AnonymousTrialSignupFormState.stateName;
    }
}
