/*
 * Java bindings for setting ProRes encoder properties, plus the int-backed enums those properties
 * take. setEncoderProperty wraps a single int in native memory and passes it to the native
 * PRSetEncoderProperty. Each enum gets its integer from the native value() and maps back to a
 * constant through fromValue. Every enum except PRPropertyID also has a converter from the media
 * library's own types, which falls back to its Unspecified constant for any input it does not
 * recognise.
 */
package de.lanteno.prores;

import de.lanteno.jni.IntEnum;
import de.lanteno.jni.IntPointer;
import de.lanteno.jni.JNI;
import de.lanteno.jni.NativeAlias;
import de.lanteno.jni.PlatformTarget;
import de.lanteno.jni.PlatformTargets;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;
import de.lanteno.media.av.AspectRatio;
import de.lanteno.media.av.ColorMatrix;
import de.lanteno.media.av.ColorPrimaries;
import de.lanteno.media.av.ColorSpace;
import de.lanteno.media.av.FrameRate;

@PlatformTarget(name = "ProResProperties.h")
public class ProResProperties extends ProResLibrary {

    /**
     * Native entry point; the caller owns the memory behind propertyData and gives its size in
     * bytes as propertyDataSize.
     */
    public static native int PRSetEncoderProperty(ProResEncoder.PREncoderRef encoderRef, @NativeAlias(name = "PRPropertyID") int propertyID, @NativeAlias(name = "unsigned int") int propertyDataSize, @NativeAlias(name = "const void*") Pointer<?> propertyData);

    /**
     * Convenience form for properties whose data is one int: it copies propertyData into a
     * one-element IntPointer and passes intSize as the byte count. The native int result is
     * returned unchanged.
     */
    public static int setEncoderProperty(ProResEncoder.PREncoderRef encoderRef, @NativeAlias(name = "PRPropertyID") int propertyID, @NativeAlias(name = "unsigned int") int propertyData) {
        final IntPointer ptr = IntPointer.of(new int[]{propertyData});
        try {
            return PRSetEncoderProperty(encoderRef, propertyID, (int) intSize, ptr);
        } finally {
            // Done in finally so the native copy is released whether the call returns or throws.
            STDLib.release(ptr);
        }
    }

    /**
     * Identifies which frame-header field PRSetEncoderProperty sets; value() supplies the integer
     * to pass as propertyID.
     */
    @PlatformTargets({@PlatformTarget(name = "stdbool.h"), @PlatformTarget(name = "ProResProperties.h")})
    public enum PRPropertyID implements IntEnum<PRPropertyID> {
        kPRPropertyID_FrameHeaderAspectRatio,
        kPRPropertyID_FrameHeaderFrameRate,
        kPRPropertyID_FrameHeaderColorPrimaries,
        kPRPropertyID_FrameHeaderTransferCharacteristic,
        kPRPropertyID_FrameHeaderMatrixCoefficients;

        // Implemented natively, so the integer sent to the library comes from native code rather
        // than from ordinal().
        @Override
        public native int value();

        public static PRPropertyID fromValue(int value) {
            // Reverse lookup: passes the native integer and all constants to JNI.enumFromValue.
            return JNI.enumFromValue(value, values());
        }

    }

    @PlatformTargets({@PlatformTarget(name = "stdbool.h"), @PlatformTarget(name = "ProResProperties.h")})
    public enum PRAspectRatio implements IntEnum<PRAspectRatio> {
        kPRAspectRatio_Unspecified,
        kPRAspectRatio_SquarePixel,
        kPRAspectRatio_4x3,
        kPRAspectRatio_16x9;

        @Override
        public native int value();

        public static PRAspectRatio fromValue(int value) {
            return JNI.enumFromValue(value, values());
        }

        // Compares against three AspectRatio constants with equals, so a null argument or any
        // other ratio returns kPRAspectRatio_Unspecified instead of throwing.
        public static PRAspectRatio fromAspectRatio(AspectRatio aspectRatio) {
            if (AspectRatio.SQUARE.equals(aspectRatio)) {
                return kPRAspectRatio_SquarePixel;
            } else if (AspectRatio.STANDARD_4_3.equals(aspectRatio)) {
                return kPRAspectRatio_4x3;
            } else if (AspectRatio.WIDESCREEN_16_9.equals(aspectRatio)) {
                return kPRAspectRatio_16x9;
            } else {
                return kPRAspectRatio_Unspecified;
            }
        }
    }

    /**
     * Constant names carry the rate with the decimal point dropped, as fromFrameRate shows by
     * mapping FPS_29_97 to kPRFrameRate_2997.
     */
    @PlatformTargets({@PlatformTarget(name = "stdbool.h"), @PlatformTarget(name = "ProResProperties.h")})
    public enum PRFrameRate implements IntEnum<PRFrameRate> {
        kPRFrameRate_Unspecified,
        kPRFrameRate_23976,
        kPRFrameRate_24,
        kPRFrameRate_25,
        kPRFrameRate_2997,
        kPRFrameRate_30,
        kPRFrameRate_50,
        kPRFrameRate_5994,
        kPRFrameRate_60,
        kPRFrameRate_100,
        kPRFrameRate_11988,
        kPRFrameRate_120;

