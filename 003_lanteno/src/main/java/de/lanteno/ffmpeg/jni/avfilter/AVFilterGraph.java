/*
 * Owns a native filter graph. alloc creates it, create_filter adds filter instances, parse_ptr
 * joins a textual filter description to the given input and output lists, config finalises it, and
 * free releases it. Where the native function needs the address of a pointer, a temporary PPointer
 * holder is built around it and released in a finally block, so the holder is freed even when the
 * call fails.
 */
package de.lanteno.ffmpeg.jni.avfilter;

import de.lanteno.ffmpeg.FfmpegException;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.PlatformTarget;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;
import de.lanteno.jni.Struct;

@PlatformTarget(name = "libavfilter/avfilter.h")
public class AVFilterGraph extends Struct<AVFilterGraph> {

    private AVFilterGraph(long peer) {
        super(peer);
    }

    public void free() {
        // The native free takes the address of the graph pointer, so a holder pointing at ptr is
        // created for that call.
        PPointer<AVFilterGraph> graphPointer = PPointer.pointingTo(ptr);
        try {
            AVFilterLib.avfilter_graph_free(graphPointer);
        } finally {
            STDLib.release(graphPointer);
        }
    }

    public static AVFilterGraph alloc() {
        return AVFilterLib.avfilter_graph_alloc().get();
    }

    public AVFilterContext create_filter(AVFilter filter, String name, String args, Pointer<?> opaque) {
        PPointer<AVFilterContext> filterContextPointer = PPointer.allocate(AVFilterContext.class);
        try {
            FfmpegException.checkError(
                AVFilterLib.avfilter_graph_create_filter(filterContextPointer, filter.ptr, name, args, opaque, ptr));
            // After a successful call the native side has written the new context's address into
            // the holder. It is read back and wrapped before the holder is released.
            return filterContextPointer.getPointer().asPointer(AVFilterContext.class).get();
        } finally {
            STDLib.release(filterContextPointer);
        }
    }

    public void config(Pointer<?> logContext) {
        FfmpegException.checkError(AVFilterLib.avfilter_graph_config(ptr, logContext));
    }

    public void parse_ptr(String filters, PPointer<AVFilterInOut> inputs, PPointer<AVFilterInOut> outputs,
            Pointer<?> logContext) {
        FfmpegException.checkError(AVFilterLib.avfilter_graph_parse_ptr(ptr, filters, inputs, outputs, logContext));
    }
}
