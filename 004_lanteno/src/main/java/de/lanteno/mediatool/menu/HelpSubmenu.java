/*
 * Builds the Help menu from configuration, platform and license state. The getting-started item
 * appears only when its URL is non-empty, and the keymap and release-notes links are always added.
 * On desktop builds only, it adds an optional update check, feedback and license info. It then
 * reads the license to decide on a premium trial item and a store purchase link, and ends with an
 * About item. If reading the license fails, a warning is logged and every license flag stays
 * false.
 */
package de.lanteno.mediatool.menu;

import com.google.common.base.Strings;

import de.lanteno.framework.context.ActionRegistry;
import de.lanteno.framework.license.LicenseService;
import de.lanteno.license.License;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.mediatool.LicenseFeature;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.ServiceUrls;
import de.lanteno.mediatool.licensing.LicenseInfoAction;
import de.lanteno.mediatool.licensing.TryPremiumMenuAction;
import de.lanteno.mediatool.onboarding.GettingStartedAction;
import de.lanteno.mediatool.report.CrashReportAction;
import de.lanteno.mediatool.report.CrashReportType;
import de.lanteno.mediatool.services.Edition;
import de.lanteno.mediatool.services.EditionFeatures;
import de.lanteno.mediatool.update.UpdateCheckAction;
import de.lanteno.process.Platform;
import de.lanteno.swing.ActionMenuItem;
import de.lanteno.swing.MenuFactory;
import de.lanteno.ui.actions.NamedAction;

import javax.swing.JMenu;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HelpSubmenu extends AbstractMenu {

    private static final Logger logger = LoggerFactory.getLogger(HelpSubmenu.class);

    private final LicenseService licenseService;
    final ActionRegistry injector;

    public HelpSubmenu(LicenseService licenseService, ActionRegistry injector) {
        this.licenseService = licenseService;
        this.injector = injector;
    }

    @Override
    public JMenu buildMenu() {
        JMenu helpMenu = MenuFactory.createMenu(Resources.getString("Menus.Help"));

        if (Platform.isMac()) {
        }

        // tutorial link
        if (!Strings.isNullOrEmpty(ServiceUrls.getInstance().gettingStartedUrl())) {
            helpMenu.add(new ActionMenuItem("HelpGettingStarted", injector.createAction(GettingStartedAction.class)));
        }

        helpMenu.add(new ActionMenuItem("HelpKeymapReference", new BrowseLinkAction(ServiceUrls.getInstance().keymapReferenceUrl(), Resources.getString("Menues.Help.KeymapReference"))));
        helpMenu.add(new ActionMenuItem("HelpReleaseNotes", new BrowseLinkAction(ServiceUrls.getInstance().releaseNotesUrl(), Resources.getString("Menues.Help.ReleaseNotes"))));

        if (Platform.isDesktopApp()) {
            helpMenu.addSeparator();

            // The setting is read once while the menu is built. A false value simply leaves the
            // update item out.
            boolean checkForUpdates = injector.getContext().get(CustomConfigLoader.class).getSettings().isEnabled("checkForUpdates");
            if (checkForUpdates) {
                helpMenu.add(new ActionMenuItem("ApplicationCheckForUpdates", injector.createAction(UpdateCheckAction.class)));
            }

            // The crash-report action is created in USER_REPORT mode and renamed to the feedback
            // label.
            helpMenu.add(new ActionMenuItem("ApplicationSendFeedback", NamedAction.withName(injector.createAction(CrashReportAction.class, CrashReportType.USER_REPORT), Resources.getString("Menues.Main.ProvideFeedback"))));
            helpMenu.add(new ActionMenuItem("ApplicationShowLicenseInfo", injector.createAction(LicenseInfoAction.class)));

            // These defaults stand if getLicense or any feature or id query throws: not premium,
            // not trial, not time-limited, and an empty id for the store URL.
            boolean isPremium = false;
            boolean isTrial = false;
            boolean isTimeLimited = false;
            String s = "";
            // The first resource gates the premium offer and the second gates the purchase link.
            // They are read through two different resource accessors.
            boolean enabled = Resources.getBoolean("de.lanteno.mediatool.hasEditions");
            boolean storeAvail = Resources.getFlag("de.lanteno.mediatool.hasStore");

            try {
                License license = licenseService.getLicense();
                isPremium = license.hasFeature(EditionFeatures.featureOf(Edition.PREMIUM_EDITION));
                isTrial = license.hasFeature(LicenseFeature.TRIAL);
                isTimeLimited = license.hasFeature(LicenseFeature.TIME_LIMITED);
                // The license id is embedded in the store URL built below.
                s = license.getId().toString();
            } catch (Exception e) {
                logger.warn("Invalid license");
            }

            // Example: with editions enabled, a non-premium license, or a failed license read,
            // shows the Try Premium item. A premium license hides it.
            if (enabled && !isPremium) {
                helpMenu.add(new ActionMenuItem("ApplicationShowLicenseInfo", injector.createAction(TryPremiumMenuAction.class)));
            }

            // Example: a trial license with a store available gets the buy-license label. A
            // time-limited license that is not a trial gets the permanent-license label. In both
            // cases the label is passed through the ellipsis format.
            if (isTrial || isTimeLimited) {
                if (storeAvail) {
                    BrowseLinkAction res = new de.lanteno.mediatool.menu.BrowseLinkAction(ServiceUrls.getInstance().storeUrl(s), Resources.formatText("Actions.Ellipsify", isTrial ? Resources.getString(
                        "LicenseDialog.Buttons.BuyLicense") : Resources.getString("LicenseDialog.Buttons.BuyPermanentLicense")));
                    helpMenu.add(new ActionMenuItem(res));
                }
            }

            helpMenu.addSeparator();

            // The About action is given a back-reference to this menu, like the development
            // actions.
            ActionMenuItem about = new ActionMenuItem("ApplicationAbout", new AboutAction(this, Resources.getString("Actions.AboutKyno.Mnemonic")));
            helpMenu.add(about);
        }

        return helpMenu;
    }
}
