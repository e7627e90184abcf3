/*
 * Wraps a Foundation locale, obtained through the native autoupdating-current and system locale
 * factories.
 */
package de.lanteno.apple.frameworks.jni.foundation;

import de.lanteno.jni.PlatformTarget;
import de.lanteno.jni.objc.NSObject;

@PlatformTarget(name = "Foundation/Foundation.h")
public class NSLocale extends NSObject {
    private NSLocale(long handle, boolean isExternalResource) {
        super(handle, isExternalResource);
    }

    public static native NSLocale autoupdatingCurrentLocale();

    public static native NSLocale systemLocale();
}
