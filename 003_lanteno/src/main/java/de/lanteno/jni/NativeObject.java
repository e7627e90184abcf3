/*
 * Wraps a native address that is fixed at construction; Pointer extends it to add typed access.
 */
package de.lanteno.jni;

public abstract class NativeObject<T extends NativeObject<T>> {
    protected final long peer;

    protected NativeObject(long pPeer) {
        peer = pPeer;
    }

    public long getPeer() {
        return peer;
    }
}
