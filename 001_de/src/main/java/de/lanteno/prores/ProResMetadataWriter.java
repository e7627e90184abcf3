package de.lanteno.prores;

import de.lanteno.jni.BytePointer;
import de.lanteno.jni.CType;
import de.lanteno.jni.Include;
import de.lanteno.jni.Includes;
import de.lanteno.jni.ShortPointer;

/**
 * stdbool.h is listed so that the C bool return type of ProResMetadataWriterHasKey is declared in
 * the generated glue.
 */
@Includes(value = {
        @Include(value = "stdbool.h"),
        @Include(value = "ProResMetadataWriter.h")
})
public class ProResMetadataWriter extends ProResLibrary {

    @CType(value = "bool")
    public native static boolean ProResMetadataWriterHasKey(ProResMetadataWriter$ProResMetadataWriterRef writer,
                                                            @CType(value = "ProResMetadataKeyFormat") int keyFormat,
                                                            @CType(value = "uint8_t*") BytePointer key);

    // Every argument goes straight to the native function and its int result comes back unchanged.
    // dataSize is a long to carry the PRIndex width, and the three ShortPointer arguments are
    // declared as uint16_t pointers.
    public native static int ProResMetadataWriterAddItem(ProResMetadataWriter$ProResMetadataWriterRef writer,
                                                         @CType(value = "ProResMetadataKeyFormat") int keyFormat,
                                                         @CType(value = "uint8_t*") BytePointer key,
                                                         @CType(value = "ProResMetadataDataType") int dataType,
                                                         BytePointer data,
                                                         @CType(value = "PRIndex") long dataSize,
                                                         @CType(value = "uint16_t*") ShortPointer startCode,
                                                         @CType(value = "uint16_t*") ShortPointer key_start_code,
                                                         @CType(value = "uint16_t*") ShortPointer dataType_dataElementCount);
}
