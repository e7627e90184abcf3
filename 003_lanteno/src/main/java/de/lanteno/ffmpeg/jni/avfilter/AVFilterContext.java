/*
 * Wraps a native filter instance. A buffer source is fed through add_frame_flags and a buffer sink
 * is drained through get_frame, while inputs exposes the native array of incoming links.
 */
package de.lanteno.ffmpeg.jni.avfilter;

import de.lanteno.ffmpeg.FfmpegException;
import de.lanteno.ffmpeg.jni.avutil.AVFrame;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.PlatformTarget;
import de.lanteno.jni.Struct;

@PlatformTarget(name = "libavfilter/avfilter.h")
public class AVFilterContext extends Struct<AVFilterContext> {

    private AVFilterContext(long peer) {
        super(peer);
    }

    /** AVFilterLink** */
    public native PPointer<AVFilterLink> inputs();

    public void add_frame_flags(AVFrame frame, int flags) {
        // A null frame is passed on as a native null pointer, and the status code is handed to
        // FfmpegException.checkError.
        FfmpegException.checkError(AVFilterLib.av_buffersrc_add_frame_flags(ptr, frame == null ? null : frame.ptr, flags));
    }

    public int get_frame(AVFrame frame) {
        // The raw native status code is returned unchecked, so the caller must interpret it.
        return AVFilterLib.av_buffersink_get_frame(ptr, frame.ptr);
    }
}
