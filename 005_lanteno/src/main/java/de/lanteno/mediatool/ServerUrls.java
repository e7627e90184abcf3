/*
 * Builds the application's web endpoint URLs from templates in Resources settings, filling in
 * platform name, architecture, OEM id, license id or a language parameter. The platform helpers
 * are static. The URL getters need the single lazily created instance, whose language suffix is
 * fixed from the default locale at first use.
 */
package de.lanteno.mediatool;

import de.lanteno.platform.Platform;

import java.util.Locale;
import java.util.Objects;

public class ServerUrls {

    private static ServerUrls instance;

    private final String languageSuffix;

    private ServerUrls() {
        Locale locale = Locale.getDefault();
        String lang = locale.getLanguage();
        // English adds nothing; any other language is appended, so a German default locale gives
        // "?lang=de". Only getLicenseUrl uses the suffix.
        languageSuffix = Objects.equals(lang, "en") ? "" : "?lang=" + lang;
    }

    public static ServerUrls getInstance() {
        // Created on the first call, so later changes to the default locale are not picked up.
        if (instance == null) {
            instance = new ServerUrls();
        }
        return instance;
    }

    public static String getPlatformName() {
        if (Platform.isWindows()) {
            return "win";
        } else if (Platform.isMac()) {
            return "osx";
        } else if (Platform.isLinux()) {
            return "linux";
        }
        // Any OS other than Windows, macOS and Linux throws, and so does every URL getter that
        // calls this.
        throw new UnsupportedOperationException("Unknown OS");
    }

    public static String getArchitecture() {
        // Every system that is not ARM64 reports x86_64.
        if (Platform.isArm64()) {
            return "aarch64";
        } else {
            return "x86_64";
        }
    }

    public String getAnnouncementUrl() {
        // Settings-only getters like this return the stored value as is, or null when the key is
        // absent.
        return Resources.getString("de.lanteno.mediatool.url.announcementApi");
    }

    public String getLicenseUrl() {
        return Resources.getString("de.lanteno.mediatool.url.licenseApi") + languageSuffix;
    }

    public String getLicenseCustomerVerifiedUrl() {
        return Resources.getString("de.lanteno.mediatool.url.licenseCustomerVerifiedApi");
    }

    public String getLicenseDeactivationUrl() {
        return Resources.getString("de.lanteno.mediatool.url.licenseDeactivationApi");
    }

    public String getLicenseReactivationUrl() {
        return Resources.getString("de.lanteno.mediatool.url.licenseReactivationApi");
    }

    public String getTrialUrl() {
        return Resources.getString("de.lanteno.mediatool.url.trialApi");
    }

    public String getSerialNumberLookupUrl(String licenseId) {
        // The opening brace is escaped because replaceAll takes a regular expression; every
        // {licenseId} occurrence is replaced.
        return Resources.getString("de.lanteno.mediatool.url.serialNumberLookupApi").replaceAll("\\{licenseId}", licenseId);
    }

    public String getLatestVersionUrl() {
        // The system property lanteno.oem.id must be set; a null replacement makes replaceAll
        // throw.
        return Resources.getString("de.lanteno.mediatool.url.latestVersionApi")
                .replaceAll("\\{platform}", ServerUrls.getPlatformName())
                .replaceAll("\\{arch}",     ServerUrls.getArchitecture())
                .replaceAll("\\{oemId}",    System.getProperty("lanteno.oem.id"));
    }

    public String getEulaUrl() {
        return Resources.getString("de.lanteno.mediatool.url.eula");
    }

    public String getPrivacyPolicyUrl() {
        return Resources.getString("de.lanteno.mediatool.url.privacyPolicy");
    }

    /**
     * Fills the same {licenseId} placeholder as the lookup URL, here with the serial number.
     */
    public String getBuyUrl(String serialNumber) {
        return Resources.getString("de.lanteno.mediatool.url.buy")
                .replaceAll("\\{licenseId}", serialNumber);
    }

    public String getFeaturesUrl() {
        return Resources.getString("de.lanteno.mediatool.url.features");
    }

    public String getFeedbackUrl() {
        return Resources.getString("de.lanteno.mediatool.url.feedback");
    }

    public String getGettingStartedUrl() {
        return Resources.getString("de.lanteno.mediatool.url.gettingStarted");
    }

    public String getKeymapReferenceUrl() {
        return Resources.getString("de.lanteno.mediatool.url.keymapReference");
    }

    public String getReleaseNotesUrl() {
        return Resources.getString("de.lanteno.mediatool.url.releaseNotes");
    }

    /**
     * Unlike the other templated URLs, a missing setting returns null here instead of throwing.
     * The template uses {os} where the latest-version URL uses {platform}.
     */
    public String getUpdateFeedUrl() {
        String url = Resources.getString("de.lanteno.mediatool.updateFeedUrl");
        return url == null ? null : url
                .replaceAll("\\{os}",    ServerUrls.getPlatformName())
                .replaceAll("\\{arch}",  ServerUrls.getArchitecture())
                .replaceAll("\\{oemId}", System.getProperty("lanteno.oem.id"));
    }
}
