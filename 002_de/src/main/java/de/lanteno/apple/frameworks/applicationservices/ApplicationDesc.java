/*
 * Reads a bundle's display name, version and identifier from its Info dictionary once, at
 * construction, and keeps them with the path the bundle was found at. Each value is resolved
 * through a chain of Info keys with fallbacks. Afterwards only the flag that adds the version to
 * the full name can change. Equality, hashing and ordering all use display name, version and path
 * only, so two descriptions that differ only in identifier or in that flag compare as equal.
 */
package de.lanteno.apple.frameworks.applicationservices;

import de.lanteno.apple.frameworks.corefoundation.CFString;
import de.lanteno.apple.frameworks.foundation.NSBundle;
import de.lanteno.apple.frameworks.foundation.NSObject;

import java.io.File;

/**
 * All data that is retrievable from the application itself.
 * 
 */
public class ApplicationDesc implements Comparable {

    private String displayName;
    private String version;
    private String url;

    private String identifier;

    /**
     * Read only by getFullName. It stays false until setIdentifyWithVersion is called.
     */
    private boolean identifyWithVersion;

    @Override
    public String toString() {
        return "ApplicationDesc [displayName=" + displayName + ", version=" + version + ", url=" + url + ", identifyWithVersion=" + identifyWithVersion + "]";
    }

    /**
     * Both arguments are checked before any bundle lookup, so a null argument throws
     * NullPointerException and no Info keys are read.
     */
    public ApplicationDesc(String url, NSBundle nsBundle) {
        if (null == url) {
            throw new NullPointerException("url is null");
        }

        if (null == nsBundle) {
            throw new NullPointerException("nsbundle is null");
        }

        this.url = url;
        version = resolveVersion(nsBundle);
        displayName = resolveDisplayName(url, nsBundle);
        identifier = resolveIdentifier(nsBundle);
    }

    /**
     * Tries CFBundleDisplayName, then CFBundleName, then CFBundleExecutable, and takes the first
     * non-empty string. If none gives one, it falls back to the last path element of url. For
     * example, /Applications/Foo.app with none of those keys set yields Foo.app.
     */
    private static String resolveDisplayName(String url, NSBundle nsBundle) {
        String name = null;
        NSObject kNSDisplayName = nsBundle.objectForInfoDictionaryKey("CFBundleDisplayName");
        if (kNSDisplayName != null) {
            CFString cfString = new CFString(kNSDisplayName.getPointer());
            name = cfString.get();

            if (isNonEmpty(name)) {
                return name;
            }
        }

        NSObject kNSName = nsBundle.objectForInfoDictionaryKey("CFBundleName");
        if (kNSName != null) {
            CFString cfString = new CFString(kNSName.getPointer());
            name = cfString.get();
        }

        if (isNonEmpty(name)) {
            return name;
        }

        NSObject kNSExecutable = nsBundle.objectForInfoDictionaryKey("CFBundleExecutable");
        if (kNSExecutable != null) {
            CFString cfString = new CFString(kNSExecutable.getPointer());
            name = cfString.get();
        }

        if (isNonEmpty(name)) {
            return name;
        }

        return new File(url).getName();
    }

    protected static boolean isNonEmpty(String name) {
        return name != null && name.length() > 0;
    }

    /**
     * Prefers CFBundleShortVersionString and falls back to CFBundleVersion. A present key is
     * returned even if its string is empty. Only when both keys are absent is the empty string
     * returned.
     */
    private static String resolveVersion(NSBundle nsBundle) {
        NSObject kNSVersion = nsBundle.objectForInfoDictionaryKey("CFBundleShortVersionString");
        if (kNSVersion != null) {
            return new CFString(kNSVersion.getPointer()).get();
        }

        kNSVersion = nsBundle.objectForInfoDictionaryKey("CFBundleVersion");
        if (kNSVersion != null) {
            return new CFString(kNSVersion.getPointer()).get();
        }

        return "";
    }

    /**
     * The empty string stands in when CFBundleIdentifier is absent.
     */
    private static String resolveIdentifier(NSBundle nsBundle) {
        NSObject kNSBundleIdentifier = nsBundle.objectForInfoDictionaryKey("CFBundleIdentifier");
        return kNSBundleIdentifier != null ? new CFString(kNSBundleIdentifier.getPointer()).get() : "";
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getVersion() {
        return version;
    }

    public String getUrl() {
        return url;
    }

    /**
     * With the flag set, name and version are joined by one space, e.g. "Preview 11.0". An empty
     * version leaves a trailing space.
     */
    public String getFullName() {
        return identifyWithVersion ? (displayName + " " + version) : displayName;
    }

    public String getIdentifier() {
        return identifier;
    }

    /**
     * Orders by display name, then version, then path, using the case-sensitive,
     * character-by-character String.compareTo. So version "10.0" sorts before "9.0". It uses the
     * same three fields as equals, so a result of 0 agrees with equals.
     */
    public int compareToApplication(ApplicationDesc desc) {

        int cmp = displayName.compareTo(desc.displayName);
        if (cmp != 0) {
            return cmp;
        }

        cmp = version.compareTo(desc.version);
        if (cmp != 0) {
            return cmp;
        }

        return url.compareTo(desc.url);
    }

    /**
     * Mixes the same three fields that equals compares, so equal descriptions get equal hashes.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((displayName == null) ? 0 : displayName.hashCode());
        result = prime * result + ((url == null) ? 0 : url.hashCode());
        result = prime * result + ((version == null) ? 0 : version.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        ApplicationDesc other = (ApplicationDesc)obj;
        if (displayName == null) {
            if (other.displayName != null) {
                return false;
            }
        } else if (!displayName.equals(other.displayName)) {
            return false;
        }
        if (url == null) {
            if (other.url != null) {
                return false;
            }
        } else if (!url.equals(other.url)) {
            return false;
        }
        if (version == null) {
            if (other.version != null) {
                return false;
            }
        } else if (!version.equals(other.version)) {
            return false;
        }
        return true;
    }

    public void setIdentifyWithVersion(boolean identifyWithVersion) {
        this.identifyWithVersion = identifyWithVersion;
    }

    /**
     * The argument is cast unchecked. Another type throws ClassCastException, and null throws
     * NullPointerException when its displayName is read.
     */
    @Override
    public int compareTo(Object o) {
        return compareToApplication((ApplicationDesc)o);
    }
}
