package de.lanteno.prores;

import de.lanteno.jni.Include;
import de.lanteno.jni.Includes;
import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.media.av.ColorMatrix;

@Includes(value = {
        @Include(value = "stdbool.h"),
        @Include(value = "ProResProperties.h")
})
public enum ProResProperties$PRMatrixCoefficients implements IntEnum<ProResProperties$PRMatrixCoefficients> {
    kPRMatrixCoefficients_Unspecified,
    kPRMatrixCoefficients_ITU_R_709,
    kPRMatrixCoefficients_ITU_R_601,
    kPRMatrixCoefficients_ITU_R_2020;

    /**
     * Factory method to be used in order to convert values to enum instances.
     */
    public static ProResProperties$PRMatrixCoefficients fromValue(int value) {
        return JNI.enumFromValue(value, values());
    }


    // Null and unlisted matrices yield Unspecified. SMPTE170M maps to the ITU-R 601 coefficients,
    // and only BT2020_NON_CONSTANT maps to the 2020 value.
    public static ProResProperties$PRMatrixCoefficients fromColorMatrix(ColorMatrix colorMatrix) {
        if (colorMatrix != null) {
            // Checked for null first, because switching on a null enum throws
            // NullPointerException.
            switch (colorMatrix) {
                case BT_709:
                    return kPRMatrixCoefficients_ITU_R_709;
                case BT2020_NON_CONSTANT:
                    return kPRMatrixCoefficients_ITU_R_2020;
                case SMPTE170M:
                    return kPRMatrixCoefficients_ITU_R_601;
            }
        }
        return kPRMatrixCoefficients_Unspecified;
    }

    /**
     * Conversion method needed to convert an enum instance to an int value.
     */
    @Override
    public native int value();
}
