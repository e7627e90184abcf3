/*
 * Action that shows BuyUpdateDialog once per newer major or minor version for a time-unlimited
 * license whose update period has ended, after fetching the latest version from a service.
 * actionPerformed filters on the license, disables the action and starts the async fetch.
 * showUpdateMessageIfNeeded compares the license expiry with the release date and with the last
 * messaged version kept in settings, and showUpdateMessage opens the store link on OK.
 * activeLicense is set in actionPerformed and read by the later async steps.
 */
package de.lanteno.mediatool.update;

import de.lanteno.base.Version;
import de.lanteno.datastore.DataStore;
import de.lanteno.license.License;
import de.lanteno.license.LicenseManager;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.http.RestClient;
import de.lanteno.media.components.http.RestRequest;
import de.lanteno.mediatool.LicenseType;
import de.lanteno.mediatool.ReleaseDates;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.ServiceUrls;
import de.lanteno.swing.EventWindows;
import de.lanteno.swing.async.AsyncTasks;
import de.lanteno.swing.dialog.DialogResult;
import de.lanteno.ui.action.BaseAction;

import java.awt.Desktop;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.net.URI;
import java.time.Instant;

import javax.inject.Inject;
import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateMessageAction extends BaseAction {

	private static final Logger logger = LoggerFactory.getLogger(UpdateMessageAction.class);
	/**
	 * Settings key storing the short version string last messaged, so the same minor release is
	 * not shown twice.
	 */
	private final static String messageVersionKey = "updateMessageVersion";

	/*
	 * Dependencies
	 */
	private final CustomConfigLoader settings;
	private final LicenseManager licenseService;

	/*
	 * Private members
	 */
	private License activeLicense;

	@Inject
	public UpdateMessageAction(CustomConfigLoader settings, LicenseManager licenseService) {
		this.settings = settings;
		this.licenseService = licenseService;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			// If reading the license fails, the check ends quietly with the action still enabled.
			activeLicense = licenseService.getLicense();
		} catch (Exception ex) {
			logger.warn("Active license is corrupt, skipping update message check");
			return;
		}

		if (!activeLicense.hasFlag(LicenseType.TIME_UNLIMITED)) {
			logger.debug("Not an unlimited license, skipping update message check");
			return;
		}
		
		// Only licenses whose expiry has passed continue; while updates are still active there is
		// nothing to buy.
		if(activeLicense.getExpires().isAfter(Instant.now())) {
			logger.debug("Updates still active, skipping update message check");
			return;
		}
		
		Window parent = EventWindows.getWindow(e);
		if (parent == null) {
			parent = JOptionPane.getRootFrame();
		}

		logger.debug("Checking for latest version...");

		// Disabled until the async result is handled; reenable runs after the dialog closes or
		// when the fetch fails.
		setEnabled(false);
		try {
			checkLatestVersion(parent);
		} catch (Exception ex) {
			logger.debug("Error loading latest version", ex);
			reenable();
		}
	}

	private void checkLatestVersion(Window parent) {
		String serviceUrl = ServiceUrls.getInstance().latestVersionUrl();
		logger.debug("Loading latest version from {}", serviceUrl);

		final Window finalParent = parent;
		// Failures in the fetch or in the code run by thenAccept both reach exceptionally, which
		// logs them and re-enables the action.
		AsyncTasks.run(RestRequest.get(serviceUrl, VersionResource.class).build())
				.thenAccept(result -> showUpdateMessageIfNeeded(finalParent, result.requireValue())).exceptionally(e -> {
					RestClient.logFailure(logger, e);
					reenable();
					return null;
				});
	}

	private void showUpdateMessageIfNeeded(Window parent, VersionResource version) {
		Instant licenseExpires = activeLicense.getExpires();
		// A release date known to ReleaseDates for this version takes precedence over the date the
		// service returned.
		Instant releaseDate = ReleaseDates.findReleaseDate(version.getVersion())
				.orElseGet(() -> version.getReleaseDate().toInstant());
		// Shows the message only if updates expired before that release date, for example one day
		// before it; an expiry after it means the license already covers that version.
		if (licenseExpires.isBefore(releaseDate)) {
			logger.debug("License updates expired ({}) before the initial minor release of latest release ({})",
					activeLicense.getExpires(),
					releaseDate);

			DataStore store = settings.getSettings();
			Version lastOpenedMessageVersion = null;
			if (store.contains(messageVersionKey)) {
				try {
					// A stored version that cannot be parsed stays null and is treated as never
					// shown.
					lastOpenedMessageVersion = Version.parse(store.getString(messageVersionKey));
				} catch (Exception e) {
					// version not parsable
				}
			}

			logger.debug("Last shown message for version {}; latest version is {}", lastOpenedMessageVersion,
					version.getVersion());

			// Major and minor are compared separately. Last 3.2 and latest 3.4 shows the message,
			// and so do last 3.5 and latest 4.0 via the major check. Last 3.4 and latest 3.4.1 do
			// not.
			if (lastOpenedMessageVersion == null ||
					version.getVersion().getMajor() > lastOpenedMessageVersion.getMajor()
					|| version.getVersion().getMinor() > lastOpenedMessageVersion.getMinor()) {
				// update version
				store.putString(messageVersionKey, version.getVersion().toShortString());

				// The version is stored before the dialog opens, so it counts as shown even if the
				// user picks remind-me-later.
				showUpdateMessage(parent, version);
			}
		} else {
			logger.debug("License updates ({}) valid for initial minor release of latest release ({})",
					activeLicense.getExpires(), releaseDate);
		}
	}

	private void showUpdateMessage(Window parent, VersionResource version) {
		logger.debug("Displaying update message for {}", version);
		BuyUpdateDialog buyDialog = new BuyUpdateDialog(parent, version, activeLicense);
		DialogResult buyDialogResult = buyDialog.showDialog();
		if (buyDialogResult == DialogResult.OK) {
			// The store link is opened only when the optional resource flag is set; otherwise OK
			// just closes the dialog.
			if (Resources.getOptionalBoolean("de.lanteno.mediatool.hasStore")) {
				// The buy URL is built from the license uid.
				String url = ServiceUrls.getInstance().buyUrl(activeLicense.getUid().toString());
				try {
					Desktop.getDesktop().browse(new URI(url));
				} catch (Exception e) {
					logger.warn("Could not parse and open link {}", url);
				}
			}
		}

		// Re-enables the action whichever button was chosen.
		reenable();
	}

	private void reenable() {
		setEnabled(true);
	}
}
