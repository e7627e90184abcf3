/*
 * Wraps the shared AppKit workspace to open files and URLs in other applications, eject volumes,
 * and ask for a file's type and its preferred filename extension. Java strings, paths and URLs are
 * converted to NSString, NSURL and NSArray wrappers before each message is sent.
 * openFiles_withAppBundleIdentifier turns files into URLs and delegates to the URL-based opener.
 * Methods that can fail natively take an NSError.Ref that the native side can fill in.
 */
package de.lanteno.apple.frameworks.appkit;

import com.sun.jna.Pointer;

import de.lanteno.apple.frameworks.foundation.Foundation;
import de.lanteno.apple.frameworks.foundation.Foundation.Selector;
import de.lanteno.apple.frameworks.foundation.Messaging;
import de.lanteno.apple.frameworks.foundation.NSAppleEventDescriptor;
import de.lanteno.apple.frameworks.foundation.NSArray;
import de.lanteno.apple.frameworks.foundation.NSError;
import de.lanteno.apple.frameworks.foundation.NSObject;
import de.lanteno.apple.frameworks.foundation.NSString;
import de.lanteno.apple.frameworks.foundation.NSURL;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.stream.Collectors;

/**
 * NSWorkSpace class.
 *
 */
public class NSWorkSpace extends NSObject {

    public NSWorkSpace() {
    }

    public NSWorkSpace(Pointer pointer) {
        super(pointer);
    }

    /**
     * + (NSWorkspace *)sharedWorkspace;
     */
    public static NSWorkSpace sharedWorkspace() {
        // The Objective-C class name is spelled NSWorkspace, unlike this Java class, and the
        // lookup string must match the native name exactly.
        Pointer receiver = Foundation.INSTANCE.objc_getClass("NSWorkspace");
        Selector selector = Selector.selector("sharedWorkspace");
        return Messaging.send(NSWorkSpace.class, receiver, selector);
    }

    /**
     * - (BOOL)unmountAndEjectDeviceAtURL:(NSURL *)url error:(NSError **)error;
     */
    public boolean unmountAndEjectDeviceAtURL_Error(String path, NSError.Ref error) {
        Selector selector = Selector.selector("unmountAndEjectDeviceAtURL:error:");
        // The path is wrapped as a file URL, since the native method takes an NSURL rather than a
        // path string.
        NSURL url = NSURL.fileURLWithPath(path);
        return Messaging.send(Boolean.TYPE, this, selector, url, error);
    }

    /**
     * - (BOOL)openFile:(NSString *)fullPath withApplication:(NSString *)appName
     */
    public boolean openFile_withApplication(String fileName, String appName) {
        Selector selector = Selector.selector("openFile:withApplication:");
        NSString f = NSString.create(fileName);
        NSString a = NSString.create(appName);
        return Messaging.send(Boolean.TYPE, this, selector, f, a);
    }

    /**
     * - (BOOL)openURLs:(NSArray<NSURL *> *)urls
     * withAppBundleIdentifier:(NSString *)bundleIdentifier
     * options:(NSWorkspaceLaunchOptions)options
     * additionalEventParamDescriptor:(NSAppleEventDescriptor *)descriptor
     * launchIdentifiers:(NSArray<NSNumber *> **)identifiers
     */
    public boolean openURLs_withAppBundleIdentifier_options_additionalEventParamDescriptor(
            List<URL> urls, String bundleIdentifier, int options,
            NSAppleEventDescriptor descriptor
    ) {
        Selector selector = Selector.selector("openURLs:withAppBundleIdentifier:options:additionalEventParamDescriptor:launchIdentifiers:");

        // Each URL is passed as its external string form and rebuilt natively; for example,
        // file:/tmp/a.txt becomes an NSURL with that text. An empty list yields an empty NSArray.
        NSURL[] urlArray = new NSURL[urls.size()];
        for (int i = 0; i < urls.size(); i ++ ) {
            urlArray[i] = NSURL.urlWithString(urls.get(i).toExternalForm());
        }
        NSArray array = NSArray.create(urlArray);
        NSString id = NSString.create(bundleIdentifier);
        // The final null fills the launchIdentifiers out-parameter, so the identifiers of the
        // launched processes are not requested.
        return Messaging.send(Boolean.TYPE, this, selector, array, id, options, descriptor, null);
    }

    public boolean openFiles_withAppBundleIdentifier(
            List<File> files, String bundleIdentifier
    ) {
        return this.openURLs_withAppBundleIdentifier_options_additionalEventParamDescriptor(
                files.stream()
                        .map(f ->
                            {
                                try {
                                    // toURI makes the path absolute and percent-encodes it, so
                                    // /tmp/a b.txt becomes file:/tmp/a%20b.txt; a conversion
                                    // failure surfaces as an unchecked IllegalArgumentException.
                                    return f.toURI().toURL();
                                } catch (MalformedURLException e) {
                                    throw new IllegalArgumentException(e);
                                }
                            }
                        ).collect(Collectors.toList()),
                bundleIdentifier,
                0,
                null
        );
    }

    public NSString typeOfFile(String path, NSError.Ref error) {
        Selector selector = Selector.selector("typeOfFile:error:");
        // error receives the native NSError when no type can be determined; the returned string is
        // a type identifier that preferredFilenameExtensionForType accepts.
        NSString p = NSString.create(path);
        return Messaging.send(NSString.class, this, selector, p, error);
    }

    public NSString preferredFilenameExtensionForType(NSString type) {
        Selector selector = Selector.selector("preferredFilenameExtensionForType:");
        return Messaging.send(NSString.class, this, selector, type);
    }
}
