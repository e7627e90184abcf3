/*
 * Builds the Help menu from documentation links and from update, feedback, license and about
 * actions. The keymap and release-notes links appear on every platform, and the Getting Started
 * link appears only when its URL is non-empty. All other entries, including About, are added only
 * when Platform.isNotMac is true. Whether a premium trial entry appears depends on an editions
 * resource flag and on the current license.
 */
package de.lanteno.mediatool.menu;

import com.google.common.base.Strings;

import de.lanteno.license.LicenseManager;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.ServiceUrls;
import de.lanteno.mediatool.feedback.FeedbackAction;
import de.lanteno.mediatool.feedback.ReportType;
import de.lanteno.mediatool.licensing.LicenseMenuAction;
import de.lanteno.mediatool.licensing.TryPremiumAction;
import de.lanteno.mediatool.services.Edition;
import de.lanteno.mediatool.services.FeatureAccessChecker;
import de.lanteno.mediatool.update.UpdateChecker;
import de.lanteno.process.Platform;
import de.lanteno.swing.LocalizedMenuItem;
import de.lanteno.swing.MenuFactory;
import de.lanteno.ui.action.BaseAction;

import java.security.SignatureException;

import javax.swing.JMenu;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HelpSubmenu extends MenuContributor {
	private static final Logger LOG = LoggerFactory.getLogger(HelpSubmenu.class);

	private final LicenseManager licensing;
	/**
	 * Package-visible so that AboutAction can reach the application through the submenu that owns
	 * it.
	 */
	final SwingApplication injector;

	public HelpSubmenu(LicenseManager licensing, SwingApplication injector) {
		this.licensing = licensing;
		this.injector = injector;
	}

	@Override
	public JMenu createMenu() {
		JMenu helpMenu = MenuFactory.createMenu(Resources.getText("Menus.Help"));

		if(Platform.isMac()) {
		}

		if (!Strings.isNullOrEmpty(ServiceUrls.getInstance().gettingStartedUrl())) {
			helpMenu.add(new LocalizedMenuItem("HelpGettingStarted", new LinkAction(ServiceUrls.getInstance().gettingStartedUrl(), Resources.getText("Menues.Help.GettingStarted"))));
		}
		helpMenu.add(new LocalizedMenuItem("HelpKeymapReference", new LinkAction(ServiceUrls.getInstance().keymapReferenceUrl(), Resources.getText("Menues.Help.KeymapReference"))));
		helpMenu.add(new LocalizedMenuItem("HelpReleaseNotes", new LinkAction(ServiceUrls.getInstance().releaseNotesUrl(), Resources.getText("Menues.Help.ReleaseNotes"))));
		
		if(Platform.isNotMac()) {
			helpMenu.addSeparator();

			// The update check entry depends on the checkForUpdates setting from
			// CustomConfigLoader, which is read each time the menu is built.
			if(injector.getContainer().getInstance(CustomConfigLoader.class).getSettings().getBoolean("checkForUpdates")) {
				helpMenu.add(new LocalizedMenuItem("ApplicationCheckForUpdates", injector.getActionInstance(UpdateChecker.class)));
			}

			helpMenu.add(new LocalizedMenuItem("ApplicationSendFeedback", BaseAction.withText(injector.getActionInstance(FeedbackAction.class, ReportType.USER_REPORT), Resources.getText("Menues.Main.ProvideFeedback"))));
			helpMenu.add(new LocalizedMenuItem("ApplicationShowLicenseInfo", injector.getActionInstance(LicenseMenuAction.class)));

			boolean hasPremium = false;
			boolean hasEditions = Resources.getBoolean("de.lanteno.mediatool.hasEditions");
			// If the license signature check fails, the license is treated as lacking premium:
			// hasPremium stays false, so the trial entry can still be shown.
			try {
				hasPremium = licensing.getLicense().hasFlag(FeatureAccessChecker.toLicenseFeature(Edition.PREMIUM_EDITION));
			} catch (SignatureException e1) {
				LOG.warn("Invalid license");
			}
			// Example: with editions enabled and no premium flag, the trial entry is added. With
			// editions disabled, it is hidden whatever the license says.
			if(hasEditions && !hasPremium) {
				helpMenu.add(new LocalizedMenuItem("ApplicationShowLicenseInfo", injector.getActionInstance(TryPremiumAction.class)));
			}

			helpMenu.addSeparator();

			helpMenu.add(new LocalizedMenuItem("ApplicationAbout", new AboutAction(this, Resources.getText("Actions.AboutKyno.Mnemonic"))));
		}
		
		return helpMenu;
	}
}
