/*
 * Binds the native ApplicationServices framework through JNA so Launch Services functions can be
 * called from Java. The library is loaded once, when the interface is initialised, and is shared
 * through INSTANCE.
 */
package de.lanteno.apple.frameworks.applicationservices;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import de.lanteno.apple.frameworks.corefoundation.CFArray;
import de.lanteno.apple.frameworks.corefoundation.CFString;
import de.lanteno.apple.frameworks.corefoundation.CFURL;

public interface ApplicationServices extends Library {

    public static final String LIB_NAME = "ApplicationServices";
    public static final ApplicationServices INSTANCE = Native.loadLibrary(LIB_NAME, ApplicationServices.class);

    public CFArray LSCopyApplicationURLsForURL(CFURL inURL, int inRoleMask);

    /**
     * Returns a status code; on success the application's URL is written into appURL, and callers
     * in LaunchServices release it afterwards.
     */
    public int LSGetApplicationForURL(CFURL inURL, int inRoleMask, Pointer inLaunchSpec,
            CFURL.Ref appURL );

    public int LSFindApplicationForInfo(int inCreator, CFString inBundleID, CFString inName, Pointer outAppRef,
            CFURL.Ref outAppURL);
}
