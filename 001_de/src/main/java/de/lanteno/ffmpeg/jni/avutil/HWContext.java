/*
 * Exposes FFmpeg's libavutil hardware device and frame functions to Java as static natives. The
 * two name lookups wrap private natives, mapping between the AVHWDeviceType enum and its integer
 * value and treating null as AV_HWDEVICE_TYPE_NONE.
 */
package de.lanteno.ffmpeg.jni.avutil;

import de.lanteno.ffmpeg.jni.FFmpegLibrary;
import de.lanteno.jni.Include;
import de.lanteno.jni.Includes;
import de.lanteno.jni.NativeName;
import de.lanteno.jni.NativeType;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Pointer;

@Includes(value = {@Include(value = "libavutil/avutil.h"), @Include(value = "libavutil/hwcontext.h")})
public class HWContext extends FFmpegLibrary {
    
    public static String getTypeName(AVHWDeviceType type) {
        // A null type is sent to the native lookup as the NONE value, so native code always gets
        // an enum integer.
        return av_hwdevice_get_type_name(type != null ? type.value() : AVHWDeviceType.AV_HWDEVICE_TYPE_NONE.value());
    }

    @NativeType(value = "const char*")
    private static native String av_hwdevice_get_type_name(int type);

    public static AVHWDeviceType findTypeByName(final String name) {
        // Null returns NONE without a native call.
        if(name == null) {
            return AVHWDeviceType.AV_HWDEVICE_TYPE_NONE;
        }
        // The integer from native code is converted back through fromValue.
        return AVHWDeviceType.fromValue(av_hwdevice_find_type_by_name0(name));
    }

    // Binds the private method to the C symbol, so the public wrapper keeps the Java name.
    @NativeName(value = "av_hwdevice_find_type_by_name")
    private static native int av_hwdevice_find_type_by_name0(String name);

    public static native int av_hwframe_transfer_get_formats(Pointer<AVBufferRef> hwFrames, AVHWFrameTransferDirection direction, PPointer<Integer> formats, int flags);

    public static native Pointer<AVHWFramesConstraints> av_hwdevice_get_hwframe_constraints(Pointer<AVBufferRef> deviceCtx, Pointer<?> hwConfig);

    public static native int av_hwframe_transfer_data(Pointer<AVFrame> dst, Pointer<AVFrame> src, int flags);

    public static native int av_hwdevice_ctx_create(PPointer<AVBufferRef> deviceCtx, AVHWDeviceType type, @NativeType(value = "const char*") final String device, Pointer<AVDictionary> options, int flags);
    
}
