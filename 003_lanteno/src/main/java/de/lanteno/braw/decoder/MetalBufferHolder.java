/*
 * Wraps a Metal buffer as a Disposable, so that it can serve as a decoded frame's payload; dispose
 * releases the buffer through id.safeRelease.
 */
package de.lanteno.braw.decoder;

import de.lanteno.apple.frameworks.jni.metal.MTLBuffer;
import de.lanteno.base.Disposable;
import de.lanteno.jni.objc.id;

class MetalBufferHolder implements Disposable {

    public final MTLBuffer buffer;

    protected MetalBufferHolder(MTLBuffer buffer) {
        this.buffer = buffer;
    }

    @Override
    public void dispose() {
        id.safeRelease(buffer);
    }
}
