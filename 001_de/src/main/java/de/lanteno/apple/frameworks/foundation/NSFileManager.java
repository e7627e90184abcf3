/*
 * Wraps NSFileManager to read and set file attributes, list mounted volumes, get display names and
 * move items to the trash. defaultManager messages the class object. The instance methods wrap
 * Java path strings in NSString and pass null for the error argument, except trashItemAtURL, where
 * the caller supplies both out-pointers.
 */
package de.lanteno.apple.frameworks.foundation;

import static de.lanteno.apple.frameworks.foundation.Foundation.INSTANCE;
import static de.lanteno.apple.frameworks.foundation.Foundation.Selector.selector;

import com.sun.jna.Pointer;

import de.lanteno.apple.frameworks.util.GlobalVariable;

import java.util.function.Supplier;

public class NSFileManager extends NSObject {

    /**
     * Attribute keys, read from the Foundation library on first use.
     */
    public static final Supplier<NSString> NSFileCreationDate = GlobalVariable.of(Foundation.LIB_NAME, "NSFileCreationDate", NSString.class)::getValue;
    /**
     * GlobalVariable.of runs once, when the class initialises, because a bound method reference
     * evaluates its receiver then; every get() calls getValue on that same object.
     */
    public static final Supplier<NSString> NSFileModificationDate = GlobalVariable.of(Foundation.LIB_NAME, "NSFileModificationDate", NSString.class)::getValue;

    /**
     * The shared file manager; no new instance is allocated.
     */
    public static NSFileManager defaultManager() {
        return ObjcMessenger.msgSend(NSFileManager.class, INSTANCE.objc_getClass("NSFileManager"), selector("defaultManager"));
    }

    public NSFileManager() {
        super();
    }

    public NSFileManager(Pointer p) {
        super(p);
    }

    /**
     * Null when the item's attributes cannot be read; the error itself is not returned.
     */
    public NSDictionary attributesOfItemAtPath_Error(String path) {
        return ObjcMessenger.msgSend(NSDictionary.class, this, selector("attributesOfItemAtPath:error:"), NSString.create(path), null);
    }

    public boolean setAttributes_OfItemAtPath_Error(NSDictionary attributes, String path) {
        // With a null error argument, a false result comes without any cause.
        return ObjcMessenger.msgSend(Boolean.class, this, selector("setAttributes:ofItemAtPath:error:"), attributes, NSString.create(path), null);
    }

    /**
     * The URLs of the mounted volumes; keys names the resource values to prefetch (may be null).
     */
    public NSArray mountedVolumeURLsIncludingResourceValuesForKeys_Options(NSArray keys, long options) {
        // options goes through unchanged as the Objective-C option bit mask.
        return ObjcMessenger.msgSend(NSArray.class, this, selector("mountedVolumeURLsIncludingResourceValuesForKeys:options:"), keys, options);
    }

    public NSString displayNameAtPath(String path) {
        return ObjcMessenger.msgSend(NSString.class, this, selector("displayNameAtPath:"), NSString.create(path));
    }

    /**
     * The URL and both out-pointers come from the caller; either pointer may be null when the new
     * URL in the trash or the error is not needed.
     */
    public boolean trashItemAtURL_resultingItemURL_error(NSObject url, Pointer resultingUrl, Pointer error) {
        return ObjcMessenger.msgSend(Boolean.class, this, selector("trashItemAtURL:resultingItemURL:error:"), url, resultingUrl, error);
    }
}
