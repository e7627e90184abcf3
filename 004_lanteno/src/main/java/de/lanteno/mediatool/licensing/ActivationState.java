/*
 * Submits a license activation request built from the previous form state and moves the dialog to
 * a next state chosen from the server's answer. enter reads the LabeledToggle of the previous
 * SerialNumberFormState and posts the request asynchronously through JsonRequest and
 * FutureTracker. The callbacks pick the target state. An input-error response is kept in
 * lastResponse so that RegistrationFormState can show its validation errors when it is entered
 * from here. The form state passes on unchanged through getFormState to the state that follows.
 */
package de.lanteno.mediatool.licensing;

import com.google.common.base.Preconditions;

import de.lanteno.app.actions.ActionRegistry;
import de.lanteno.app.license.LicenseService;
import de.lanteno.media.components.http.ApiClient;
import de.lanteno.media.components.http.JsonRequest;
import de.lanteno.mediatool.ServiceUrls;
import de.lanteno.state.NamedState;
import de.lanteno.state.State;
import de.lanteno.state.StateContext;
import de.lanteno.swing.util.FutureTracker;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends activation information
 */
class ActivationState<C extends LicenseDialog<C>> extends NamedState<C> implements StateNameProvider, SerialNumberFormState {

    static final String STATE_NAME = ActivationState.class.getSimpleName();
    private static final Logger log = LoggerFactory.getLogger(ActivationState.class);
    @Nonnull
    private final ActionRegistry request;
    @Nonnull
    private final LicenseService activationEmail;
    @Nonnull
    private final String serialNumber;
    /**
     * Set only on the input-error branch; other outcomes leave the earlier value, or null, in
     * place.
     */
    private LicenseKeyResponse lastResponse;
    private LabeledToggle formData;

    ActivationState(@Nonnull ActionRegistry request, @Nonnull LicenseService activationEmail,
                    @Nonnull final String serialNumber) {
        super(STATE_NAME);
        this.request = request;

        this.activationEmail = activationEmail;
        this.serialNumber = serialNumber;
    }

    @Override
    public void enter(StateContext<C> context, State<C> fromState) {
        // The cast below needs a previous state that carries form data; any other state fails here
        // with IllegalArgumentException before the dialog is touched.
        Preconditions.checkArgument(fromState instanceof SerialNumberFormState,
                "Previous state must have RegistrationFormData");
        final C dialog = context.getDialog();
        // Keeps the user from triggering another transition while the request runs.
        dialog.disableAllButtons();

        formData = ((SerialNumberFormState) fromState).getFormState();

        final LicenseActivationRequest ar = dialog.createActivationRequestWithEula(
                request.defaultProductType(),
                context.getDialog().getHardwareId(), context.getDialog().getHardwareModel(),
                context.getDialog().getHostname(), formData.getSerialNumber(),
                formData.getEnabled());
        // The request's email is taken from the form state's getTitle value.
        ar.setEmail(formData.getTitle());

        // send activation request
        FutureTracker.track(JsonRequest.post(ServiceUrls.getInstance().getLicenseUrl(), LicenseKeyResponse.class).send(ar))
                .thenAccept(result -> {
                    final LicenseKeyResponse response = result.getBody();
                    // Success saves the key and moves on. ACTIVATION_REQUIRES_VERIFICATION goes to
                    // VerificationState, which polls and comes back here once the customer is
                    // verified. ACTIVATION_LIMIT_REACHED has its own state. Any other status
                    // counts as an input error.
                    if (response.isSuccess()) {
                        log.debug("License activation successful {}", response);

                        try {
                            activationEmail.saveLicense(response.getLicenseKey());
                        } catch (Exception e) {
                            context.goTo(LicenseErrorState.stateName);
                        }
                        dialog.trackEvent("License Activation Succeeded",
                                "Welcome Dialog", "Kyno activated with valid serial number");
                        context.goTo(serialNumber);
                    } else if (response.getErrorStatus() == LicenseActivationErrorStatus.ACTIVATION_REQUIRES_VERIFICATION) {
                        log.debug("License requires verification {}", response);
                        context.goTo(VerificationState.STATE_NAME);
                    } else if (response.getErrorStatus() == LicenseActivationErrorStatus.ACTIVATION_LIMIT_REACHED) {
                        log.debug("Activation limit reached {}", response);
                        context.goTo(ActivationLimitReachedState.stateName);
                    } else {
                        log.debug("License activation input error {}", response);
                        // RegistrationFormState.enter reads this and passes it to
                        // showValidationErrors when this is the previous state.
                        lastResponse = response;
                        // show form again with error messages
                        context.goTo(RegistrationFormState.STATE_NAME);
                    }
                })
                .exceptionally(t -> {
                    ApiClient.logError(log, t);
                    // Failures that the dialog deems recoverable lead to the no-connection screen;
                    // all others go to the license error state.
                    if (dialog.isRecoverable(t)) {
                        context.goTo(NoConnectionDialog.NAME);
                    } else {
                        context.goTo(LicenseErrorState.stateName);
                    }
                    // Returning null ends the chain with a null value, so the failure is not
                    // rethrown to later stages.
                    return null;
                });
    }

    LicenseKeyResponse getLastResponse() {
        return lastResponse;
    }

    @Nonnull
    @Override
    public String getStateName() {
        return RegistrationFormState.STATE_NAME;
    }

    @Override
    public LabeledToggle getFormState() {
        return formData;
    }

    /**
     * One object serves as both form state and form data; this compiles because LabeledToggle is a
     * SerialNumberData.
     */
    @Override
    public SerialNumberData getFormData() {
        return formData;
    }
}
