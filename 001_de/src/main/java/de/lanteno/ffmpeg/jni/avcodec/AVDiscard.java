/*
 * Mirrors libavcodec's AVDiscard levels: value() returns each constant's native integer, and
 * fromValue maps a native integer back to the constant through JNI.enumFromValue.
 */
package de.lanteno.ffmpeg.jni.avcodec;

import de.lanteno.jni.Include;
import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;

@Include(value = "libavcodec/avcodec.h")
public enum AVDiscard implements IntEnum<AVDiscard>
{
    AVDISCARD_NONE,
    AVDISCARD_DEFAULT,
    AVDISCARD_NONREF,
    AVDISCARD_BIDIR,
    AVDISCARD_NONKEY,
    AVDISCARD_ALL;

    @Override
    public native int value();

    public static AVDiscard fromValue(int value)
    {
        return JNI.enumFromValue(value, values());
    }
}
