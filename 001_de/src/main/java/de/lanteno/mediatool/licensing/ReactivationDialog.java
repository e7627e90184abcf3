/*
 * Page that asks the license server to reactivate the current license for this machine, then moves
 * on according to the outcome. onEnter disables the dialog's buttons and posts the license UID
 * with the machine's hardware id, model and app version. A successful response has its key
 * activated in the license manager, then the machine goes to successState. A declined response
 * leads to the error state. A failed request leads to the no-connection page or the error state,
 * depending on isUnexpectedError.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.swing2.SwingApplication;
import de.lanteno.license.License;
import de.lanteno.license.LicenseManager;
import de.lanteno.media.components.http.RestClient;
import de.lanteno.media.components.http.RestRequest;
import de.lanteno.mediatool.LicenseType;
import de.lanteno.mediatool.ServiceUrls;
import de.lanteno.swing.async.AsyncTasks;
import de.lanteno.ui.DefaultState;
import de.lanteno.ui.State;
import de.lanteno.ui.StateMachine;

import java.security.SignatureException;
import java.util.function.Supplier;

/**
 * Sends the current license to the server to reactivate it.
 */
class ReactivationDialog<C extends LicenseDialog<C>> extends DefaultState<C>
{
    /**
     * State name; LicenseDialog3's left button transitions here by it.
     */
    static final String TAG = ReactivationDialog.class.getSimpleName();

    /** Supplies the current license. */
    private final Supplier<License> licenseSupplier;
    /**
     * Used only to fill the request's app version field.
     */
    private final SwingApplication appInfo;
    /**
     * Receives the license key returned by the server.
     */
    private final LicenseManager licenseStore;
    /** Where a refreshed licence goes on. */
    private final String successState;

    ReactivationDialog(final Supplier<License> licenseSupplier,
                       final SwingApplication appInfo,
                       final LicenseManager licenseStore,
                       final String successState) {
        super(TAG);
        this.licenseSupplier = licenseSupplier;
        this.appInfo = appInfo;
        this.licenseStore = licenseStore;
        this.successState = successState;
    }

    /**
     * Returns true, with a warning logged, only when there is no license or it has a trial or beta
     * flag; any other license makes it return false.
     */
    @Override public boolean canEnter(StateMachine<C> machine, State<C> previous) {
        License license = this.licenseSupplier.get();
        if( license == null || license.hasAnyFlag(LicenseType.TRIAL, LicenseType.BETA)) {
            LicenseDialog2.LOG3.warn("No active perpetual or time-limited license found, this should not happen");
            return true;
        }
        return false;
    }

    @Override
    public void onEnter(final StateMachine<C> machine, final State<C> previous)
    {
        // disable buttons while the request runs
        C dialog = machine.getComponent();
        dialog.showDisabledButtons();

        // license to reactivate
        final License license = licenseSupplier.get();

        LicenseReactivationRequest request = new LicenseReactivationRequest();
        // Precondition: the supplier returns a license here; with null, getUid throws before any
        // request is sent.
        request.setUid(license.getUid().toString());
        request.setHardwareId(dialog.getHardwareId());
        request.setHardwareModel(dialog.getMachineModel());
        request.setAppVersion(appInfo.createWindow());

        // Runs asynchronously; onEnter returns at once and the transitions below happen from the
        // callbacks.
        AsyncTasks.run(
            RestRequest.post(ServiceUrls.getInstance().licenseReactivationUrl(), LicenseKeyResponse.class)
                .build(request)).thenAccept(result -> {
            // An exception thrown here, including one from requireValue, goes to the exceptionally
            // handler below.
            LicenseKeyResponse response = result.requireValue();
            if(response.isSuccess()) {
                LicenseDialog2.LOG3.debug("License refreshed successfully {}", response);
                try {
                    // A key that fails signature checking is only logged; the flow still tracks
                    // success and moves to successState.
                    licenseStore.activate(response.getLicenseKey());
                } catch(SignatureException e) {
                    LicenseDialog2.LOG3.warn("Reactivating previous license failed", e);
                }
                dialog.trackEvent("License Reactivation Succeeded", "License Info", "Kyno license reactivated");
                machine.transitionTo(successState);
            } else {
                LicenseDialog2.LOG3.warn("License deactivation failed {}", response);
                // The server answered but reported no success, so the generic error state is
                // shown.
                machine.transitionTo(LicenseErrorState.simpleName);
            }
        }).exceptionally(e -> {
            RestClient.logFailure(LicenseDialog2.LOG3, e);
            // Errors the dialog classes as unexpected lead to the no-connection page, which offers
            // a retry.
            if(dialog.isUnexpectedError(e)) {
                machine.transitionTo(NoConnectionDialog.TAG);
            } else {
                machine.transitionTo(LicenseErrorState.simpleName);
            }
            // Returning null completes the chain normally so the failure goes no further.
            return null;
        });
    }
}
