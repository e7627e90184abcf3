/*
 * Maps the Metal MTLSize struct of width, height and depth, used as the extent of a blit copy.
 * Accessors read and write the native memory at the peer.
 */
package de.lanteno.apple.frameworks.jni.metal;

import de.lanteno.jni.NativeAlias;
import de.lanteno.jni.NativeOnly;
import de.lanteno.jni.PlatformTarget;
import de.lanteno.jni.Struct;

@PlatformTarget(name = "Metal/Metal.h")
public class MTLSize extends Struct<MTLSize> {

    /**
     * Byte size of the native struct, queried once at class load.
     */
    public static final long SIZEOF = SIZEOF();

    protected MTLSize(final long peer) {
        super(peer);
    }

    public native int width();
    public native void width(@NativeAlias(name = "NSUInteger") int width);
    public native int height();
    public native void height(@NativeAlias(name = "NSUInteger") int height);
    /**
     * For a 2D copy the depth is 1; for example, a 1920 by 1080 frame uses width 1920, height 1080
     * and depth 1.
     */
    public native int depth();
    public native void depth(@NativeAlias(name = "NSUInteger") int depth);

    @NativeOnly
    private static native long SIZEOF();
}
