/*
 * Maps initialization options to the int codes exchanged with native code. Values 1, 2 and 4 each
 * use a separate bit, and fromValue looks a constant up by its code.
 */
package de.lanteno.red;

import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;

public enum InitializeOptions implements IntEnum<InitializeOptions> {
    OPTION_RED_NONE(0),
    OPTION_RED_CUDA(1),
    OPTION_RED_OPENCL(2),
    OPTION_RED_DECODER(4);

    private final int value;

    private InitializeOptions(int value) {
        this.value = value;
    }
    @Override
    public int value() {
        return this.value;
    }

    public static InitializeOptions fromValue(int value) {
        return JNI.enumFromValue(value, values());
    }
}
