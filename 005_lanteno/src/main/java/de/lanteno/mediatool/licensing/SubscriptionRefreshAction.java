/*
 * When the action fires, it decides whether the current subscription license should be renewed
 * with the license server. If renewal fails and a reminder is due, it warns the user.
 * actionPerformed skips licenses that are not subscriptions or were just issued, and allows one
 * refresh per day using a stored timestamp. refreshLicense collects machine details, posts a
 * reactivation request and activates the returned key. Failures go to showRefreshRequiredMessage,
 * which shows SubscriptionRequiredDialog once per configured reminder period before expiry. Both
 * timestamps live in the settings DataStore as epoch seconds.
 */
package de.lanteno.mediatool.licensing;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.io.BaseEncoding;

import de.lanteno.swing2.SwingApplication;
import de.lanteno.base.Version;
import de.lanteno.datastore.DataStore;
import de.lanteno.jni.STDLib;
import de.lanteno.jni.system.MachineId;
import de.lanteno.jni.system.SystemInfo;
import de.lanteno.license.License;
import de.lanteno.license.LicenseManager;
import de.lanteno.media.components.auth.TokenProvider;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.http.RestClient;
import de.lanteno.media.components.http.RestRequest;
import de.lanteno.mediatool.LicenseType;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.ServiceUrls;
import de.lanteno.swing.EventWindows;
import de.lanteno.swing.async.AsyncTasks;
import de.lanteno.ui.action.BaseAction;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.Period;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;
import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks that a subscription license is still valid and will
 * trigger a re-activation of the license if necessary.
 */
public class SubscriptionRefreshAction extends BaseAction {
    private static final Logger logger = LoggerFactory.getLogger(SubscriptionRefreshAction.class);

    /**
     * Settings key for the last successful refresh, in epoch seconds; written only after the new
     * key has been activated.
     */
    private static final String LAST_REFRESH_KEY = "lastSubscriptionRefresh";
    /**
     * Settings key for when the reminder dialog was last shown, in epoch seconds.
     */
    private static final String LAST_REFRESH_MESSAGE_KEY = "lastSubscriptionRefreshRequiredMessage";

    private final SwingApplication licenseStore;
    private final CustomConfigLoader settingsStore;
    private final LicenseManager licenseService;
    private final TokenProvider tokenProvider;

    /**
     * Reminder offsets before expiry; an empty list turns the reminder off.
     */
    private final List<Period> messagePeriods;

    @Inject
    public SubscriptionRefreshAction(SwingApplication licenseStore,
                                     CustomConfigLoader settingsStore,
                                     LicenseManager licenseService,
                                     TokenProvider tokenProvider) {
        this.licenseStore = licenseStore;
        this.settingsStore = settingsStore;
        this.licenseService = licenseService;
        this.tokenProvider = tokenProvider;

        String periodString = Resources.findString("de.lanteno.mediatool.subscriptionRefreshRequiredMessage.periods");
        // The resource value is a comma-separated list of ISO-8601 periods with optional spaces,
        // e.g. "P30D, P7D" gives 30 and 7 days; an entry Period.parse cannot read throws and fails
        // construction.
        this.messagePeriods = periodString != null ? Arrays.stream(periodString.split("\\s*,\\s*")).map(Period::parse)
                .collect(Collectors.toList()) : ImmutableList.of();
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        final License license;

        try {
            license = licenseService.getLicense();
        } catch (Exception exc) {
            logger.warn("Active license is corrupt, skipping subscription refresh required message check");
            return;
        }

        if (!license.hasFlag(LicenseType.SUBSCRIPTION)) {
            // no subscription license
            logger.debug("Not a subscription license, skipping subscription refresh required message check");
            return;
        }

        ZonedDateTime now = ZonedDateTime.now();
        ZonedDateTime licenseIssuedAt = license.getIssued().atZone(ZoneId.systemDefault());

        // skip licenses issued less than a day ago that don't expire within the next day
        if (Duration.between(licenseIssuedAt, now).minus(1, ChronoUnit.DAYS).isNegative()
                && !Duration.between(now, license.getExpires().atZone(ZoneId.systemDefault()))
                .minus(1, ChronoUnit.DAYS).isNegative()) {
            logger.debug("Not refreshing subscription license as it was just issued at {}", license.getIssued());
            return;
        }

        // A missing or unreadable timestamp counts as the epoch, so the first run always passes
        // the one-day check below.
        ZonedDateTime lastRefresh = loadTimestamp(LAST_REFRESH_KEY).map(ts -> ts.atZone(ZoneId.systemDefault()))
                .orElseGet(() -> Instant.EPOCH.atZone(ZoneId.systemDefault()));

        // Less than 24 hours since the last successful refresh means no request. The timestamp is
        // only stored on success, so a failed attempt is retried the next time the action fires.
        if (Duration.between(lastRefresh, now).minus(1, ChronoUnit.DAYS).isNegative()) {
            // too young to refresh
            logger.debug("Not refreshing subscription license as it has been refresh at {}", lastRefresh);
            return;
        }

        // find parent window for license dialogs
        Window parentWindow = EventWindows.fromEvent(actionEvent);
        // Without a window from the event, JOptionPane's shared root frame becomes the dialogs'
        // parent.
        if (parentWindow == null) {
            parentWindow = JOptionPane.getRootFrame();
        }

        refreshLicense(parentWindow, license);
    }

