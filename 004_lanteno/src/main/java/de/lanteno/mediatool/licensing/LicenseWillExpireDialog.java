package de.lanteno.mediatool.licensing;

import de.lanteno.core.actions.ActionRegistry;
import de.lanteno.core.license.LicenseService;
import de.lanteno.license.License;
import de.lanteno.datastore.DataStore;
import de.lanteno.mediatool.LicenseType;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.analytics.AnalyticsTracker;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.dialog.ButtonType;
import de.lanteno.swing.async.DpiScaler;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Modal dialog shown for an active time-limited license nearing its end.
 */
public class LicenseWillExpireDialog extends LicenseDialog<LicenseWillExpireDialog> {

    @Nonnull
    private final ActionRegistry manager;
    @Nonnull
    private final LicenseService store;
    @Nonnull
    private final DataStore hwInfo;

    public LicenseWillExpireDialog(@Nullable Window owner,
                                   @Nonnull ActionRegistry manager,
                                   @Nonnull LicenseService store,
                                   @Nonnull AnalyticsTracker analytics,
                                   @Nonnull DataStore hwInfo) {

        super(manager, store, analytics, owner, Resources.getString("LicenseWillExpireDialog.Title"), 260, Dialog.ModalityType.APPLICATION_MODAL, ButtonType.OK_BUTTON, ButtonType.CANCEL_BUTTON);
        this.manager = manager;
        this.store = store;
        this.hwInfo = hwInfo;
        setMinimumSize(new Dimension(LayoutConstants.dialogWidth(11), DpiScaler.scale(400)));
        // Must come after the fields are set, because setupPanels passes manager, store and hwInfo
        // into the states.
        this.setupPanels(this::getCurrentLicense);
    }

    private void setupPanels(Supplier<License> licenseSupplier) {

        // A null license from the supplier fails on the next line with a NullPointerException.
        License license = licenseSupplier.get();
        // Any type other than TIME_LIMITED, or any status other than LICENSE_AND_UPDATES_ACTIVE,
        // is refused with IllegalStateException.
        if(!license.isOfType(LicenseType.TIME_LIMITED)) {
            throw new IllegalStateException("Can only be opened for time limited licenses");
        }
        LicenseState pStatus = LicenseState.fromLicense(license);
        if(pStatus != LicenseState.LICENSE_AND_UPDATES_ACTIVE) {
            throw new IllegalStateException("Can only be opened for active licenses");
        }
        
        String dialogDone = LicenseExpiringDialog.NAME;
        // Prefix for every state title, so the titles share one common start.
        String pi = "License Will Expire Dialog - ";

        // States are found by name. Every transition target used by these states, including
        // dialogDone, must be added here.
        addState(new ActivationLimitReachedState(dialogDone, pi + "Activation Limit Reached"));
        addState(new LicenseErrorState(dialogDone, pi + "Error", Resources.getString("Actions.Close")));
        addState(new LicenseActivatedState(pi + "License Activated"));
        addState(new LicenseRefreshUnchangedDialog<>(TrialLicenseCheckState.stateName, dialogDone, pi + "Refresh License - Unchanged"));
        addState(new LicenseExpiringDialog());
        addState(new NoConnectionDialog<>(dialogDone, Resources.getString("Actions.Close"), pi + "No Connection"));
        addState(new LegacyLicensePage(store, hwInfo, licenseSupplier, dialogDone, LicenseActivatedState.stateName, pi + "Legacy License Input"));
        addState(new CloseState(manager));
        addState(new TrialLicenseCheckState(LicenseActivatedState.stateName, licenseSupplier, pi + "Refresh License"));
        addState(new RegistrationFormState(licenseSupplier, hwInfo, dialogDone, pi + "License Email Input"));
        addState(new LicenseActivationState(manager, store, LicenseActivatedState.stateName));
        addState(new VerificationState(pi + "Customer Verification"));
        addState(new SerialNumberState(licenseSupplier, hwInfo, dialogDone, pi + "License Registration"));
        addState(new SerialNumberSubmitState(manager, false));
        addState(new OpenLinkState());
        
        // Opens on the expiring dialog, which the other states also return to as dialogDone.
        showInfoOnly(dialogDone);
    }
}
