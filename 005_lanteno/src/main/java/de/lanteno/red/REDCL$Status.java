package de.lanteno.red;

import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;

/**
 * Each number must equal the native status code, because fromValue looks constants up by value,
 * not by ordinal. A new constant needs the matching native number.
 */
public enum REDCL$Status implements IntEnum<REDCL$Status> {
    Status_Ok(0),
    Status_ErrorProcessing(1), // Unknown processing error
    Status_InvalidJobParameter(2), // When a specific parameter is not reflected in the detail enums below
    Status_InvalidJobParameter_mode(3), // Invalid / Unsupported processing mode
    Status_InvalidJobParameter_raw_host_mem(4), // Invalid input Raw buffer (host memory)
    Status_InvalidJobParameter_raw_device_mem(5), // Invalid input Raw buffer (device memory)
    Status_InvalidJobParameter_pixelType(6), // Invalid / Unsupported input/output pixel type
    Status_InvalidJobParameter_output_device_mem_size(7), // Invalid output device memory size
    Status_InvalidJobParameter_output_device_mem(8), // Invalid output device memory
    Status_InvalidJobParameter_ColorVersion1(9), // Invalid gamma/ color space
    // Initialization failures
    Status_UnableToUseGPUDevice(10), // Problem selecting supported GPU
    Status_UnableToLoadLibrary(11), // Problem loading RED CL library
    Status_ParameterUnsupported(12), // Active job parameter is unsupported
    Status_InvalidAPIObject(13);

    private final int value;

    REDCL$Status(int value) {
        this.value = value;
    }

    @Override
    public int value() {
        return value;
    }

    public static REDCL$Status fromValue(int value) {
        return JNI.enumFromValue(value, values());
    }
}
