/*
 * Waits for the customer to confirm their email address, then sends the flow back into activation.
 * On entry it takes the registration data from the previous state and polls the verification
 * endpoint in the background with the serial key. Each unverified answer schedules another poll on
 * the Swing event thread until the automatic polls run out. The Try Again button re-enters this
 * state through NEXT, and beforeLeave turns that into a manual poll that reports errors. Each new
 * poll and each leave cancels the request still pending.
 */
package de.lanteno.mediatool.licensing;

import com.google.common.base.Preconditions;

import de.lanteno.core.AbstractFlowState;
import de.lanteno.core.DialogFlow;
import de.lanteno.core.FlowState;
import de.lanteno.media.components.rest.RestClient;
import de.lanteno.media.components.rest.RestClients;
import de.lanteno.media.components.rest.RestRequest;
import de.lanteno.media.components.rest.RestResponse;
import de.lanteno.mediatool.DialogActions;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.ServerUrls;
import de.lanteno.mediatool.util.MessagePanels;
import de.lanteno.swing.IconName;
import de.lanteno.swing.IconSize;
import de.lanteno.swing.ThreadChecks;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.Theme;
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

class VerificationWaitState<C extends LicenseDialog3<C>> extends AbstractFlowState<C> implements NamedState, HasTrialFormData {
    static final String NAME = VerificationWaitState.class.getSimpleName();
    private static final Logger logger = LoggerFactory.getLogger(VerificationWaitState.class);

    /**
     * Dedicated HTTP client with a 15000 ms socket timeout, so a stalled poll fails instead of
     * waiting indefinitely.
     */
    private final RestClient client;
    private RegistrationFormData formData;

    // Pending verification request and number of automatic polls
    private CompletableFuture<RestResponse<CustomerVerificationResponse>> pendingRequest;
    /**
     * Counts automatic polls since the last entry; manual polls leave it unchanged.
     */
    private int retryCount = 0;

    VerificationWaitState(@Nonnull String label) {
        super(NAME, label);

        // NEXT points back at this state, so Try Again reaches beforeLeave with this state's name
        // and is handled as a manual poll.
        addTransition(DialogActions.NEXT, NAME);
        addTransition(LicenseDialog3.BACK, RegistrationFormState.NAME);

        this.client = RestClient.create(RestClients.createHttpClient(RestClients.defaultRequestConfig()
                .setSocketTimeout(15000).build()));
    }

    @Override
    public void onEnter(DialogFlow<C> kynoDialog, FlowState<C> previousState) {
        Preconditions.checkArgument(previousState instanceof HasTrialFormData,
                "Previous state must have RegistrationFormData");

        LicenseDialog3<C> dialog = kynoDialog.getDialog();

        dialog.setBusy(false);
        dialog.setOkButtonText(Resources.getText("LicenseDialog.Buttons.TryAgain"));
        dialog.showBackButton();

        dialog.setBackButtonText(Resources.getText("LicenseDialog.Buttons.Back"));
        dialog.showOkButton();

        dialog.updateButtons();

        // Read before polling starts, since the request needs its serial key.
        this.formData = ((HasTrialFormData) previousState).getTrialRequest();

        // Poll for a maximum of 50 times
        retryCount = 0;
        pollVerification(kynoDialog, buildVerificationRequest(), false);
    }

    @Override
    public boolean beforeLeave(DialogFlow<C> kynoDialog, FlowState<C> previousState) {
        // Any request that is still running is cancelled
        cancelPendingRequest();

        // Only the self-transition counts as a retry: it polls manually and returns true. Back
        // returns false, with the pending request already cancelled.
        if (previousState.getName().equals(NAME)) {
            pollVerification(kynoDialog, buildVerificationRequest(), true);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean buildContent(DialogFlow<C> kynoDialog) {
        JPanel contentPanel = kynoDialog.getDialog().getContentPanel();

        Icon icon = SwingResources.getIcon(IconName.ENVELOPE.getPath(), IconSize.X_LARGE,
                Theme.SURFACE_COLOR);

        // The message is formatted with the email address the verification was sent to.
        MessagePanels.addMessage(contentPanel, Resources.getText("LicenseDialog.RegistrationVerificationState.Headline"), icon,
                Resources.formatText("LicenseDialog.RegistrationVerificationState.Text", formData.getEmail()),
                true);

        return true;
    }

    private RestRequest<Void, CustomerVerificationResponse> buildVerificationRequest() {
        // Asks whether the customer for this serial number is verified; one request object is
        // reused for every poll started from the same entry or retry.
        return RestRequest.get(ServerUrls.getInstance().getLicenseCustomerVerifiedUrl(), CustomerVerificationResponse.class)
                .param("serialNumber", formData.getKey()).build();
    }

    private void pollVerification(DialogFlow<C> flow,
                                  RestRequest<Void, CustomerVerificationResponse> verificationRequest, boolean manuallyTriggered) {
        // Requires the event thread, which is why the next automatic poll below is scheduled with
        // invokeLater.
        ThreadChecks.assertEventDispatchThread();
        cancelPendingRequest();

        if (!manuallyTriggered) {
            this.retryCount++;
        }

        if (manuallyTriggered) {
            flow.getDialog().setBusy(true);
        }

        // retryCount is raised before this check. Entry makes it 1, and the 50th automatic call
        // returns without sending, so at most 49 automatic requests go out per entry; manual polls
        // always send.
        if (!manuallyTriggered && retryCount >= 50) {
            // Stop after 50 automatic polls
            return;
        }

        // Becomes the single pending request that later polls and beforeLeave will cancel.
        pendingRequest = BackgroundTasks.supply(() -> client.execute(verificationRequest));
        pendingRequest.thenAccept((response) -> {
                    flow.getDialog().setBusy(false);

                    // An unverified answer schedules the next automatic poll right away; there is
                    // no pause between polls beyond the request itself.
                    if (response.getBody().isVerified()) {
                        logger.debug("Customer verified");
                        flow.goTo(ActivationState.NAME);
                    } else {
                        // poll again
                        SwingUtilities.invokeLater(() -> pollVerification(flow, verificationRequest, false));
                    }
                }
        ).exceptionally(e -> {
            // A request cancelled by cancelPendingRequest arrives here as a CompletionException
            // wrapping the CancellationException and is ignored without changing state.
            if (e instanceof CompletionException && e.getCause() instanceof CancellationException) {
                logger.debug("Request cancelled");
                return null;
            }

            // Only show an error for a user-triggered verification
            if (manuallyTriggered) {
                RestClient.logFailure(logger, e);

                // Connection problems go to the no-connection page and all other failures to the
                // error state, as in ActivationState.
                if (flow.getDialog().isConnectionProblem(e)) {
                    flow.goTo(NoConnectionPage.NAME);
                } else {
                    flow.goTo(LicenseErrorState.stateName);
                }
            }

            return null;
        });
    }

    private void cancelPendingRequest() {
        // Only a request still running is cancelled; cancel(false) completes the future with a
        // CancellationException without interrupting it. The field is cleared in every case.
        if (pendingRequest != null && !pendingRequest.isDone() && !pendingRequest.isCompletedExceptionally()) {
            pendingRequest.cancel(false);
        }

        pendingRequest = null;
    }

    @Override
    @Nonnull
    public String getReturnState() {
        // Going back from here leads to the registration form, matching the BACK transition.
        return RegistrationFormState.NAME;
    }

    @Override
    public RegistrationFormData getTrialRequest() {
        // Passes the registration data on, so ActivationState can rebuild its request after
        // verification succeeds.
        return formData;
    }

    @Override
    public DialogState getFormData() {
        return formData;
    }

}
