/*
 * Shows a reminder dialog as a time-limited license nears its expiry. The constructor parses the
 * reminder periods from a comma-separated resource. Each trigger loads the active license and
 * gives up if it cannot be read, is not time-limited, or no periods are configured. It subtracts
 * every period from the expiry date and looks for a resulting point that lies before now but after
 * the last reminder time, which is stored in preferences as epoch seconds. If one exists, it shows
 * LicenseWillExpireDialog and stores the current time, so no point already passed triggers again.
 */
package de.lanteno.mediatool.licensing;

import com.google.common.collect.ImmutableList;

import de.lanteno.app.desktop.Application;
import de.lanteno.core.license.License;
import de.lanteno.core.license.LicenseService;
import de.lanteno.core.preferences.PreferenceStore;
import de.lanteno.media.components.context.ApplicationContext;
import de.lanteno.media.components.token.TokenProvider;
import de.lanteno.mediatool.LicenseType;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.settings.Settings;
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
 * Shows a license expiry message based on
 * a configured list of periods as Java Period instances.
 */
public class LicenseExpiryMessageAction extends BaseAction {

   private static final Logger logger = LoggerFactory.getLogger(LicenseExpiryMessageAction.class);
   /**
    * Preference key whose value is the time of the last shown reminder in epoch seconds.
    */
   private static final String LAST_EXPIRY_MESSAGE_KEY = "lastLicenseWillExpireMessage";
   private final Application licenseService;
   private final TokenProvider mediaContext;
   private final ApplicationContext preferences;
   private final LicenseService licenseStore;
   private final Settings settings;
   private final List<Period> periods;

   @Inject
   public LicenseExpiryMessageAction(Application licenseService,
                                     TokenProvider mediaContext,
                                     ApplicationContext preferences,
                                     LicenseService licenseStore,
                                     Settings settings) {
      this.licenseService = licenseService;
      this.mediaContext = mediaContext;
      this.preferences = preferences;
      this.licenseStore = licenseStore;
      this.settings = settings;

      // Expects ISO-8601 periods separated by commas with optional spaces. For example, "P30D,
      // P7D" gives two periods. A malformed entry makes Period.parse throw DateTimeParseException
      // out of the constructor, and a missing resource (null) gives an empty list.
      String periodsString = Resources.getString("de.lanteno.mediatool.licenseWillExpireMessage.periods");
      periods = periodsString != null ?
            Arrays.stream(periodsString.split("\\s*,\\s*"))
                  .map(Period::parse)
                  .collect(Collectors.toList()) :
            ImmutableList.of();
   }

   @Override
   public void actionPerformed(ActionEvent event) {
      License license;
      try {
         // Might throw exception when license is corrupt
         license = this.licenseStore.getActiveLicense();
      }
      catch (Exception e) {
         // Bail out if the active license is corrupted
         logger.warn("Active license is corrupt, skipping time-limited expiry message check");
         return;
      }

      // Only time-limited licenses get reminders.
      if (!license.hasType(LicenseType.TIME_LIMITED)) {
         logger.debug("Not a time-limited license, skipping time-limited expiry message check");
         return;
      }
      if (this.periods.size() == 0) {
         logger.debug("No message periods defined, skipping time-limited expiry message check");
         return;
      }

      ZonedDateTime now = ZonedDateTime.now();
      // With no stored time, or one that cannot be read, the epoch is used, so every reminder
      // point already passed qualifies.
      ZonedDateTime lastShown = getLastExpiryMessageTime()
            .map(instant -> instant.atZone(ZoneId.systemDefault()))
            .orElseGet(() -> Instant.EPOCH.atZone(ZoneId.systemDefault()));

      // Expiry is taken in the system zone, so subtracting a period of days follows the local
      // calendar.
      ZonedDateTime expiryDate = license.getExpiryDate().atZone(ZoneId.systemDefault());

      // Example: expiry at day 100 with periods P30D and P7D gives points at day 70 and day 93.
      // With now at day 95 and lastShown at day 80, only day 93 passes both filters, so the dialog
      // shows. With nothing stored yet, both pass, and min picks day 70. Either way a single
      // dialog appears, and the chosen point is used only for the log message.
      Optional<ZonedDateTime> nextMessage = this.periods.stream()
            // Subtract the periods from the expiry date to create a series of
            // potential points in time where expiry messages should be presented
            .map(expiryDate::minus)
            // Only consider times before right now
            .filter(messageTime -> messageTime.isBefore(now))
            // Only consider times after the last time a message was displayed
            .filter(messageTime -> messageTime.isAfter(lastShown))
            // Get the earliest of the remaining message times
            .min(Comparator.<ZonedDateTime>naturalOrder());

      if (!nextMessage.isPresent()) {
         logger.debug("No time-limited expiry message to show");
         return;
      }
      else {
         logger.debug("Displaying time-limited expiry message for time {} and expiry date {}", nextMessage.get(), expiryDate);
      }

      // Falls back to JOptionPane's root frame when the event gives no window.
      Window parentWindow = EventWindows.getWindow(event);
      if (parentWindow == null) {
         parentWindow = JOptionPane.getRootFrame();
      }

      new LicenseWillExpireDialog(
            parentWindow,
            this.licenseService,
            this.mediaContext,
            this.licenseStore,
            this.settings,
            this.preferences.getPreferences()
      ).showDialog();

      // Records now rather than the matched point, so every reminder point before this moment
      // counts as shown. In the example, both day 70 and day 93 are used up by one dialog.
      recordExpiryMessageTime(now);
   }

   private Optional<Instant> getLastExpiryMessageTime() {
      PreferenceStore store = this.preferences.getPreferences();
      if (store.contains(LAST_EXPIRY_MESSAGE_KEY)) {
         try {
            // If getLong throws, the exception is logged at debug level and the time is treated as
            // absent.
            return Optional.of(Instant.ofEpochSecond(store.getLong(LAST_EXPIRY_MESSAGE_KEY)));
         }
         catch (Exception e) {
            logger.debug("Exception while parsing lastTimeLimitedExpiryMessage", e);
         }
      }
      return Optional.empty();
   }

   private void recordExpiryMessageTime(ZonedDateTime time) {
      // Stored in whole seconds, and the fractional part is dropped.
      this.preferences.getPreferences().putLong(LAST_EXPIRY_MESSAGE_KEY, time.toInstant().getEpochSecond());
   }
}
