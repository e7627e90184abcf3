/*
 * Wraps one batch of GPU work. A caller gets a blit encoder, records into it and ends it, then
 * calls commit to submit the work and waitUntilCompleted to block until the GPU has finished.
 */
package de.lanteno.apple.frameworks.jni.metal;

import de.lanteno.jni.NativeOpaque;
import de.lanteno.jni.PlatformTarget;
import de.lanteno.jni.objc.NSObject;

@PlatformTarget(name = "Metal/Metal.h")
@NativeOpaque
public class MTLCommandBuffer extends NSObject {

    protected MTLCommandBuffer(final long peer, final boolean canOverridePeer) {
        super(peer, canOverridePeer);
    }

    public native MTLBlitCommandEncoder blitCommandEncoder();

    public native void commit();

    public native void waitUntilCompleted();
}
