/*
 * Application-modal wizard dialog warning that a time-limited license will expire, offering to
 * buy, refresh or re-activate it. The constructor stores its services and registers the steps,
 * failing fast unless the current license is time-limited and fully active. Steps that need the
 * license receive the dialog's getLicense method as a supplier. Several activation, error and form
 * steps name the expired-license page as the step to return to when done, and that page is also
 * the start step.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.app.desktop.Application;
import de.lanteno.app.license.License;
import de.lanteno.app.license.LicenseService;
import de.lanteno.app.preferences.PreferenceStore;
import de.lanteno.media.components.activation.ActivationServer;
import de.lanteno.mediatool.LicenseType;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.actions.ActionFactory;
import de.lanteno.swing.Sizes;
import de.lanteno.swing.dialog.DialogButton;
import de.lanteno.swing.async.DpiScaler;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class LicenseWillExpireDialog extends LicenseDialog3<LicenseWillExpireDialog> {

    @Nonnull
    private final Application licenseStore;
    @Nonnull
    private final ActivationServer refreshClient;
    @Nonnull
    private final LicenseService licenseProvider;
    @Nonnull
    private final PreferenceStore activator;

    public LicenseWillExpireDialog(@Nullable final Window parentWindow,
                                   @Nonnull final Application store,
                                   @Nonnull final ActivationServer activationServer,
                                   @Nonnull final LicenseService licenseProvider,
                                   @Nonnull final ActionFactory actionFactory,
                                   @Nonnull final PreferenceStore activator) {
        super(store, licenseProvider, actionFactory, parentWindow,
                Resources.getText("LicenseWillExpireDialog.Title"),
                260,
                Dialog.ModalityType.APPLICATION_MODAL, DialogButton.OK_BUTTON, DialogButton.CANCEL_BUTTON);

        this.licenseStore = store;
        this.refreshClient = activationServer;
        this.licenseProvider = licenseProvider;
        this.activator = activator;

        // Minimum width is eleven layout columns, and minimum height is 400 pixels scaled for the
        // screen DPI.
        this.setMinimumSize(new Dimension(Sizes.columnWidth(11), DpiScaler.scale(400)));

        // A method reference rather than the license itself, so each step reads whatever license
        // the dialog holds when the step asks.
        addSteps(this::getLicense);
    }

    /**
     * Both checks throw IllegalStateException out of the constructor. For example, a time-limited
     * license whose validUntil lies in the past gets LICENSE_EXPIRED from
     * LicenseStatus.fromLicense and is rejected by the second check.
     */
    private void addSteps(final Supplier<License> currentLicense) {
        License license = currentLicense.get();
        if (!license.hasType(LicenseType.TIME_LIMITED)) {
            throw new IllegalStateException("Can only be opened for time limited licenses");
        }
        if (LicenseStatus.fromLicense(license) != LicenseStatus.LICENSE_AND_UPDATES_ACTIVE) {
            throw new IllegalStateException("Can only be opened for active licenses");
        }

        // The expired-license page doubles as start step and as the landing step after activation
        // flows finish.
        final String activationDoneStepName = LicenseExpiredPage.NAME;
        // Shared prefix so the debug identifiers of these steps all name this dialog.
        final String debugIdentifier = "License Will Expire Dialog - ";

        // activation states
        addStep(new ActivationLimitReachedState(activationDoneStepName, debugIdentifier + "Activation Limit Reached"));
        addStep(new LicenseErrorState(activationDoneStepName, debugIdentifier + "Error", Resources.getText("Actions.Close")));

        addStep(new LicenseActivatedStep(debugIdentifier + "License Activated"));

        addStep(new LicenseRefreshDialog(RefreshLicenseStep.CLASS_NAME, activationDoneStepName, debugIdentifier + "Refresh License - Unchanged"));
        addStep(new LicenseExpiredPage());
        // Given the done step as its fallback return step and the close text as its secondary
        // button label.
        addStep(new NoConnectionPage<>(activationDoneStepName, Resources.getText("Actions.Close"), debugIdentifier + "No Connection"));

        // activation forms
        addStep(new OfflineActivationFormState<>(licenseProvider, activator, currentLicense, activationDoneStepName, LicenseActivatedStep.STEP_NAME, debugIdentifier + "Legacy License Input"));
        addStep(new LicenseInfoState<>(this.licenseStore));
        addStep(new RefreshLicenseStep<>(refreshClient, LicenseActivatedStep.STEP_NAME, currentLicense, debugIdentifier + "Refresh License"));

        addStep(new RegistrationFormState<>(currentLicense, activator, activationDoneStepName, debugIdentifier + "License Email Input"));
        addStep(new ActivationState<>(this.licenseStore, this.licenseProvider, LicenseActivatedStep.STEP_NAME));

        // verification
        addStep(new VerificationWaitState<>(debugIdentifier + "Customer Verification"));
        addStep(new SerialNumberState<>(currentLicense, activator, activationDoneStepName, debugIdentifier + "License Registration"));

        addStep(new LicenseActivationState<>(this.licenseStore, false));
        addStep(new OpenLinkState<>());

        setStartStep(activationDoneStepName);
    }

}
