/*
 * Accessors for one node of the native linked list of named filter endpoints that is passed to
 * AVFilterGraph.parse_ptr. next chains the nodes, and filter_ctx with pad_idx identify the pad
 * each entry refers to; alloc and free manage a node natively.
 */
package de.lanteno.ffmpeg.jni.avfilter;

import de.lanteno.jni.PPointer;
import de.lanteno.jni.PlatformTarget;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.Struct;

@PlatformTarget(name = "libavfilter/avfilter.h")
public class AVFilterInOut extends Struct<AVFilterInOut> {

    private AVFilterInOut(long peer) {
        super(peer);
    }

    public native String name();

    public native void name(Pointer<?> name);

    public native Pointer<AVFilterContext> filter_ctx();

    public native void filter_ctx(Pointer<AVFilterContext> filter_ctx);

    public native int pad_idx();

    public native void pad_idx(int pad_idx);

    public native Pointer<AVFilterInOut> next();

    public native void next(Pointer<AVFilterInOut> next);

    public static AVFilterInOut alloc() {
        return AVFilterLib.avfilter_inout_alloc().get();
    }

    /**
     * Takes the address of the list head, matching the double-pointer signature of the native
     * free.
     */
    public static void free(PPointer<AVFilterInOut> inOut) {
        AVFilterLib.avfilter_inout_free(inOut);
    }
}
