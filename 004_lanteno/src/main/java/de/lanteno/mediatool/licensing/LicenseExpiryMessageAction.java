/*
 * Warns, for a time-limited license, that it will expire soon, at most once per configured period
 * before the expiry date. The periods come from a resource string parsed once at construction.
 * Each run reads the license, computes the point each period marks before expiry, and looks for
 * one passed since the last stored message time. If one is found, it shows the dialog and stores
 * the current time, so every period passed so far counts as handled.
 */
package de.lanteno.mediatool.licensing;

import com.google.common.collect.ImmutableList;

import de.lanteno.mediatool.LicenseType;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.license.License;
import de.lanteno.license.LicenseManager;
import de.lanteno.datastore.DataStore;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.mediatool.analytics.AnalyticsTracker;
import de.lanteno.ui.action.BaseAction;
import de.lanteno.swing.EventWindows;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.time.Instant;
import java.time.Period;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows a message about a time-limited license expiring soon.
 * Each configured period before the expiry date triggers at most one message;
 * the time of the last message is stored in the preferences.
 */
public class LicenseExpiryMessageAction extends BaseAction {
    private static final Logger LOGGER = LoggerFactory.getLogger(LicenseExpiryMessageAction.class);
    /**
     * Settings key holding the time of the last message in epoch seconds.
     */
    private static final String lastExpiryMessageKey = "lastLicenseWillExpireMessage";
    private final SwingApplication licenseApi;
    private final CustomConfigLoader settingsStore;
    private final LicenseManager licenseManager;
    private final AnalyticsTracker appContext;
    private final List<Period> messagePeriods;

    @Inject
    public LicenseExpiryMessageAction(
            SwingApplication licenseApi,
            CustomConfigLoader settingsStore,
            LicenseManager licenseManager,
            AnalyticsTracker appContext) {

        this.licenseApi = licenseApi;
        this.settingsStore = settingsStore;
        this.licenseManager = licenseManager;
        this.appContext = appContext;

        // Comma-separated ISO-8601 periods with spaces allowed around commas, for example "P30D,
        // P7D". A missing resource gives an empty list; a malformed entry makes Period.parse throw
        // in the constructor.
        String rawPeriods = Resources.findString("de.lanteno.mediatool.licenseWillExpireMessage.periods");
        messagePeriods = rawPeriods != null ?
                Arrays.stream(rawPeriods.split("\\s*,\\s*"))
                        .map(Period::parse)
                        .collect(Collectors.toList()) :
                ImmutableList.of();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        License currentLicense;
        try {
            // A license that cannot be read ends the check without a message.
            currentLicense = licenseManager.getLicense();
        } catch (Exception ex) {
            LOGGER.warn("Active license is corrupt, skipping time-limited expiry message check");
            return;
        }

        if (!currentLicense.hasFlag(LicenseType.TIME_LIMITED)) {
            LOGGER.debug("Not a time-limited license, skipping time-limited expiry message check");
            return;
        }

        if (messagePeriods.size() == 0) {
            LOGGER.debug("No message periods defined, skipping time-limited expiry message check");
            return;
        }

        ZonedDateTime now = ZonedDateTime.now();
        // Without a stored time the epoch is used, so every passed period counts as new.
        ZonedDateTime lastMessage = getLastMessageTime().map(instant -> instant.atZone(ZoneId.systemDefault())).orElseGet(() -> Instant.EPOCH.atZone(ZoneId.systemDefault()));

        ZonedDateTime expiryDate = currentLicense.getExpires().atZone(ZoneId.systemDefault());

        // Worked example with periods P30D and P7D and expiry on day 40, giving message points day
        // 10 and day 33. On day 35, with the last message on day 20, only day 33 is before now and
        // after the last message, so the dialog is shown and day 35 is stored. On day 36 no point
        // lies after day 35, so nothing is shown.
        Optional<ZonedDateTime> messageToSend = messagePeriods.stream()
                .map(expiryDate::minus)
                .filter(messageTime -> messageTime.isBefore(now))
                .filter(messageTime -> messageTime.isAfter(lastMessage))
                .min(Comparator.naturalOrder());
        if (!messageToSend.isPresent()) {
            LOGGER.debug("No time-limited expiry message to show");
            return;
        }

        // The chosen point is only logged; neither the dialog nor the stored time depends on which
        // period matched.
        LOGGER.debug("Displaying time-limited expiry message for time {} and expiry date {}", messageToSend.get(), expiryDate);
        Window window = EventWindows.getWindow(e);
        window = window != null ? window : JOptionPane.getRootFrame();
        new LicenseWillExpireDialog(
                window,
                licenseApi,
                licenseManager,
                appContext,
                settingsStore.getSettings())
                .showDialog();

        // Stores now rather than the matched point, so earlier passed periods are not shown again
        // on later runs.
        recordMessageTime(now);
    }

    private Optional<Instant> getLastMessageTime() {
        DataStore settings = settingsStore.getSettings();
        if (settings.contains(lastExpiryMessageKey)) {
            try {
                // A stored value that cannot be read as a long is logged and treated as absent.
                return Optional.of(Instant.ofEpochSecond(settings.getLong(lastExpiryMessageKey)));
            } catch (Exception e) {
                LOGGER.debug("Exception while parsing lastTimeLimitedExpiryMessage", e);
            }
        }
        return Optional.empty();
    }

    private void recordMessageTime(ZonedDateTime messageTime) {
        settingsStore.getSettings().putLong(lastExpiryMessageKey, messageTime.toInstant().getEpochSecond());
    }
}
