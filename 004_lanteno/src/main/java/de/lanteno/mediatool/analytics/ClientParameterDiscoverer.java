package de.lanteno.mediatool.analytics;

import com.brsanthu.googleanalytics.discovery.AwtRequestParameterDiscoverer;

import de.lanteno.media.components.net.AppInfo;

/**
 * Reports the application's own user agent from AppInfo instead of the discovered default.
 */
public class ClientParameterDiscoverer extends AwtRequestParameterDiscoverer {
    @Override
    protected String getUserAgentString() {
        return AppInfo.getUserAgent();
    }
}
