package de.lanteno.prores;

import de.lanteno.jni.Include;
import de.lanteno.jni.Includes;
import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.media.av.ColorSpace;

@Includes(value = {
        @Include(value = "stdbool.h"),
        @Include(value = "ProResProperties.h")
})
public enum ProResProperties$PRTransferCharacteristic implements IntEnum<ProResProperties$PRTransferCharacteristic> {
    kPRTransferCharacteristic_Unspecified(),
    kPRTransferCharacteristic_ITU_R_709(),
    kPRTransferCharacteristic_ST_2084(),
    kPRTransferCharacteristic_HLG();

    /**
     * Factory method to be used in order to convert values to enum instances.
     */
    public static ProResProperties$PRTransferCharacteristic fromValue(int value) {
        return JNI.enumFromValue(value, values());
    }

    // Takes a ColorSpace rather than a separate transfer type. Only BT_709, BT2100_HLG and
    // SMPTE2084 have a ProRes transfer value; null and every other color space yield Unspecified.
    public static ProResProperties$PRTransferCharacteristic fromTransferCharacteristics(ColorSpace colorSpace) {
        if (colorSpace != null) {
            // The null guard is needed because switching on a null enum throws
            // NullPointerException.
            switch (colorSpace) {
                case BT_709:
                    return kPRTransferCharacteristic_ITU_R_709;
                case BT2100_HLG:
                    return kPRTransferCharacteristic_HLG;
                case SMPTE2084:
                    return kPRTransferCharacteristic_ST_2084;
            }
        }
        return kPRTransferCharacteristic_Unspecified;
    }

    /**
     * Conversion method needed to convert an enum instance to an int value.
     */
    @Override
    public native int value();

}
