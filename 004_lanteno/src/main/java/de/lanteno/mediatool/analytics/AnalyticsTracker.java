/*
 * Sends usage events and screen views to Google Analytics when a tracking id is configured in the
 * resources. The constructor decides once whether tracking is active. With a non-empty id it
 * builds a client whose default request carries the stored client id, the application name and
 * version, and IP anonymization, and whose discovered parameters come from
 * ClientParameterDiscoverer. Otherwise the client stays null. Both track methods check that null
 * first, so without an id nothing is sent, and both send asynchronously and log any exception
 * instead of rethrowing it.
 */
package de.lanteno.mediatool.analytics;

import com.brsanthu.googleanalytics.GoogleAnalytics;
import com.brsanthu.googleanalytics.GoogleAnalyticsConfig;
import com.brsanthu.googleanalytics.request.DefaultRequest;
import com.google.common.base.Strings;

import de.lanteno.swing2.SwingApplication;
import de.lanteno.datastore.DataStore;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.mediatool.Resources;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnalyticsTracker {

    private final static Logger logger = LoggerFactory.getLogger(AnalyticsTracker.class);
    /**
     * Settings key read once at construction; its value becomes the client id attached by default
     * to every request.
     */
    public static final String ANALYTICS_CLIENT_ID_KEY = "analyticsClientId";

    /**
     * Looked up from resources; null or empty turns tracking off, and otherwise it is also set
     * explicitly on every event and screen view.
     */
    @Nullable
    private final String trackingId;
    @Nullable
    private final GoogleAnalytics analytics;

    @Inject
    public AnalyticsTracker(SwingApplication config, CustomConfigLoader store) {
        DataStore p = store.getSettings();
        trackingId = Resources.findString("de.lanteno.mediatool.ga.trackingId");
        if (!Strings.isNullOrEmpty(trackingId)) {

            // Batching is off, so each hit is sent as its own request; parameter discovery fills
            // in system details, with the user agent supplied by ClientParameterDiscoverer.
            this.analytics = GoogleAnalytics.builder().withConfig(
                    new GoogleAnalyticsConfig()
                            .setDiscoverRequestParameters(true)
                            .setRequestParameterDiscoverer(new ClientParameterDiscoverer())
                            .setBatchingEnabled(false)
            )
                    .withDefaultRequest(
                            new DefaultRequest()
                                    .anonymizeIp(true)
                                    .clientId(p.getString(ANALYTICS_CLIENT_ID_KEY))
                                    .applicationName(config.getAppName())
                                    .applicationVersion(config.getAppVersion())
                    )
                    .build();
        } else {
            this.analytics = null;
        }

    }

    /**
     * Category, action and label go straight into the event; the call returns without waiting for
     * the hit, and an exception while building or sending is only logged.
     */
    public void trackEvent(String action, String category, String label) {
        if (this.analytics == null) {
            return;
        }
        try {
            logger.debug("Tracking action '{}' with category '{}' to GA with id {}", action, category, trackingId);
            this.analytics
                    .event()
                    .trackingId(trackingId)
                    .eventCategory(category)
                    .eventAction(action)
                    .eventLabel(label)
                    .sendAsync();
        } catch (Exception e) {
            // don't care, should not affect app functionality
            logger.info("GA Tracking failed", e);
        }
    }

    public void trackScreenView(String screenName) {
        if (this.analytics == null) {
            return;
        }
        try {
            logger.debug("Tracking screen view '{}' to GA with id {}", screenName, trackingId);
            this.analytics
                    .screenView()
                    .trackingId(trackingId)
                    .screenName(screenName)
                    .sendAsync();
        } catch (Exception e) {
            // don't care, should not affect app functionality
            logger.info("GA Tracking failed", e);
        }
    }

}
