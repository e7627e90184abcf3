/*
 * Declares native bindings that set up an AVChannelLayout, passed by pointer, either as a custom
 * layout with a given channel count or from a channel mask, and that release it again. Only uninit
 * is public.
 */
package de.lanteno.ffmpeg.jni.avutil;

import de.lanteno.ffmpeg.jni.FFmpegLibrary;
import de.lanteno.jni.NativeAlias;
import de.lanteno.jni.PlatformTarget;
import de.lanteno.jni.PlatformTargets;
import de.lanteno.jni.Pointer;

@PlatformTargets({
    @PlatformTarget(name = "libavutil/avutil.h")
    , @PlatformTarget(name = "libavutil/channel_layout.h")
})
public class ChannelLayout extends FFmpegLibrary {

    // ==========================================================================
    // Channel
    // ==========================================================================

    static native int av_channel_layout_custom_init(Pointer<AVChannelLayout> channel_layout, int nb_channels);

    // The uint64_t mask is carried in a Java long, so a mask with the top bit set appears negative
    // on the Java side.
    static native int av_channel_layout_from_mask(Pointer<AVChannelLayout> channel_layout, @NativeAlias(name = "uint64_t") long mask);

    public static native void av_channel_layout_uninit(Pointer<AVChannelLayout> channel_layout);

}