        @Override
        public native int value();

        public static PRFrameRate fromValue(int value) {
            return JNI.enumFromValue(value, values());
        }

        // Two FrameRate constants each map to 23.976, 29.97 and 59.94. A null or unmatched rate
        // yields Unspecified.
        public static PRFrameRate fromFrameRate(FrameRate frameRate) {
            // Matching uses equals against fixed FrameRate constants, so a rate that is close to
            // one of them but not equal still gives Unspecified. Only one source constant each
            // leads to 100 and 119.88.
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
            } else {
                return kPRFrameRate_Unspecified;
            }
        }
    }

    @PlatformTargets({@PlatformTarget(name = "stdbool.h"), @PlatformTarget(name = "ProResProperties.h")})
    public enum PRColorPrimaries implements IntEnum<PRColorPrimaries> {
        kPRColorPrimaries_Unspecified,
        kPRColorPrimaries_ITU_R_709,
        kPRColorPrimaries_EBU_3213,
        kPRColorPrimaries_SMPTE_C,
        kPRColorPrimaries_ITU_R_2020,
        kPRColorPrimaries_DCI_P3,
        kPRColorPrimaries_P3_D65;

        @Override
        public native int value();

        public static PRColorPrimaries fromValue(int value) {
            return JNI.enumFromValue(value, values());
        }

        // The null check is needed because a switch on a null enum throws NullPointerException.
        // Only four primaries are mapped, so kPRColorPrimaries_DCI_P3 and kPRColorPrimaries_P3_D65
        // are never returned here. Unlisted inputs fall through to Unspecified.
        public static PRColorPrimaries fromColorPrimaries(ColorPrimaries colorPrimaries) {
            if (colorPrimaries != null) {
                switch (colorPrimaries) {
                    case BT_709:
                        return kPRColorPrimaries_ITU_R_709;
                    case BT470BG:
                        return kPRColorPrimaries_EBU_3213;
                    case SMPTE170M:
                        return kPRColorPrimaries_SMPTE_C;
                    case BT2020:
                        return kPRColorPrimaries_ITU_R_2020;
                }
            }
            return kPRColorPrimaries_Unspecified;
        }
    }

    @PlatformTargets({@PlatformTarget(name = "stdbool.h"), @PlatformTarget(name = "ProResProperties.h")})
    public enum PRTransferCharacteristic implements IntEnum<PRTransferCharacteristic> {
        kPRTransferCharacteristic_Unspecified,
        kPRTransferCharacteristic_ITU_R_709,
        kPRTransferCharacteristic_ST_2084,
        kPRTransferCharacteristic_HLG;

        @Override
        public native int value();

        public static PRTransferCharacteristic fromValue(int value) {
            return JNI.enumFromValue(value, values());
        }

        // Maps the ColorSpace constants BT_709, SMPTE2084 and BT2100_HLG to the three specific
        // characteristics. Null is guarded for the same switch reason as above, and any other
        // value gives Unspecified.
        public static PRTransferCharacteristic fromTransferCharacteristics(ColorSpace transferCharacteristics) {
            if (transferCharacteristics != null) {
                switch (transferCharacteristics) {
                    case BT_709:
                        return kPRTransferCharacteristic_ITU_R_709;
                    case SMPTE2084:
                        return kPRTransferCharacteristic_ST_2084;
                    case BT2100_HLG:
                        return kPRTransferCharacteristic_HLG;
                }
            }
            return kPRTransferCharacteristic_Unspecified;
        }
    }

    @PlatformTargets({@PlatformTarget(name = "stdbool.h"), @PlatformTarget(name = "ProResProperties.h")})
    public enum PRMatrixCoefficients implements IntEnum<PRMatrixCoefficients> {
        kPRMatrixCoefficients_Unspecified,
        kPRMatrixCoefficients_ITU_R_709,
        kPRMatrixCoefficients_ITU_R_601,
        kPRMatrixCoefficients_ITU_R_2020;

        @Override
        public native int value();

        public static PRMatrixCoefficients fromValue(int value) {
            return JNI.enumFromValue(value, values());
        }

        // SMPTE170M is mapped to the ITU-R 601 coefficients; null and any unlisted matrix give
        // Unspecified.
        public static PRMatrixCoefficients fromColorMatrix(ColorMatrix colorMatrix) {
            if (colorMatrix != null) {
                switch (colorMatrix) {
                    case BT_709:
                        return kPRMatrixCoefficients_ITU_R_709;
                    case SMPTE170M:
                        return kPRMatrixCoefficients_ITU_R_601;
                    case BT2020_NON_CONSTANT:
                        return kPRMatrixCoefficients_ITU_R_2020;
                }
            }
            return kPRMatrixCoefficients_Unspecified;
        }
    }


}
