/*
 * Builds the Help menu. Link items for the getting-started page, keymap reference and release
 * notes take their URLs from ServerUrls. On Windows the menu also gets update-check, feedback,
 * license-info, upgrade and buy entries, which depend on settings, resource flags and the current
 * license, followed by an About item at the end.
 */
package de.lanteno.mediatool.menu;

import com.google.common.base.Strings;

import de.lanteno.app.desktop.Application;
import de.lanteno.app.license.License;
import de.lanteno.app.license.LicenseService;
import de.lanteno.ui.action.BaseAction;
import de.lanteno.media.components.settings.SettingsService;
import de.lanteno.mediatool.LicenseType;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.ServerUrls;
import de.lanteno.mediatool.feedback.FeedbackAction;
import de.lanteno.mediatool.feedback.FeedbackType;
import de.lanteno.mediatool.help.GettingStartedAction;
import de.lanteno.mediatool.licensing.LicenseInfoAction;
import de.lanteno.mediatool.licensing.UpgradeAction;
import de.lanteno.mediatool.services.Edition;
import de.lanteno.mediatool.services.EditionFeatures;
import de.lanteno.mediatool.update.CheckForUpdatesAction;
import de.lanteno.platform.Platform;
import de.lanteno.swing.ActionItem;
import de.lanteno.swing.MenuBuilder;

import javax.swing.JMenu;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HelpSubmenu extends Submenu {

    private static final Logger log = LoggerFactory.getLogger(HelpSubmenu.class);
    private final LicenseService licenseProvider;
    final Application context;

    public HelpSubmenu(LicenseService licenseProvider, Application context) {
        this.licenseProvider = licenseProvider;
        this.context = context;
    }

    @Override
    public JMenu createMenu() {
        JMenu help = MenuBuilder.createMenu(Resources.getMessage("Menus.Help"));

        if (Platform.isMac()) {
        }

        // The getting-started item is added only when a URL is configured, so a null or empty URL
        // hides it.
        if (!Strings.isNullOrEmpty(ServerUrls.getInstance().getGettingStartedUrl())) {
            help.add(new ActionItem("HelpGettingStarted", this.context.get(GettingStartedAction.class)));
        }
        help.add(new ActionItem("HelpKeymapReference", new OpenUrlAction(ServerUrls.getInstance().getKeymapReferenceUrl(), Resources.getMessage("Menues.Help.KeymapReference"))));
        help.add(new ActionItem("HelpReleaseNotes", new OpenUrlAction(ServerUrls.getInstance().getReleaseNotesUrl(), Resources.getMessage("Menues.Help.ReleaseNotes"))));

        if (Platform.isWindows()) {
            help.addSeparator();
            // Update checking is offered only when the checkForUpdates setting is true.
            boolean isUpdateCheckingDesired = ((SettingsService) this.context.getServiceLocator().lookup(SettingsService.class)).getSettings().getBoolean("checkForUpdates");
            if (isUpdateCheckingDesired) {
                help.add(new ActionItem("ApplicationCheckForUpdates", this.context.get(CheckForUpdatesAction.class)));
            }
            help.add(new ActionItem("ApplicationSendFeedback", BaseAction.withText(this.context.get(FeedbackAction.class, FeedbackType.USER_REPORT), Resources.getMessage("Menues.Main.ProvideFeedback"))));
            help.add(new ActionItem("ApplicationShowLicenseInfo", this.context.get(LicenseInfoAction.class)));

            // These are the defaults used when the license can't be read: not premium, not trial
            // and not time-limited.
            boolean isPremiumEdition = false;
            boolean isTrialMode = false;
            boolean isTimeLimited = false;
            String jellyfishId = "";
            boolean hasEditions = Resources.getRequiredBoolean("de.lanteno.mediatool.hasEditions");
            boolean hasStore = Resources.getBoolean("de.lanteno.mediatool.hasStore");
            // Any exception while reading the license is logged and swallowed. Flags assigned
            // before the failing call keep their values, so a failure in getId() still leaves all
            // three flags read from the license.
            try {
                License jellyfishData = this.licenseProvider.getLicense();
                isPremiumEdition = jellyfishData.has(EditionFeatures.of(Edition.PREMIUM_EDITION));
                isTrialMode = jellyfishData.has(LicenseType.TRIAL);
                isTimeLimited = jellyfishData.has(LicenseType.TIME_LIMITED);
                jellyfishId = jellyfishData.getId().toString();
            } catch (Exception e) {
                log.warn("Invalid license");
            }

            // With editions enabled, every non-premium license shows the upgrade item, and so does
            // a license that could not be read.
            if (hasEditions && !isPremiumEdition) {
                help.add(new ActionItem("ApplicationShowLicenseInfo", this.context.get(UpgradeAction.class)));
            }

            // Trial and time-limited licenses get a buy item when a store exists. A trial uses the
            // BuyLicense text, and otherwise the BuyPermanentLicense text is used, in either case
            // wrapped by the Actions.Ellipsify format.
            if ((isTrialMode || isTimeLimited) && hasStore) {
                // The buy URL is built from the license id read above.
                help.add(new ActionItem(new OpenUrlAction(ServerUrls.getInstance().getBuyUrl(jellyfishId),
                        Resources.getFormatted("Actions.Ellipsify",
                                new Object[] { isTrialMode ? Resources.getMessage("LicenseDialog.Buttons.BuyLicense") : Resources.getMessage("LicenseDialog.Buttons.BuyPermanentLicense") }))));
            }

            help.addSeparator();
            help.add(new ActionItem("ApplicationAbout", new OpenAboutAction(this, Resources.getMessage("Actions.AboutKyno.Mnemonic"))));
        }

        return help;
    }
}
