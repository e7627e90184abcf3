/*
 * Wraps a GPU device, obtained from Metal.MTLCreateSystemDefaultDevice, that acts as the factory
 * for the other Metal objects. It creates command queues, buffers of a given length or copied from
 * caller bytes, and textures backed by an IOSurface plane. The constructor is private, so
 * instances only come from native code.
 */
package de.lanteno.apple.frameworks.jni.metal;

import de.lanteno.apple.frameworks.jni.iosurface.IOSurfaceAPI;
import de.lanteno.jni.BytePointer;
import de.lanteno.jni.NativeAlias;
import de.lanteno.jni.NativeOpaque;
import de.lanteno.jni.PlatformTarget;
import de.lanteno.jni.objc.NSObject;

@PlatformTarget(name = "Metal/Metal.h")
@NativeOpaque
public class MTLDevice extends NSObject {

    private MTLDevice(final long peer, boolean canOverridePeer) {
        super(peer, canOverridePeer);
    }

    /**
     * Each call creates a new queue, which can then hand out many command buffers.
     */
    public native MTLCommandQueue newCommandQueue();

/*
- (nullable id<MTLTexture>)newTextureWithDescriptor:(MTLTextureDescriptor *)descriptor
                                          iosurface:(IOSurfaceRef)iosurface
                                              plane:(NSUInteger)plane;
 */
    public native MTLTexture newTextureWithDescriptor_iosurface_plane(MTLTextureDescriptor descriptor, IOSurfaceAPI.IOSurfaceRef iosurface, @NativeAlias(name = "NSUInteger") int plane);

    /**
     * Allocates a new buffer of length bytes in the storage mode chosen by options. With shared
     * storage, its contents can then be written through MTLBuffer.contents.
     */
    public native MTLBuffer newBufferWithLength_options(@NativeAlias(name = "NSUInteger") int length, MTLResourceOptions options);

    /*
    - (nullable id <MTLBuffer>)newBufferWithBytes:(const void *)pointer length:(NSUInteger)length options:(MTLResourceOptions)options;
     */
    public native MTLBuffer newBufferWithBytes_length_options(@NativeAlias(name = "const void*") BytePointer pointer, @NativeAlias(name = "NSUInteger") int length, MTLResourceOptions options);
}
