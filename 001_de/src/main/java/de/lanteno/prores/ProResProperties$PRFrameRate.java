package de.lanteno.prores;

import de.lanteno.jni.Include;
import de.lanteno.jni.Includes;
import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.media.av.FrameRate;

@Includes(value = {
        @Include(value = "stdbool.h"),
        @Include(value = "ProResProperties.h")
})
public enum ProResProperties$PRFrameRate implements IntEnum<ProResProperties$PRFrameRate> {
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
    public static ProResProperties$PRFrameRate fromValue(int value) {
        return JNI.enumFromValue(value, values());
    }

    // Each branch uses equals on the constant, so a null frameRate matches nothing and yields
    // Unspecified instead of throwing. The NTSC and decimal spellings of a rate map to the same
    // value; for example, FPS_30_NTSC and FPS_29_97 both give 2997.
    public static ProResProperties$PRFrameRate fromFrameRate(FrameRate frameRate) {
        if (FrameRate.FPS_24_NTSC.equals(frameRate) || FrameRate.FILM_FPS_23_976.equals(frameRate)) {
            return kPRFrameRate_23976;
        } else if (FrameRate.FPS_24.equals(frameRate)) {
            return kPRFrameRate_24;
        } else if (FrameRate.FPS_25.equals(frameRate)) {
            return kPRFrameRate_25;
        } else if (FrameRate.FPS_30_NTSC.equals(frameRate) || FrameRate.FPS_29_97.equals(frameRate)) {
            return kPRFrameRate_2997;
        } else if (FrameRate.FPS_30.equals(frameRate)) {
            return kPRFrameRate_30;
        } else if (FrameRate.FPS_50.equals(frameRate)) {
            return kPRFrameRate_50;
        } else if (FrameRate.FPS_60_NTSC.equals(frameRate) || FrameRate.FPS_59_94.equals(frameRate)) {
            return kPRFrameRate_5994;
        } else if (FrameRate.FPS_60.equals(frameRate)) {
            return kPRFrameRate_60;
        } else if (FrameRate.FPS_30_INTERLACED.equals(frameRate)) {
            return kPRFrameRate_30;
        } else if (FrameRate.FPS_119_88.equals(frameRate)) {
            return kPRFrameRate_11988;
        } else if (FrameRate.FPS_120.equals(frameRate)) {
            return kPRFrameRate_120;
        }
        // Rates without a branch fall back to Unspecified; kPRFrameRate_100 is never returned
        // here.
        return kPRFrameRate_Unspecified;
    }

    /**
     * Conversion method needed to convert an enum instance to an int value.
     */
    @Override
    public native int value();
}
