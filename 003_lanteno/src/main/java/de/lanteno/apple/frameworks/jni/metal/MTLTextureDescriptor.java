/*
 * Describes a texture before it is created. The static factory builds a 2D descriptor, which
 * MTLDevice.newTextureWithDescriptor_iosurface_plane and
 * MTLBuffer.newTextureWithDescriptor_offset_bytesPerRow take as input.
 */
package de.lanteno.apple.frameworks.jni.metal;

import de.lanteno.jni.NativeAlias;
import de.lanteno.jni.PlatformTarget;
import de.lanteno.jni.objc.NSObject;

@PlatformTarget(name = "Metal/Metal.h")
public class MTLTextureDescriptor extends NSObject {

    protected MTLTextureDescriptor(final long peer, final boolean canOverridePeer) {
        super(peer, canOverridePeer);
    }

    /**
     * pixelFormat is the raw native value, so pass MTLPixelFormat.value() rather than an ordinal.
     * For example, BGRA at 1920 by 1080 with mipmapped false gives a descriptor for a single-level
     * 2D texture.
     */
    public static native MTLTextureDescriptor texture2DDescriptorWithPixelFormat_width_height_mipmapped(@NativeAlias(name = "MTLPixelFormat") int pixelFormat,
                                                                                                        @NativeAlias(name = "NSUInteger") int width,
                                                                                                        @NativeAlias(name = "NSUInteger") int height,
                                                                                                        boolean mipmapped);
}
