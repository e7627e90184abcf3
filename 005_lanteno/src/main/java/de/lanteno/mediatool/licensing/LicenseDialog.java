/*
 * Modal license dialog that registers every licensing page in its state machine and starts on the
 * page that matches the current license. Each page gets only the services it uses. Many pages
 * share one fallback target: SerialNumberState for a trial license and LicenseDialog2 otherwise.
 * Pages receive the license supplier rather than a license, so each later call to getLicense sees
 * the current one; buildSteps reads it once to choose the start page.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.app.config.PreferenceStore;
import de.lanteno.app.desktop.Application;
import de.lanteno.app.license.License;
import de.lanteno.app.license.LicenseService;
import de.lanteno.media.components.remote.RemoteService;
import de.lanteno.mediatool.LicenseType;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.context.DialogContext;
import de.lanteno.swing.Layouts;
import de.lanteno.swing.dialog.DialogButton;
import de.lanteno.swing.util.ScaleUtils;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseDialog extends LicenseDialogBase<LicenseDialog> {

    /**
     * Shared logger; the other licensing pages log through LicenseDialog.logger.
     */
    static final Logger logger = LoggerFactory.getLogger(LicenseDialog.class);

    @Nonnull
    private final Application store;

    /**
     * Used only by RefreshLicenseStep.
     */
    @Nonnull
    private final RemoteService provider;

    @Nonnull
    private final LicenseService licenseService;

    /**
     * Handed to OfflineActivationFormState, RegistrationFormState and SerialNumberState.
     */
    @Nonnull
    private final PreferenceStore licenseClient;

    /**
     * Passed on only to PremiumTrialSignupState.
     */
    @Nonnull
    private final String key;

    public LicenseDialog(
            @Nullable Window parentWindow,
            @Nonnull Application store,
            @Nonnull RemoteService provider,
            @Nonnull LicenseService licenseService,
            @Nonnull DialogContext dialogContext,
            @Nonnull PreferenceStore licenseClient,
            @Nonnull String key) {
        super(store, licenseService, dialogContext, parentWindow, Resources.getMessage("LicenseDialog.Title"), 260, Dialog.ModalityType.APPLICATION_MODAL, DialogButton.OK_BUTTON, DialogButton.CANCEL_BUTTON);
        this.provider = provider;
        this.key = key;
        this.store = store;
        this.licenseService = licenseService;
        this.licenseClient = licenseClient;
        setMinimumSize(new Dimension(Layouts.columnWidth(11), ScaleUtils.scale(400)));
        // Must come last because it starts the state machine, and the pages it creates use the
        // fields assigned above.
        buildSteps(this::getLicense);
    }

    private void buildSteps(Supplier<License> licenseSupplier) {
        // The supplier must return a non-null license here, because isOfType is called on it
        // directly.
        final License license = licenseSupplier.get();
        final boolean isTrialLicense = license.isOfType(LicenseType.TRIAL);
        // Example: with a trial license the dialog starts on SerialNumberState, and every page
        // that falls back to licenseDialog2State returns there. With any other license it uses
        // LicenseDialog2 instead.
        String licenseDialog2State = isTrialLicense ? SerialNumberState.NAME : LicenseDialog2.simpleName;
        String titlePrefix = "License Dialog - ";
        stateMachine.addState(new ActivationLimitReachedState(licenseDialog2State, titlePrefix + "Activation Limit Reached"));
        stateMachine.addState(new LicenseDeactivationStep(licenseSupplier, licenseService));
        stateMachine.addState(new LicenseErrorState(licenseDialog2State, titlePrefix + "Error", Resources.getMessage("Actions.Close")));
        stateMachine.addState(new LicenseActivatedStep(titlePrefix + "License Activated"));
        stateMachine.addState(new LicenseDeactivatedDialog());
        stateMachine.addState(new LicenseDialog2(licenseSupplier));
        stateMachine.addState(new LicenseRefreshDialog(RefreshLicenseStep.CLASS_NAME, licenseDialog2State, titlePrefix + "Refresh License - Unchanged"));
        stateMachine.addState(new NoConnectionPage(licenseDialog2State, Resources.getMessage("Actions.Close"), titlePrefix + "No Connection"));
        stateMachine.addState(new OfflineActivationFormState(
                licenseService,
                licenseClient,
                licenseSupplier,
                licenseDialog2State,
                LicenseActivatedStep.STEP_NAME, titlePrefix + "Legacy License Input"));
        stateMachine.addState(new LicenseInfoState(store));
        stateMachine.addState(new RefreshLicenseStep(provider, LicenseActivatedStep.STEP_NAME, licenseSupplier, titlePrefix + "Refresh License"));
        // For a trial license the registration and serial number forms receive null in place of a
        // fallback page.
        stateMachine.addState(new RegistrationFormState(licenseSupplier, licenseClient, isTrialLicense ? null : licenseDialog2State, titlePrefix + "License Email Input"));
        stateMachine.addState(new ActivationState(store, licenseService, LicenseActivatedStep.STEP_NAME));
        stateMachine.addState(new VerificationWaitState(titlePrefix + "Customer Verification"));
        stateMachine.addState(new SerialNumberState(licenseSupplier, licenseClient, isTrialLicense ? null : licenseDialog2State, titlePrefix + "License Registration"));
        stateMachine.addState(new LicenseActivationState(store, false));
        stateMachine.addState(new OpenLinkState());
        // The three premium trial pages are registered only when that feature is enabled.
        if (isPremiumTrialEnabled()) {
            stateMachine.addState(new NoPremiumTrialPage(licenseDialog2State, titlePrefix + "No Premium Trial Available"));
            stateMachine.addState(new PremiumTrialActivatedState(titlePrefix + "Premium Trial Activated"));
            stateMachine.addState(new PremiumTrialSignupState(licenseSupplier, key, store, licenseService));
        }
        // Started after all addState calls, so the start page and every transition target are
        // already registered.
        stateMachine.start(licenseDialog2State);
    }

}
