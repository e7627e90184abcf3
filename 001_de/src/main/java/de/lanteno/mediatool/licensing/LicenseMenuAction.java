/*
 * Menu action that opens the license dialog and, after setVisible returns, checks the stored
 * license again. The menu label is chosen once, at construction. It shows the register text when
 * the license carries the trial or beta flag, and the license-info text otherwise, including when
 * the license signature is invalid. After the dialog, an unreadable license, or one whose
 * evaluated state is not usable, is reported through MediaTool.showLicenseError, or the process
 * exits if the application is not a MediaTool.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.license.License;
import de.lanteno.license.LicenseManager;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.mediatool.LicenseType;
import de.lanteno.mediatool.MediaTool;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.EventWindows;
import de.lanteno.ui.action.BaseAction;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.security.SignatureException;
import java.util.Date;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseMenuAction extends BaseAction {

    private final SwingApplication licenseService;

    private final LicenseManager licenseStore;

    private final CustomConfigLoader trialSettings;

    private Logger log = LoggerFactory.getLogger(LicenseMenuAction.class);

    @Inject
    public LicenseMenuAction(SwingApplication licenseService, LicenseManager licenseStore, CustomConfigLoader trialSettings) {
        // getMenuLabel is static because it runs inside the super call, before any field of this
        // action is assigned.
        super(getMenuLabel(licenseStore));
        this.licenseService = licenseService;
        this.licenseStore = licenseStore;
        this.trialSettings = trialSettings;
    }

    private static String getMenuLabel(LicenseManager licenseStore) {
        boolean trialLicense = false;

        try {
            License license = licenseStore.getLicense();
            trialLicense = license.hasAnyFlag(LicenseType.TRIAL, LicenseType.BETA);
        } catch (SignatureException e) {
            LoggerFactory.getLogger(LicenseMenuAction.class).warn("Invalid license");
        }

        return Resources.getText(trialLicense ? "Menues.Main.Register" : "Menues.Main.LicenseInfo");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Window window = EventWindows.getWindow(e);
        LicenseDialog2 dialog = new LicenseDialog2(window,
                licenseService,
                licenseStore,
                trialSettings.getSettings(),
                Resources.getString("de.lanteno.mediatool.trialSerialNumber"));
        dialog.setVisible(true);

        // Stays null if the signature check fails, so LicenseState.evaluate receives null in that
        // case.
        License license = null;

        try {
            license = licenseStore.getLicense();
        } catch (SignatureException se) {
            showError(Resources.getText("LicenseCheck.Messages.Corrupt"));
        }

        LicenseState state = LicenseState.evaluate(license);

        if (!state.isUsable()) {
            Date expiration = LicenseDates.toDate(license);
            log.warn("License doesn't allow launch. State is {}, expired since {}", state, expiration);
            showError(Resources.formatText("LicenseCheck.Messages.LicenseExpired", expiration));
        }

        // A missing name is logged as n/a, while the e-mail is logged as it is.
        if (license != null) {
            log.info("License issued to {} ({})", license.getName() != null ? license.getName() : "n/a", license.getEmail());
        }
    }

    private void showError(String message) {
        if (licenseService instanceof MediaTool) {
            ((MediaTool) licenseService).showLicenseError(message);
        } else {
            // Without a MediaTool there is no way to display the error, so the JVM ends with
            // status 0.
            System.exit(0);
        }
    }
}
