/*
 * Exposes AppKit's drag-operation mask values as Java long constants, each fetched from its own
 * native getter. The getters are private, so callers see only the public fields.
 */
package de.lanteno.apple.frameworks.jni.appkit;

import de.lanteno.jni.Library;
import de.lanteno.jni.NativeFunction;
import de.lanteno.jni.PlatformTarget;

@PlatformTarget(name="AppKit/AppKit.h")
public class NSDragOperation extends Library
{
    @NativeFunction(name="NSDragOperationCopy")
    static private native long NSDragOperationCopy();
    @NativeFunction(name="NSDragOperationLink")
    static private native long NSDragOperationLink();
    @NativeFunction(name="NSDragOperationGeneric")
    static private native long NSDragOperationGeneric();
    @NativeFunction(name="NSDragOperationPrivate")
    static private native long NSDragOperationPrivate();

    @NativeFunction(name="NSDragOperationMove")
    static private native long NSDragOperationMove();
    @NativeFunction(name="NSDragOperationDelete")
    static private native long NSDragOperationDelete();
    @NativeFunction(name="NSDragOperationEvery")
    static private native long NSDragOperationEvery();
    @NativeFunction(name="NSDragOperationNone")
    static private native long NSDragOperationNone();

    /**
     * These initializers run once, in declaration order, during class initialization. If a native
     * getter fails, class initialization fails and later uses of the class fail too.
     */
    public static final long copy = NSDragOperationCopy();
    public static final long link = NSDragOperationLink();
    public static final long generic = NSDragOperationGeneric();
    /**
     * Named privateOperation because private is a Java keyword.
     */
    public static final long privateOperation = NSDragOperationPrivate();
    public static final long move = NSDragOperationMove();
    public static final long deleteOperation = NSDragOperationDelete();
    public static final long every = NSDragOperationEvery();
    public static final long none = NSDragOperationNone();
}
