/*
 * Names the native status codes from CFHDError.h that the wrappers receive. value() supplies each
 * code from the native side, so checks such as the NOT_FINISHED and OKAY tests in
 * CFHDEncoder.testForSample use value() rather than ordinal().
 */
package de.lanteno.cineform;

import de.lanteno.jni.Include;
import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;

@Include(value="CFHDError.h")
public enum CFHD_ERROR implements IntEnum<CFHD_ERROR> {
    CFHD_ERROR_OKAY,
    CFHD_ERROR_INVALID_ARGUMENT,
    CFHD_ERROR_OUTOFMEMORY,
    CFHD_ERROR_BADFORMAT,
    CFHD_ERROR_BADSCALING,
    CFHD_ERROR_BADSAMPLE,
    CFHD_ERROR_INTERNAL,
    CFHD_ERROR_METADATA_CLASS,
    CFHD_ERROR_METADATA_UNDEFINED,
    CFHD_ERROR_METADATA_END,
    CFHD_ERROR_UNEXPECTED,
    CFHD_ERROR_BAD_RESOLUTION,
    CFHD_ERROR_BAD_PIXEL_SIZE,
    CFHD_ERROR_NOT_FINISHED,
    CFHD_ERROR_ENCODING_NOT_STARTED,
    CFHD_ERROR_METADATA_ATTACHED,
    CFHD_ERROR_BAD_METADATA,
    CFHD_ERROR_THREAD_CREATE_FAILED,
    CFHD_ERROR_THREAD_WAIT_FAILED,
    CFHD_ERROR_UNKNOWN_TAG,
    CFHD_ERROR_LICENSING,
    CFHD_ERROR_CODEC_ERROR,
    CFHD_ERROR_DECODE_BUFFER_SIZE,
    CFHD_ERROR_SAMPLE_CODE,
    CFHD_ERROR_FILE_CREATE,
    CFHD_ERROR_FILE_OPEN,
    CFHD_ERROR_BADFILE,
    CFHD_ERROR_READ_FAILURE,
    CFHD_ERROR_WRITE_FAILURE,
    CFHD_ERROR_FILE_SIZE,

    CFHD_ERROR_END_OF_FILE   ,
    CFHD_ERROR_END_OF_DATABASE,

    CFHD_ERROR_THREAD,
    ;

    @Override
    public native int value();

    /**
     * Turns a raw status back into a constant by handing it and values() to JNI.enumFromValue.
     */
    public static CFHD_ERROR fromValue(int i) {
        return JNI.enumFromValue(i,values());
    }
}
