/*
 * Polls the license service until the customer behind the entered serial number is verified, then
 * moves to LicenseActivationState. Each poll is a GET with the serial as a parameter, sent on its
 * own client with a 15-second socket timeout. An unverified reply schedules the next poll on the
 * event thread, with a limited number of automatic polls per entry. Only one request is pending at
 * a time, because a new poll, a retry and any exit all cancel the previous one. OK maps back to
 * this same state, which canExit turns into a user-requested poll, and the secondary button
 * returns to the registration form.
 */
package de.lanteno.mediatool.licensing;

import com.google.common.base.Preconditions;

import de.lanteno.mediatool.AnalyticsDialog;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.ServiceUrls;
import de.lanteno.mediatool.util.LinkPanels;
import de.lanteno.media.components.http.HttpClientFactory;
import de.lanteno.media.components.http.RestClient;
import de.lanteno.media.components.http.RestRequest;
import de.lanteno.media.components.http.RestResponse;
import de.lanteno.swing.IconName;
import de.lanteno.swing.Size;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.ThreadChecks;
import de.lanteno.swing.async.AsyncTasks;
import de.lanteno.ui.DefaultState;
import de.lanteno.ui.State;
import de.lanteno.ui.StateMachine;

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
 * Repeatedly checks whether the customer behind the entered serial number has been verified.
 */
class VerificationState<T extends LicenseDialog<T>> extends DefaultState<T> implements LicenseKeySource, PanelProvider {

    static final String stateName = VerificationState.class.getSimpleName();

    private static final Logger log = LoggerFactory.getLogger(VerificationState.class);

    /**
     * A separate client whose 15000 ms socket timeout limits how long a single read may wait for
     * data.
     */
    private final RestClient verificationClient;

    private RegistrationFormData formData;

    /**
     * Future of the latest poll, or null when none is pending. Cancelling it ends that poll's
     * callback chain.
     */
    private CompletableFuture<RestResponse<CustomerVerificationResponse>> pendingRequest;

    /**
     * Counts automatic polls in the current visit. User-requested polls do not increment it.
     */
    private int attempts = 0;

    VerificationState(@Nonnull String titleTag) {
        super(stateName, titleTag);

        addTransition(AnalyticsDialog.okKey, stateName);
        addTransition(LicenseDialog.secondaryButtonTransition, RegistrationFormState.stateName);

        verificationClient = RestClient.create(HttpClientFactory.createClient(HttpClientFactory.defaultRequestConfigBuilder()
                .setSocketTimeout(15000)
                .build()));
    }

    @Override
    public void onEnter(StateMachine<T> stateMachine, State<T> formStateEnterState) {
        // The previous state, usually LicenseActivationState, must provide the form data whose
        // serial is polled. Otherwise checkArgument throws IllegalArgumentException.
        Preconditions.checkArgument(formStateEnterState instanceof PanelProvider, "Previous state must have RegistrationFormData");

        LicenseDialog<T> component = stateMachine.getComponent();
        component.setGlassPaneVisible(false);
        component.showNextAndSecondary(Resources.getText("LicenseDialog.Buttons.TryAgain"));
        component.hidePreviousButton();
        component.showNextButton(Resources.getText("LicenseDialog.Buttons.Back"));
        component.hidePreviousButton();
        // Read before the first poll, because buildVerificationRequest needs formData.getKey().
        // needsRepaint also reads the e-mail from it.
        formData = ((PanelProvider) formStateEnterState).getPanel();

        // Resetting the counter on entry gives each visit a fresh budget of automatic polls.
        attempts = 0;
        requestVerification(stateMachine, buildVerificationRequest(), false);
    }

    @Override
    public boolean canExit(StateMachine<T> stateMachine, State<T> state) {
        // Every exit attempt stops the outstanding poll, including the move back to the form.
        cancelPendingRequest();

        // OK targets this same state. The retry is started here, and true is returned, so the
        // machine stays on this page.
        if (state.getName().equals(stateName)) {
            // try again requested
            requestVerification(stateMachine, buildVerificationRequest(), true);
            return true;
        }

        return false;
    }

    @Override
    public boolean needsRepaint(StateMachine<T> stateMachine) {
        JPanel component = stateMachine.getComponent().prepareContent();

        Icon headlineIcon = SwingResources.getIcon(IconName.ENVELOPE.onHoverStart(), Size.X_LARGE, ThemeConstants.LIGHT_GRAY);
        LinkPanels.addDescription(component,
                Resources.getText("LicenseDialog.RegistrationVerificationState.Headline"), headlineIcon,
                Resources.formatText("LicenseDialog.RegistrationVerificationState.Text", formData.getEmail()),
                true);
        return true;
    }

    /**
     * Rebuilt on entry and on each user retry, while automatic re-polls reuse the request they
     * were created with.
     */
    private RestRequest<Void, CustomerVerificationResponse> buildVerificationRequest() {
        return RestRequest.get(ServiceUrls.getInstance().licenseCustomerVerifiedUrl(), CustomerVerificationResponse.class)
                .addParam("serialNumber", formData.getKey())
                .build();
    }

    private void requestVerification(StateMachine<T> stateMachine, RestRequest<Void, CustomerVerificationResponse> request, boolean userRequested) {
        // Must run on the event dispatch thread, which is why the automatic re-poll below is
        // posted with invokeLater.
        ThreadChecks.assertEventDispatchThread();

        cancelPendingRequest();

        if (!userRequested) {
            // The first call after entry raises attempts to 1, and each automatic re-poll adds
            // one.
            attempts++;
        }

        LicenseDialog<T> component = stateMachine.getComponent();

        if (userRequested) {
            component.setGlassPaneVisible(true);
        }

        // Automatic polls are sent only while attempts is below 50, so at most 49 go out per
        // entry, and the 50th call sends nothing. A user retry is always sent.
        if (userRequested || attempts < 50) {
            pendingRequest = AsyncTasks.runAsync(() -> verificationClient.execute(request));

            pendingRequest.thenAccept(response -> {
                stateMachine.getComponent().setGlassPaneVisible(false);

                if (response.getValue().isVerified()) {
                    log.debug("Customer verified");
                    // LicenseActivationState receives this state as its previous state and reads
                    // formData through getPanel.
                    stateMachine.transitionTo(LicenseActivationState.stateName);
                } else {
                    // The re-poll counts as automatic even after a user retry, so it is also
                    // bounded by attempts.
                    SwingUtilities.invokeLater(() -> requestVerification(stateMachine, request, false));
                }
            }).exceptionally(throwable -> {
                // cancel on the source future completes the chained future with a
                // CompletionException wrapping the CancellationException. Such a cancellation is
                // ignored here.
                if (throwable instanceof CompletionException && throwable.getCause() instanceof CancellationException) {
                    // request cancelled
                    log.debug("Request cancelled");
                    return null;
                }
                
                // Only failures of user-requested polls change state. A failed automatic poll ends
                // the polling without further transitions.
                if (userRequested) {
                    RestClient.logFailure(log, throwable);

                    if (component.isUnexpectedError(throwable)) {
                        stateMachine.transitionTo(NoConnectionDialog.TAG);
                    } else {
                        stateMachine.transitionTo(LicenseErrorState.simpleName);
                    }
                }

                return null;
            });
        }
    }

    private void cancelPendingRequest() {
        // cancel(false) does not interrupt the running HTTP call. It only completes the future, so
        // the callbacks see a cancellation.
        if (pendingRequest != null && !pendingRequest.isDone() && !pendingRequest.isCompletedExceptionally()) {
            pendingRequest.cancel(false);
        }

        pendingRequest = null;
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
