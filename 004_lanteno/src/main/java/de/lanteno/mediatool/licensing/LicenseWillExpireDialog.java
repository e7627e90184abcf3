/*
 * Application-modal license dialog for a time-limited license that is still fully active. The
 * constructor stores its collaborators, sets a DPI-scaled minimum size and calls setupPanels.
 * setupPanels rejects any other license with IllegalStateException, then registers every state of
 * the flow on the inherited state machine, starting at LicenseExpiringDialog. The states receive a
 * supplier bound to getCurrentLicense, so each one reads whatever license is current when it asks.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.swing2.SwingApplication;
import de.lanteno.license.License;
import de.lanteno.license.LicenseManager;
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

public class LicenseWillExpireDialog extends LicenseDialog<LicenseWillExpireDialog> {

    @Nonnull
    private final SwingApplication manager;
    @Nonnull
    private final LicenseManager store;
    @Nonnull
    private final DataStore hwInfo;

    public LicenseWillExpireDialog(@Nullable Window owner,
                                   @Nonnull SwingApplication manager,
                                   @Nonnull LicenseManager store,
                                   @Nonnull AnalyticsTracker analytics,
                                   @Nonnull DataStore hwInfo) {

        super(manager, store, hwInfo, owner, Resources.getText("LicenseWillExpireDialog.Title"), 260, Dialog.ModalityType.APPLICATION_MODAL, ButtonType.OK_BUTTON, ButtonType.CANCEL_BUTTON);
        // The fields are assigned before setupPanels runs, because the states it creates are built
        // from manager, store and hwInfo.
        this.manager = manager;
        this.store = store;
        this.hwInfo = hwInfo;
        // Eleven layout spans plus padding wide, and 400 pixels high after DPI scaling.
        setMinimumSize(new Dimension(LayoutConstants.spanWidthWithPadding(11), DpiScaler.scale(400)));
        this.setupPanels(this::getCurrentLicense);
    }

    private void setupPanels(Supplier<License> licenseSupplier) {

        // The license must be non-null and time-limited, and resolveLicenseState must report
        // LICENSE_AND_UPDATES_ACTIVE; otherwise construction fails before any state is added.
        License license = licenseSupplier.get();
        if(!license.hasFlag(LicenseType.TIME_LIMITED)) {
            throw new IllegalStateException("Can only be opened for time limited licenses");
        }
        LicenseState pStatus = resolveLicenseState(license);
        if(pStatus != LicenseState.LICENSE_AND_UPDATES_ACTIVE) {
            throw new IllegalStateException("Can only be opened for active licenses");
        }
        
        // dialogDone names the expiring summary: it is passed to most states as a target and is
        // also the initial state.
        String dialogDone = LicenseExpiringDialog.NAME;
        // Prefix for the titles handed to states, producing titles such as "License Will Expire
        // Dialog - Error".
        String pi = "License Will Expire Dialog - ";

        stateMachine.addState(new ActivationLimitReachedState<>(dialogDone, pi + "Activation Limit Reached"));
        stateMachine.addState(new LicenseErrorState<>(dialogDone, pi + "Error", Resources.getText("Actions.Close")));
        stateMachine.addState(new LicenseActivatedStep<>());
        // In this flow, confirming an unchanged refresh returns to reactivation, and retry returns
        // to the expiring summary.
        stateMachine.addState(new LicenseRefreshUnchangedDialog<>(ReactivationDialog.TAG, dialogDone, pi + "Refresh License - Unchanged"));
        stateMachine.addState(new LicenseExpiringDialog<>());
        // The second argument is the localized Close label, which NoConnectionDialog uses as its
        // next button's text.
        stateMachine.addState(new NoConnectionDialog<>(dialogDone, Resources.getText("Actions.Close"), pi + "No Connection"));
        stateMachine.addState(new LegacyLicensePage<>(store, hwInfo, licenseSupplier, dialogDone, LicenseActivatedStep.NAME, pi + "Legacy License Input"));
        stateMachine.addState(new LicenseActivatedState<>(manager));
        stateMachine.addState(new ReactivationDialog<>(licenseSupplier, manager, store, LicenseActivatedStep.NAME));
        stateMachine.addState(new RegistrationFormState<>(licenseSupplier, hwInfo, dialogDone, pi + "License Email Input"));
        stateMachine.addState(new LicenseActivationState<>(manager, store, LicenseActivatedStep.NAME));
        stateMachine.addState(new VerificationState<>(pi + "Customer Verification"));
        stateMachine.addState(new SerialNumberState<>(licenseSupplier, hwInfo, dialogDone, pi + "License Registration"));
        stateMachine.addState(new SerialNumberSubmitState<>(manager, false));
        stateMachine.addState(new OpenLinkState<>());
        
        stateMachine.setInitialState(dialogDone);
    }
}
