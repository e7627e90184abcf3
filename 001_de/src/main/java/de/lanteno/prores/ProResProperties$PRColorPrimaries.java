package de.lanteno.prores;

import de.lanteno.jni.Include;
import de.lanteno.jni.Includes;
import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.media.av.ColorPrimaries;

@Includes(value = {
        @Include(value = "stdbool.h"),
        @Include(value = "ProResProperties.h")
})
public enum ProResProperties$PRColorPrimaries implements IntEnum<ProResProperties$PRColorPrimaries> {
    kPRColorPrimaries_Unspecified(),
    kPRColorPrimaries_ITU_R_709(),
    kPRColorPrimaries_EBU_3213(),
    kPRColorPrimaries_SMPTE_C(),
    kPRColorPrimaries_ITU_R_2020(),
    kPRColorPrimaries_DCI_P3(),
    kPRColorPrimaries_P3_D65();

    /**
     * Factory method to be used in order to convert values to enum instances.
     */
    public static ProResProperties$PRColorPrimaries fromValue(int value) {
        return JNI.enumFromValue(value, values());
    }


    // Null, and any ColorPrimaries without a case below, falls back to Unspecified. DCI_P3 and
    // P3_D65 are never returned by this method.
    public static ProResProperties$PRColorPrimaries fromColorPrimaries(ColorPrimaries colorPrimaries) {
        if (colorPrimaries != null) {
            // The null check must come first, because a switch on a null enum throws
            // NullPointerException.
            switch (colorPrimaries) {
                case BT_709:
                    return  kPRColorPrimaries_ITU_R_709;
                case BT2020:
                    return  kPRColorPrimaries_ITU_R_2020;
                case BT470BG:
                    return  kPRColorPrimaries_EBU_3213;
                case SMPTE170M:
                    return  kPRColorPrimaries_SMPTE_C;

            }
        }
        return kPRColorPrimaries_Unspecified;
    }

    /**
     * Conversion method needed to convert an enum instance to an int value.
     */
    @Override
    public native int value();
}
