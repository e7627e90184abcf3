/*
 * Modal license management dialog that sets up its state machine when constructed. buildStates
 * checks once whether the current license is a trial and derives the secondary transition from
 * that, so the registered states and their targets reflect the license at construction time. Each
 * state is registered with the shared state machine and wired to others by their class-derived
 * names. Premium trial states are added only when the dialog has editions. The machine is finally
 * started through showInfoOnly with the same secondary target.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.mediatool.LicenseType;
import de.lanteno.mediatool.Resources;
import de.lanteno.app.core.ActionRegistry;
import de.lanteno.app.license.LicenseService;
import de.lanteno.license.License;
import de.lanteno.datastore.DataStore;
import de.lanteno.mediatool.analytics.AnalyticsTracker;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.async.DpiScaler;
import de.lanteno.swing.dialog.ButtonType;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseDialog2 extends LicenseDialog<LicenseDialog2> {
    /**
     * Shared by the dialog's states, such as DeactivateLicenseState, for their logging.
     */
    static final Logger LOGGER = LoggerFactory.getLogger(LicenseDialog2.class);

    @Nonnull
    private final ActionRegistry preferences;
    @Nonnull
    private final LicenseService licenseManager;
    @Nonnull
    private final DataStore settingsStore;
    @Nonnull
    private final String licenseKey;

    public LicenseDialog2(
            @Nullable Window parent,
            @Nonnull ActionRegistry preferences,
            @Nonnull LicenseService licenseManager,
            @Nonnull AnalyticsTracker appContext,
            @Nonnull DataStore settingsStore,
            @Nonnull String licenseKey) {
        // Passes the dialog title, a modality that blocks the whole application, and OK and Cancel
        // buttons to the base dialog.
        super(
                preferences,
                licenseManager,
                appContext,
                parent,
                Resources.getString("LicenseDialog.Title"),
                260,
                Dialog.ModalityType.APPLICATION_MODAL,
                ButtonType.OK_BUTTON,
                ButtonType.CANCEL_BUTTON
        );
        this.licenseKey = licenseKey;
        this.preferences = preferences;
        this.licenseManager = licenseManager;
        this.settingsStore = settingsStore;
        // Minimum width is eleven layout columns; minimum height is 400 pixels scaled for the
        // screen's DPI.
        this.setMinimumSize(new Dimension(LayoutConstants.columnWidth(11), DpiScaler.scale(400)));
        // Runs last, so the fields handed to the states are already assigned.
        buildStates(this::getCurrentLicense);
    }

    private void buildStates(Supplier<License> currentLicense) {
        // The supplier must return a license at this point; a null result would throw here.
        boolean hasTrialLicense = currentLicense.get().isOfType(LicenseType.TRIAL);
        // Trial users fall back to serial number entry and all others to the license info. With a
        // trial license, for example, the error, no-connection and similar states send their
        // secondary action to SerialNumberState.
        String secondaryTransition = hasTrialLicense ? SerialNumberState.STATE_NAME : LicenseInfoState.STATE_NAME;
        // Prefix for each state's descriptive name, giving for example "License Dialog - Error".
        String baseName = "License Dialog - ";
        stateMachine.resolveState(new ActivationLimitReachedState(
                secondaryTransition,
                baseName + "Activation Limit Reached"
        ));
        stateMachine.resolveState(new DeactivateLicenseState(currentLicense, licenseManager));
        // The third argument becomes the error state's second button label.
        stateMachine.resolveState(new LicenseErrorState<>(
                secondaryTransition,
                baseName + "Error",
                Resources.getString("Actions.Close")
        ));
        stateMachine.resolveState(new LicenseActivatedState<>(
                baseName + "License Activated"
        ));
        stateMachine.resolveState(new LicenseDeactivatedState());
        stateMachine.resolveState(new LicenseInfoState(currentLicense));
        stateMachine.resolveState(new LicenseRefreshUnchangedDialog(
                TrialLicenseCheckState.stateName,
                secondaryTransition,
                baseName + "Refresh License - Unchanged"
        ));
        stateMachine.resolveState(new NoConnectionDialog(
                secondaryTransition,
                Resources.getString("Actions.Close"),
                baseName + "No Connection"
        ));

        stateMachine.resolveState(new OfflineActivationState<>(
                licenseManager,
                settingsStore,
                currentLicense,
                secondaryTransition,
                LicenseActivatedState.stateName,
                baseName + "Legacy License Input"
        ));
        stateMachine.resolveState(new LicenseValidationState<>(preferences));
        stateMachine.resolveState(new TrialLicenseCheckState<>(
                LicenseActivatedState.stateName,
                currentLicense,
                baseName + "Refresh License"
        ));
        // With a trial license secondaryTransition names SerialNumberState, so this form and the
        // SerialNumberState below get null instead.
        stateMachine.resolveState(new RegistrationFormState(
                currentLicense,
                settingsStore,
                hasTrialLicense ? null : secondaryTransition,
                baseName + "License Email Input"
        ));
        stateMachine.resolveState(new ActivationState(
                preferences,
                licenseManager,
                LicenseActivatedState.stateName
        ));
        stateMachine.resolveState(new VerificationState(
                baseName + "Customer Verification"
        ));
        stateMachine.resolveState(new SerialNumberState(
                currentLicense,
                settingsStore,
                hasTrialLicense ? null : secondaryTransition,
                baseName + "License Registration"
        ));
        stateMachine.resolveState(new SerialNumberSubmitState(preferences, false));

        stateMachine.resolveState(new BrowseLinkState());

        // The three premium trial states are registered only when hasEditions() is true; every
        // state above is registered regardless.
        if (hasEditions()) {
            stateMachine.resolveState(new NoPremiumTrialAvailableState(
                    secondaryTransition,
                    baseName + "No Premium Trial Available"
            ));
            stateMachine.resolveState(new PremiumTrialActivatedState(
                    baseName + "Premium Trial Activated"
            ));
            stateMachine.resolveState(new PremiumTrialSignupState(
                    currentLicense,
                    licenseKey,
                    preferences,
                    licenseManager
            ));
        }

        // Called only after every state is registered, with the same secondary target used above.
        stateMachine.showInfoOnly(secondaryTransition);
    }
}
