package de.lanteno.appcast;

import com.rometools.rome.feed.module.Module;

import java.util.List;

public interface AppcastModule extends Module {

    /**
     * AppcastGenerator and AppcastParser repeat this string in their namespace constants. All
     * three must stay equal.
     */
    String URI = "http://www.andymatuschak.org/xml-namespaces/sparkle";

	String getReleaseNotesLink();

	void setReleaseNotesLink(String releaseNotesLink);

	String getMinimumSystemVersion();

	void setMinimumSystemVersion(String minimumSystemVersion);

	AppcastEnclosure getEnclosure();

	void setEnclosure(AppcastEnclosure enclosure);

	List<AppcastEnclosure> getDeltas();

	void setDeltas(List<AppcastEnclosure> deltas);

}
