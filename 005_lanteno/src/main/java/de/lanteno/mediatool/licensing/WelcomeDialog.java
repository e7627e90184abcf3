/*
 * Modal welcome dialog that the constructor refuses to build unless the current license status
 * blocks use. The constructor reads the status once, installs Copy and Select All key bindings,
 * and then hands the status to buildSteps. buildSteps chooses the starting wizard state from that
 * status and from an OEM id system property. It registers the licensing states into the inherited
 * stateMachine and starts it. Most states share the same license supplier, preference store and
 * computed start step name. Static helpers let callers test whether a license blocks, and let
 * steps run an asynchronous re-trial signup that imports a returned key and moves the wizard on.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.base.BuildInfo;
import de.lanteno.app.desktop.Application;
import de.lanteno.core.license.License;
import de.lanteno.core.license.LicenseService;
import de.lanteno.core.prefs.PreferenceStore;
import de.lanteno.media.components.auth.TokenProvider;
import de.lanteno.media.components.http.RequestBuilder;
import de.lanteno.media.components.http.RequestErrors;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.ServerUrls;
import de.lanteno.mediatool.settings.Settings;
import de.lanteno.mediatool.ui.DialogSupport;
import de.lanteno.swing.ActionDescriptor;
import de.lanteno.swing.Grid;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.dialog.DialogButton;
import de.lanteno.swing.util.AsyncRunner;
import de.lanteno.swing.util.ScaleUtils;
import de.lanteno.wizard.StepContext;
import de.lanteno.wizard.actions.KeyBindings;

import java.awt.Dialog;
import java.awt.Dimension;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.swing.JComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WelcomeDialog extends LicenseDialog3<WelcomeDialog> {
    private static final Logger LOGGER = LoggerFactory.getLogger(WelcomeDialog.class);
    @Nonnull
    private final Application licenseService;
    @Nonnull
    private final TokenProvider tokenProvider;
    @Nonnull
    private final LicenseService hardwareInfo;
    @Nonnull
    private final PreferenceStore licenseStore;
    @Nonnull
    private final String activationUrl;
    /**
     * Used only to pick which trial signup state the welcome page's trial button leads to.
     */
    private final boolean offlineAllowed;

    public WelcomeDialog(@Nonnull Application licenseService, @Nonnull TokenProvider tokenProvider,
            @Nonnull LicenseService hardwareInfo, @Nonnull Settings settings,
            @Nonnull PreferenceStore licenseStore, @Nonnull String activationUrl,
            final boolean offlineAllowed) {
        // The fields below are assigned only after super returns, so nothing run by
        // LicenseDialog3's constructor can see their values.
        super(licenseService, hardwareInfo, settings, null, Resources.getMessage("WelcomeDialog.Title"), 260, Dialog.ModalityType.APPLICATION_MODAL, DialogButton.OK_BUTTON, DialogButton.CANCEL_BUTTON);
        this.tokenProvider = tokenProvider;
        this.activationUrl = activationUrl;
        this.offlineAllowed = offlineAllowed;
        this.licenseService = licenseService;
        this.hardwareInfo = hardwareInfo;
        this.licenseStore = licenseStore;
        DialogSupport.install(this);
        setMinimumSize(new Dimension(Grid.totalWidth(11), ScaleUtils.scale(400)));
        // Computed once; the same status value later selects the start step in buildSteps.
        LicenseStatus licenseStatus = getLicenseStatus(this.getLicense());
        // Any status whose isValid() is true, other than TRIAL_ACTIVE, makes construction throw,
        // so callers are expected to check isLicenseBlocking first.
        if (!isStatusBlocking(licenseStatus)) {
            throw new IllegalStateException("Shouldn't be displayed");
        }

        KeyBindings.forComponent((JComponent)this.getContentPane(), 1).bind("Copy", new ActionDescriptor(SwingResources.getMnemonic("Actions.Copy.Mnemonic"), true, new String[]{"copy-to-clipboard", "copy", "Copy"})).bind("SelectAll", new ActionDescriptor(SwingResources.getMnemonic("Actions.SelectAll.Mnemonic"), false, new String[]{"select-all", "selectAll", "SelectAll"})).install();
        // The method reference lets each state read the license at the moment it asks instead of a
        // snapshot; this call comes last because buildSteps starts the state machine.
        this.buildSteps(this::getLicense, licenseStatus);
    }

    /**
     * Applies the same test the constructor enforces, so a caller can decide whether to open this
     * dialog without risking the exception.
     */
    public static boolean isLicenseBlocking(License license) {
        return isStatusBlocking(getLicenseStatus(license));
    }

    private static boolean isStatusBlocking(LicenseStatus status) {
        // An invalid status is blocking, and TRIAL_ACTIVE is blocking whatever its isValid()
        // reports; every other valid status is not.
        return !status.isValid() || status == LicenseStatus.TRIAL_ACTIVE;
    }

    /**
     * Returns as soon as the request is scheduled; the outcome is handled later in the callbacks.
     * applyIfAvailable affects only whether a connection failure moves the wizard to the
     * no-connection page.
     */
    static void signUpForRetrial(final StepContext<WelcomeDialog> context, final String hardwareId, final String hardwareModel, final String hostname, final BuildInfo buildInfo, final String serialNumber, final LicenseService hardwareInfo, final boolean applyIfAvailable) {
        // Sends the app version, hardware id, model, hostname and serial number as request
        // parameters to the trial URL, and expects a LicenseKeyResponse body.
        AsyncRunner.run(RequestBuilder.create(ServerUrls.getInstance().getTrialUrl(), LicenseKeyResponse.class).param("appVersion", buildInfo.getVersion()).param("hardwareId", hardwareId).param("hardwareModel", hardwareModel).param("hostname", hostname).param("serialNumber", serialNumber).build()).thenAccept(response -> {
            LicenseKeyResponse licenseKey = response.getBody();
            // An unsuccessful answer is only logged at debug level, and the wizard stays on its
            // current step.
            if (licenseKey.isSuccess()) {
                LOGGER.debug("Re-trial signup successful {}", licenseKey);
                context.getOwner().trackEvent("Re-Trial Activated", "Welcome Dialog", "Automatically signed up for a new Kyno trial");

                // A failed import is caught and logged, so the wizard still moves to
                // TrialActiveStep afterwards.
                try {
                    hardwareInfo.importLicenseKey(licenseKey.getLicenseKey());
                } catch (Exception e) {
                    LOGGER.warn("Importing re-trial failed", e);
                }

                context.goTo(TrialActiveStep.NAME);
            } else {
                LOGGER.debug("Re-trial not available {}", licenseKey);
            }

        }).exceptionally((e) -> {
            // Because exceptionally is chained after thenAccept, it also receives exceptions
            // thrown inside the success handler. Returning null completes the stage normally.
            RequestErrors.log(LOGGER, e);
            // With applyIfAvailable false, or for errors that are not connection errors, the
            // failure is only logged and the wizard does not move.
            if (applyIfAvailable && context.getOwner().isConnectionError(e)) {
                context.goTo(NoConnectionPage.NAME);
            }

            return null;
        });
    }

    private void buildSteps(Supplier<License> licenseSupplier, LicenseStatus licenseStatus) {
        // Same OEM id property check as in RefreshLicenseStep; it decides both the default start
        // step and whether the partner-only states are registered.
        boolean isPartnerOem = "lumaforge".equalsIgnoreCase(System.getProperty("lanteno.oem.id"));
        // This default is kept for any status the switch below does not name.
        String activatedStep = isPartnerOem ? WelcomeStep.STEP_NAME : WelcomePage.CLASS_NAME;
        // Each listed status overrides the default. For example, TRIAL_EXPIRED starts at
        // TrialExpiredStep and HARDWARE_ID_MISMATCH starts at HardwareIdMismatchState.
        switch(licenseStatus) {
        case TRIAL_ACTIVE:
            activatedStep = TrialActiveStep.NAME;
            break;
        case TRIAL_EXPIRED:
            activatedStep = TrialExpiredStep.simpleName;
            break;
        case TRIAL_HARDWARE_ID_MISMATCH:
            activatedStep = TrialHardwareMismatchStep.simpleName;
            break;
        case LICENSE_EXPIRED:
            activatedStep = WelcomeLicenseExpiredDialog.simpleName;
            break;
        case SUBSCRIPTION_ACTIVATION_EXPIRED:
            activatedStep = SubscriptionRefreshRequiredState.NAME;
            break;
        case LICENSE_INVALID_FOR_VERSION:
            activatedStep = WelcomeInvalidVersionDialog.simpleName;
            break;
        case HARDWARE_ID_MISMATCH:
            activatedStep = HardwareIdMismatchState.stateName;
        }

        String prefix = "Welcome Dialog - ";
        // Every state is registered before start runs, and the start step name must be among them.
        stateMachine.register(new ActivatedStep("Welcome Dialog - Activated"));
        stateMachine.register(new ActivationLimitReachedState(activatedStep, "Welcome Dialog - Activation Limit Reached"));
        // Many states receive activatedStep, so they all refer to the same step chosen above.
        stateMachine.register(new AnonymousTrialSignupFormState(licenseSupplier, this.licenseStore, activatedStep));
        stateMachine.register(new PartnerTrialSignupState(this.licenseService, this.hardwareInfo));
        stateMachine.register(new LicenseErrorState(activatedStep, "Welcome Dialog - Error", Resources.getMessage("WelcomeDialog.Buttons.Quit")));
        stateMachine.register(new HardwareIdMismatchState(licenseSupplier, this.licenseStore));
        // WelcomeStep, the partner default start step, is registered only inside this branch,
        // which matches the condition used to choose it above.
        if (isPartnerOem) {
            stateMachine.register(new TokenActivationState(tokenProvider, hardwareInfo, ActivatedStep.NAME, licenseService));
            stateMachine.register(new StorageServerNotFoundPage(TokenActivationState.stateName, prefix + "Jellyfish Not Found", Resources.getMessage("WelcomeDialog.Buttons.Quit")));
            stateMachine.register(new WelcomeStep(prefix + "Main", licenseSupplier, this.licenseStore));
        }

        stateMachine.register(new WelcomeLicenseExpiredDialog(licenseSupplier, this.licenseStore));
        stateMachine.register(new WelcomeInvalidVersionDialog(licenseSupplier, this.licenseStore));
        stateMachine.register(new WelcomeReactivatedDialog(prefix + "License Activated"));
        // Receives RefreshLicenseStep's name, while RefreshLicenseStep receives
        // WelcomeReactivatedDialog's name as its title argument for refreshLicense.
        stateMachine.register(new LicenseRefreshDialog(RefreshLicenseStep.CLASS_NAME, activatedStep, prefix + "Refresh License - Unchanged"));
        stateMachine.register(new NoConnectionPage(activatedStep, Resources.getMessage("WelcomeDialog.Buttons.Quit"), "Welcome Dialog - No Connection"));
        stateMachine.register(new OfflineActivationFormState(this.hardwareInfo, this.licenseStore, licenseSupplier, activatedStep, ActivatedStep.NAME, "Welcome Dialog - Legacy License Input"));
        stateMachine.register(new LicenseInfoState(licenseService));
        stateMachine.register(new RefreshLicenseStep(this.tokenProvider, WelcomeReactivatedDialog.simpleName, licenseSupplier, prefix + "Refresh License"));
        stateMachine.register(new RegistrationFormState(licenseSupplier, this.licenseStore, activatedStep, "Welcome Dialog - License Email Input"));
        stateMachine.register(new ActivationState(this.licenseService, this.hardwareInfo, ActivatedStep.NAME));
        stateMachine.register(new VerificationWaitState("Welcome Dialog - Customer Verification"));
        stateMachine.register(new SerialNumberState(licenseSupplier, this.licenseStore, activatedStep, "Welcome Dialog - License Serial Number Input"));
        stateMachine.register(new LicenseActivationState(this.licenseService, true));
        stateMachine.register(new SubscriptionRefreshedState(prefix + "Subscription Refreshed"));
        stateMachine.register(new SubscriptionRefreshFailedState(SubscriptionLicenseState.NAME, prefix + "Subscription Verification Error", Resources.getMessage("WelcomeDialog.Buttons.Quit")));
        stateMachine.register(new SubscriptionRefreshRequiredState(prefix + "Subscription Verification Required", false));
        stateMachine.register(new SubscriptionLicenseState(this.tokenProvider, SubscriptionRefreshedState.NAME, licenseSupplier, prefix + "Refresh Subscription"));
        stateMachine.register(new TrialActiveStep(licenseSupplier));
        stateMachine.register(new TrialExpiredStep(licenseSupplier, this.licenseStore, this.licenseService, this.hardwareInfo, this.activationUrl));
        stateMachine.register(new TrialHardwareMismatchStep(licenseSupplier, this.licenseStore));
        stateMachine.register(new TrialSignupFormState(licenseSupplier, this.licenseStore, activatedStep));
        stateMachine.register(new TrialActivationState(this.licenseService, this.hardwareInfo, this.activationUrl));
        stateMachine.register(new FinalState());
        // When offlineAllowed is true, the welcome page's trial button leads to the anonymous
        // signup form; otherwise it leads to the regular trial signup form.
        stateMachine.register(new WelcomePage(licenseSupplier, this.licenseStore, this.licenseService, this.hardwareInfo, this.activationUrl, this.offlineAllowed ? AnonymousTrialSignupFormState.stateName : TrialSignupFormState.STEP_NAME));
        // Starts at the step picked from the license status; it must run after all the register
        // calls above.
        stateMachine.start(activatedStep);
    }
}
