/*
 * Modal license dialog shown when the current license status is not valid. The constructor checks
 * the status and installs copy and select-all bindings. It then calls addPages, which registers
 * the license pages and opens the one matching the status. Pages move between each other by name,
 * with a shared forward target chosen from the status. Callers should check shouldDisplay first,
 * since constructing the dialog for a valid license throws.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.app.desktop.Application;
import de.lanteno.app.license.License;
import de.lanteno.app.license.LicenseService;
import de.lanteno.app.prefs.PreferenceStore;
import de.lanteno.client.actions.KeyBindings;
import de.lanteno.media.components.context.MediaContext;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.frame.MainFrame;
import de.lanteno.mediatool.ui.DialogSupport;
import de.lanteno.swing.ActionDescriptor;
import de.lanteno.swing.Metrics;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.dialog.DialogButton;
import de.lanteno.swing.util.Scaling;

import java.awt.Dialog;
import java.awt.Dimension;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.swing.JComponent;

public class WelcomeDialog2 extends LicenseDialog3<WelcomeDialog2> {
    @Nonnull
    private final Application context;
    @Nonnull
    private final MediaContext mediaContext;
    @Nonnull
    private final LicenseService licenseProvider;
    @Nonnull
    private final PreferenceStore registry;

    public WelcomeDialog2(@Nonnull Application context,
                          @Nonnull MediaContext mediaContext,
                          @Nonnull LicenseService licenseProvider,
                          @Nonnull MainFrame owner,
                          @Nonnull PreferenceStore registry) {
        super(context, licenseProvider, owner, null, Resources.getText("WelcomeDialog.Title"), 260, Dialog.ModalityType.APPLICATION_MODAL, DialogButton.OK_BUTTON, DialogButton.CANCEL_BUTTON);
        this.context = context;
        this.mediaContext = mediaContext;
        this.licenseProvider = licenseProvider;
        this.registry = registry;
        DialogSupport.install(this);
        // Minimum width is eleven text columns, and minimum height is 400 passed through
        // Scaling.scale.
        setMinimumSize(new Dimension(Metrics.columns(11), Scaling.scale(400)));

        LicenseStatus status = statusOf(getLicense());
        // This is the same test as shouldDisplay, so a dialog for a valid license fails at
        // construction instead of showing.
        if (!isDisplayable(status)) {
            throw new IllegalStateException("Shouldn't be displayed");
        }

        // enable the standard copy and select-all keystrokes on the content pane
        KeyBindings.forComponent((JComponent)getContentPane(), 1).
                bind("Copy", new ActionDescriptor(SwingResources.getMessage("Actions.Copy.Mnemonic"), true, new String[] { "copy-to-clipboard", "copy", "Copy" })).
                bind("SelectAll", new ActionDescriptor(SwingResources.getMessage("Actions.SelectAll.Mnemonic"), false, new String[] { "select-all", "selectAll", "SelectAll" })).install();

        // Passing the method reference, rather than the license read above, lets pages call
        // getLicense again each time they need it instead of holding one value.
        addPages(this::getLicense, status);
    }

    /**
     * Static check for callers deciding whether to build the dialog; it applies the same status
     * test as the constructor.
     */
    public static boolean shouldDisplay(License license) {
        return isDisplayable(statusOf(license));
    }

    private static boolean isDisplayable(LicenseStatus status) {
        return !status.isValid();
    }

    private void addPages(Supplier<License> license, LicenseStatus status) {
        String forwardTarget;
        // The status decides both the first page and the page that error pages forward to. The six
        // license, trial and hardware-id cases go to the license error state. An expired
        // subscription activation goes to the subscription refresh page. Any other status opens
        // the welcome step.
        switch (status) {
            case LICENSE_EXPIRED:
            case LICENSE_INVALID_FOR_VERSION:
            case TRIAL_HARDWARE_ID_MISMATCH:
            case TRIAL_EXPIRED:
            case TRIAL_ACTIVE:
            case HARDWARE_ID_MISMATCH:
                forwardTarget = LicenseErrorState.stateName;
                break;
            case SUBSCRIPTION_ACTIVATION_EXPIRED:
                forwardTarget = SubscriptionRefreshRequiredState.NAME;
                break;
            default:
                forwardTarget = WelcomeStep.STEP_NAME;
        }

        // Every page title is this prefix plus the page's own label, e.g. "Jellyfish Welcome
        // Dialog - Error".
        String prefix = "Jellyfish Welcome Dialog - ";

        LicenseDialog3.addPage(new ActivatedState(prefix + "Activated"));
        LicenseDialog3.addPage(new ActivationLimitReachedState(forwardTarget, prefix + "Activation Limit Reached"));
        LicenseDialog3.addPage(new LicenseErrorState(forwardTarget, prefix + "Error",
                Resources.getText("WelcomeDialog.Buttons.Quit")));
        // Token activation forwards to the activated page, and the not-found page below forwards
        // back to token activation.
        LicenseDialog3.addPage(new TokenActivationState(mediaContext, licenseProvider, ActivatedState.NAME, context));
        LicenseDialog3.addPage(new JellyfishNotFoundPage(TokenActivationState.stateName, prefix + "Jellyfish Not Found",
                Resources.getText("WelcomeDialog.Buttons.Quit")));
        LicenseDialog3.addPage(new WelcomeStep(prefix + "Main", license, registry));
        LicenseDialog3.addPage(new NoConnectionPage(forwardTarget, Resources.getText("WelcomeDialog.Buttons.Quit"), prefix + "No Connection"));

        LicenseDialog3.addPage(new LicenseInfoState(context));
        // The refresh step forwards by the simple name of WelcomeReactivatedDialog, not by a page
        // registered here.
        LicenseDialog3.addPage(new RefreshLicenseStep(mediaContext, WelcomeReactivatedDialog.simpleName, license, prefix + "Refresh License"));

        LicenseDialog3.addPage(new SubscriptionRefreshedState(prefix + "Subscription Refreshed"));
        // Subscription pages form their own chain: the subscription license page forwards to the
        // refreshed page, and a failed refresh forwards back to the license page.
        LicenseDialog3.addPage(new SubscriptionRefreshFailedState(SubscriptionLicenseState.NAME, prefix + "Subscription Verification Error",
                Resources.getText("WelcomeDialog.Buttons.Quit")));
        LicenseDialog3.addPage(new SubscriptionRefreshRequiredState(prefix + "Subscription Verification Required", false));
        LicenseDialog3.addPage(new SubscriptionLicenseState(mediaContext,
                SubscriptionRefreshedState.NAME,
                license, prefix + "Refresh Subscription"));

        // start at the page matching the license status
        LicenseDialog3.showPage(forwardTarget);
    }
}
