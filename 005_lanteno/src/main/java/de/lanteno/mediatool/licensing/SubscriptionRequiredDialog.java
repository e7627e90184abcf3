/*
 * Modal dialog that asks the user to verify a subscription license again, driven by a state
 * machine that starts at SubscriptionRefreshRequiredState. The constructor sets up the base
 * license dialog. addActions then checks the current license and registers the states for the
 * refresh, its success and failure, and the error and no-connection pages.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.swing2.SwingApplication;
import de.lanteno.datastore.DataStore;
import de.lanteno.license.License;
import de.lanteno.license.LicenseManager;
import de.lanteno.media.components.auth.TokenProvider;
import de.lanteno.mediatool.LicenseType;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.dialog.ButtonType;
import de.lanteno.swing.async.DpiScaler;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class SubscriptionRequiredDialog extends LicenseDialog<SubscriptionRequiredDialog> {
    @Nonnull
    private final SwingApplication licenseStore;
    @Nonnull
    private final TokenProvider client;

    public SubscriptionRequiredDialog(@Nullable Window parentComponent,
                                      @Nonnull SwingApplication licenseStore,
                                      @Nonnull LicenseManager licenseService,
                                      @Nonnull TokenProvider client,
                                      @Nonnull DataStore activationDataProvider) {
        super(licenseStore, licenseService, activationDataProvider, parentComponent,
                Resources.getText("LicenseWillExpireDialog.Title"), 260, Dialog.ModalityType.APPLICATION_MODAL,
                ButtonType.OK_BUTTON, ButtonType.CANCEL_BUTTON);

        // Both fields are assigned before addActions runs, because the states created there
        // receive them.
        this.licenseStore = licenseStore;
        this.client = client;

        // The minimum size is built from the shared layout width helper and DPI scaling, so it
        // follows the screen scale.
        setMinimumSize(new Dimension(LayoutConstants.spanWidthWithPadding(11), DpiScaler.scale(400)));

        addActions(this::getCurrentLicense);
    }

    private void addActions(Supplier<License> currentLicenseProvider) {
        // The license is read once here for the checks; the same supplier is also handed to
        // SubscriptionLicenseState.
        License currentLicense = currentLicenseProvider.get();
        // Either failed check throws IllegalStateException out of the constructor, so the dialog
        // can only be built for an active subscription license.
        if (!currentLicense.hasFlag(LicenseType.SUBSCRIPTION)) {
            throw new IllegalStateException("Can only be opened for subscription licenses");
        }

        if (resolveLicenseState(currentLicense) != LicenseState.LICENSE_AND_UPDATES_ACTIVE) {
            throw new IllegalStateException("Can only be opened for active licenses");
        }

        String initialState = SubscriptionRefreshRequiredState.NAME;

        // Common prefix for the labels given to the states below.
        String prefix = "Subscription Verification Required Dialog - ";

        // The error and no-connection states receive the initial state's name and a Close label.
        stateMachine.addState(new LicenseErrorState<>(initialState, prefix + "Error", Resources.getText("Actions.Close")));
        stateMachine.addState(new NoConnectionDialog<>(initialState, Resources.getText("Actions.Close"),
                prefix + "No Connection"));
        stateMachine.addState(new LicenseActivatedState<>(licenseStore));
        stateMachine.addState(new SubscriptionRefreshedState<>(prefix + "Subscription Refreshed"));
        stateMachine.addState(new SubscriptionRefreshFailedState<>(SubscriptionLicenseState.NAME, prefix + "Subscription Verification Error",
                Resources.getText("Actions.Close")));
        stateMachine.addState(new SubscriptionRefreshRequiredState<>(prefix + "Subscription Verification Required", true));
        // SubscriptionLicenseState receives the token provider, SubscriptionRefreshedState's name
        // as its success target, and the license supplier; the failure state above is given
        // SubscriptionLicenseState's name.
        stateMachine.addState(new SubscriptionLicenseState<>(client, SubscriptionRefreshedState.NAME, currentLicenseProvider,
                prefix + "Refresh Subscription"));

        // Names a state registered above, so the flow starts on the refresh-required page.
        stateMachine.setInitialState(initialState);
    }

}
