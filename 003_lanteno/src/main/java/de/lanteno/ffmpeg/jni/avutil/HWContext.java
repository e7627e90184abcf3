/*
 * Binds libavutil's hardware-context functions and wraps two of them so callers work with
 * AVHWDeviceType values instead of raw ints. nameOf and findFrameworkExecutable convert between
 * the enum and its int value around private natives, treating null as AV_HWDEVICE_TYPE_NONE. The
 * public natives for device creation, frame transfer and constraints are passed through unchanged.
 */
package de.lanteno.ffmpeg.jni.avutil;

import de.lanteno.ffmpeg.jni.FFmpegLibrary;
import de.lanteno.jni.NativeAlias;
import de.lanteno.jni.NativeRename;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.PlatformTarget;
import de.lanteno.jni.PlatformTargets;

@PlatformTargets({
        @PlatformTarget(name = "libavutil/avutil.h")
        , @PlatformTarget(name = "libavutil/hwcontext.h")
})
public class HWContext extends FFmpegLibrary {

    public static String nameOf(AVHWDeviceType type) {
        // A null type is sent as NONE's value, so value() is never called on null.
        return av_hwdevice_get_type_name((type != null ? type.value() : AVHWDeviceType.AV_HWDEVICE_TYPE_NONE.value()));
    }

    @NativeAlias(name = "const char*")
    private static native String av_hwdevice_get_type_name(int type);

    public static AVHWDeviceType findFrameworkExecutable(String name) {

        if (name == null) {
            return AVHWDeviceType.AV_HWDEVICE_TYPE_NONE;
        }

        // A null name is answered without a native call. Other names go to the renamed native, and
        // fromValue maps the returned int back to an enum value.
        return AVHWDeviceType.fromValue(av_hwdevice_find_type_by_name0(name));
    }

    @NativeRename(name = "av_hwdevice_find_type_by_name")
    private static native int av_hwdevice_find_type_by_name0(String name);

    public static native int av_hwframe_transfer_get_formats(Pointer<AVBufferRef> hwframe_ctxRef, AVHWFrameTransferDirection dir, PPointer<Integer> formats, int flags);

    public static native Pointer<AVHWFramesConstraints> av_hwdevice_get_hwframe_constraints(Pointer<AVBufferRef> ref, Pointer<?> stuff);

    public static native int av_hwframe_transfer_data(Pointer<AVFrame> dst, Pointer<AVFrame> src, int flags);

    public static native int av_hwdevice_ctx_create(PPointer<AVBufferRef> device_ctx, AVHWDeviceType type, @NativeAlias(name = "const char*") String device, Pointer<AVDictionary> opt, int flags);
}
