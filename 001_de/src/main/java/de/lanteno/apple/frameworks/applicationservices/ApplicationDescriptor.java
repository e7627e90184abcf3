/*
 * Describes an installed application from its bundle path and its info dictionary values, all read
 * once in the constructor and kept as plain strings. readInfoString fetches one key and returns it
 * only if the value is an NSString. The resolve methods chain fallbacks over several keys.
 * Equality, hashing and ordering use display name, version and URL, so the identifier and the
 * version-display flag affect none of them.
 */
package de.lanteno.apple.frameworks.applicationservices;

import com.google.common.base.Strings;

import de.lanteno.apple.frameworks.corefoundation.CFString;
import de.lanteno.apple.frameworks.foundation.Foundation;
import de.lanteno.apple.frameworks.foundation.NSBundle;
import de.lanteno.apple.frameworks.foundation.NSObject;
import de.lanteno.apple.frameworks.foundation.NSString;

import java.io.File;

public class ApplicationDescriptor implements Comparable {

	@Override
	public String toString() {
		return "ApplicationDesc [displayName=" + displayName + ", version=" + version + ", url=" + url + ", identifyWithVersion=" + this.identifyWithVersion + "]";
	}

	private String displayName;
	private String version;
	private String url;
	/**
	 * Defaults to false; it only changes what getDisplayNameWithVersion returns.
	 */
	private boolean identifyWithVersion;
	private String identifier;
	
	public ApplicationDescriptor(String url, NSBundle nsbundle) {
		super();
		if (url == null) {
			throw new NullPointerException("url is null");
		}
		if (nsbundle == null) {
			throw new NullPointerException("nsbundle is null");
		}
		
		this.url = url;
		this.version = resolveVersion(nsbundle);
		this.displayName = resolveDisplayName(url, nsbundle);
		
		this.identifier = resolveIdentifier(nsbundle);
	}
	
	/**
	 * An empty value counts as missing for each key. When all three keys are absent, the last URL
	 * path element is used, e.g. "/x/Editor.app" gives "Editor.app", so the result is never null.
	 */
	private static String resolveDisplayName(String url, NSBundle nsbundle) {
		String displayName = readInfoString(nsbundle, "CFBundleDisplayName");
		
		displayName = Strings.emptyToNull(displayName);
		if (displayName != null) {
			return displayName;
		}
		
		displayName = Strings.emptyToNull(readInfoString(nsbundle, "CFBundleName"));
		
		if (displayName != null) {
			return displayName;
		}
		
		displayName = Strings.emptyToNull(readInfoString(nsbundle, "CFBundleExecutable"));
		if (displayName != null) {
			return displayName;
		}
		return new File(url).getName();
	}
	
	/**
	 * Unlike the display name, an empty short version is kept as is. Only a missing one falls back
	 * to CFBundleVersion, and the result is never null.
	 */
	private static String resolveVersion(NSBundle nsbundle) {
		String version = readInfoString(nsbundle, "CFBundleShortVersionString");
		if (version != null) {
			return version;
		}
		return Strings.nullToEmpty(readInfoString(nsbundle, "CFBundleVersion"));
	}
	
	private static String resolveIdentifier(NSBundle nsbundle) {
		String version = readInfoString(nsbundle, "CFBundleIdentifier");
		return Strings.nullToEmpty(version);
	}

	/**
	 * Returns null both for a missing key and for a non-string value, logging at trace or warn
	 * level respectively.
	 */
	private static String readInfoString(NSBundle nsbundle, String key) {
		NSObject value = nsbundle.objectForInfoDictionaryKey(key);
		if (value == null) {
			LaunchServices.log.trace("No value found for key '{}'", key);
			return null;
		} else if (value.isKindOfClass(Foundation.INSTANCE.objc_getClass("NSString"))) {
			String s = new CFString(value.getPointer()).get();
			LaunchServices.log.debug("String value found: [key: '{}', value: '{}']", key, s);
			return s;
		}
		LaunchServices.log.warn("Value is not a string: [key: '{}', value: '{}']", key, NSString.stringWithFormat("%@", value));
		return null;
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
	
	public String getDisplayNameWithVersion() {
		// With the flag set, display name "Editor" and version "2.1" give "Editor 2.1".
		return this.identifyWithVersion ? displayName + " " + version : displayName;
	}
	
	public String getIdentifier() {
		return identifier;
	}
	
    /**
     * Orders by display name, then version, then URL. None of them can be null after construction,
     * so no null checks are needed.
     */
    public int compareWith(ApplicationDescriptor o) {
    	int r = displayName.compareTo(o.displayName);
        if (r != 0) {
            return r;
        }
        
        r = version.compareTo(o.version);
        if (r != 0) {
            return r;
        }
        return url.compareTo(o.url);
    }
    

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
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ApplicationDescriptor other = (ApplicationDescriptor) obj;
		if (displayName == null) {
			if (other.displayName != null)
				return false;
		} else if (!displayName.equals(other.displayName))
			return false;
		if (url == null) {
			if (other.url != null)
				return false;
		} else if (!url.equals(other.url))
			return false;
		if (version == null) {
			if (other.version != null)
				return false;
		} else if (!version.equals(other.version))
			return false;
		return true;
	}

	public void setIdentifyWithVersion(boolean identifyWithVersion) {
		this.identifyWithVersion = identifyWithVersion;
	}

	@Override
	public int compareTo(Object paramT) {
		// Throws ClassCastException for any argument that is not an ApplicationDescriptor.
		return compareWith((ApplicationDescriptor) paramT);
	}
}
