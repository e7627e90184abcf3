package de.lanteno.mediatool.analytics;

import com.brsanthu.googleanalytics.discovery.AwtRequestParameterDiscoverer;

import de.lanteno.media.components.http.UserAgent;

/**
 * Reports the application's own user agent from UserAgent instead of the discovered default.
 */
public class ClientParameterDiscoverer extends AwtRequestParameterDiscoverer {
    @Override
    protected String getUserAgentString() {
        return UserAgent.getUserAgent();
    }
}
