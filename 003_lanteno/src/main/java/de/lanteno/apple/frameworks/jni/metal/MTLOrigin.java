/*
 * Maps the Metal MTLOrigin struct of three coordinates, used as the destination corner of a blit
 * copy. Each getter and setter reads or writes that field in the native struct at the peer
 * address.
 */
package de.lanteno.apple.frameworks.jni.metal;

import de.lanteno.jni.NativeAlias;
import de.lanteno.jni.NativeOnly;
import de.lanteno.jni.PlatformTarget;
import de.lanteno.jni.Struct;

@PlatformTarget(name = "Metal/Metal.h")
public class MTLOrigin extends Struct<MTLOrigin> {

    /**
     * Byte size of the native struct, asked from native code once when the class loads.
     */
    public static final long SIZEOF = SIZEOF();

    protected MTLOrigin(final long peer) {
        super(peer);
    }

    public native int x();
    public native void x(@NativeAlias(name = "NSUInteger") int x);
    public native int y();
    public native void y(@NativeAlias(name = "NSUInteger") int y);
    public native int z();
    public native void z(@NativeAlias(name = "NSUInteger") int z);

    @NativeOnly
    private static native long SIZEOF();
}
