/*
 * Exposes native channel layout functions that operate on AVChannelLayout struct pointers. A
 * layout can be set up as custom with a channel count or from a 64-bit channel mask, and
 * uninitialized later; only uninit is public.
 */
package de.lanteno.ffmpeg.jni.avutil;

import de.lanteno.ffmpeg.jni.NativeLibrary;
import de.lanteno.jni.CType;
import de.lanteno.jni.Include;
import de.lanteno.jni.Includes;
import de.lanteno.jni.Pointer;

@Includes(headers = {
        @Include(header = "libavutil/avutil.h"),
        @Include(header = "libavutil/channel_layout.h"),
})
public class ChannelLayout extends NativeLibrary {

    static native int av_channel_layout_custom_init(Pointer<AVChannelLayout> channel_layout, int nb_channels);
    static native int av_channel_layout_from_mask(Pointer<AVChannelLayout> channel_layout, @CType(type="uint64_t") long mask);
    public static native void av_channel_layout_uninit(Pointer<AVChannelLayout> channel_layout);

}
