/*
 * Declares the native libavfilter entry points used by the filter wrapper classes. Most are
 * package-private and take raw pointers; the wrappers supply their own ptr and check the returned
 * status codes. Only avfilter_register_all is public.
 */
package de.lanteno.ffmpeg.jni.avfilter;

import de.lanteno.ffmpeg.jni.avutil.AVFrame;
import de.lanteno.jni.Imports;
import de.lanteno.jni.NativeLibrary2;
import de.lanteno.jni.NativeLoader;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Pointer;

@NativeLibrary2(library = "libffmpeg")
@Imports(value = {"libavfilter/avfilter.h", "libavfilter/buffersrc.h", "libavfilter/buffersink.h"})
public class AVFilterLib extends NativeLoader {

    static {
        // Runs during class initialization, so the native library is bound before any method below
        // can be invoked.
        load(AVFilterLib.class);
    }

    public static native void avfilter_register_all();

    static native Pointer<AVFilter> avfilter_get_by_name(String name);
    static native Pointer<AVFilterGraph> avfilter_graph_alloc();
    static native int avfilter_graph_config(Pointer<AVFilterGraph> graph, Pointer<?> logCtx);
    static native int avfilter_graph_parse_ptr(Pointer<AVFilterGraph> graph, String str, PPointer<AVFilterInOut> inputs, PPointer<AVFilterInOut> outputs, Pointer<?> logCtx);
    // Takes a pointer to the graph pointer, matching the native free, which clears the caller's
    // handle.
    static native void avfilter_graph_free(PPointer<AVFilterGraph> graph);

    // The created context comes back through the first argument; the int result is only a status
    // code, negative on failure.
    static native int avfilter_graph_create_filter(PPointer<AVFilterContext> filterContext, Pointer<AVFilter> filter, String name, String args, Pointer<?> opaque, Pointer<AVFilterGraph> graph);

    static native int av_buffersrc_add_frame_flags(Pointer<AVFilterContext> threadSafeBuffersrcContextPointer, Pointer<AVFrame> frame, int flags);
    static native int av_buffersink_get_frame(Pointer<AVFilterContext> filterContext, Pointer<AVFrame> frame);

    static native Pointer<AVFilterInOut> avfilter_inout_alloc();
    static native void avfilter_inout_free(PPointer<AVFilterInOut> inout);
}
