package de.lanteno.prores;

import de.lanteno.jni.CType;
import de.lanteno.jni.Include;
import de.lanteno.jni.IntPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;
import de.lanteno.jni.Includes;
import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.media.av.ColorMatrix;
import de.lanteno.media.av.ColorPrimaries;
import de.lanteno.media.av.ColorSpace;
import de.lanteno.media.av.FrameRate;

@Include(value = "ProResProperties.h")
public class ProResProperties extends ProResLibrary {

    public native static int PRSetEncoderProperty(ProResEncoder.PREncoderRef encoderRef,
                                                  @CType(value = "PRPropertyID") int property,
                                                  @CType(value = "unsigned int") int dataSize,
                                                  @CType(value = "const void*") Pointer<?> pData);

    /**
     * Helper for integer-valued properties. The value is copied into a one-element native int
     * buffer, so dataSize is always intSize.
     */
    public static int setEncoderProperty(ProResEncoder.PREncoderRef encoderRef,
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

    @Includes(value = {
            @Include(value = "stdbool.h"),
            @Include(value = "ProResProperties.h")
    })
    public enum PRColorPrimaries implements IntEnum<PRColorPrimaries> {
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
        public static PRColorPrimaries fromValue(int value) {
            return JNI.enumFromValue(value, values());
        }


        // Null, and any ColorPrimaries without a case below, falls back to Unspecified. DCI_P3 and
        // P3_D65 are never returned by this method.
        public static PRColorPrimaries fromColorPrimaries(ColorPrimaries colorPrimaries) {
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

    @Includes(value = {
            @Include(value = "stdbool.h"),
            @Include(value = "ProResProperties.h")
    })
    public enum PRMatrixCoefficients implements IntEnum<PRMatrixCoefficients> {
        kPRMatrixCoefficients_Unspecified,
        kPRMatrixCoefficients_ITU_R_709,
        kPRMatrixCoefficients_ITU_R_601,
        kPRMatrixCoefficients_ITU_R_2020;

        /**
         * Factory method to be used in order to convert values to enum instances.
         */
        public static PRMatrixCoefficients fromValue(int value) {
            return JNI.enumFromValue(value, values());
        }


        // Null and unlisted matrices yield Unspecified. SMPTE170M maps to the ITU-R 601 coefficients,
        // and only BT2020_NON_CONSTANT maps to the 2020 value.
        public static PRMatrixCoefficients fromColorMatrix(ColorMatrix colorMatrix) {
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

    @Includes(value = {
            @Include(value = "stdbool.h"),
            @Include(value = "ProResProperties.h")
    })
    public enum PRTransferCharacteristic implements IntEnum<PRTransferCharacteristic> {
        kPRTransferCharacteristic_Unspecified(),
        kPRTransferCharacteristic_ITU_R_709(),
        kPRTransferCharacteristic_ST_2084(),
        kPRTransferCharacteristic_HLG();

        /**
         * Factory method to be used in order to convert values to enum instances.
         */
        public static PRTransferCharacteristic fromValue(int value) {
            return JNI.enumFromValue(value, values());
        }

        // Takes a ColorSpace rather than a separate transfer type. Only BT_709, BT2100_HLG and
        // SMPTE2084 have a ProRes transfer value; null and every other color space yield Unspecified.
        public static PRTransferCharacteristic fromTransferCharacteristics(ColorSpace colorSpace) {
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

    @Includes(value = {
            @Include(value = "stdbool.h"),
            @Include(value = "ProResProperties.h")
    })
    public enum PRFrameRate implements IntEnum<PRFrameRate> {
        kPRFrameRate_Unspecified(),
        kPRFrameRate_23976(),
        kPRFrameRate_24(),
        kPRFrameRate_25(),
        kPRFrameRate_2997(),
        kPRFrameRate_30(),
        kPRFrameRate_50(),
        kPRFrameRate_5994(),
        kPRFrameRate_60(),
        kPRFrameRate_100(),
        kPRFrameRate_11988(),
        kPRFrameRate_120();

        /**
         * Factory method to be used in order to convert values to enum instances.
         */
        public static PRFrameRate fromValue(int value) {
            return JNI.enumFromValue(value, values());
        }

        // Each branch uses equals on the constant, so a null frameRate matches nothing and yields
        // Unspecified instead of throwing. The NTSC and decimal spellings of a rate map to the same
        // value; for example, NTSC_FPS_29_97 and FPS_29_97 both give 2997.
        public static PRFrameRate fromFrameRate(FrameRate frameRate) {
            if (FrameRate.NTSC_FILM_FPS_24.equals(frameRate) || FrameRate.FILM_FPS_23_976.equals(frameRate)) {
                return kPRFrameRate_23976;
            } else if (FrameRate.FPS_24.equals(frameRate)) {
                return kPRFrameRate_24;
            } else if (FrameRate.FPS_25.equals(frameRate)) {
                return kPRFrameRate_25;
            } else if (FrameRate.NTSC_FPS_29_97.equals(frameRate) || FrameRate.FPS_29_97.equals(frameRate)) {
                return kPRFrameRate_2997;
            } else if (FrameRate.FPS_30.equals(frameRate)) {
                return kPRFrameRate_30;
            } else if (FrameRate.FPS_50.equals(frameRate)) {
                return kPRFrameRate_50;
            } else if (FrameRate.NTSC_FPS_59_94.equals(frameRate) || FrameRate.FPS_59_94.equals(frameRate)) {
                return kPRFrameRate_5994;
            } else if (FrameRate.FPS_60.equals(frameRate)) {
                return kPRFrameRate_60;
            } else if (FrameRate.FPS_100.equals(frameRate)) {
                return kPRFrameRate_100;
            } else if (FrameRate.NTSC_FPS_119_88.equals(frameRate)) {
                return kPRFrameRate_11988;
            } else if (FrameRate.FPS_120.equals(frameRate)) {
                return kPRFrameRate_120;
            }
            // Rates without a branch fall back to Unspecified.
            return kPRFrameRate_Unspecified;
        }

        /**
         * Conversion method needed to convert an enum instance to an int value.
         */
        @Override
        public native int value();
    }
}
