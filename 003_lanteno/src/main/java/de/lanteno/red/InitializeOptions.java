/*
 * Names the initialization options as single-bit flags from 0x1 to 0x8, plus zero for none, so
 * several can be combined into one int mask. fromValue maps a value back to a constant, and a
 * combination such as 0x3 equals no constant's value.
 */
package de.lanteno.red;

import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;

public enum InitializeOptions implements IntEnum<InitializeOptions> {

    OPTION_RED_NONE(0x0),
    OPTION_RED_CUDA(0x1),
    OPTION_RED_OPENCL(0x2),
    OPTION_RED_DECODER(0x4),
    OPTION_RED_METAL(0x8);

    private final int value;

    private InitializeOptions(final int value) {
        this.value = value;
    }

    @Override
    public int value() {
        return value;
    }

    public static InitializeOptions fromValue(final int value) {
        return JNI.enumFromValue(value, values());
    }
}
