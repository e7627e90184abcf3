/*
 * Polls the verification endpoint for the serial number from the previous form state until the
 * server reports the customer as verified, then moves to ActivationState. enter resets the attempt
 * counter and starts polling in the background. Each unverified answer schedules the next request
 * on the event thread. The NEXT transition loops back to this state, so pressing that button runs
 * validateInput as a manual retry with a busy indicator. At most one request is held in
 * pendingRequest; each new request or retry cancels the previous one first.
 */
package de.lanteno.mediatool.licensing;

import static de.lanteno.mediatool.Resources.format;
import static de.lanteno.mediatool.Resources.getString;

import com.google.common.base.Preconditions;

import de.lanteno.media.components.http.ApiClient;
import de.lanteno.media.components.http.HttpClientFactory;
import de.lanteno.media.components.http.HttpResponse;
import de.lanteno.media.components.http.JsonRequest;
import de.lanteno.mediatool.TransitionKeys;
import de.lanteno.mediatool.ServiceUrls;
import de.lanteno.mediatool.util.LinkComponents;
import de.lanteno.state.NamedState;
import de.lanteno.state.State;
import de.lanteno.state.StateContext;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.IconSize;
import de.lanteno.swing.Icons;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.LookAndFeelGuard;
import de.lanteno.swing.util.BackgroundTasks;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import javax.annotation.Nonnull;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shown when the server returns a {@link LicenseActivationErrorStatus#ACTIVATION_REQUIRES_VERIFICATION}
 * response and polls for customer verification of serial number.
 */
class VerificationState<C extends LicenseDialog<C>> extends NamedState<C>
        implements StateNameProvider, SerialNumberFormState {

    static final String STATE_NAME = VerificationState.class.getSimpleName();
    private static final Logger log = LoggerFactory.getLogger(VerificationState.class);

    private final ApiClient verificationClient;
    private LabeledToggle formData;
    /**
     * The single outstanding poll, or null; each requestVerification call replaces it.
     */
    private CompletableFuture<HttpResponse<CustomerVerificationResponse>> pendingRequest;

    /**
     * Counts automatic polls since the last enter; manual retries do not add to it.
     */
    private int attemptCount = 0;

    VerificationState(@Nonnull String name) {
        super(STATE_NAME, name);

        addTransition(TransitionKeys.NEXT, STATE_NAME);
        // The secondary button returns to the registration form.
        addTransition(LicenseDialog.secondaryButtonTransition, RegistrationFormState.STATE_NAME);

        // Each request has a socket timeout of 15000 ms, that is 15 seconds.
        verificationClient = ApiClient.create(HttpClientFactory.create(HttpClientFactory.config().setSocketTimeout(15000).build()));
    }

    @Override
    public void enter(StateContext<C> context, State<C> fromState) {
        Preconditions.checkArgument(fromState instanceof SerialNumberFormState,
                "Previous state must have RegistrationFormData");
        C dialog = context.getDialog();
        dialog.setBusy(false);
        dialog.showInfoWithButtons(getString("LicenseDialog.Buttons.TryAgain"));
        dialog.hideInfoAndNextButton();
        dialog.showNextButton(getString("LicenseDialog.Buttons.Back"));
        dialog.hideBackButton();
        dialog.hideSecondaryButtonFully();

        // Kept so layoutPanel can show its getTitle value and so ActivationState can read it again
        // through getFormState after verification.
        formData = ((SerialNumberFormState) fromState).getFormState();
        attemptCount = 0;
        requestVerification(context, buildVerificationRequest(), false);
    }

    @Override
    public boolean validateInput(StateContext<C> context, State<C> fromState) {
        // Any transition first stops the running poll. A transition from this state to itself is a
        // manual retry: it sends a new request with the busy indicator and returns true. Other
        // transitions return false.
        cancelPendingRequest();
        if (fromState.getName().equals(STATE_NAME)) {
            // try again
            requestVerification(context, buildVerificationRequest(), true);
            return true;
        }

        return false;
    }

    @Override
    public boolean layoutPanel(StateContext<C> context) {
        JPanel panel = context.getDialog().getContentPanel();
        Icon icon = SwingResources.icon(Icons.ENVELOPE.code(), IconSize.X_LARGE, ThemeConstants.LIGHT_GRAY);
        LinkComponents.addDescription(panel,
                getString("LicenseDialog.RegistrationVerificationState.Headline"),
                icon,
                format("LicenseDialog.RegistrationVerificationState.Text", new Object[]{formData.getTitle()}),
                true);
        return true;
    }

    private JsonRequest<Void, CustomerVerificationResponse> buildVerificationRequest() {
        return JsonRequest.get(ServiceUrls.getInstance().getVerificationUrl(), CustomerVerificationResponse.class).param("serialNumber", formData.getSerialNumber()).build();
    }

    private void requestVerification(StateContext<C> context, JsonRequest<Void, CustomerVerificationResponse> jsonRequest, boolean showBusy) {
        LookAndFeelGuard.ensureValid();

        cancelPendingRequest();
        if (!showBusy) {
            // Automatic polls count up to a limit. enter starts the count at 0, so calls 1 to 49
            // send a request, and the call that reaches 50 sends none, which ends polling until a
            // manual retry.
            attemptCount++;
        }
        if (showBusy) {
            context.getDialog().setBusy(true);
        }
        // Manual retries always send a request. A manual retry that comes back unverified
        // continues with automatic polls on the same counter.
        if (showBusy || attemptCount < 50) {
            pendingRequest = BackgroundTasks.run(() -> verificationClient.execute(jsonRequest));
            pendingRequest.thenAccept(r -> {
                        context.getDialog().setBusy(false);
                        if (r.getBody().isVerified()) {
                            log.debug("Customer verified");
                            context.goTo(ActivationState.STATE_NAME);
                        } else {
                            // still waiting, retry
                            SwingUtilities.invokeLater(() -> requestVerification(context, jsonRequest, false));
                        }
                    }
            ).exceptionally(t -> {
                // Cancelling the future completes it with CancellationException, which reaches
                // this dependent stage wrapped in a CompletionException; such cancellations are
                // expected and ignored.
                if (t instanceof CompletionException && t.getCause() instanceof CancellationException) {
                    log.debug("Request cancelled");
                    return null;
                }
                // Failures of automatic polls are dropped without logging, and polling stops; only
                // manual retries log the error and leave this state.
                if (showBusy) {
                    ApiClient.logError(log, t);

                    if (context.getDialog().isRecoverable(t)) {
                        context.goTo(NoConnectionDialog.NAME);
                    } else {
                        context.goTo(LicenseErrorState.stateName);
                    }
                }
                return null;
            });
        }
    }

    private void cancelPendingRequest() {
        // cancel(false) does not interrupt a request that is already running; the reference is
        // cleared either way.
        if (pendingRequest != null && !pendingRequest.isDone() && !pendingRequest.isCompletedExceptionally()) {
            pendingRequest.cancel(false);
        }
        pendingRequest = null;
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

    @Override
    public SerialNumberData getFormData() {
        // The LabeledToggle also serves as the serial number data passed on to the next state.
        return formData;
    }
}
