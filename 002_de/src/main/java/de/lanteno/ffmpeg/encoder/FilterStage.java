/*
 * Wraps a libavfilter graph that runs one filter description between a buffer source and a sink.
 * configure builds the source from bufferSrcCfg and the input track, and the sink from
 * getFilterType and attachSink. It then parses the description between them and returns the stream
 * that adaptStream derives. apply pushes at most one frame and pulls at most one frame per call;
 * hasPending and eomSignalled track draining and end of stream. restart frees the graph and
 * rebuilds it from the stored input track.
 */
package de.lanteno.ffmpeg.encoder;

import com.google.common.base.Preconditions;

import de.lanteno.base.Checks;
import de.lanteno.base.Disposable;
import de.lanteno.ffmpeg.FFmpegException;
import de.lanteno.ffmpeg.FrameConverter;
import de.lanteno.ffmpeg.filter.pts.DefaultPtsGenerator;
import de.lanteno.ffmpeg.filter.pts.PtsGenerator;
import de.lanteno.ffmpeg.jni.avfilter.AVFilter;
import de.lanteno.ffmpeg.jni.avfilter.AVFilterContext;
import de.lanteno.ffmpeg.jni.avfilter.AVFilterGraph;
import de.lanteno.ffmpeg.jni.avfilter.AVFilterInOut;
import de.lanteno.ffmpeg.jni.avfilter.AVFilterLib;
import de.lanteno.ffmpeg.jni.avfilter.AVFilterLink;
import de.lanteno.ffmpeg.jni.avutil.AVFrame;
import de.lanteno.ffmpeg.jni.avutil.AVUtilLib;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.STDLib;
import de.lanteno.media.codec.MediaBuffer;
import de.lanteno.media.av.audiomapping.BaseFilter;
import de.lanteno.media.av.audiomapping.FilterAction;
import de.lanteno.media.av.audiomapping.FilterResult;
import de.lanteno.media.av.audiomapping.ProtocolType;
import de.lanteno.media.av.info.MediaTrack;
import de.lanteno.media.av.pipeline.flow.FlowControl;
import de.lanteno.attribute.AttributeFactory;
import de.lanteno.attribute.Attribute2;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract class that forms an ffmpeg filtergraph to perform single operations.
 */
public abstract class FilterStage<S extends MediaTrack> extends BaseFilter implements Disposable {
	private Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Set when the sink reports EOF; after that, null or EOS input returns null and any real input
	 * fails the check.
	 */
	private boolean eomSignalled = false;

	/** libavfilter filtergraph */
	protected AVFilterGraph graph;
	/** source (buffer/abuffer) */
	protected AVFilterContext inputContext;
	/** sink (abuffersink/buffersink) */
	protected AVFilterContext outputContext;

	/** stream produced by this filter */
	private S source;
	/** input context flushed, buffersink still has pending data */
	private volatile boolean hasPending;

	/** filter graph description */
	private final Attribute2<String> filterName;
	/** buffer source configuration */
	private final Attribute2<FilterArgs<S>> bufferSrcCfg;
	/** pts calculation */
	private final Attribute2<PtsGenerator> ptsGenerator;

	/** input stream the graph was configured with */
	private MediaTrack inputStream;

	/**
	 * The default filter name "null" is a non-empty string, so configure's check passes;
	 * bufferSrcCfg defaults to null and must be set before configure.
	 */
	public FilterStage() {
		AVFilterLib.avfilter_register_all();
		this.filterName = AttributeFactory.create("filter", "null", false, String.class, this);
		this.bufferSrcCfg = AttributeFactory.create("bufferSrcCfg", null, false, FilterArgs.class, this);
		this.ptsGenerator = AttributeFactory.create("ptsGenerator", new DefaultPtsGenerator(), false, PtsGenerator.class, this);
	}

	public Attribute2<String> getFilterName() {
		return filterName;
	}

	public Attribute2<FilterArgs<S>> getBufferSrcCfg() {
		return bufferSrcCfg;
	}

	public Attribute2<PtsGenerator> getPtsGenerator() {
		return ptsGenerator;
	}

	/**
	 * Needs a configured graph; the contexts are dropped only as references because freeing the
	 * graph releases them.
	 */
	@Override
	public void dispose() {
		this.hasPending = false;
		graph.free();
		graph = null;
		inputContext = null;
		outputContext = null;
	}

	@Override
	public void restart() {
		dispose();
		MediaTrack last = source;
		configure(inputStream);
		// The previously produced source is restored, so callers keep the same track object even
		// though configure recomputed it.
		source = (S) last;
		eomSignalled = false; // reset EOF signal
	}

