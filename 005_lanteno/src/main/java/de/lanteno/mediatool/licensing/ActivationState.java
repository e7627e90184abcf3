/*
 * Sends a license activation request built from the previous state's registration data and moves
 * the dialog flow according to the server's answer. onEnter copies that data, posts the request,
 * and in its callbacks either installs the returned key and goes to the configured success state,
 * or sends the user to verification, the activation-limit page, back to the registration form, or
 * to a no-connection or error page. The registration form reads a rejected response through
 * getLicenseKeyResponse. The verification state reads the copied registration data through
 * getTrialRequest.
 */
package de.lanteno.mediatool.licensing;

import com.google.common.base.Preconditions;

import de.lanteno.app.desktop.Application;
import de.lanteno.app.license.LicenseService;
import de.lanteno.core.AbstractFlowState;
import de.lanteno.core.DialogFlow;
import de.lanteno.core.FlowState;
import de.lanteno.media.components.rest.RestClient;
import de.lanteno.media.components.rest.RestRequest;
import de.lanteno.mediatool.ServerUrls;
import de.lanteno.swing.util.SwingFutures;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ActivationState<C extends LicenseDialog3<C>> extends AbstractFlowState<C> implements NamedState, HasTrialFormData {
    static final String NAME = ActivationState.class.getSimpleName();
    private static final Logger logger = LoggerFactory.getLogger(ActivationState.class);

    @Nonnull
    private final Application store;
    @Nonnull
    private final LicenseService licenseManager;
    @Nonnull
    private final String successState;

    /**
     * Latest response the server rejected as an input error; only that branch of onEnter sets it,
     * and it stays null until then.
     */
    private LicenseKeyResponse lastResponse;
    /**
     * Copied from the previous state on each entry; null before the first onEnter, so the getters
     * below return null until then.
     */
    private RegistrationFormData registrationData;

    ActivationState(@Nonnull Application store, @Nonnull LicenseService licenseManager,
                    @Nonnull String successState) {
        super(NAME);

        this.store = store;
        this.licenseManager = licenseManager;
        this.successState = successState;
    }

    @Override
    public void onEnter(DialogFlow<C> kynoDialog, FlowState<C> previousState) {
        // Entry only works from a state that can supply registration data; any other predecessor
        // throws IllegalArgumentException before a request is built or sent.
        Preconditions.checkArgument(previousState instanceof HasTrialFormData,
                "Previous state must have RegistrationFormData");

        LicenseDialog3<C> dialog = kynoDialog.getDialog();
        dialog.startProgress();

        this.registrationData = ((HasTrialFormData) previousState).getTrialRequest();

        LicenseActivationRequest activationRequest = dialog.createActivationRequest(
                store.getVersion(),
                kynoDialog.getDialog().getHardwareId(),
                kynoDialog.getDialog().getHardwareModel(),
                kynoDialog.getDialog().getHostname(),
                registrationData.getKey(),
                registrationData.getEulaAccepted());

        activationRequest.setEmail(registrationData.getEmail());

        SwingFutures.onEdt(RestRequest.post(ServerUrls.getInstance().getLicenseUrl(),
                LicenseKeyResponse.class)
                .send(activationRequest)).thenAccept((response) -> {
            LicenseKeyResponse activationResponse = response.getBody();

                        // Exactly one of these four branches runs for each response. Only the
                        // input-error branch stores the response, so the registration form can
                        // turn the server's answer into field errors.
                        if (activationResponse.isSuccess()) {
                            logger.debug("License activation successful {}", activationResponse);
                            try {
                                licenseManager.install(activationResponse.getLicenseKey());
                            } catch (Exception e) {
                                kynoDialog.goTo(LicenseErrorState.stateName);
                            }

                            dialog.trackEvent("License Activation Succeeded", "Welcome Dialog",
                                    "Kyno activated with valid serial number");
                            kynoDialog.goTo(successState);
                        } else if (activationResponse.getErrorStatus() == LicenseActivationErrorStatus.ACTIVATION_REQUIRES_VERIFICATION) {
                            logger.debug("License requires verification {}", activationResponse);

                            kynoDialog.goTo(VerificationWaitState.NAME);
                        } else if (activationResponse.getErrorStatus() == LicenseActivationErrorStatus.ACTIVATION_LIMIT_REACHED) {
                            logger.debug("Activation limit reached {}", activationResponse);

                            kynoDialog.goTo(ActivationLimitReachedState.stateName);
                        } else {
                            logger.debug("License activation input error {}", activationResponse);
                            // Stored before the transition, because RegistrationFormState.onEnter
                            // reads it through getLicenseKeyResponse as soon as it is entered from
                            // here.
                            lastResponse = activationResponse;
                            kynoDialog.goTo(RegistrationFormState.NAME);
                        }
                    }
            ).exceptionally(e -> {
                RestClient.logFailure(logger, e);

                // Failures the dialog classifies as connection problems lead to the no-connection
                // page; all others lead to the generic license error state.
                if (dialog.isConnectionProblem(e)) {
                    kynoDialog.goTo(NoConnectionPage.NAME);
                } else {
                    kynoDialog.goTo(LicenseErrorState.stateName);
                }

                // The recovery stage has to return a value of the response type; null is fine
                // because nothing reads the result of this chain.
                return null;
            });
    }

    LicenseKeyResponse getLicenseKeyResponse() {
        return lastResponse;
    }

    @Override
    @Nonnull
    public String getReturnState() {
        // Going back from here leads to the registration form, which is also where input errors
        // are shown.
        return RegistrationFormState.NAME;
    }

    @Override
    public RegistrationFormData getTrialRequest() {
        return registrationData;
    }

    @Override
    public DialogState getFormData() {
        // Same object as getTrialRequest, typed as its DialogState base so that states needing
        // only the serial key can read it.
        return registrationData;
    }
}
