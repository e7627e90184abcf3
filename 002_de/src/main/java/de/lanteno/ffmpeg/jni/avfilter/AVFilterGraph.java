/*
 * Wraps a native filter graph: alloc creates it, create_filter and parse_ptr add filters, config
 * validates and links them, and free releases it. Each call that returns a status passes it
 * through FFmpegException.checkError, so failures surface as exceptions rather than codes.
 */
package de.lanteno.ffmpeg.jni.avfilter;

import de.lanteno.ffmpeg.FFmpegException;
import de.lanteno.jni.Imports;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.Struct;

@Imports(value = "libavfilter/avfilter.h")
public class AVFilterGraph extends Struct<AVFilterGraph> {

    private AVFilterGraph(long ptr) {
        super(ptr);
    }

    public void free() {
        // The native free takes a pointer to the graph pointer, so a fresh cell holding this
        // graph's address is built just for the call; the wrapper's address is not usable
        // afterwards.
        AVFilterLib.avfilter_graph_free(PPointer.pointingTo(ptr).alloc());
    }

    public static AVFilterGraph alloc() {
        return AVFilterLib.avfilter_graph_alloc().get();
    }

    public AVFilterContext create_filter(AVFilter filter, String name, String args, Pointer<?> opaque) {
        // The native call writes the new filter context's address into this out-parameter cell,
        // which is read back and wrapped once the status check passes.
        PPointer<AVFilterContext> contextPointer = PPointer
                .allocate(AVFilterContext.class)
                .alloc();
        FFmpegException.checkError(AVFilterLib.avfilter_graph_create_filter(
                contextPointer, filter.ptr, name, args, opaque, ptr
        ));

        Pointer<AVFilterContext> ctxPtr = contextPointer.getPointer().asPointer(AVFilterContext.class);
        return ctxPtr.get();
    }

    public void config(Pointer<?> logCtx) {
        FFmpegException.checkError(AVFilterLib.avfilter_graph_config(ptr, logCtx));
    }

    public void parse_ptr(String filters, PPointer<AVFilterInOut> inputs, PPointer<AVFilterInOut> outputs, Pointer<?> logCtx) {
        FFmpegException.checkError(AVFilterLib.avfilter_graph_parse_ptr(ptr, filters, inputs, outputs, logCtx));
    }
}
