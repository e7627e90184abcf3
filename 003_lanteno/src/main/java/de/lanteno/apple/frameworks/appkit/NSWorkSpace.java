/*
 * Wraps the shared AppKit workspace object so Java code can eject volumes, open files or URLs in a
 * chosen application, and look up file types. Each method resolves an Objective-C selector and
 * converts Java strings, files and URLs into Foundation objects. It then sends the message through
 * ObjcMessenger with this object as the receiver. openFiles_withAppBundleIdentifier turns files
 * into URLs and hands them to the URL-opening method.
 */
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

public class NSWorkSpace extends NSObject {

    /** Launch option bit flags. */
    public interface LaunchOptions {

        int launchWithoutActivation = 0x200;

        int launchAsync = 0x10000;

        int launchNewInstance = 0x00080000;

        int launchAndHide = 0x100000;

        int launchAndHideOthers = 0x200000;

        int launchAndPrint = 0x2;

        int launchInhibitingBackgroundOnly = 0x80;

        int launchAllowingClassicStartup = 0x200;

        int launchWithErrorPresentation = 0x40;

        int launchWithoutAddingToRecents = 0x40;
    }

    public NSWorkSpace() {
    }

    /**
     * Wraps an existing native object pointer as the receiver for the messages sent below.
     */
    public NSWorkSpace(Pointer nativePeer) {
        super(nativePeer);
    }

    /**
     * Looks up the Objective-C class NSWorkspace at runtime and sends it sharedWorkspace,
     * returning the result typed as this wrapper.
     */
    public static NSWorkSpace sharedWorkspace() {
        return ObjcMessenger.msgSend(NSWorkSpace.class, Foundation.INSTANCE.objc_getClass("NSWorkspace"),
                Foundation.Selector.selector("sharedWorkspace"));
    }

    /**
     * The path is turned into a file URL first because the selector takes a URL. err is passed by
     * reference so the native side can store an NSError when the call returns false.
     */
    public boolean unmountAndEjectDeviceAtURL_Error(String path, final NSError.Ref err) {
        Foundation.Selector selector = Foundation.Selector.selector("unmountAndEjectDeviceAtURL:error:");
        NSURL nsurl = NSURL.fileURLWithPath(path);
        return ObjcMessenger.msgSend(boolean.class, this, selector, nsurl, err);
    }

    /**
     * Both arguments are sent as NSString objects, and the boolean result is the native method's
     * success flag.
     */
    public boolean openFile_withApplication(String fullPath, String appName) {
        Foundation.Selector selector = Foundation.Selector.selector("openFile:withApplication:");
        NSString fileString = NSString.create(fullPath);
        NSString appString = NSString.create(appName);
        return ObjcMessenger.msgSend(boolean.class, this, selector, fileString, appString);
    }

    /**
     * The selector also takes launchIdentifiers, which is sent as null, so no launch identifiers
     * come back. options is a mask built from LaunchOptions.
     */
    public boolean openURLs_withAppBundleIdentifier_options_additionalEventParamDescriptor(List<URL> urls,
            String bundleIdentifier, int options, NSAppleEventDescriptor additionalEventParamDescriptor) {
        Foundation.Selector selector = Foundation.Selector.selector(
                "openURLs:withAppBundleIdentifier:options:additionalEventParamDescriptor:launchIdentifiers:");
        // Each Java URL goes through URI and its ASCII form, so non-ASCII characters are
        // percent-encoded before NSURL parses it. A URL that is not a valid URI aborts the whole
        // call with IllegalArgumentException before any message is sent.
        NSURL[] array2 = new NSURL[urls.size()];
        for (int i = 0; i < urls.size(); i++) {
            try {
                array2[i] = NSURL.urlWithString(urls.get(i).toURI().toASCIIString());
            } catch (URISyntaxException e) {
                throw new IllegalArgumentException(e);
            }
        }
        NSArray nsurlArray = NSArray.create(array2);
        NSString bundleIdString = NSString.create(bundleIdentifier);
        return ObjcMessenger.msgSend(boolean.class, this, selector, nsurlArray, bundleIdString, options,
                additionalEventParamDescriptor, null);
    }

    /**
     * Converts every file to a file: URL, so /tmp/a b.txt becomes file:/tmp/a%20b.txt. It then
     * opens them all with options 0 and no extra Apple event descriptor.
     */
    public boolean openFiles_withAppBundleIdentifier(List<File> files, String bundleIdentifier) {
        List<URL> urls = files.stream().map(file -> {
            try {
                return file.toURI().toURL();
            } catch (MalformedURLException e) {
                throw new IllegalArgumentException(e);
            }
        }).collect(Collectors.toList());
        return openURLs_withAppBundleIdentifier_options_additionalEventParamDescriptor(urls, bundleIdentifier, 0, null);
    }

    /**
     * Expects an absolute path and returns the file's type identifier as an NSString; err receives
     * the native error when the type cannot be determined.
     */
    public NSString typeOfFile(String absoluteFilePath, final NSError.Ref err) {
        Foundation.Selector selector = Foundation.Selector.selector("typeOfFile:error:");
        return ObjcMessenger.msgSend(NSString.class, this, selector, NSString.create(absoluteFilePath), err);
    }

    /**
     * Maps a type identifier, such as one returned by typeOfFile, to its preferred filename
     * extension.
     */
    public NSString preferredFilenameExtensionForType(NSString uti) {
        Foundation.Selector selector = Foundation.Selector.selector("preferredFilenameExtensionForType:");
        return ObjcMessenger.msgSend(NSString.class, this, selector, uti);
    }

}
