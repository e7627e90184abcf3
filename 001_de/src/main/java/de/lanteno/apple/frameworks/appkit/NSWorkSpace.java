package de.lanteno.apple.frameworks.appkit;

import com.sun.jna.Pointer;

import de.lanteno.apple.frameworks.foundation.Foundation;
import de.lanteno.apple.frameworks.foundation.NSAppleEventDescriptor;
import de.lanteno.apple.frameworks.foundation.NSArray;
import de.lanteno.apple.frameworks.foundation.NSError;
import de.lanteno.apple.frameworks.foundation.NSObject;
import de.lanteno.apple.frameworks.foundation.NSString;
import de.lanteno.apple.frameworks.foundation.NSURL;
import de.lanteno.apple.frameworks.foundation.ObjcMessenger;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Java binding for the Objective-C class NSWorkspace.
 */
public class NSWorkSpace extends NSObject {

    public NSWorkSpace() {
        super();
    }

    public NSWorkSpace(Pointer p) {
        super(p);
    }

    /**
     * The message goes to the NSWorkspace class object, not an instance, and the returned pointer
     * is wrapped as an NSWorkSpace.
     */
    public static NSWorkSpace sharedWorkspace() {
        Pointer nsWorkspaceClass = Foundation.INSTANCE.objc_getClass("NSWorkspace");
        Foundation.Selector sel = Foundation.Selector.selector("sharedWorkspace");
        return ObjcMessenger.msgSend(NSWorkSpace.class, nsWorkspaceClass, sel);
    }
    
    /**
     * Unmounts and ejects the device identified by filePath.
     * 
     * @param filePath path of the device
     * @param errorHandle receives the error, if any
     * @return true if the request to unmount the device is accepted
     */
    public boolean unmountAndEjectDeviceAtURL_Error(String filePath, NSError.Ref errorHandle) {
        Foundation.Selector sel = Foundation.Selector.selector("unmountAndEjectDeviceAtURL:error:");
        
        // The selector takes a URL, so the plain path is turned into a file URL first.
        NSURL cocoaPath = NSURL.fileURLWithPath(filePath);
        
        // On failure errorHandle receives the NSError. A true result means only that the request
        // was accepted.
        return ObjcMessenger.msgSend(boolean.class, this, sel, cocoaPath, errorHandle).booleanValue();
    }

    /**
     * Opens the file specified by fullPath with the application specified by appName.
     * 
     * @param fullPath full path of the file to open
     * @param appName application to use to open the file
     * @return true if the file is successfully opened in the application, or false if it is not
     */
    public boolean openFile_withApplication(String fullPath, String appName) {
        Foundation.Selector sel = Foundation.Selector.selector("openFile:withApplication:");
        
        NSString cocoaFilename = NSString.create(fullPath);
        NSString cocoaAppName = NSString.create(appName);
        
        return ObjcMessenger.msgSend(boolean.class, this, sel, cocoaFilename, cocoaAppName).booleanValue();
    }

    /**
     * Opens the given URLs with the application identified by bundleIdentifier.
     * 
     * @param urls
     *            URLs of the files to open
     * @param bundleIdentifier
     *            bundle identifier of the application to use to open the files
     * @param options
     *            app launch options
     * @param appleEvent
     *            additional event parameter descriptor
     * @return whether the request succeeded
     */
    public boolean openURLs_withAppBundleIdentifier_options_additionalEventParamDescriptor(List<URL> urls, String bundleIdentifier, int options, NSAppleEventDescriptor appleEvent) {
        // The selector has a fifth argument, launchIdentifiers, which the send below always passes
        // as null.
        final Foundation.Selector sel = Foundation.Selector.selector("openURLs:withAppBundleIdentifier:options:additionalEventParamDescriptor:launchIdentifiers:");
        
        // Going through the URI's ASCII string percent-encodes non-ASCII characters. A URL that is
        // not a valid URI fails the whole call with IllegalArgumentException before anything is
        // sent.
        NSURL[] nsUrlsFile = new NSURL[urls.size()];
        for (int i = 0; i < urls.size(); ++i) {
            try {
                nsUrlsFile[i] = NSURL.urlWithString(urls.get(i).toURI().toASCIIString());
            } catch (URISyntaxException e) {
                throw new IllegalArgumentException(e);
            }
        }
        // An empty list yields an empty NSArray and is still sent.
        NSArray cocoaUrls = NSArray.create(nsUrlsFile);
        NSString cocoaBundleIdentifier = NSString.create(bundleIdentifier);

        return ObjcMessenger.msgSend(boolean.class, this, sel, cocoaUrls, cocoaBundleIdentifier, options, appleEvent, null).booleanValue();
    }
    
    /**
     * Opens the given files with the application identified by bundleIdentifier.
     * 
     * @see #openURLs_withAppBundleIdentifier_options_additionalEventParamDescriptor
     */
    public boolean openFiles_withAppBundleIdentifier(List<File> files, String bundleIdentifier) {
        // Each File becomes an absolute file URL. No launch options and no event descriptor are
        // used.
        return openURLs_withAppBundleIdentifier_options_additionalEventParamDescriptor(files.stream()
                .map((File u) -> {
                    try {
                        return u.toURI().toURL();
                    } catch (MalformedURLException e) {
                        throw new IllegalArgumentException(e);
                    }
                })
                .collect(Collectors.toList()), bundleIdentifier, 0 /* options */, null /* descriptor */);
    }
    
    /**
     * Returns the file's type identifier. On failure the NSError goes to error.
     */
    public NSString typeOfFile(String absoluteFilePath, NSError.Ref error) {
        return ObjcMessenger.msgSend(NSString.class, this, Foundation.Selector.selector("typeOfFile:error:"), NSString.create(absoluteFilePath), error);
    }

    public NSString preferredFilenameExtensionForType(NSString uti) {
        return ObjcMessenger.msgSend(NSString.class, this, Foundation.Selector.selector("preferredFilenameExtensionForType:"), uti);
    }
}
