/*
 * Names the status codes of the R3D decoding API and converts native integers back through
 * fromValue. Its numbering matches REDCL.Status and REDMetal.Status only up to 9. The extra
 * R3DStatus_InvalidJobParameter_clip at 10 shifts the later codes, so UnableToUseGPUDevice is 11
 * here but 10 there, and raw codes cannot be shared between these enums.
 */
package de.lanteno.red;

import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;

public enum R3DStatus implements IntEnum<R3DStatus>
{
    R3DStatus_Ok(0),
    R3DStatus_ErrorProcessing(1),
    R3DStatus_InvalidJobParameter(2),
    R3DStatus_InvalidJobParameter_mode(3),
    R3DStatus_InvalidJobParameter_raw_host_mem(4),
    R3DStatus_InvalidJobParameter_raw_device_mem(5),
    R3DStatus_InvalidJobParameter_pixelType(6),
    R3DStatus_InvalidJobParameter_output_device_mem_size(7),
    R3DStatus_InvalidJobParameter_output_device_mem(8),
    R3DStatus_InvalidJobParameter_ColorVersion1(9),
    R3DStatus_InvalidJobParameter_clip(10),
    R3DStatus_UnableToUseGPUDevice(11),
    R3DStatus_NoGPUDeviceSpecified(12),
    R3DStatus_UnableToLoadLibrary(13),
    R3DStatus_ParameterUnsupported(14);

    private final int value;

    R3DStatus(final int value)
    {
        this.value = value;
    }


    @Override
    public int value()
    {
        return value;
    }

    public static R3DStatus fromValue(final int value)
    {
        return JNI.enumFromValue(value, R3DStatus.values());
    }
}
