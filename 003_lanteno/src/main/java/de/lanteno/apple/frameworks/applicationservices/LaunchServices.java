/*
 * Asks Launch Services, through the ApplicationServices binding, which applications can open a
 * given file or match a given name. Results come back either as filesystem paths or as
 * ApplicationDesc values built from each application bundle's Info.plist keys. The query methods
 * create Core Foundation URLs, strings and arrays and release them once the paths and bundles have
 * been read. Negative status codes mean failure; depending on the method, they lead to an empty
 * result, to null, or to a RuntimeException.
 */
package de.lanteno.apple.frameworks.applicationservices;

import com.google.common.base.Strings;

import de.lanteno.apple.frameworks.corefoundation.CFArray;
import de.lanteno.apple.frameworks.corefoundation.CFString;
import de.lanteno.apple.frameworks.corefoundation.CFURL;
import de.lanteno.apple.frameworks.foundation.Foundation;
import de.lanteno.apple.frameworks.foundation.NSBundle;
import de.lanteno.apple.frameworks.foundation.NSObject;
import de.lanteno.apple.frameworks.foundation.NSString;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LaunchServices {

    private static Logger logger = LoggerFactory.getLogger(LaunchServices.class);

    public static final int NO_ERROR = 0;

    public static final int NO_FLAGS = 0;

    /**
     * Status returned when no application matches, checked by getApplicationDesc and
     * findApplicationDesc.
     */
    public static final int APPLICATION_NOT_FOUND = -10814;

    /**
     * Describes one application by path, display name, version and bundle identifier. After
     * construction none of these is null, because missing values fall back to a name or to an
     * empty string.
     */
    public static class ApplicationDesc implements Comparable {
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
         * With identifyWithVersion set, displayName "Preview" and version "11.0" give "Preview
         * 11.0"; otherwise the result is just "Preview".
         */
        public String getDisplayString() {
            return identifyWithVersion ? displayName + " " + version : displayName;
        }

        @Override
        public String toString() {
            return "ApplicationDesc{" +
                    "displayName='" + displayName + '\'' +
                    ", version='" + version + '\'' +
                    ", url='" + url + '\'' +
                    ", identifyWithVersion=" + identifyWithVersion +
                    ", bundleIdentifier='" + bundleIdentifier + '\'' +
                    '}';
        }

        private String displayName;
        private String version;
        private String url;
        private boolean identifyWithVersion;

        public String getBundleIdentifier() {
            return bundleIdentifier;
        }

        private String bundleIdentifier;

        /**
         * Orders by display name, then version, then path, all compared as plain strings. Versions
         * "11.0" and "9.0" therefore sort with "11.0" first, since '1' < '9'. This relies on the
         * constructor leaving no field null.
         */
        public int compareByFields(ApplicationDesc comp) {
            int ret = displayName.compareTo(comp.displayName);
            if (ret != 0) return ret;
            ret = version.compareTo(comp.version);
            if (ret != 0) return ret;
            return url.compareTo(comp.url);
        }

        /**
         * An empty short version is still returned as is. Only a missing one falls back to
         * CFBundleVersion, and then to "", so version is never null.
         */
        private static String resolveVersion(NSBundle nsBundle) {
            String shortVersion = readInfoString(nsBundle, "CFBundleShortVersionString");
            if (shortVersion != null) return shortVersion;
            return Strings.nullToEmpty(readInfoString(nsBundle, "CFBundleVersion"));
        }

        /**
         * Treats empty values like missing ones and tries three keys in turn. If all three are
         * missing, the last path component is used, so /Applications/Preview.app yields
         * "Preview.app".
         */
        private static String resolveDisplayName(String path, NSBundle nsBundle) {
            String display = Strings.emptyToNull(readInfoString(nsBundle, "CFBundleDisplayName"));
            if (display != null) return display;
            display = Strings.emptyToNull(readInfoString(nsBundle, "CFBundleName"));
            if (display != null) return display;
            display = Strings.emptyToNull(readInfoString(nsBundle, "CFBundleExecutable"));
            if (display != null) return display;

            return new File(path).getName();
        }

        private static String resolveBundleIdentifier(NSBundle nsBundle) {
            return Strings.nullToEmpty(readInfoString(nsBundle, "CFBundleIdentifier"));
        }

        /**
         * Returns null both when the key is absent and when its value is not an NSString. The
         * string is read by wrapping the same pointer as a CFString, relying on the toll-free
         * bridging between the two types.
         */
        private static String readInfoString(NSBundle nsBundle, String key) {
            NSObject obj = nsBundle.objectForInfoDictionaryKey(key);
            if (obj == null) {
                logger.trace("No value found for key '{}'", key);
                return null;
            }

            if (obj.isKindOfClass(Foundation.INSTANCE.objc_getClass("NSString"))) {
                String result = new CFString(obj.getPointer()).get();
                logger.debug("String value found: [key: '{}', value: '{}']", key, result);
                return result;
            } else {
                logger.warn("Value is not a string: [key: '{}', value: '{}']", key, NSString.stringWithFormat("%@", obj));
                return null;
            }
        }

        /**
         * url is a filesystem path, and resolveDisplayName also uses it as one.
         * identifyWithVersion starts false.
         */
        public ApplicationDesc(String url, NSBundle nsBundle) {
            if (url == null) {
                throw new NullPointerException("url is null");
            }
            if (nsBundle == null) {
                throw new NullPointerException("nsbundle is null");
            }
            this.url = url;
            this.version = resolveVersion(nsBundle);
            this.displayName = resolveDisplayName(url, nsBundle);
            this.bundleIdentifier = resolveBundleIdentifier(nsBundle);
        }

        /**
         * Uses the same three fields as equals and compareByFields; bundleIdentifier and
         * identifyWithVersion do not take part in equality.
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
            ApplicationDesc other = (ApplicationDesc) obj;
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

        @Override public int compareTo(Object o) {
            return this.compareByFields((ApplicationDesc)o);
        }
    }

    private static final int ROLES_NONE = 0x00000001;

    private static final int ROLES_VIEWER = 0x00000002;

    private static final int ROLES_EDITOR = 0x00000004;

    private static final int ROLES_SHELL = 0x00000008;

    /**
     * All bits set, so the role mask matches applications in any role.
     */
    private static final int ROLES_ALL = 0xffffffff;

    /**
     * Builds its input with CFURL.create rather than createFromFileSystemRepresentation. A null
     * array from Launch Services gives an empty list. Only the array itself is released, after
     * every path has been read.
     */
    public static final List<String> listApplicationPaths(String filepath) {

        CFURL inputURL = CFURL.create(filepath);
        CFArray r = ApplicationServices.INSTANCE.LSCopyApplicationURLsForURL(inputURL, ROLES_ALL);
        List<String> resultStrings = new ArrayList<String>();

        if (r != null) {
            for (long idx = 0; idx < r.size(); idx++) {
                CFURL url = (CFURL) r.get(idx);
                resultStrings.add(url.getFileSystemRepresentation());
            }
            r.release();
        }

        if (inputURL != null) inputURL.release();

        return resultStrings;
    }

    /**
     * Unlike getApplicationPath, this method returns null for any negative status instead of
     * throwing. The not-found status is logged at info and any other failure at error.
     */
    public static ApplicationDesc getApplicationDesc(String filepath) {

        String appPath = null;
        NSBundle bundle = null;
        CFURL inputURL = null;
        CFURL outputURL = null;
        try {
            inputURL = CFURL.createFromFileSystemRepresentation(filepath);
            CFURL.Ref outputURLRef = CFURL.byReference();
            int code = ApplicationServices.INSTANCE.LSGetApplicationForURL(inputURL, ROLES_ALL, null, outputURLRef);

            if (code < 0) {
                if (code == LaunchServices.APPLICATION_NOT_FOUND) {
                    LoggerFactory.getLogger(LaunchServices.class).info("No application in the Launch Services database matches the input criteria: " + filepath);
                } else {
                    LoggerFactory.getLogger(LaunchServices.class).error("Launch Services: unknown error " + code);
                }
                return null;
            }

            // The path and bundle are read before the finally block releases outputURL, so nothing
            // touches the URL after release.
            outputURL = outputURLRef.cfURL();
            appPath = outputURL.getFileSystemRepresentation();
            bundle = NSBundle.withUrl(outputURL);
            ApplicationDesc value = new ApplicationDesc(appPath, bundle);
            return value;
        } finally {
            if (inputURL != null) inputURL.release();
            if (outputURL != null) outputURL.release();
        }
    }

    /**
     * Any negative status, including APPLICATION_NOT_FOUND, becomes a RuntimeException. Both URLs
     * are released in finally, whether the call succeeds or fails.
     */
    public static final String getApplicationPath(String filepath) {

        CFURL inputURL = null, outputURL = null;

        try {

            inputURL = CFURL.create(filepath);
            CFURL.Ref outputURLRef = CFURL.byReference();
            int code = ApplicationServices.INSTANCE.LSGetApplicationForURL(inputURL, ROLES_ALL, null, outputURLRef);

            if (code < 0) {
                throw new RuntimeException("Launch Services: unknown error " + code);
            }

            outputURL = outputURLRef.cfURL();

            return outputURL.getFileSystemRepresentation();
        } finally {
            if (inputURL != null) {
                inputURL.release();
            }
            if (outputURL != null) {
                outputURL.release();
            }
        }
    }

    /**
     * Same lookup as listApplicationPaths, but each path becomes an ApplicationDesc. The release
     * happens in finally, so the input URL and the array are freed even if building a description
     * throws.
     */
    public static List<ApplicationDesc> listApplicationDescs(String filepath) {
        CFURL inputURL = CFURL.createFromFileSystemRepresentation(filepath);
        CFArray r = ApplicationServices.INSTANCE.LSCopyApplicationURLsForURL(inputURL, ROLES_ALL);
        try {

           List<ApplicationDesc> resultStrings = new ArrayList<ApplicationDesc>();
           if (r!= null){
             for (long idx = 0; idx < r.size(); idx++) {
                 CFURL url = (CFURL) r.get(idx);
                 String appPath = url.getFileSystemRepresentation();
                 NSBundle bundle = NSBundle.withUrl(url);
                 ApplicationDesc value = new ApplicationDesc(appPath, bundle);
                  resultStrings.add(value);
                 
             }
           }
              
           return resultStrings;

        } finally {
            if (inputURL != null) inputURL.release();
            if (r != null) r.release();
        }
    }

    /**
     * Searches by name only: the creator code is 0 and the bundle identifier is null. The name
     * string is released right after the call because nothing later needs it.
     */
    public static ApplicationDesc findApplicationDesc(String appName) {
        final CFString nameString = CFString.create(appName);
        CFURL.Ref ref = CFURL.byReference();
        final int ret = ApplicationServices.INSTANCE.LSFindApplicationForInfo(0, null, nameString, null, ref);
        nameString.release();

        // Not-found is checked before the general negative case, so it yields null rather than an
        // exception.
        if (ret == LaunchServices.APPLICATION_NOT_FOUND) {
            return null;
        }

        if (ret < 0) {
            throw new RuntimeException("unable to find app. Code= " + ret);
        }

        // The path and bundle are both taken from cfurl inside the try block, before finally
        // releases it.
        final CFURL cfurl = ref.cfURL();
        try {
            return new ApplicationDesc(cfurl.getFileSystemRepresentation(), NSBundle.withUrl(cfurl));
        } finally {
            cfurl.release();
        }
    }

}