    private void refreshLicense(final Window parentWindow, final License license) {
        String token = null;

        // OEM builds send a token with the reactivation request
        if ("lumaforge".equalsIgnoreCase(System.getProperty("lanteno.oem.id"))) {
            Optional<String> providedToken = tokenProvider.getToken();
            if (providedToken.isPresent()) {
                token = providedToken.get();
            } else {
                logger.warn("No token found");
                showRefreshRequiredMessage(parentWindow, license);
            }
        }

        Version appVersion = licenseStore.createWindow();
        String hardwareId = MachineId.current().toString();

        String hardwareModel = null;
        try (SystemInfo machine = SystemInfo.create()) {
            // "Apple Inc.: MacBookPro9,1"
            hardwareModel = Stream.of(machine.getVendor2(), machine.getModel2()).map(String::trim)
                    .filter(s -> !Strings.isNullOrEmpty(s))
                    .collect(Collectors.joining(": "));
        } catch (Exception exc) {
            // No model
            logger.warn("Couldn't get machine model", exc);
        }

        // Still null only when SystemInfo failed; the request then carries an empty model.
        if (hardwareModel == null) {
            hardwareModel = "";
        }

        logger.debug("Hardware model is {}", hardwareModel);

        String hostnameExtended = null;
        try {
            String hostname = STDLib.getHostname();
            // A null hostname is sent as an empty string, while an exception leaves
            // hostnameExtended null.
            if (hostname != null) {
                byte[] hostnameBytes = hostname.trim().getBytes(StandardCharsets.UTF_8);
                // Base-64 encode the trimmed hostname
                hostnameExtended = BaseEncoding.base64().encode(hostnameBytes);
            } else {
                hostnameExtended = "";
            }
            logger.debug("Hostname is {}", hostname);
        } catch (Exception exc) {
            logger.warn("Couldn't get hostname", exc);
        }

        LicenseReactivationRequest activationRequest = new LicenseReactivationRequest();

        activationRequest.setUid(license.getUid().toString());
        activationRequest.setToken(token);
        activationRequest.setHardwareId(hardwareId);
        activationRequest.setHardwareModel(hardwareModel);
        activationRequest.setHostname(hostnameExtended);
        activationRequest.setAppVersion(appVersion);

        // Both the response handler and the recovery handler send failures to
        // showRefreshRequiredMessage, so a rejected answer, an unusable key and a network error
        // all lead to the same reminder check.
        AsyncTasks.run(RestRequest.post(ServiceUrls.getInstance().licenseReactivationUrl(), LicenseKeyResponse.class)
                .build(activationRequest)).thenAccept((response) -> {
                    LicenseKeyResponse activationResponse = response.requireValue();

                    if (activationResponse.isSuccess()) {
                        logger.debug("License refresh response {}", activationResponse);
                        try {
                            // The key is parsed before activate is called; if either throws, the
                            // refresh timestamp is not stored and the reminder check uses the
                            // license loaded before the request.
                            License newLicense = licenseService.parseLicense(activationResponse.getLicenseKey());
                            licenseService.activate(activationResponse.getLicenseKey());

                            storeTimestamp(LAST_REFRESH_KEY, ZonedDateTime.now());

                            logger.debug("License refreshed successfully {}", newLicense);
                        } catch (Exception e) {
                            logger.warn("Reactivating previous license failed", e);
                            showRefreshRequiredMessage(parentWindow, license);
                        }
                    } else {
                        logger.warn("License reactivation unsuccessful {}", activationResponse);
                        showRefreshRequiredMessage(parentWindow, license);
                    }
                }).exceptionally(e -> {
                    RestClient.logFailure(logger, e);
                    showRefreshRequiredMessage(parentWindow, license);
                    return null;
                });
    }

