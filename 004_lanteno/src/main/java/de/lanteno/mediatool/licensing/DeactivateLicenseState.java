/*
 * Deactivates the current license from the license dialog. It removes the license locally first,
 * then reports the deactivation to the server. If the server reports failure or the request fails,
 * it reactivates the key read before removal. It then moves to the error state, or to the
 * no-connection state when the dialog judges the error recoverable. onValidate decides from the
 * current license whether this state may be used.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.mediatool.LicenseType;
import de.lanteno.ui.DefaultState;
import de.lanteno.ui.State;
import de.lanteno.ui.StateMachine;
import de.lanteno.mediatool.ServiceUrls;
import de.lanteno.media.components.http.HttpRequests;
import de.lanteno.media.components.http.RequestErrors;
import de.lanteno.swing.util.SwingFutures;
import de.lanteno.app.license.LicenseService;
import de.lanteno.license.License;

import java.util.function.Supplier;

class DeactivateLicenseState extends DefaultState<LicenseDialog2> {
    static final String stateName = DeactivateLicenseState.class.getSimpleName();

    private final Supplier<License> licenseSupplier;
    private final LicenseService licenseManager;

    DeactivateLicenseState(Supplier<License> licenseSupplier, LicenseService licenseManager) {
        super(stateName);
        this.licenseSupplier = licenseSupplier;
        this.licenseManager = licenseManager;
    }

    @Override
    public boolean onValidate(StateMachine<LicenseDialog2> context, State<LicenseDialog2> previous) {
        License currentLicense = licenseSupplier.get();

        // Returns false only for a present license that is not a trial; a missing or trial license
        // is logged and yields true.
        if (currentLicense != null && !currentLicense.isOfType(LicenseType.TRIAL)) {
            return false;
        }

        LicenseDialog2.LOGGER.warn("No active perpetual or time-limited license found, this should not happen");
        return true;
    }

    @Override
    public void enter(StateMachine<LicenseDialog2> context, State<LicenseDialog2> sendingState) {
        LicenseDialog2 dialog = context.getComponent();
        // Buttons stay disabled for the whole request; each outcome below ends in a transition to
        // another state.
        dialog.disableAllButtons();

        // License and key are read before removeLicense: the license uid goes into the request,
        // and the key is needed to restore the license on failure.
        License license = licenseSupplier.get();
        String keyForDeactivation = licenseManager.getLicenseKey();
        try {
            licenseManager.removeLicense();
        } catch (Exception e) {
            // If local removal fails, no request is sent at all.
            context.transitionTo(LicenseErrorState.stateName);
            return;
        }

        // The server receives the license uid and this machine's hardware id as request
        // parameters.
        SwingFutures.onEdt(HttpRequests.post(ServiceUrls.getInstance().getDeactivationUrl(), LicenseDeactivationResponse.class)
                .param("uid", license.getUid().toString())
                .param("hardwareId", dialog.getHardwareId()).send())
                .thenAccept(response -> {
                    LicenseDeactivationResponse responseData = response.getBody();
                    if (responseData.isSuccess()) {
                        LicenseDialog2.LOGGER.debug("License deactivation successful {}", responseData);
                        dialog.trackEvent(LicenseMessages.licenseDeactivationSucceeded, LicenseMessages.licenseInfoGroup, LicenseMessages.deactivatedMessage);
                        context.transitionTo(LicenseDeactivatedState.STATE_NAME);
                    } else {
                        LicenseDialog2.LOGGER.warn("License deactivation failed {}", responseData);
                        try {
                            // A server-side failure undoes the local removal. A failed
                            // reactivation is only logged, and the error state follows either way.
                            licenseManager.activate(keyForDeactivation);
                        } catch (Exception ex) {
                            LicenseDialog2.LOGGER.warn("Reactivating previous license failed", ex);
                        }
                        context.transitionTo(LicenseErrorState.stateName);
                    }
                })
                .exceptionally(error -> {
                    RequestErrors.log(LicenseDialog2.LOGGER, error);
                    try {
                        licenseManager.activate(keyForDeactivation);
                    } catch (Exception ex) {
                        LicenseDialog2.LOGGER.warn("Reactivating previous license failed", ex);
                    }
                    if (dialog.isRecoverable(error)) {
                        context.transitionTo(NoConnectionDialog.NAME);
                    }
                    else {
                        context.transitionTo(LicenseErrorState.stateName);
                    }
                    // Returning null ends the exceptional branch with a normal completion.
                    return null;
                });
    }
}
