/*
 * Java bindings for a native ProRes metadata writer. One function checks whether a key in a given
 * key format is already present, and another adds an item made of a key, a data type and a sized
 * data buffer. Both take a ProResMetadataWriterRef, which wraps the native writer handle as a
 * typed pointer. Its private constructor keeps other Java classes from building one directly.
 */
package de.lanteno.prores;

import de.lanteno.jni.BytePointer;
import de.lanteno.jni.CType;
import de.lanteno.jni.Include;
import de.lanteno.jni.Includes;
import de.lanteno.jni.ShortPointer;
import de.lanteno.jni.TypedPointer;

@Includes(value = {
        @Include(value = "stdbool.h"),
        @Include(value = "ProResMetadataWriter.h")
})
public class ProResMetadataWriter extends ProResLibrary {

    // The C bool result maps to a Java boolean, and keyFormat tells the native side how to read
    // the uint8_t key bytes.
    @CType(value = "bool")
    public native static boolean ProResMetadataWriterHasKey(ProResMetadataWriterRef writer,
                                                            @CType(value = "ProResMetadataKeyFormat") int keyFormat,
                                                            @CType(value = "uint8_t*") BytePointer key);

    // dataSize is a PRIndex that gives the length of data, and the three trailing uint16_t
    // pointers go to native code unchanged.
    public native static int ProResMetadataWriterAddItem(ProResMetadataWriterRef writer,
                                                         @CType(value = "ProResMetadataKeyFormat") int keyFormat,
                                                         @CType(value = "uint8_t*") BytePointer key,
                                                         @CType(value = "ProResMetadataDataType") int dataType,
                                                         BytePointer data,
                                                         @CType(value = "PRIndex") long dataSize,
                                                         @CType(value = "uint16_t*") ShortPointer startCode,
                                                         @CType(value = "uint16_t*") ShortPointer key_start_code,
                                                         @CType(value = "uint16_t*") ShortPointer dataType_dataElementCount);

    @Include(value = "ProResMetadataWriter.h")
    public static class ProResMetadataWriterRef extends TypedPointer<ProResMetadataWriterRef> {

        /**
         * Passing its own class lets the TypedPointer base record the pointee type.
         */
        private ProResMetadataWriterRef(long pointer) {
            super(pointer, ProResMetadataWriterRef.class);
        }

    }
}
