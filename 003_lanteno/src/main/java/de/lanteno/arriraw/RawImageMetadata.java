/*
 * Holds the address of a native raw image metadata object, created either empty or from an ARRIRAW
 * file header, and lets that header be read back. ArriRawImageDecoder.readWithMetadata passes this
 * handle to native code.
 */
package de.lanteno.arriraw;

import de.lanteno.arriraw.header.ArriFileHeaderV3;

public class RawImageMetadata {

    final long handle;

    private RawImageMetadata(long handle) {
        this.handle = handle;
    }

    public static RawImageMetadata create() {
        return new RawImageMetadata(newRawImageMetadata0());
    }
    private static native long newRawImageMetadata0();

    public static RawImageMetadata createFromHeader(ArriFileHeaderV3 fileHeader) {
        return new RawImageMetadata(newRawImageMetadata1(fileHeader.getPeer()));
    }
    private static native long newRawImageMetadata1(long fileHeader);

    public ArriFileHeaderV3 getArriFileHeader() {
        // Each call wraps the native header address in a new ArriFileHeaderV3 object.
        return new ArriFileHeaderV3(arriFileHeader(handle));
    }
    private static native long arriFileHeader(long meta);

    /**
     * Deletes an instance of {@link RawImageMetadata} allocated through its
     * constructor.
     * @param instance The metadata to delete.
     * @return always null
     */
    public static RawImageMetadata delete(RawImageMetadata instance) {
        // Null instances and zero handles are ignored, and returning null lets a caller write meta
        // = RawImageMetadata.delete(meta).
        if (instance != null && instance.handle != 0) {
            deleteRawImageMetadata(instance.handle);
        }
        return null;
    }
    private static native void deleteRawImageMetadata(long handle);
}
