/*
 * Wraps a Metal buffer peer. Through contents it exposes the buffer's memory, device reports the
 * device that owns it, and newTextureWithDescriptor_offset_bytesPerRow creates a texture view over
 * its bytes.
 */
package de.lanteno.apple.frameworks.jni.metal;

import de.lanteno.jni.BytePointer;
import de.lanteno.jni.NativeAlias;
import de.lanteno.jni.NativeOpaque;
import de.lanteno.jni.PlatformTarget;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.objc.NSObject;

@PlatformTarget(name = "Metal/Metal.h")
@NativeOpaque
public class MTLBuffer extends NSObject {

    protected MTLBuffer(final long peer, boolean canOverridePeer) {
        super(peer, canOverridePeer);
    }

    /**
     * Wraps the address held by any Pointer as a buffer with no type check; the new wrapper refers
     * to the same native object and passes canOverridePeer as true.
     */
    public static MTLBuffer cast(final Pointer<?> ref) {
        return new MTLBuffer(ref.getPeer(), true);
    }

    /*
    - (nullable id <MTLTexture>)newTextureWithDescriptor:(MTLTextureDescriptor *)descriptor offset:(NSUInteger)offset bytesPerRow:(NSUInteger)bytesPerRow;
     */
    public native MTLTexture newTextureWithDescriptor_offset_bytesPerRow(MTLTextureDescriptor descriptor, @NativeAlias(name = "NSUInteger") int offset, @NativeAlias(name = "NSUInteger") int bytesPerRow);

    public native MTLDevice device();

    /**
     * The returned pointer addresses the buffer's own storage, so writing through it fills the
     * buffer in place rather than a copy.
     */
    public native BytePointer contents();
}