	/**
	 * hasPending is copied to a local and written back in finally, so every exit, including
	 * exceptions, stores the updated value.
	 */
	@Override
	public synchronized MediaBuffer apply(MediaBuffer input) {
		logger.trace("apply called with input {}", input);
		boolean pending = hasPending;
		// we received EOF
		if (FlowControl.isEos(input)) {
			// EOS is treated as no input but does not return early, so the flush path below can
			// still run.
			input = null;
		} else {
			// Plain null input with nothing pending returns at once without touching the graph.
			if (pending == false && input == null) { // nothing pending, nothing coming in...
				return null; // ...okay then
			}
		}

		try {
			if (input != null) { // send next buffer
				Preconditions.checkState(this.eomSignalled == false, "already signalled eom %s", input);
				AVFrame nextFrame = FrameConverter.toAVFrame(input);
				// The converted frame is freed whether or not add_frame_flags succeeds.
				try {
					inputContext.add_frame_flags(nextFrame, 0);
				} finally {
					if (nextFrame != null) {
						nextFrame.free();
					}
				}
				logger.trace("added {} to chain, setting hasPending to true", input);
				pending = true;
			} else {
				if (eomSignalled == true) {
					logger.trace("returning null. Already signalled EOS");
					return null;
				} else if (pending == false) {
					logger.trace("no more input, nothing pending. Signaling EOF to flush filter");
					inputContext.add_frame_flags(null, 0);
				}
			}

			AVFrame outputFrame = AVFrame.alloc();
			int ret = outputContext.get_frame(outputFrame);
			// EAGAIN (the sink needs more input) and EOF both clear pending and return null; only
			// EOF marks end of stream.
			if (ret == (-STDLib.eagain) || ret == AVUtilLib.errorEof) {
				outputFrame.free();
				logger.trace("return code: {}, setting hasPending to false, input was {}", ret, input);
				pending = false;
				if (ret == AVUtilLib.errorEof) {
					logger.trace("setting eom to true");
					this.eomSignalled = true;
				}
				return null;
			} else if (ret < 0) {
				// For other negative codes the frame is freed before the code goes to
				// FFmpegException.checkError.
				outputFrame.free();
				FFmpegException.checkError(ret);
			}

			// The output frame goes to the subclass and is not freed here.
			MediaBuffer buffer = convertFrame(outputFrame);
			logger.trace("returning {}, input was {}", buffer, input);
			return buffer;
		} finally {
			this.hasPending = pending;
		}
	}

	@Override
	public FilterResult configure(MediaTrack input) {
		String filterName = this.filterName.getValue();

		Checks.checkNotNullOrEmpty(filterName, "no filter specified");

		// store input stream to be able to reset using same stream
		this.inputStream = input;

		graph = AVFilterGraph.alloc();

		// create input context and buffer src configuration
		inputContext = createInputContext((S) input);
		// create output context from buffer sink
		outputContext = createOutputContext();

		// The "out" entry points at the sink and is passed as the graph's inputs, while "in"
		// points at the source and is passed as its outputs; a description such as "scale=320:240"
		// therefore runs in → scale → out.
		PPointer<AVFilterInOut> out = createInOut("out", outputContext);
		PPointer<AVFilterInOut> in = createInOut("in", inputContext);

		// parse description into filter graph
		graph.parse_ptr(filterName, out, in, null);
		graph.config(null);

		AVFilterInOut.free(out);
		AVFilterInOut.free(in);
		// Adapted after graph.config, so subclasses can read the negotiated link through
		// getInputLink.
		source = adaptStream((S) input);

		return FilterResult.of(source, FilterAction.APPLY, ProtocolType.INSERT);
	}

	public S getSource() {
		return source;
	}

	/**
	 * The link that feeds the sink's first input; it is valid only after configure.
	 */
	protected final AVFilterLink getInputLink() {
		return outputContext.inputs().deref().get();
	}

	protected abstract S adaptStream(S input);

	private AVFilterContext createInputContext(S input) {
		FilterArgs<S> cfg = this.bufferSrcCfg.getValue();

		AVFilter filter = AVFilter.get_by_name(cfg.getName());
		// The source instance is named "in", and its arguments are computed from the input track.
		AVFilterContext context = graph.create_filter(filter, "in", cfg.getArgs(input), null);
		return context;
	}

	private AVFilterContext createOutputContext() {
		AVFilter filter = AVFilter.get_by_name(getFilterType());
		AVFilterContext context = graph.create_filter(filter, "out", null, null);
		return attachSink(context);
	}

	/**
	 * Builds a one-element list on pad 0; av_strdup gives libav its own copy of the name.
	 */
	private PPointer<AVFilterInOut> createInOut(String name, AVFilterContext context) {
		AVFilterInOut out = AVFilterInOut.alloc();
		out.name(AVUtilLib.av_strdup(name));
		out.filter_ctx(context.ptr);
		out.pad_idx(0);
		out.next(null);
		return PPointer.pointingTo(out.ptr).collect();
	}

	/**
	 * Name of the sink filter that libavfilter looks up.
	 */
	protected abstract String getFilterType();

	/**
	 * May adjust the sink; the returned context becomes outputContext.
	 */
	protected abstract AVFilterContext attachSink(AVFilterContext context);

	/**
	 * Turns a pulled sink frame into a buffer.
	 */
	protected abstract MediaBuffer convertFrame(AVFrame frame);
}
