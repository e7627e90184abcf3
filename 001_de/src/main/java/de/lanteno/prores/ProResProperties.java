package de.lanteno.prores;

import de.lanteno.jni.CType;
import de.lanteno.jni.Include;
import de.lanteno.jni.IntPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;

@Include(value = "ProResProperties.h")
public class ProResProperties extends ProResLibrary {

    public native static int PRSetEncoderProperty(ProResEncoder$PREncoderRef encoderRef,
                                                  @CType(value = "PRPropertyID") int property,
                                                  @CType(value = "unsigned int") int dataSize,
                                                  @CType(value = "const void*") Pointer<?> pData);

    /**
     * Helper for integer-valued properties. The value is copied into a one-element native int
     * buffer, so dataSize is always intSize.
     */
    public static int setEncoderProperty(ProResEncoder$PREncoderRef encoderRef,
                                         @CType(value = "PRPropertyID") int property,
                                         @CType(value = "unsigned int") int value) {

        IntPointer valuePointer = IntPointer.of(value);

        try {
            return PRSetEncoderProperty(encoderRef, property, (int) intSize, valuePointer);
        } finally {
            // Freed in finally so the native buffer is released on every exit path, including an
            // exception from the call.
            STDLib.free(valuePointer);
        }
    }

}
