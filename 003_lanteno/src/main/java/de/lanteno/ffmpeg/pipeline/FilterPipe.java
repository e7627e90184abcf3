/*
 * Runs media buffers through an FFmpeg filter graph made of a buffer source named by the
 * FilterConfig attribute, the graph description text and a sink filter chosen by the subclass.
 * configure builds the graph and derives the output stream; process converts each input buffer to
 * an AVFrame, pushes it into the source and pulls at most one filtered frame from the sink, which
 * the subclass wraps. End of stream pushes a null frame into the source, and once the sink reports
 * EOF, further null polls return null. reset and dispose free the native graph, and reset rebuilds
 * it from the stored input stream.
 */
package de.lanteno.ffmpeg.pipeline;

import com.google.common.base.Preconditions;

import de.lanteno.base.Disposable;
import de.lanteno.ffmpeg.FrameConverter;
import de.lanteno.ffmpeg.FfmpegException;
import de.lanteno.ffmpeg.jni.avfilter.AVFilter;
import de.lanteno.ffmpeg.jni.avfilter.AVFilterContext;
import de.lanteno.ffmpeg.jni.avfilter.AVFilterGraph;
import de.lanteno.ffmpeg.jni.avfilter.AVFilterInOut;
import de.lanteno.ffmpeg.jni.avfilter.AVFilterLink;
import de.lanteno.ffmpeg.jni.avutil.AVFrame;
import de.lanteno.ffmpeg.jni.avutil.AVUtilLib;
import de.lanteno.ffmpeg.pipeline.timing.FrameTiming;
import de.lanteno.ffmpeg.pipeline.timing.FrameTimingResolver;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.STDLib;
import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.Attributes2;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.filter.BaseFilter;
import de.lanteno.media.av.filter.FrameFilter;
import de.lanteno.media.av.filter.StageResult;
import de.lanteno.media.av.pipeline.flowcontrol.FlowControl;
import de.lanteno.media.av.streams.Stream2;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for video and audio filter implementations: an FFmpeg filter graph from a buffer source to a sink.
 * <p>The buffer source is described by the {@link FilterConfig} attribute, which must be set before configuring.
 */
public abstract class FilterPipe extends BaseFilter implements Disposable {

    private Logger logger = LoggerFactory.getLogger(getClass());

    FilterPipe() {
    }

    private AVFilterGraph filterGraph;
    private AVFilterContext bufferSrc;
    private AVFilterContext bufferSink;
    private Stream2 outputTrack;
    /**
     * Set when the sink returns EOF and cleared only by reset.
     */
    private boolean eofReached;

    /**
     * The graph description; while empty, configure uses "null", FFmpeg's pass-through filter.
     */
    private final StringBuilder filter = new StringBuilder();

    /**
     * Returns the live builder, so appending to it changes the graph built by the next configure
     * or reset; a graph already built is not affected.
     */
    public StringBuilder getGraph() {
        return filter;
    }

    /**
     * Read again by every rebuild in reset, so a changed value takes effect in the graph built
     * then.
     */
    private final Attribute2<FilterConfig> bufferSourceConfig = Attributes2.create("bufferSrcCfg", null, false, FilterConfig.class, this);

    public Attribute2<FilterConfig> getFilterDescriptor() {
        return bufferSourceConfig;
    }

    private final Attribute2<FrameTiming> ptsGenerator =
            Attributes2.create("ptsGenerator", new FrameTimingResolver(), false, FrameTiming.class, this);

    public Attribute2<FrameTiming> getPtsGenerator() {
        return ptsGenerator;
    }

    @Override
    public void dispose() {
        // Freeing the graph also releases the source and sink contexts it owns, so only the Java
        // references are cleared here.
        this.filterGraph.free();
        this.filterGraph = null;
        this.bufferSrc = null;
        this.bufferSink = null;
    }

    @Override
    public void reset() {
        // Reset rebuilds the whole graph from the stored input track and description (not through
        // configure, where subclasses append to the description); callers keep the same output track.
        dispose();
        buildGraph(this.inputTrack);
        eofReached = false;
    }

