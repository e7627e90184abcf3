/*
 * Wraps a command queue made by MTLDevice.newCommandQueue; each commandBuffer call yields a new
 * buffer for one batch of work, submitted in the order the buffers are committed.
 */
package de.lanteno.apple.frameworks.jni.metal;

import de.lanteno.jni.NativeOpaque;
import de.lanteno.jni.PlatformTarget;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.objc.NSObject;

@PlatformTarget(name = "Metal/Metal.h")
@NativeOpaque
public class MTLCommandQueue extends NSObject {

    protected MTLCommandQueue(final long peer, final boolean canOverridePeer) {
        super(peer, canOverridePeer);
    }

    /**
     * Wraps the address held by the given pointer as a queue peer with no type check, passing
     * canOverridePeer as true.
     */
    public static MTLCommandQueue cast(final Pointer<?> devicePtr) {
        return new MTLCommandQueue(devicePtr.getPeer(), true);
    }

    public native MTLCommandBuffer commandBuffer();

    public native MTLDevice device();

}
