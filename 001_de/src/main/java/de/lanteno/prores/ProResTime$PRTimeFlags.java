package de.lanteno.prores;

import de.lanteno.jni.Include;
import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;

@Include(value = "ProResTime.h")
public enum ProResTime$PRTimeFlags implements IntEnum<ProResTime$PRTimeFlags> {
    /**
     * These are tested with isSet against the PRTime flags field. Valid must be set before
     * toTimeValue looks at any other flag.
     */
    kPRTimeFlags_Valid(),
    kPRTimeFlags_HasBeenRounded(),
    kPRTimeFlags_PositiveInfinity(),
    kPRTimeFlags_NegativeInfinity(),
    kPRTimeFlags_Indefinite(),
    kPRTimeFlags_ImpliedValueFlagsMask();

    public static ProResTime$PRTimeFlags fromValue(int value) {
        return JNI.enumFromValue(value, values());
    }

    @Override
    public native int value();
}
