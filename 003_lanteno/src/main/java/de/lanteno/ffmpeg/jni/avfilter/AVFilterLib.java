/*
 * Declares the native entry points for filter graphs, buffer sources and buffer sinks. They are
 * package-private, so the wrapper classes in this package are their only callers. Integer results
 * are native status codes, and each PPointer parameter is a double pointer through which the
 * native side writes or clears a pointer.
 */
package de.lanteno.ffmpeg.jni.avfilter;

import de.lanteno.ffmpeg.jni.FFmpegLibrary;
import de.lanteno.ffmpeg.jni.avutil.AVFrame;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.PlatformTarget;
import de.lanteno.jni.PlatformTargets;
import de.lanteno.jni.Pointer;

@PlatformTargets(
    value = {
        @PlatformTarget(name = "libavfilter/avfilter.h"),
        @PlatformTarget(name = "libavfilter/buffersrc.h"),
        @PlatformTarget(name = "libavfilter/buffersink.h")
    }
)
public class AVFilterLib extends FFmpegLibrary {

    static native Pointer<AVFilter> avfilter_get_by_name(String name);

    static native Pointer<AVFilterGraph> avfilter_graph_alloc();

    static native int avfilter_graph_config(Pointer<AVFilterGraph> graphCtx, Pointer<?> logCtx);

    static native int avfilter_graph_parse_ptr(Pointer<AVFilterGraph> graphCtx, String filters,
        PPointer<AVFilterInOut> inputsPointer, PPointer<AVFilterInOut> outputsPointer, Pointer<?> logCtx);

    static native void avfilter_graph_free(PPointer<AVFilterGraph> graph);

    // filter_ctx receives the newly created context, and graph is the graph it is created in.
    static native int avfilter_graph_create_filter(PPointer<AVFilterContext> filter_ctx, Pointer<AVFilter> filter,
        String name, String args, Pointer<?> opaque, Pointer<AVFilterGraph> graph);

    static native int av_buffersrc_add_frame_flags(Pointer<AVFilterContext> ctx, Pointer<AVFrame> frame, int flags);

    static native int av_buffersink_get_frame(Pointer<AVFilterContext> ctx, Pointer<AVFrame> frame);

    static native Pointer<AVFilterInOut> avfilter_inout_alloc();

    static native void avfilter_inout_free(PPointer<AVFilterInOut> inout);
}
