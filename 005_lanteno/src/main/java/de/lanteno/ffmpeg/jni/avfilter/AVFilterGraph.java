/*
 * Wraps a native libavfilter graph. alloc creates it, create_filter adds filter contexts,
 * parse_ptr links filters from a description string, config validates the assembled graph, and
 * free releases it. Error codes from the native calls in create_filter, config and parse_ptr go
 * through FFmpegException.check.
 */
package de.lanteno.ffmpeg.jni.avfilter;

import de.lanteno.ffmpeg.FFmpegException;
import de.lanteno.jni.Include;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;
import de.lanteno.jni.Struct;

@Include("libavfilter/avfilter.h")
public class AVFilterGraph extends Struct<AVFilterGraph> {


	private AVFilterGraph(long ptr) {
		super(ptr);
	}



	/**
	 * The native free takes a pointer to the graph pointer, so a temporary one is built here. That
	 * temporary is released in finally even if freeing throws.
	 */
	public void free() {
		PPointer<AVFilterGraph> pp = PPointer.pointerTo(ptr);
		try {
			AVFilterLib.avfilter_graph_free(pp);
		}
		finally {
			STDLib.free(pp);
		}
	}


	public static AVFilterGraph alloc() {
		Pointer<AVFilterGraph> p = AVFilterLib.avfilter_graph_alloc();
		return p.get();
	}


	public AVFilterContext create_filter(AVFilter filter, String name, String args, Pointer<?> opaque) {
		// This is the out slot that the native call fills with the new context. It is released in
		// finally whether or not creation succeeded.
		PPointer<AVFilterContext> pFilterCtx = PPointer.allocate(AVFilterContext.class);
		try {
			int err = AVFilterLib.avfilter_graph_create_filter(pFilterCtx, filter.ptr, name, args, opaque, ptr);
			FFmpegException.check(err);

			return pFilterCtx.getPointer().asPointer(AVFilterContext.class).get();
		}
		finally {
			STDLib.free(pFilterCtx);
		}
	}


	public void config(Pointer<?> log_ctx) {
		int err = AVFilterLib.avfilter_graph_config(ptr, log_ctx);
		FFmpegException.check(err);
	}


	public void parse_ptr(String filters, PPointer<AVFilterInOut> inputs, PPointer<AVFilterInOut> outputs, Pointer<?> log_ctx) {
		int err = AVFilterLib.avfilter_graph_parse_ptr(ptr, filters, inputs, outputs, log_ctx);
		FFmpegException.check(err);
	}

}
