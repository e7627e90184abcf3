package de.lanteno.ffmpeg.jni.avutil;

import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.jni.PlatformTarget;

/**
 * FROM copies data out of the queried hardware frame, TO copies into it. Numeric codes come from
 * the native value().
 */
@PlatformTarget(name = "libavutil/hwcontext.h")
public enum AVHWFrameTransferDirection implements IntEnum<AVHWFrameTransferDirection> {
    /**
     * Transfer the data from the queried hw frame.
     */
    AV_HWFRAME_TRANSFER_DIRECTION_FROM,
    /**
     * Transfer the data to the queried hw frame.
     */
    AV_HWFRAME_TRANSFER_DIRECTION_TO;

    @Override
    public native int value();

    public static AVHWFrameTransferDirection fromValue(int value) { return JNI.enumFromValue(value, AVHWFrameTransferDirection.values()); }
}
