/*
 * Sends the serial number from a preceding form to the license server and moves the dialog to a
 * next state chosen from the reply. onEnter must follow a state that implements
 * HasSerialNumberFormData. It copies that state's form data and builds an activation request from
 * the dialog's licensee, email and license key plus the form's key. It then posts the request
 * while a busy indicator runs. The reply handler stores the reply in lastResponse and routes by
 * success, license type or error status, while request failures go to a connection or error page.
 */
package de.lanteno.mediatool.licensing;

import com.google.common.base.Preconditions;

import de.lanteno.app.desktop.Application;
import de.lanteno.media.components.rest.ErrorReporter;
import de.lanteno.media.components.rest.RestRequest;
import de.lanteno.mediatool.ServerUrls;
import de.lanteno.state.AbstractState;
import de.lanteno.state.State;
import de.lanteno.state.StateContext;
import de.lanteno.swing.util.BusyIndicator;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class LicenseActivationState<C extends LicenseDialog3<C>> extends AbstractState<C> implements HasSerialNumberFormData {

    static final String NAME = LicenseActivationState.class.getSimpleName();
    private static final Logger LOG = LoggerFactory.getLogger(LicenseActivationState.class);

    private final @Nonnull
    Application application;
    private final boolean offerTrial;
    /**
     * Last reply received, kept so that a form re-entered after a failed check can read it through
     * getLastResponse; it stays null until the first reply arrives.
     */
    private LicenseTypeResponse lastResponse;

    private DialogState formData;

    LicenseActivationState(final @Nonnull Application application, final boolean offerTrial) {
        super(NAME);
        this.application = application;
        this.offerTrial = offerTrial;
    }

    @Override
    public void onEnter(final StateContext<C> context, final State<C> previous) {
        // A null or unsuitable previous state fails here with IllegalArgumentException, before any
        // request is sent.
        Preconditions.checkArgument(previous instanceof HasSerialNumberFormData, "Previous state must be HasSerialNumberFormData");
        final LicenseDialog3<C> dialog = context.getDialog();
        dialog.clearMessage();

        formData = ((HasSerialNumberFormData) previous).getFormData();

        final LicenseActivationRequest request = dialog.createActivationRequest(application.getProductId(),
                context.getDialog().getLicensee(),
                context.getDialog().getEmail(),
                context.getDialog().getLicenseKey(),
                formData.getKey());
        BusyIndicator.track(RestRequest.post(ServerUrls.getInstance().getLicenseUrl(), LicenseTypeResponse.class)
                .withParams(request.toRequestParams())
                .execute()
        ).thenAccept(response -> {
            final LicenseTypeResponse body = response.getBody();
            lastResponse = body;
            if (body.isSuccess()) {
                LOG.debug("License type check successful {}", body);
                dialog.trackEvent("License Activation Started", "Welcome Dialog", "Entered serial number or trial code");

                final String nextState;
                // Time-limited and perpetual licenses continue to registration. Every other type
                // starts a trial, using the anonymous signup form only when the server allows
                // anonymous use. When trials are not offered, it returns to the form the user came
                // from.
                switch (body.getLicenseType()) {
                    case TIME_LIMITED:
                    case PERPETUAL:
                        nextState = RegistrationFormState.NAME;
                        break;
                    default:
                        if (offerTrial) {
                            if (body.getAllowAnonymous() == Boolean.TRUE) {
                                nextState = AnonymousTrialSignupFormState.stateName;
                            } else {
                                nextState = TrialFormState.NAME;
                            }
                        } else {
                            nextState = previous.getName();
                        }
                        break;
                }
                LOG.debug("Forwarding to  {}", body);

                dialog.clearMessage();
                context.goTo(nextState);
            } else {
                // Only verification-required and limit-reached errors get their own pages; any
                // other error status sends the user back to the previous form, which can show the
                // stored reply.
                if (body.getErrorStatus() == LicenseActivationErrorStatus.ACTIVATION_REQUIRES_VERIFICATION) {
                    LOG.debug("License requires verification {}", body);
                    context.goTo(VerificationWaitState.NAME);
                } else if (body.getErrorStatus() == LicenseActivationErrorStatus.ACTIVATION_LIMIT_REACHED) {
                    LOG.debug("Activation limit reached {}", body);
                    context.goTo(ActivationLimitReachedState.stateName);
                } else {
                    LOG.debug("Serial number input error {}", body);
                    context.goTo(previous.getName());
                }
            }
        }).exceptionally(e -> {
            ErrorReporter.report(LOG, e);
            // Connection failures get the no-connection page and everything else gets the generic
            // license error state; returning null ends the chain once the error is handled.
            if (dialog.isConnectionError(e)) {
                context.goTo(NoConnectionPage.NAME);
            } else {
                context.goTo(LicenseErrorState.stateName);
            }
            return null;
        });
    }

    LicenseTypeResponse getLastResponse() {
        return lastResponse;
    }

    @Override
    public DialogState getFormData() {
        return formData;
    }
}
