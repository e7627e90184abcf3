/*
 * Wraps a texture peer created by MTLDevice or MTLBuffer; it exposes only the device that made it.
 */
package de.lanteno.apple.frameworks.jni.metal;

import de.lanteno.jni.NativeOpaque;
import de.lanteno.jni.PlatformTarget;
import de.lanteno.jni.objc.NSObject;

@PlatformTarget(name = "Metal/Metal.h")
@NativeOpaque
public class MTLTexture extends NSObject {

    protected MTLTexture(final long peer, final boolean canOverridePeer) {
        super(peer, canOverridePeer);
    }

    public native MTLDevice device();

}
