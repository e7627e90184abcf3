/*
 * Static helpers that ask Launch Services which applications can open a file or match a bundle
 * identifier, returning paths or ApplicationDescriptor objects. Each method creates Core
 * Foundation objects, calls ApplicationServices and releases the URLs, strings and arrays it
 * created or copied. The package-visible log is also used by ApplicationDescriptor.
 */
package de.lanteno.apple.frameworks.applicationservices;

import de.lanteno.apple.frameworks.corefoundation.CFArray;
import de.lanteno.apple.frameworks.corefoundation.CFString;
import de.lanteno.apple.frameworks.corefoundation.CFURL;
import de.lanteno.apple.frameworks.foundation.NSBundle;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LaunchServices {

    static Logger log = LoggerFactory.getLogger(LaunchServices.class);
    
    public static final int FLAG_NONE = 0x00;
    public static final int FLAG_DEFAULT = 0;

    /**
     * findApplication logs this code at info and findApplicationByIdentifier returns null for it;
     * getDefaultApplicationPath throws on it like any negative code.
     */
    public static final int NOT_FOUND_ERROR = -10814;
    
    private static final int ROLE_NONE = 0x00000001;
    private static final int ROLE_VIEWER = 0x00000002; // can view this content type
    private static final int ROLE_EDITOR = 0x00000004; // can edit this content type
    private static final int ROLE_SHELL = 0x00000008; // can execute this content
    /**
     * As an int, -1 has every bit set, so it covers each role mask above.
     */
    private static final int ROLE_ALL = -1; // any possible role

    /**
     * Returns the file-system path of each application that can open the file, in array order, or
     * an empty list when the call returns null.
     */
    public static final List<String> listApplicationPaths(String absoluteFilePath) {
        CFURL fileUrl = CFURL.create(absoluteFilePath);

        CFArray apps = ApplicationServices.INSTANCE.LSCopyApplicationURLsForURL(fileUrl, ROLE_ALL);
        List<String> result = new ArrayList<>();
        if (apps != null) {
            for (long i = 0; i < apps.size(); ++i) {
                CFURL appUrl = (CFURL) apps.get(i);
                result.add(appUrl.getFileSystemRepresentation());
            }
            // The array comes from a Copy call and is owned here; its elements come from get and
            // are not released separately.
            apps.release();
        }
        if (fileUrl != null) {
            fileUrl.release();
        }
        return result;
    }

    /**
     * Throws on any negative result code, including not-found, instead of returning null like
     * findApplication.
     */
    public static final String getDefaultApplicationPath(String fileOrExtension) {
        CFURL fileURL = null;
        CFURL appUrlDest = null;
        try {
            fileURL = CFURL.create(fileOrExtension);

            CFURL.Ref ref = CFURL.byReference();
            int result = ApplicationServices.INSTANCE.LSGetApplicationForURL(
                    fileURL, // url
                    ROLE_ALL, // rolesMask
                    null, // fsRef
                    ref); // appURL
            if (result < 0) {
                throw new RuntimeException("Launch Services: unknown error " + result);
            }
            appUrlDest = ref.cfURL();
            return appUrlDest.getFileSystemRepresentation();
        } finally {
            if (fileURL != null) {
                fileURL.release();
            }
            // Both releases sit in finally, so they also run when the call throws or the result
            // code is negative.
            if (appUrlDest != null) {
                appUrlDest.release();
            }
        }
    }

    /**
     * Unlike getDefaultApplicationPath, this method builds the URL from a file-system
     * representation. It returns null on any negative result code, logging not-found at info and
     * other codes at error.
     */
    public static ApplicationDescriptor findApplication(String fileOrExtension) {
        CFURL fileURL = null;
        CFURL appUrlDest = null;
        try {
            fileURL = CFURL.createFromFileSystemRepresentation(fileOrExtension);

            CFURL.Ref ref = CFURL.byReference();
            int result = ApplicationServices.INSTANCE.LSGetApplicationForURL(
                    fileURL, // url
                    ROLE_ALL, // rolesMask
                    null, // fsRef
                    ref); // appURL
            if (result < 0) {
                if (result == NOT_FOUND_ERROR) {
                    LoggerFactory.getLogger(LaunchServices.class).info("No application in the Launch Services database matches the input criteria: " + fileOrExtension);
                } else {
                    LoggerFactory.getLogger(LaunchServices.class).error("Launch Services: unknown error " + result);
                }
                return null;
            }
            appUrlDest = ref.cfURL();
            String path = appUrlDest.getFileSystemRepresentation();
            NSBundle bundle = NSBundle.withUrl(appUrlDest);
            return new ApplicationDescriptor(path, bundle);
        } finally {
            if (fileURL != null) {
                fileURL.release();
            }
            if (appUrlDest != null) {
                appUrlDest.release();
            }
        }
    }

    /**
     * Builds one ApplicationDescriptor per application URL, each reading its own bundle; returns
     * an empty list when no array comes back.
     */
    public static List<ApplicationDescriptor> listApplications(String fileOrExtension) {
        CFURL fileURL = CFURL.createFromFileSystemRepresentation(fileOrExtension);

        CFArray urls = ApplicationServices.INSTANCE.LSCopyApplicationURLsForURL(fileURL, ROLE_ALL);
        try {
            List<ApplicationDescriptor> result = new ArrayList<>();
            if (urls != null) {
                for (long i = 0; i < urls.size(); ++i) {
                    CFURL appUrl = (CFURL) urls.get(i);
                    String path = appUrl.getFileSystemRepresentation();
                    NSBundle bundle = NSBundle.withUrl(appUrl);
                    result.add(new ApplicationDescriptor(path, bundle));
                }
            }
            return result;
        } finally {
            if (fileURL != null) {
                fileURL.release();
            }
            if (urls != null) {
                urls.release();
            }
        }
    }

    public static ApplicationDescriptor findApplicationByIdentifier(String bundleId) {
        CFString cfBundleId = CFString.create(bundleId);
        CFURL.Ref ref = CFURL.byReference();
        int result = ApplicationServices.INSTANCE.LSFindApplicationForInfo(0, cfBundleId, /* inName */ null, null, /* outAppURL */ ref);
        // The identifier string is released right after the lookup, before the result is checked,
        // since nothing below uses it.
        cfBundleId.release();
        // Not-found yields null and any other negative code throws, so callers must handle both.
        if (result == NOT_FOUND_ERROR) {
            return null;
        } else if (result < 0) {
            throw new RuntimeException("unable to find app. Code= " + result);
        }
        CFURL url = ref.cfURL();
        try {
            return new ApplicationDescriptor(url.getFileSystemRepresentation(), NSBundle.withUrl(url));
        } finally {
            url.release();
        }
    }
}
