/*
 * Deactivates the current license in three steps: the local license is cleared, a deactivation
 * request goes to the server, and the outcome picks the next dialog page. If the server refuses or
 * the request fails, the old serial number is activated locally again, so the machine returns to
 * the license it had before. Entry is refused when no perpetual or time-limited license exists,
 * and onEnter depends on that check.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.app.license.License;
import de.lanteno.app.license.LicenseService;
import de.lanteno.media.components.http.PostRequest;
import de.lanteno.media.components.http.RequestErrors;
import de.lanteno.mediatool.LicenseType;
import de.lanteno.mediatool.ServerUrls;
import de.lanteno.swing.util.AsyncTasks;
import de.lanteno.ui.DialogState;
import de.lanteno.ui.State;
import de.lanteno.ui.StateMachine;

import java.util.function.Supplier;

class LicenseDeactivationStep extends DialogState<LicenseDialog> {

    static final String STEP_NAME = LicenseDeactivationStep.class.getSimpleName();

    private final Supplier<License> licenseSupplier;

    private final LicenseService licenseService;

    LicenseDeactivationStep(Supplier<License> licenseSupplier, LicenseService licenseService) {
        super(STEP_NAME);
        this.licenseSupplier = licenseSupplier;
        this.licenseService = licenseService;
    }

    @Override
    public boolean rejectsEntry(StateMachine<LicenseDialog> context, State<LicenseDialog> event) {
        // Returns true for a null license or a trial license, the two cases with nothing to
        // deactivate.
        License license = licenseSupplier.get();
        if (license == null || license.isOfType(LicenseType.TRIAL)) {
            LicenseDialog.logger.warn("No active perpetual or time-limited license found, this should not happen");
            return true;
        }
        return false;
    }

    @Override
    public void onEnter(StateMachine<LicenseDialog> context, State<LicenseDialog> event) {
        LicenseDialog owner = context.getOwner();
        owner.showProgress();
        String oldSerialNumber;
        // Used without a null check; rejectsEntry returns true when the supplier yields null.
        License license = licenseSupplier.get();

        // Read before clearLicense because it is the only way back to the previous license if the
        // server deactivation fails.
        oldSerialNumber = licenseService.getSerialNumber();
        try {
            licenseService.clearLicense();
        } catch (Exception e) {
            // If the local license cannot be cleared, no request is sent and the error page is
            // shown.
            context.transitionTo(LicenseErrorState.stateName);
            return;
        }
        // Sends the license uid and this machine's hardware id. The result arrives asynchronously,
        // so the handlers below move the state machine later, after onEnter has returned.
        AsyncTasks.submit(
                PostRequest.create(ServerUrls.getInstance().getLicenseDeactivationUrl(), LicenseDeactivationResponse.class)
                        .param("uid", license.getUid().toString())
                        .param("hardwareId", owner.getHardwareId())
                        .build())
                .thenAccept(postResult -> {
                    LicenseDeactivationResponse response = postResult.getBody();
                    // A failed response means the server kept the activation, so the locally
                    // cleared license is restored before the error page is shown.
                    if (response.isSuccess()) {
                        LicenseDialog.logger.debug("License deactivation successful {}", response);
                        owner.trackEvent("License Deactivation Succeeded", "License Info", "Kyno activation deactivated");
                        context.transitionTo(LicenseDeactivatedDialog.simpleName);
                    } else {
                        LicenseDialog.logger.warn("License deactivation failed {}", response);
                        try {
                            licenseService.activate(oldSerialNumber);
                        } catch (Exception e) {
                            LicenseDialog.logger.warn("Reactivating previous license failed", e);
                        }
                        context.transitionTo(LicenseErrorState.stateName);
                    }
                })
                .exceptionally(t -> {
                    // Because exceptionally follows thenAccept, this handler receives both a
                    // failed request and any exception thrown in the success handler; in either
                    // case the old license is restored.
                    RequestErrors.log(LicenseDialog.logger, t);
                    try {
                        licenseService.activate(oldSerialNumber);
                    } catch (Exception e) {
                        LicenseDialog.logger.warn("Reactivating previous license failed", e);
                    }
                    // Connection failures, as judged by the owner's isConnectionError, get their
                    // own page; any other failure goes to the error page.
                    if (owner.isConnectionError(t)) {
                        context.transitionTo(NoConnectionPage.NAME);
                    } else {
                        context.transitionTo(LicenseErrorState.stateName);
                    }
                    return null;
                });
    }
}