    private void showRefreshRequiredMessage(Window parentWindow, License license) {
        // With no periods there is no due time to compute.
        if (messagePeriods.size() == 0) {
            logger.debug("No message periods defined, skipping subscription refresh required message check");
            return;
        }

        ZonedDateTime now = ZonedDateTime.now();
        ZonedDateTime lastMessage = loadTimestamp(LAST_REFRESH_MESSAGE_KEY).map(ts -> ts.atZone(ZoneId.systemDefault()))
                .orElseGet(() -> Instant.EPOCH.atZone(ZoneId.systemDefault()));

        ZonedDateTime licenseExpiresAt = license.getExpires().atZone(ZoneId.systemDefault());

        // Each period gives a due time of expiry minus that period. Only times already past and
        // later than the last reminder count, and the earliest wins. Example: periods of 30 and 7
        // days, expiry in 5 days, last reminder 20 days ago. The 30-day time was 25 days ago,
        // before the last reminder, so it is dropped; the 7-day time was 2 days ago, so it is
        // shown.
        Optional<ZonedDateTime> nextMessageAt = messagePeriods.stream().map(licenseExpiresAt::minus)
                .filter(t -> t.isBefore(now)) // message is due now or in the past
                .filter(lastMessage::isBefore) // message is newer than the last message that was shown to the user
                .min(Comparator.naturalOrder()); // find the next message (earliest one)

        if (!nextMessageAt.isPresent()) {
            logger.debug("No subscription refresh message to show");
            return;
        }

        logger.debug("Displaying subscription refresh message for time {} and expiry date {}", nextMessageAt.get(),
                licenseExpiresAt);

        // One dialog per call, however many due times qualify; the timestamp stored afterwards
        // filters out all of them next time.
        new SubscriptionRequiredDialog(parentWindow, licenseStore, licenseService, tokenProvider, settingsStore.getSettings())
                .showDialog();

        // Persist when the message was last shown, to display each message only once
        storeTimestamp(LAST_REFRESH_MESSAGE_KEY, now);
    }

    /**
     * Reads epoch seconds; a missing key and a value getLong fails on both give an empty result,
     * which callers treat as the epoch.
     */
    private Optional<Instant> loadTimestamp(String key) {
        DataStore preferences = settingsStore.getSettings();
        if (preferences.contains(key)) {
            try {
                return Optional.of(Instant.ofEpochSecond(preferences.getLong(key)));
            } catch (Exception exc) {
                logger.debug("Exception while parsing lastTimeLimitedExpiryMessage", exc);
            }
        }

        return Optional.empty();
    }

    private void storeTimestamp(String key, ZonedDateTime timestamp) {
        // Stored at whole-second precision; the sub-second part of the time is dropped.
        settingsStore.getSettings().putLong(key, timestamp.toInstant().getEpochSecond());
    }

}
