/*
 * Builds service URLs from resource strings, held in a lazily created singleton. The placeholders
 * {platform}, {os}, {oemId} and {licenseId} are filled by regex replaceAll. Only licenseUrl gets
 * the language query suffix, which is fixed when the instance is first created from the default
 * locale.
 */
package de.lanteno.mediatool;

import de.lanteno.process.Platform;

import java.util.Locale;
import java.util.Objects;

public class ServiceUrls {
	private static ServiceUrls instance;
	
	/**
	 * Empty for English, otherwise "?lang=" plus the language code; a German default locale, for
	 * example, gives "?lang=de".
	 */
	private final String languageSuffix;
	
	private ServiceUrls() {
		String language = Locale.getDefault().getLanguage();
		if (Objects.equals(language, "en")) {
			this.languageSuffix = "";
		} else {
			this.languageSuffix = "?lang=" + language;
		}
	}
	
	/**
	 * Created on the first call and reused afterwards, so later changes to the default locale are
	 * ignored.
	 */
	public static ServiceUrls getInstance() {
		if (instance == null) {
			instance = new ServiceUrls();
		}
		
		return instance;
	}
	
	/**
	 * Operating systems other than Windows, macOS and Linux throw UnsupportedOperationException,
	 * which also makes latestVersionUrl and updateFeedUrl fail there.
	 */
	private static String currentPlatform() {
		if (Platform.isWindows()) {
			return "win";
		} else if (Platform.isMac()) {
			return "osx";
		} else if (Platform.isLinux()) {
			return "linux";
		}
		
		throw new UnsupportedOperationException("Unknown OS");
	}
	
	public String announcementUrl() {
		return Resources.getString("de.lanteno.mediatool.url.announcementApi");
	}
	
	public String licenseUrl() {
		// The suffix starts with "?", so it is appended directly to the resource URL.
		return Resources.getString("de.lanteno.mediatool.url.licenseApi") + this.languageSuffix;
	}
	
	public String licenseCustomerVerifiedUrl() {
		return Resources.getString("de.lanteno.mediatool.url.licenseCustomerVerifiedApi");
	}
	
	public String licenseDeactivationUrl() {
		return Resources.getString("de.lanteno.mediatool.url.licenseDeactivationApi");
	}
	
	public String licenseReactivationUrl() {
		return Resources.getString("de.lanteno.mediatool.url.licenseReactivationApi");
	}
	
	public String licenseTypeUrl() {
		return Resources.getString("de.lanteno.mediatool.url.licenseTypeApi");
	}
	
	public String trialUrl() {
		return Resources.getString("de.lanteno.mediatool.url.trialApi");
	}
	
	public String serialNumberLookupUrl(String transactionId) {
		// Replaces every "{licenseId}" occurrence. The argument is a regex replacement string, so
		// "$" and "\" inside it are treated as special.
		return Resources.getString("de.lanteno.mediatool.url.serialNumberLookupApi").replaceAll("\\{licenseId}", transactionId);
	}
	
	public String latestVersionUrl() {
		return Resources.getString("de.lanteno.mediatool.url.latestVersionApi")
				.replaceAll("\\{platform}", currentPlatform())
				.replaceAll("\\{oemId}", System.getProperty("lanteno.oem.id"));
	}
	
	public String eulaUrl() {
		return Resources.getString("de.lanteno.mediatool.url.eula");
	}
	
	public String buyUrl(String htmlEncodedLicenseId) {
		return Resources.getString("de.lanteno.mediatool.url.buy").replaceAll("\\{licenseId}", htmlEncodedLicenseId);
	}
	
	public String featuresUrl() {
		return Resources.getString("de.lanteno.mediatool.url.features");
	}
	
	public String feedbackUrl() {
		return Resources.getString("de.lanteno.mediatool.url.feedback");
	}
	
	public String gettingStartedUrl() {
		return Resources.getString("de.lanteno.mediatool.url.gettingStarted");
	}
	
	public String getVideoUrl() {
		return Resources.getString("de.lanteno.mediatool.url.video");
	}
	
	public String keymapReferenceUrl() {
		return Resources.getString("de.lanteno.mediatool.url.keymapReference");
	}

	public String releaseNotesUrl() {
		return Resources.getString("de.lanteno.mediatool.url.releaseNotes");
	}
	
	public String updateFeedUrl() {
		// Unlike the other getters, this uses findString, and a missing resource yields a null URL
		// instead of an error.
		String url = Resources.findString("de.lanteno.mediatool.updateFeedUrl");
		
		if (url == null) {
			return null;
		}
		
		// This feed uses the {os} placeholder, not {platform}.
		return url.replaceAll("\\{os}", currentPlatform())
				.replaceAll("\\{oemId}", System.getProperty("lanteno.oem.id"));
	}
}
