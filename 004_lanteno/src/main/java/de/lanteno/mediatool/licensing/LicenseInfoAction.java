/*
 * Menu action for license information. Its title is chosen once, at construction, from whether the
 * stored license is a trial. Each invocation opens a LicenseDialog2 over the event's window and
 * then reads the license again from licenseStore. A license read that throws leads to showError,
 * which hands the message to licenseService when it is a MediaTool and otherwise ends the process.
 * A readable license only produces an info log entry.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.mediatool.LicenseCategory;
import de.lanteno.mediatool.MediaTool;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.WindowUtils;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import de.lanteno.app.license.LicenseService;
import de.lanteno.license.License;
import de.lanteno.app.core.ActionRegistry;
import de.lanteno.mediatool.analytics.AnalyticsTracker;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.ui.action.BaseAction;

public class LicenseInfoAction extends BaseAction
{
    private final ActionRegistry licenseService;
    private final LicenseService licenseStore;
    private final AnalyticsTracker dialogOpener;
    private final CustomConfigLoader settings;
    private Logger LOG = LoggerFactory.getLogger(LicenseInfoAction.class);

    @Inject
    public LicenseInfoAction(ActionRegistry licenseService,
                             LicenseService licenseStore,
                             AnalyticsTracker dialogOpener,
                             CustomConfigLoader settings)
    {
        // The title must be passed to super before any field is assigned, so buildTitle is static
        // and takes licenseStore as an argument.
        super(buildTitle(licenseStore));
        this.licenseService = licenseService;
        this.licenseStore = licenseStore;
        this.dialogOpener = dialogOpener;
        this.settings = settings;
    }

    private static String buildTitle(LicenseService licenseStore)
    {
        boolean trial = false;
        try
        {
            // Any exception here, including one from a null license, leaves trial false, so the
            // menu falls back to the license-info title instead of the register title.
            trial = licenseStore.getLicense().isOfType(LicenseCategory.TRIAL);
        }
        catch (Exception e)
        {
            LoggerFactory.getLogger(LicenseInfoAction.class).warn("Invalid license");
        }
        // Only the resource key is chosen here; the visible text comes from Resources.
        return Resources.getString(trial ? "Menues.Main.Register" : "Menues.Main.LicenseInfo");
    }

    @Override
    public void actionPerformed(ActionEvent event)
    {
        Window w = WindowUtils.windowFor(event);
        LicenseDialog2 licenseDialog = new LicenseDialog2(w, licenseService,
                licenseStore,
                dialogOpener,
                settings.build(),
                Resources.getProperty("de.lanteno.mediatool.trialSerialNumber"));
        licenseDialog.setVisible(true);
        // The license stays null when the read throws, so the log step below is skipped after an
        // error message has been shown.
        License license = null;
        try
        {
            license = licenseStore.getLicense();
        }
        catch (Exception e)
        {
            showError(Resources.getString("LicenseCheck.Messages.Corrupt"));
        }
        if (license != null)
        {
            // A missing licensee is logged as n/a; the email is logged as returned.
            this.LOG.info("License issued to {} ({})", license.getLicensee() != null ? license.getLicensee() : "n/a", license.getEmail());
        }
    }

    private void showError(String messageKey)
    {
        // Only a MediaTool registry can display the message; any other registry type ends the
        // process with exit status 0.
        if (licenseService instanceof MediaTool)
        {
            ((MediaTool) this.licenseService).showError(messageKey);
        }
        else
        {
            System.exit(0);
        }
    }
}
