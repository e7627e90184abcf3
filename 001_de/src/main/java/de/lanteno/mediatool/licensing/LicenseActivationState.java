/*
 * Sends the serial number, e-mail and EULA flag from the previous state's form as a POST to the
 * license service, along with the dialog's hardware id and machine model, and routes the state
 * machine by the reply. On success the returned key goes to the license manager and the machine
 * moves to the configured success state. Replies needing verification and replies reporting the
 * activation limit go to their own states. Any other reply is kept in response and sends the user
 * back to the registration form, which reads it through getResponse. Request failures lead to the
 * no-connection dialog or the generic error state.
 */
package de.lanteno.mediatool.licensing;

import com.google.common.base.Preconditions;

import de.lanteno.license.LicenseManager;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.media.components.http.RestClient;
import de.lanteno.media.components.http.RestRequest;
import de.lanteno.mediatool.ServiceUrls;
import de.lanteno.swing.async.AsyncTasks;
import de.lanteno.ui.DefaultState;
import de.lanteno.ui.State;
import de.lanteno.ui.StateMachine;

import java.security.SignatureException;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Activates the license with the entered registration data.
 */
class LicenseActivationState<T extends LicenseDialog<T>> extends DefaultState<T> implements LicenseKeySource, PanelProvider {

    static final String stateName = LicenseActivationState.class.getSimpleName();

    private static final Logger log = LoggerFactory.getLogger(LicenseActivationState.class);

    @Nonnull
    private final SwingApplication licenseService;

    @Nonnull
    private final LicenseManager licenseStore;

    @Nonnull
    private final String successState;

    /**
     * Last unsuccessful reply. It is set only in the input-error branch, is null until then, and
     * is not reset on later entries.
     */
    private LicenseKeyResponse response;

    /**
     * Captured on entry and handed on through getPanel, so the next state, for example
     * VerificationState, works with the same serial and e-mail.
     */
    private RegistrationFormData formData;

    LicenseActivationState(@Nonnull SwingApplication licenseService, @Nonnull LicenseManager licenseStore, @Nonnull String successState) {
        super(stateName);
        this.licenseService = licenseService;
        this.licenseStore = licenseStore;
        this.successState = successState;
    }

    @Override
    public void onEnter(StateMachine<T> stateMachine, State<T> formStateEnterState) {
        // The previous state must be a PanelProvider, such as RegistrationFormState or
        // VerificationState. Any other previous state makes checkArgument throw
        // IllegalArgumentException before anything is sent.
        Preconditions.checkArgument(formStateEnterState instanceof PanelProvider, "Previous state must have RegistrationFormData");

        LicenseDialog<T> component = stateMachine.getComponent();
        component.showDisabledButtons();
        formData = ((PanelProvider) formStateEnterState).getPanel();

        LicenseActivationRequest activationRequest = component.createActivationRequest(
                licenseService.createWindow(),
                stateMachine.getComponent().getHardwareId(),
                stateMachine.getComponent().getMachineModel(),
                formData.getKey(), formData.getEulaAccepted());

        // The e-mail is not among createActivationRequest's arguments, so it is set on the request
        // separately.
        activationRequest.setEmail(formData.getEmail());

        RestRequest<LicenseActivationRequest, LicenseKeyResponse> request = RestRequest
                .post(ServiceUrls.getInstance().licenseUrl(), LicenseKeyResponse.class)
                .build(activationRequest);

        // thenAccept handles the reply. exceptionally is chained after it, so it catches failures
        // of the request and exceptions thrown inside the reply handler.
        AsyncTasks.run(request).thenAccept(response -> {
            LicenseKeyResponse result = response.getValue();
            if (result.isSuccess()) {
                log.debug("License activation successful {}", result);
                try {
                    licenseStore.activate(result.getLicenseKey());
                } catch (SignatureException e) {
                    stateMachine.transitionTo(LicenseErrorState.simpleName);
                }
                component.trackEvent("License Activation Succeeded", "Welcome Dialog", "Kyno activated with valid serial number");
                stateMachine.transitionTo(successState);
            } else if (result.getErrorStatus() == LicenseActivationErrorStatus.ACTIVATION_REQUIRES_VERIFICATION) {
                log.debug("License requires verification {}", result);
                stateMachine.transitionTo(VerificationState.stateName);
            } else if (result.getErrorStatus() == LicenseActivationErrorStatus.ACTIVATION_LIMIT_REACHED) {
                log.debug("Activation limit reached {}", result);
                stateMachine.transitionTo(ActivationLimitReachedState.simpleName);
            } else {
                log.debug("License activation input error {}", result);
                // Kept so that RegistrationFormState.onEnter can show the server's field errors
                // when it sees this state as the previous one.
                this.response = result;
                stateMachine.transitionTo(RegistrationFormState.stateName);
            }
        }).exceptionally(throwable -> {
            RestClient.logFailure(log, throwable);

            // The dialog decides whether a failure counts as a connection problem, for example a
            // timeout, or as a generic licensing error.
            if (component.isUnexpectedError(throwable)) {
                stateMachine.transitionTo(NoConnectionDialog.TAG);
            } else {
                stateMachine.transitionTo(LicenseErrorState.simpleName);
            }

            // Returning null completes the chain normally, so the failure is not passed on.
            return null;
        });
    }

    LicenseKeyResponse getResponse() {
        return response;
    }

    @Nonnull
    @Override
    public String getLicenseKey() {
        return RegistrationFormState.stateName;
    }

    @Override
    public RegistrationFormData getPanel() {
        return formData;
    }
}
