/*
 * Wraps a native filter context so frames can be pushed into a buffer source or pulled from a
 * buffer sink. add_frame_flags turns a negative result into an exception, while get_frame returns
 * the raw native status for the caller to interpret.
 */
package de.lanteno.ffmpeg.jni.avfilter;

import de.lanteno.ffmpeg.FFmpegException;
import de.lanteno.ffmpeg.jni.avutil.AVFrame;
import de.lanteno.jni.Imports;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Struct;

@Imports(value = "libavfilter/avfilter.h")
public class AVFilterContext extends Struct<AVFilterContext> {

    private AVFilterContext(long ptr) {
        super(ptr);
    }

    public native PPointer<AVFilterLink> inputs();

    public void add_frame_flags(AVFrame frame, int flags) {
        // A null frame is passed on as a null native pointer rather than dereferenced.
        int err = AVFilterLib.av_buffersrc_add_frame_flags(ptr, (frame == null) ? null : frame.ptr, flags);
        FFmpegException.checkError(err);
    }

    public int get_frame(AVFrame frame) {
        return AVFilterLib.av_buffersink_get_frame(ptr, frame.ptr);
    }
}
