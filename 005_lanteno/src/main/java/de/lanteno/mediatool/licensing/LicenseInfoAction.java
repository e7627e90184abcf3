/*
 * Menu action that opens the license dialog and then logs who the current license is issued to.
 * The menu title is chosen once, at construction, from whether the current license is a trial. The
 * dialog is built from the injected services, the registry's context and a trial serial number
 * read from resources. After setVisible returns, the license is read again, and a read failure is
 * reported through showError.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.app.desktop.Application;
import de.lanteno.app.license.License;
import de.lanteno.app.license.LicenseService;
import de.lanteno.media.components.context.ApplicationContext;
import de.lanteno.media.components.settings.Settings;
import de.lanteno.mediatool.LicenseKind;
import de.lanteno.mediatool.MediaTool;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.config.AppConfig;
import de.lanteno.ui.action.BaseAction;
import de.lanteno.swing.EventWindows;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseInfoAction extends BaseAction {

    private final Application app;
    private final Settings settings;
    private final LicenseService licenseManager;
    private final AppConfig config;
    private final ApplicationContext registry;
    private final Logger LOG = LoggerFactory.getLogger(LicenseInfoAction.class);

    @Inject
    public LicenseInfoAction(final Application application,
                             final Settings settings,
                             final LicenseService licenseManager,
                             final AppConfig config,
                             final ApplicationContext registry) {
        super(getMenuTitle(licenseManager));
        this.app = application;
        this.settings = settings;
        this.licenseManager = licenseManager;
        this.config = config;
        this.registry = registry;
    }

    /**
     * Any exception while reading the license leaves trial false, so a missing or unreadable
     * license gets the license-info title rather than the register title.
     */
    private static String getMenuTitle(final LicenseService licenseService) {
        boolean trial = false;
        try {
            trial = licenseService.getLicense().isType(LicenseKind.TRIAL);
        } catch (Exception e) {
            LoggerFactory.getLogger(LicenseInfoAction.class).warn("Invalid license");
        }
        return Resources.getText(trial ? "Menues.Main.Register" : "Menues.Main.LicenseInfo");
    }

    @Override
    public void actionPerformed(final ActionEvent event) {
        final Window window = EventWindows.getWindow(event);
        final LicenseDialog dialog = new LicenseDialog(window, app, settings, licenseManager, config, registry.getContext(),
                Resources.getString("de.lanteno.mediatool.trialSerialNumber"));
        dialog.setVisible(true);

        License license = null;
        try {
            license = licenseManager.getLicense();
        } catch (Exception e) {
            showError(Resources.getText("LicenseCheck.Messages.Corrupt"));
        }
        if (license != null) {
            // A null licensee is logged as n/a; the email is logged as returned.
            LOG.info("License issued to {} ({})",
                    license.getLicensee() != null ? license.getLicensee() : "n/a",
                    license.getEmail());
        }
    }

    /**
     * A MediaTool application shows the message in its own license view; any other Application
     * type ends the process with exit status 0.
     */
    private void showError(final String message) {
        if (app instanceof MediaTool) {
            ((MediaTool) app).showLicenseMessage(message);
        } else {
            System.exit(0);
        }
    }
}