    @Override
    public synchronized MediaBuffer process(MediaBuffer mediaBuffer) {
        logger.trace("Apply called with input {}", mediaBuffer);
        // After EOF nothing more can come out, so null polls return at once without touching the
        // sink.
        if (eofReached && mediaBuffer == null) return null;

        if (FlowControl.isEos(mediaBuffer)) {
            logger.trace("No more input. Signaling EOF to filter");
            mediaBuffer = null;
            // A null frame tells the buffer source that input has ended, letting the graph flush
            // what it still holds.
            bufferSrc.add_frame_flags(null, 0);
        }

        if (mediaBuffer != null) {
            // Data arriving after EOF was signalled is rejected with IllegalStateException.
            Preconditions.checkState(!eofReached, "Already signalled eos %s", mediaBuffer);
            AVFrame f = FrameConverter.toAVFrame(mediaBuffer);
            try {
                bufferSrc.add_frame_flags(f, 0);
                logger.trace("Added buffer to filterchain");
            } finally {
                // The converted frame is freed after adding, also when adding throws.
                f.free();
            }
        }

        AVFrame frame = AVFrame.alloc();
        int err = bufferSink.get_frame(frame);
        if (err < 0) {
            frame.free();
            // EAGAIN, the negated errno value, means the graph needs more input; null is returned
            // and eofReached stays unchanged.
            if (err == -STDLib.eAgain) return null;
            if (err == AVUtilLib.eofError) {
                eofReached = true;
                return null;
            }
            FfmpegException.checkError(err);
        }
        MediaBuffer result = wrapFrame(frame);
        logger.trace("Returning {}",result);
        return result;
    }

    private Stream2 inputTrack;

    @Override
    public StageResult configure(Stream2 inputTrack) {
        buildGraph(inputTrack);
        outputTrack = transformStream(inputTrack);
        return StageResult.of(outputTrack, FrameFilter.Action.APPLY, FrameFilter.Delivery.INSERT);
    }

    private void buildGraph(Stream2 inputTrack) {
        String filterDsc = filter.length() == 0 ? "null" : filter.toString();

        this.inputTrack = inputTrack;
        filterGraph = AVFilterGraph.alloc();
        bufferSrc = createBufferSource(inputTrack);
        // The sink is labelled "out", the same name its AVFilterInOut entry gets below.
        bufferSink = wrapFilter(filterGraph.create_filter(AVFilter.get_by_name(getFilterDescription()), "out", null, null));
        // Each list holds one entry on pad 0 of its filter; parse_ptr takes the sink list in its
        // inputs slot and the source list in its outputs slot, as avfilter_graph_parse_ptr expects
        // for the open ends of the description.
        PPointer<AVFilterInOut> outputs = createInOut("out", bufferSink);
        PPointer<AVFilterInOut> inputs = createInOut("in", bufferSrc);
        try {
            filterGraph.parse_ptr(filterDsc, outputs, inputs, null);
            filterGraph.config(null);
            // The lists are freed after parsing and configuring succeed; the PPointer holders are
            // released either way.
            AVFilterInOut.free(outputs);
            AVFilterInOut.free(inputs);
        }finally {
            STDLib.release(outputs);
            STDLib.release(inputs);
        }
    }

    public Stream2 getOutput() {
        return outputTrack;
    }

    @Override
    public String toString() {
        return "FFFilter " + filter;
    }

    protected final AVFilterLink getOutputLink() {
        // Reads the sink's first input link, which carries the negotiated output format once the
        // graph is configured.
        return bufferSink.inputs().getPointer().asPointer(AVFilterLink.class).get();
    }


    /**
     * The stream the sink delivers; a subclass overrides transformStream or convertStream, each passes on to the other.
     */
    protected Stream2 transformStream(Stream2 input) {
        return convertStream(input);
    }

    protected Stream2 convertStream(Stream2 input) {
        return transformStream(input);
    }

    /**
     * Called with the sink once it is created, before the graph is configured (to set the sink's options).
     */
    protected AVFilterContext wrapFilter(AVFilterContext sink) {
        return sink;
    }

    private AVFilterContext createBufferSource(Stream2 inputTrack) {
        FilterConfig config = bufferSourceConfig.getValue();
        return filterGraph.create_filter(
                AVFilter.get_by_name(config.getName()), "in", config.getArguments(inputTrack), null);
    }

    private PPointer<AVFilterInOut> createInOut(String name, AVFilterContext ctx) {
        AVFilterInOut inOut = AVFilterInOut.alloc();
        // The name is copied with av_strdup because freeing the list in FFmpeg also frees its
        // name.
        inOut.name(AVUtilLib.av_strdup(name));
        inOut.filter_ctx(ctx.ptr);
        inOut.pad_idx(0);
        inOut.next(null);
        return PPointer.pointingTo(inOut.ptr);
    }

    protected abstract String getFilterDescription();

    protected abstract MediaBuffer wrapFrame(AVFrame frame);

}
