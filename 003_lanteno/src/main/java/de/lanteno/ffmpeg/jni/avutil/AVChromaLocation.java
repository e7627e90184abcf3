/*
 * Mirrors the native chroma sample location enum. value() fetches each constant's native integer,
 * and fromValue maps an integer back to a declared constant through JNI.enumFromValue.
 */
package de.lanteno.ffmpeg.jni.avutil;

import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.jni.PlatformTarget;

@PlatformTarget(name = "libavutil/pixfmt.h")
public enum AVChromaLocation implements IntEnum<AVChromaLocation> {
    AVCHROMA_LOC_UNSPECIFIED,
    AVCHROMA_LOC_LEFT,
    AVCHROMA_LOC_CENTER,
    AVCHROMA_LOC_TOPLEFT,
    AVCHROMA_LOC_TOP,
    AVCHROMA_LOC_BOTTOMLEFT,
    AVCHROMA_LOC_BOTTOM;


    @Override
    public native int value();

    public static AVChromaLocation fromValue(final int value) {
        return JNI.enumFromValue(value, AVChromaLocation.values());
    }
}
