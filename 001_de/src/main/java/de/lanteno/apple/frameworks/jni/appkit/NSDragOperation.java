/*
 * Exposes AppKit's drag-operation constants as Java long fields. Each field is filled once during
 * class initialization by calling a private native accessor bound through @NativeSymbol to the
 * constant of the same name. The native methods must therefore be bound before the class is first
 * used, or initialization fails.
 */
package de.lanteno.apple.frameworks.jni.appkit;

import de.lanteno.jni.Library;
import de.lanteno.jni.NativeHeader;
import de.lanteno.jni.NativeSymbol;

@NativeHeader("AppKit/AppKit.h")
public class NSDragOperation extends Library {

    /**
     * In AppKit these values are bit flags, so callers combine them with bitwise OR and test them
     * with AND.
     */
    public static final long copyOperation = NSDragOperationCopy();
    public static final long linkOperation = NSDragOperationLink();
    public static final long genericOperation = NSDragOperationGeneric();
    public static final long privateOperation = NSDragOperationPrivate();
    public static final long moveOperation = NSDragOperationMove();
    public static final long deleteOperation = NSDragOperationDelete();
    public static final long everyOperation = NSDragOperationEvery();
    public static final long noneOperation = NSDragOperationNone();

    /**
     * The accessors are private and only return the named constant, so code reads the values
     * through the public fields above.
     */
    @NativeSymbol("NSDragOperationCopy")
    private static native long NSDragOperationCopy();

    @NativeSymbol("NSDragOperationLink")
    private static native long NSDragOperationLink();

    @NativeSymbol("NSDragOperationGeneric")
    private static native long NSDragOperationGeneric();

    @NativeSymbol("NSDragOperationPrivate")
    private static native long NSDragOperationPrivate();

    @NativeSymbol("NSDragOperationMove")
    private static native long NSDragOperationMove();

    @NativeSymbol("NSDragOperationDelete")
    private static native long NSDragOperationDelete();

    @NativeSymbol("NSDragOperationEvery")
    private static native long NSDragOperationEvery();

    @NativeSymbol("NSDragOperationNone")
    private static native long NSDragOperationNone();

}
