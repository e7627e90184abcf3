/*
 * Feeds the application's own user agent string into the AWT-based Google Analytics request
 * parameter discovery by overriding its user agent lookup.
 */
package de.lanteno.mediatool.analytics;

import com.brsanthu.googleanalytics.discovery.AwtRequestParameterDiscoverer;

import de.lanteno.media.components.http.UserAgent;

public class UserAgentDiscoverer extends AwtRequestParameterDiscoverer {

    @Override
    protected String getUserAgentString() {
        return UserAgent.getUserAgent();
    }

}
