/*
 * Mirrors the native channel order enum. value() returns each constant's native integer, and
 * fromValue maps an integer back to a constant through JNI.enumFromValue.
 */
package de.lanteno.ffmpeg.jni.avutil;

import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.jni.PlatformTarget;

@PlatformTarget(name = "libavutil/channel_layout.h")
public enum AVChannelOrder implements IntEnum<AVChannelOrder> {
    AV_CHANNEL_ORDER_UNSPEC,
    AV_CHANNEL_ORDER_NATIVE,
    AV_CHANNEL_ORDER_CUSTOM,
    AV_CHANNEL_ORDER_AMBISONIC,
    FF_CHANNEL_ORDER_NB;

    @Override
    public native int value();

    public static AVChannelOrder fromValue(final int value) {
        return JNI.enumFromValue(value, AVChannelOrder.values());
    }
}
