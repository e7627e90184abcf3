package de.lanteno.apple.frameworks.applicationservices;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import de.lanteno.apple.frameworks.corefoundation.CFArray;
import de.lanteno.apple.frameworks.corefoundation.CFString;
import de.lanteno.apple.frameworks.corefoundation.CFURL;

public interface ApplicationServices extends Library {

    public static final String LIB_NAME = "ApplicationServices";

    /**
     * Loaded once when the interface is first used; JNA throws UnsatisfiedLinkError there if the
     * framework cannot be loaded, so every caller fails at that point.
     */
    ApplicationServices INSTANCE = (ApplicationServices)Native.loadLibrary(LIB_NAME, ApplicationServices.class);

    /**
     * Returns the URLs of the applications that can open the given URL in the given roles, or null.
     */
    CFArray LSCopyApplicationURLsForURL(CFURL url, int role);

    /**
     * Callers pass null for the third argument and read the application URL from the ref only when
     * the returned status is not negative.
     */
    int LSGetApplicationForURL(CFURL url, int role, Pointer unused, CFURL.Ref cfUrl);

    /**
     * Find an application given some flexible search criteria.
     * 
     * @param objectCreator - creator code, 0 is wildcard.
     * @param inBundleID - NULL is wildcard.
     * @param name - NULL is wildcard. Name of the application.
     * @param flags passed as null
     * @param url The returned URL
     * @return <code>-10814</code> (kLSApplicationNotFoundErr) if it couldn't be found.
     */
    int LSFindApplicationForInfo(int objectCreator, CFString inBundleID, CFString name, Pointer flags, CFURL.Ref url);

}
