package de.lanteno.ffmpeg.pipeline;

import com.google.common.base.Preconditions;

import de.lanteno.base.Disposable;
import de.lanteno.base.EmptyChecks;
import de.lanteno.ffmpeg.FrameConverter;
import de.lanteno.ffmpeg.FfmpegException;
import de.lanteno.ffmpeg.jni.avfilter.AVFilter;
import de.lanteno.ffmpeg.jni.avfilter.AVFilterContext;
import de.lanteno.ffmpeg.jni.avfilter.AVFilterGraph;
import de.lanteno.ffmpeg.jni.avfilter.AVFilterInOut;
import de.lanteno.ffmpeg.jni.avfilter.AVFilterLink;
import de.lanteno.ffmpeg.jni.avutil.AVFrame;
import de.lanteno.ffmpeg.jni.avutil.AVUtilLib;
import de.lanteno.ffmpeg.pipeline.timestamp.DefaultTimestampCalculator;
import de.lanteno.ffmpeg.pipeline.timestamp.TimestampCalculator;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.STDLib;
import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.Attributes2;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.filter.BaseFilter;
import de.lanteno.media.av.filter.FrameFilter;
import de.lanteno.media.av.pipeline.flow.FlowControl;
import de.lanteno.media.av.stream.Track;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for video and audio filter implementations.
 * <p>The buffer source is described by the {@link BufferSourceConfig} attribute, which must be set before configuring.
 */
public abstract class AbstractFilter<S extends Track> extends BaseFilter implements Disposable {

    private Logger logger = LoggerFactory.getLogger(getClass());

    AbstractFilter() {
    }

    private AVFilterGraph filterGraph;
    private AVFilterContext bufferSrc;
    private AVFilterContext bufferSink;
    private S outputTrack;
    private boolean eofReached;

    /**
     * The default description "null" is non-empty, so configure accepts it without further setup.
     */
    private final Attribute2<String> filter = Attributes2.create("filter", "null", false, String.class, this);

    public Attribute2<String> getFilter() {
        return filter;
    }

    /**
     * Must be set before configure, because createBufferSource reads it without a null check.
     */
    private final Attribute2<BufferSourceConfig<S>> bufferSourceConfig = Attributes2.create("bufferSrcCfg", null, false, BufferSourceConfig.class, this);

    public Attribute2<BufferSourceConfig<S>> getBufferSourceConfig() {
        return bufferSourceConfig;
    }

    private final Attribute2<TimestampCalculator> ptsGenerator =
            Attributes2.create("ptsGenerator", new DefaultTimestampCalculator(), false, TimestampCalculator.class, this);

    public Attribute2<TimestampCalculator> getPtsGenerator() {
        return ptsGenerator;
    }

    public interface BufferSourceConfig<S extends Track> {
        String getFilterName();
        String getArgs(S track);
    }

    @Override
    public void dispose() {
        // Freeing the graph also frees the filter contexts it owns, so the source and sink
        // references are dropped with it.
        this.filterGraph.free();
        this.filterGraph = null;
        this.bufferSrc = null;
        this.bufferSink = null;
    }

    @Override
    public void reset() {
        // Reset rebuilds the whole graph from the stored input track. The previous output track is
        // put back so that callers keep the same instance.
        dispose();
        S output = this.outputTrack;
        configure(this.inputTrack);
        this.outputTrack = output;
        eofReached = false;
    }

