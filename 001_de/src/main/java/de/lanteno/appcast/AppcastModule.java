/*
 * Defines the feed module for an item's update data: a release-notes link, a minimum system
 * version, one full enclosure and a list of delta enclosures, all under the namespace URI below
 * that parser and generator share.
 */
package de.lanteno.appcast;

import com.rometools.rome.feed.module.Module;

import java.util.List;

public interface AppcastModule extends Module {

    /**
     * Namespace URI of the sparkle namespace.
     */
    public static final String URI = "http://www.andymatuschak.org/xml-namespaces/sparkle";

    public String getReleaseNotesLink();

    public void setReleaseNotesLink(String releaseNotesLink);

    public String getMinimumSystemVersion();

    public void setMinimumSystemVersion(String minimumSystemVersion);

    public AppcastEnclosure getEnclosure();

    public void setEnclosure(AppcastEnclosure enclosure);

    public List<AppcastEnclosure> getDeltas();

    public void setDeltas(List<AppcastEnclosure> deltas);
}
