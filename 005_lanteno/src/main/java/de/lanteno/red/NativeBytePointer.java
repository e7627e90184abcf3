/*
 * Package-private BytePointer that wraps an existing native address.
 */
package de.lanteno.red;

import de.lanteno.jni.BytePointer;

class NativeBytePointer extends BytePointer {
    NativeBytePointer(long ptr) {
        super(ptr);
    }
}
