/*
 * Typed wrapper for an untyped native address, such as those returned by getData.
 */
package de.lanteno.arriraw;

import de.lanteno.jni.TypedPointer;

public class VoidPointer extends TypedPointer<VoidPointer> {

    public VoidPointer(long peer) {
        super(peer, VoidPointer.class);
    }
}
