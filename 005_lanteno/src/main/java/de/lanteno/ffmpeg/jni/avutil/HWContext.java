/*
 * Binds native hardware device and frame functions as static methods. Device types cross the
 * boundary as integers. getTypeName and findDeviceType wrap private natives, translating null to
 * AV_HWDEVICE_TYPE_NONE and native integers back to AVHWDeviceType.
 */
package de.lanteno.ffmpeg.jni.avutil;

import de.lanteno.ffmpeg.jni.NativeLibrary;
import de.lanteno.jni.CType;
import de.lanteno.jni.Include;
import de.lanteno.jni.Includes;
import de.lanteno.jni.NativeName;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Pointer;

@Includes(headers = {
        @Include(header = "libavutil/avutil.h"),
        @Include(header = "libavutil/hwcontext.h"),
})
public class HWContext extends NativeLibrary {

    public static String getTypeName(AVHWDeviceType deviceType) {
        // A null type is sent as the value of NONE, so the native call receives a defined code.
        return av_hwdevice_get_type_name(deviceType!=null ? deviceType.value() : AVHWDeviceType.AV_HWDEVICE_TYPE_NONE.value());
    }
    @CType(type="const char*")
    private static native String av_hwdevice_get_type_name(int type);

    public static AVHWDeviceType findDeviceType(String deviceName) {
        if(deviceName==null) {
            return AVHWDeviceType.AV_HWDEVICE_TYPE_NONE;
        }
        // The integer returned by the native name lookup is turned back into a constant with
        // fromValue.
        return AVHWDeviceType.fromValue(av_hwdevice_find_type_by_name0(deviceName));
    }
    // NativeName binds this private method to av_hwdevice_find_type_by_name, while its Java name
    // is free for the public wrapper.
    @NativeName(name="av_hwdevice_find_type_by_name")
    private static native int av_hwdevice_find_type_by_name0(String str);


    public static native int av_hwframe_transfer_get_formats(Pointer<AVBufferRef> hwframe_ctx, AVHWFrameTransferDirection dir, PPointer<Integer> formats, int flags);
    public static native Pointer<AVHWFramesConstraints> av_hwdevice_get_hwframe_constraints(Pointer<AVBufferRef> device_ctx, Pointer<?> hwconfig);
    public static native int av_hwframe_transfer_data(Pointer<AVFrame> dst, Pointer<AVFrame> src, int flags);
    public static native int av_hwdevice_ctx_create(PPointer<AVBufferRef> device_ctx, AVHWDeviceType type, @CType(type="const char*") String device, Pointer<AVDictionary> opts, int flags);

}