    @Override
    public synchronized MediaBuffer process2(MediaBuffer mediaBuffer) {
        logger.trace("Apply called with input {}", mediaBuffer);
        // After the sink has reported EOF, null polls return without touching the graph.
        if (eofReached && mediaBuffer == null) return null;

        if (FlowControl.isEos(mediaBuffer)) {
            logger.trace("No more input. Signaling EOF to filter");
            mediaBuffer = null;
            // A null frame marks end of input at the buffer source; the frames still queued are
            // then drained from the sink.
            bufferSrc.add_frame_flags(null, 0);
        }

        if (mediaBuffer != null) {
            // No frame may follow the end-of-stream signal.
            Preconditions.checkState(!eofReached, "Already signalled eos %s", mediaBuffer);
            AVFrame f = FrameConverter.toAVFrame(mediaBuffer);
            try {
                bufferSrc.add_frame_flags(f, 0);
                logger.trace("Added buffer to filterchain");
            } finally {
                // Freed in finally so that the converted frame is released even if adding it
                // fails.
                f.free();
            }
        }

        AVFrame frame = AVFrame.alloc();
        int err = bufferSink.get_frame(frame);
        if (err < 0) {
            frame.free();
            // EAGAIN, given as a negated errno, means the sink needs more input before it can
            // return a frame.
            if (err == -STDLib.eAgain) return null;
            if (err == AVUtilLib.eofError) {
                eofReached = true;
                return null;
            }
            FfmpegException.checkError(err);
        }
        MediaBuffer result = toFrame(frame);
        logger.trace("Returning {}",result);
        return result;
    }

    private Track inputTrack;

    @Override
    public FrameFilter.Decision configure(Track inputTrack) {
        String filterDsc = filter.getValue();
        EmptyChecks.requireNonEmptyWithMessage(filterDsc, "no filter specified");

        this.inputTrack = inputTrack;
        filterGraph = AVFilterGraph.alloc();
        bufferSrc = createBufferSource((S) inputTrack);
        bufferSink = filterGraph.create_filter(AVFilter.get_by_name(getFfmpegFilterName()), "out", null, null);
        // Named "in" and "out", the default labels parse_ptr uses for a description without
        // explicit pad labels. This lets the filter string connect the buffer source to the sink.
        PPointer<AVFilterInOut> outputs = createInOut("out", bufferSink);
        PPointer<AVFilterInOut> inputs = createInOut("in", bufferSrc);
        try {
            filterGraph.parse_ptr(filterDsc, outputs, inputs, null);
            filterGraph.config(null);
            // The lists are freed only after a successful parse and config; their pointer cells
            // are released in every case.
            AVFilterInOut.free(outputs);
            AVFilterInOut.free(inputs);
        }finally {
            STDLib.release(outputs);
            STDLib.release(inputs);
        }
        outputTrack = createOutputTrack((S) inputTrack);
        return FrameFilter.Decision.of(outputTrack, FrameFilter.Action2.APPLY, FrameFilter.Delivery.INSERT);
    }

    public S getOutputTrack() {
        return outputTrack;
    }

    @Override
    public String toString() {
        return "FFFilter " + filter.getValue();
    }

    protected final AVFilterLink getSinkInputLink() {
        // Only valid after configure; it gives the first link feeding the sink, where the
        // negotiated output format can be read.
        return bufferSink.inputs().first().get();
    }


    protected abstract S createOutputTrack(S invar);

    private AVFilterContext createBufferSource(S inputTrack) {
        BufferSourceConfig<S> config = bufferSourceConfig.getValue();
        return filterGraph.create_filter(
                AVFilter.get_by_name(config.getFilterName()), "in", config.getArgs(inputTrack), null);
    }

    private PPointer<AVFilterInOut> createInOut(String name, AVFilterContext ctx) {
        AVFilterInOut inOut = AVFilterInOut.alloc();
        // Duplicated with av_strdup because freeing an AVFilterInOut also frees its name with
        // av_free.
        inOut.name(AVUtilLib.av_strdup(name));
        inOut.filter_ctx(ctx.ptr);
        // The buffer source and the sink each have a single pad, index 0.
        inOut.pad_idx(0);
        inOut.next(null);
        return PPointer.wrap(inOut.ptr);
    }

    protected abstract String getFfmpegFilterName();

    protected abstract MediaBuffer toFrame(AVFrame frame);

}
