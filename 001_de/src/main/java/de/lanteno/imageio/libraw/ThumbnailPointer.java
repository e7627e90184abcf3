/*
 * Byte pointer to native thumbnail data, which getData turns into a ByteBuffer.
 */
package de.lanteno.imageio.libraw;

import de.lanteno.jni.BytePointer;

class ThumbnailPointer extends BytePointer {

    ThumbnailPointer(long address) {
        super(address);
    }
}
