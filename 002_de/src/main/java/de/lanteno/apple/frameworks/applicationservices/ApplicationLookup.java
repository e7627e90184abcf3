/*
 * Asks Launch Services, through the native ApplicationServices binding, which applications can
 * open a given file, or which application has a given bundle identifier. Results come back as
 * paths or as ApplicationDesc values built from each application's bundle. Each method creates
 * Core Foundation objects, calls the native library, copies the needed strings into Java, and then
 * releases the native objects it holds. The file-based queries pass ROLES_ALL, so a handler in any
 * role qualifies. The not-found status is treated differently per method: a thrown exception, a
 * logged null, or a plain null.
 */
package de.lanteno.apple.frameworks.applicationservices;

import de.lanteno.apple.frameworks.corefoundation.CFArray;
import de.lanteno.apple.frameworks.corefoundation.CFString;
import de.lanteno.apple.frameworks.corefoundation.CFURL;
import de.lanteno.apple.frameworks.foundation.NSBundle;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.LoggerFactory;

/**
 * Looks up applications in the Launch Services database.
 * 
 */
public class ApplicationLookup {

    /**
     * Status values from Launch Services: 0 is success and negative codes are errors. -10814 is
     * the not-found code tested below.
     */
    public static final int NO_ERR = 0;
    public static final int ROLE_NONE = 0;
    public static final int APPLICATION_NOT_FOUND_ERR = -10814;

    /**
     * Single-bit role masks with the values 1, 2, 4 and 8.
     */
    private static final int ROLE_FLAG_NONE = (0x00000001 << 0);
    private static final int ROLE_FLAG_VIEWER = (0x00000001 << 1);
    private static final int ROLE_FLAG_EDITOR = (0x00000001 << 2);
    private static final int ROLE_FLAG_SHELL = (0x00000001 << 3);

    /**
     * All 32 bits set, which is -1 as an int, so every role bit is included.
     */
    private static final int ROLES_ALL = 0xFFFFFFFF;

    /**
     * Returns the paths of the applications Launch Services lists for filename, in array order.
     * When the native call returns null, the list is empty. The name goes through CFURL.create,
     * while findApplication and listApplications use createFromFileSystemRepresentation.
     */
    public static final List<String> getApplicationPaths(String filename) {

        CFURL url = CFURL.create(filename);
        CFArray applications = ApplicationServices.INSTANCE.LSCopyApplicationURLsForURL(url, ROLES_ALL);

        List<String> list = new ArrayList<String>();

        if (null != applications) {
            for (long i = 0; i < applications.size(); ++i) {
                CFURL applicationUrl = (CFURL)applications.get(i);
                list.add(applicationUrl.getFileSystemRepresentation());
            }
            // The array is released only after every path string has been copied out of its
            // elements.
            applications.release();
        }

        if (null != url) {
            url.release();
        }

        return list;
    }

    /**
     * Returns the default application's path. Any negative status, including not-found, throws
     * RuntimeException, whereas findApplication returns null in that case.
     */
    public static final String getApplicationPath(String filename) {

        CFURL cfUrl = null;
        CFURL appUrl = null;

        try {
            cfUrl = CFURL.create(filename);
            CFURL.Ref cfRef = CFURL.byReference();
            int error = ApplicationServices.INSTANCE.LSGetApplicationForURL(cfUrl, ROLES_ALL, null, cfRef);
            if (error < NO_ERR) {
                throw new RuntimeException("Launch Services: unknown error " + error);
            }
            appUrl = cfRef.cfURL();
            return appUrl.getFileSystemRepresentation();
        } finally {
            if (null != cfUrl) {
                cfUrl.release();
            }
            if (appUrl != null) {
                appUrl.release();
            }
        }

    }

    /**
     * Returns the default application for a file-system path as an ApplicationDesc. Any negative
     * status gives null: not-found is logged at info level, other codes at error level.
     */
    public static ApplicationDesc findApplication(String filename) {

        CFURL cfUrl = null;
        CFURL appUrl = null;

        try {
            cfUrl = CFURL.createFromFileSystemRepresentation(filename);
            CFURL.Ref cfRef = CFURL.byReference();
            int error = ApplicationServices.INSTANCE.LSGetApplicationForURL(cfUrl, ROLES_ALL, null, cfRef);
            if (error < NO_ERR) {
                if (error == APPLICATION_NOT_FOUND_ERR) {
                    LoggerFactory.getLogger(ApplicationLookup.class).info("No application in the Launch Services database matches the input criteria: " + filename);
                } else {
                    LoggerFactory.getLogger(ApplicationLookup.class).error("Launch Services: unknown error " + error);
                }

                return null;
            } else {
                // The out-reference is read only after a non-negative status.
                appUrl = cfRef.cfURL();
                String url = appUrl.getFileSystemRepresentation();

                // The bundle is read while appUrl is still held. appUrl is released in finally
                // only after the ApplicationDesc has resolved its strings.
                NSBundle nsBundle = NSBundle.withUrl(appUrl);

                return new ApplicationDesc(url, nsBundle);
            }

        } finally {
            if (null != cfUrl) {
                cfUrl.release();
            }
            if (appUrl != null) {
                appUrl.release();
            }
        }

    }

    /**
     * Builds one ApplicationDesc per application that can open the file, in the order Launch
     * Services returns them. The list is empty when the native call returns null. The finally
     * block releases both the URL and the array even if building a description throws.
     */
    public static List<ApplicationDesc> listApplications(String filename) {

        CFURL cfUrl = CFURL.createFromFileSystemRepresentation(filename);
        CFArray cfRef = ApplicationServices.INSTANCE.LSCopyApplicationURLsForURL(cfUrl, ROLES_ALL);
        try {

            List<ApplicationDesc> applicationDescs = new ArrayList<ApplicationDesc>();

            if (null != cfRef) {
                for (long i = 0; i < cfRef.size(); ++i) {
                    CFURL applicationUrl = (CFURL)cfRef.get(i);
                    String url = applicationUrl.getFileSystemRepresentation();

                    NSBundle nsBundle = NSBundle.withUrl(applicationUrl);

                    applicationDescs.add(new ApplicationDesc(url, nsBundle));
                }
            }

            return applicationDescs;

        } finally {
            if (null != cfUrl) {
                cfUrl.release();
            }
            if (null != cfRef) {
                cfRef.release();
            }
        }

    }

    /**
     * The name argument is passed as the bundle-identifier criterion. Creator 0 and a null name
     * act as wildcards, per the interface comment, so only the identifier narrows the search.
     */
    public static ApplicationDesc findApplicationByName(String name) {

        CFString objCreator = CFString.create(name);
        CFURL.Ref appURLRef;
        int error;
        appURLRef = CFURL.byReference();
        error = ApplicationServices.INSTANCE.LSFindApplicationForInfo(0, objCreator, null, null, appURLRef);
        // Released straight after the query, since only the native call needs it.
        objCreator.release();

        // Not-found returns null and any other negative code throws. appURLRef is read only when
        // neither applies.
        if (error == APPLICATION_NOT_FOUND_ERR) {
            return null;
        }

        if (error < 0) {
            throw new RuntimeException("unable to find app. Code= " + error);
        }
        CFURL appUrl = appURLRef.cfURL();
        try {
            String url = appUrl.getFileSystemRepresentation();
            NSBundle nsBundle = NSBundle.withUrl(appUrl);

            return new ApplicationDesc(url, nsBundle);

        } finally {
            appUrl.release();
        }
    }

}
