/*
 * Wraps a native ARRIRAW image decoder whose address is held in the inherited peer value. create
 * allocates the decoder. readWithMetadata passes native code a metadata handle and a raw buffer
 * address with its size. readImages passes the handles of two images, and delete frees the
 * decoder.
 */
package de.lanteno.arriraw;

import de.lanteno.jni.Pointer;

public class ArriRawImageDecoder extends ArriRawDecoder {

    private ArriRawImageDecoder(long peer) {
        super(peer);
    }

    public static ArriRawImageDecoder create() {
        return new ArriRawImageDecoder(newArriRawImageDecoder0());
    }
    private static native long newArriRawImageDecoder0();

    public void readWithMetadata(RawImageMetadata meta, Pointer<?> rawImages, long rawImageSize) {
        read0(peer, meta.handle, rawImages.getPeer(), rawImageSize);
    }
    private static native void read0(long peer, long meta, long rawImages, long rawImageSize);

    public void readImages(ArriRawGenericImage left, ArriRawGenericImage right) {
        // Both images must be non-null, because their handles are read before the native call.
        read1(peer, left.handle, right.handle);
    }
    private static native void read1(long peer, long left, long right);

    /**
     * Deletes an instance of {@link ArriRawImageDecoder} allocated through its
     * constructor.
     * @param instance The decoder to delete.
     * @return always null
     */
    public static ArriRawImageDecoder delete(ArriRawImageDecoder instance) {
        // Null instances and a zero peer are skipped, and the null return lets a caller clear its
        // reference in one assignment, such as decoder = delete(decoder).
        if (instance != null && instance.peer != 0) {
            deleteArriRawImageDecoder(instance.peer);
        }
        return null;
    }
    private static native void deleteArriRawImageDecoder(long peer);
}
