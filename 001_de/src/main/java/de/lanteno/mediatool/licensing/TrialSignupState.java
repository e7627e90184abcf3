/*
 * Requests a premium trial from the trial service and applies the returned license. The activation
 * request carries the product name in the slot where LicenseActivationState passes the serial
 * number, has its EULA flag set to true, and includes the known customer's name and e-mail when
 * they are non-empty. A successful reply passes the key to updateLicense and moves to
 * TrialActivatedState, and an unsuccessful reply moves to NoTrialAvailableState. Request failures
 * go to the no-connection dialog or the generic error state, as they do during activation.
 */
package de.lanteno.mediatool.licensing;

import com.google.common.base.Strings;

import de.lanteno.license.License;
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
import java.util.function.Supplier;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tries to sign up for a premium trial and switches to the trial license upon success.
 */
class TrialSignupState<T extends LicenseDialog<T>> extends DefaultState<T> {

    static final String stateName = TrialSignupState.class.getSimpleName();

    private static final Logger log = LoggerFactory.getLogger(TrialSignupState.class);

    /**
     * Source of the current customer license. It may yield null, and then the request carries no
     * name or e-mail.
     */
    @Nonnull
    private final Supplier<License> customerSupplier;

    @Nonnull
    private final SwingApplication licenseService;

    @Nonnull
    private final LicenseManager licenseStore;

    /**
     * Sent in the request's key position instead of a serial number.
     */
    @Nonnull
    private final String productName;

    TrialSignupState(@Nonnull Supplier<License> customerSupplier, @Nonnull String productName, @Nonnull SwingApplication licenseService, @Nonnull LicenseManager licenseStore) {
        super(stateName);
        this.customerSupplier = customerSupplier;
        this.licenseService = licenseService;
        this.productName = productName;
        this.licenseStore = licenseStore;
    }

    @Override
    public void onEnter(StateMachine<T> stateMachine, State<T> lastTrialState) {
        LicenseDialog<T> component = stateMachine.getComponent();
        component.showDisabledButtons();

        // The EULA flag is passed as true without asking the user.
        LicenseActivationRequest activationRequest = component.createActivationRequest(
                licenseService.createWindow(),
                component.getHardwareId(),
                component.getMachineModel(),
                productName,
                true);

        License customer = customerSupplier.get();
        // Strings.isNullOrEmpty treats null and empty alike, so either one leaves that request
        // field unset.
        if (customer != null) {
            if (!Strings.isNullOrEmpty(customer.getName())) {
                activationRequest.setName(customer.getName());
            }

            if (!Strings.isNullOrEmpty(customer.getEmail())) {
                activationRequest.setEmail(customer.getEmail());
            }
        }

        RestRequest<LicenseActivationRequest, TrialSignupResource> request = RestRequest
                .post(ServiceUrls.getInstance().trialUrl(), TrialSignupResource.class)
                .build(activationRequest);

        // Because exceptionally is chained after thenAccept, it catches both request failures and
        // exceptions thrown in this handler.
        AsyncTasks.run(request).thenAccept(response -> {
            TrialSignupResource result = response.getValue();
            if (result.isSuccess()) {
                log.debug("Premium signup successful {}", result);
                component.trackEvent("Premium Trial Activated", "License Info", "Signed up for a Kyno Premium trial");
                // Both outcomes of the key import lead to TrialActivatedState. An invalid
                // signature is only logged at debug level.
                try {
                    licenseStore.updateLicense(result.getLicenseKey());
                    stateMachine.transitionTo(TrialActivatedState.stateName);
                } catch (SignatureException e) {
                    log.debug("Importing re-trial failed", e);
                    stateMachine.transitionTo(TrialActivatedState.stateName);
                }
            } else {
                // Any unsuccessful result goes to NoTrialAvailableState, whatever its content.
                log.debug("Re-trial not available {}", result);
                stateMachine.transitionTo(NoTrialAvailableState.stateName);
            }
        }).exceptionally(throwable -> {
            RestClient.logFailure(log, throwable);

            if (component.isUnexpectedError(throwable)) {
                stateMachine.transitionTo(NoConnectionDialog.TAG);
            } else {
                stateMachine.transitionTo(LicenseErrorState.simpleName);
            }

            // Returning null ends the chain normally once the transition has been made.
            return null;
        });
    }
}
