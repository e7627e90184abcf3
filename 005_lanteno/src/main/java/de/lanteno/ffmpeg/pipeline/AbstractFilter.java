/*
 * Runs pipeline buffers through an FFmpeg filter graph described by a string property. setup
 * builds the graph in three parts: a source filter whose name and arguments come from the
 * ArgsProvider property, a sink filter named by the subclass, and the parsed filter string linked
 * between them. process pushes each buffer into the source as an AVFrame, then pulls at most one
 * frame from the sink for the subclass's convertFrame. An end-of-stream buffer pushes a null
 * frame. Once the sink reports end of file, null input gets null back. reset tears the graph down
 * and rebuilds it from the stored input, keeping the output format announced first.
 */
package de.lanteno.ffmpeg.pipeline;

import com.google.common.base.Preconditions;

import de.lanteno.base.Checks;
import de.lanteno.base.LifecycleService;
import de.lanteno.ffmpeg.FFmpegException;
import de.lanteno.ffmpeg.FrameConverter;
import de.lanteno.ffmpeg.jni.avfilter.AVFilter;
import de.lanteno.ffmpeg.jni.avfilter.AVFilterContext;
import de.lanteno.ffmpeg.jni.avfilter.AVFilterGraph;
import de.lanteno.ffmpeg.jni.avfilter.AVFilterInOut;
import de.lanteno.ffmpeg.jni.avfilter.AVFilterLink;
import de.lanteno.ffmpeg.jni.avutil.AVFrame;
import de.lanteno.ffmpeg.jni.avutil.AVUtilLib;
import de.lanteno.ffmpeg.pipeline.pts.ArriProperty;
import de.lanteno.ffmpeg.pipeline.pts.AttributeLevel;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.STDLib;
import de.lanteno.media.av.Buffer;
import de.lanteno.media.av.pipeline.buffer.Buffers;
import de.lanteno.media.av.processing.OutputMode;
import de.lanteno.media.av.processing.OutputPlacement;
import de.lanteno.media.av.processing.Processor;
import de.lanteno.media.av.processing.ProcessorOutput;
import de.lanteno.media.av.stream.StreamFormat;
import de.lanteno.property.Properties;
import de.lanteno.property.Property;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractFilter<S extends StreamFormat> extends Processor
    implements LifecycleService {

  private Logger logger = LoggerFactory.getLogger(getClass());

  private AVFilterGraph graph;
  private AVFilterContext bufferSrc;
  private AVFilterContext bufferSink;
  private S output;
  /**
   * Set when the sink returns end of file; after that a null buffer gets null back without
   * querying the graph.
   */
  private boolean eof;

  /**
   * The default "null" filter string names FFmpeg's pass-through video filter.
   */
  private final Property<String> filterProp =
      Properties.create("filter", "null", false, String.class, this);
  private final Property<ArgsProvider<S>> bufferSrcConfigProp =
      Properties.create("bufferSrcCfg", null, false, ArgsProvider.class, this);
  private final Property<AttributeLevel> ptsGeneratorProp =
      Properties.create("ptsGenerator", new ArriProperty(), false, AttributeLevel.class, this);
  private StreamFormat input;

  AbstractFilter() {
  }

  public Property<String> getFilterProp() {
    return filterProp;
  }

  public Property<ArgsProvider<S>> getBufferSrcConfigProp() {
    return bufferSrcConfigProp;
  }

  public Property<AttributeLevel> getPtsGeneratorProp() {
    return ptsGeneratorProp;
  }

  @Override
  public void dispose() {
    // Freeing the graph frees the source and sink contexts it owns, so their references are
    // cleared as well.
    graph.free();
    graph = null;
    bufferSrc = null;
    bufferSink = null;
  }

  @Override
  public void reset() {
    // rebuild the filter graph but keep the previously announced output
    dispose();
    StreamFormat prevOutput = output;
    // setup assigns a new output format; restoring the previous one keeps the format already
    // announced downstream unchanged.
    setup(input);
    output = (S)prevOutput;
    eof = false;
  }

  @Override
  public synchronized Buffer process(Buffer buffer) {
    logger.trace("Apply called with input {}", buffer);
    // After end of file, a null buffer is answered without touching the sink; a non-null buffer
    // still goes on and fails the eos check below.
    if (eof && (buffer == null)) {
      return null;
    }

    if (Buffers.isEndOfStream(buffer)) {
      logger.trace("No more input. Signaling EOF to filter");
      buffer = null;
      // A null frame marks end of input for the source filter, so the graph flushes what it holds.
      bufferSrc.add_frame_flags(null, 0);
    }

    if (buffer != null) {
      // Pushing a real buffer after the sink has reported end of file fails with
      // IllegalStateException.
      Preconditions.checkState(!eof, "Already signalled eos %s", buffer);
      final AVFrame frame = FrameConverter.toAVFrame(buffer);
      try {
        bufferSrc.add_frame_flags(frame, 0);
        logger.trace("Added buffer to filterchain");
      } finally {
        // The converted frame is freed after it is added, and also when adding throws.
        frame.free();
      }
    }

    final AVFrame frame = AVFrame.alloc();
    final int get = bufferSink.get_frame(frame);
    if (get < 0) {
      frame.free();
      // No frame is ready yet; the caller must push more input or call again.
      if (get == -STDLib.EAGAIN) {
        return null;
      } else if (get == AVUtilLib.errorEof) {
        eof = true;
        return null;
      }
      FFmpegException.check(get);
    }

    final Buffer outFrame = convertFrame(frame);
    logger.trace("Returning {}", outFrame);
    return outFrame;
  }

  @Override
  public ProcessorOutput setup(final StreamFormat input) {
    final String filter = filterProp.get();
    Checks.checkNotEmpty(filter, "no filter specified");

    this.input = input;
    graph = AVFilterGraph.alloc();
    bufferSrc = createBufferSource((S)input);
    final AVFilter filterSink = AVFilter.get_by_name(getFilterName());
    bufferSink = graph.create_filter(filterSink, "out", null, null);

    final PPointer<AVFilterInOut> outputs = createEndpoint("out", bufferSink);
    final PPointer<AVFilterInOut> inputs = createEndpoint("in", bufferSrc);

    try {
      graph.parse_ptr(filter, outputs, inputs, null);
      graph.config(null);
      // The endpoint lists are freed only after a successful parse; the finally block always frees
      // the native pointer slots that held them.
      AVFilterInOut.free(outputs);
      AVFilterInOut.free(inputs);
    } finally {
      STDLib.free(outputs);
      STDLib.free(inputs);
    }
    output = createOutput((S)input);
    return ProcessorOutput.of(output, OutputMode.APPLY, OutputPlacement.INSERT);
  }

  public S getOutput() {
    return output;
  }

  protected final AVFilterLink getOutputLink() {
    // Returns the first link feeding the sink, which describes the negotiated output once the
    // graph has been configured.
    return bufferSink.inputs().first().get();
  }

  protected abstract S createOutput(S input);

  private AVFilterContext createBufferSource(S input) {
    final ArgsProvider<S> argsProvider = bufferSrcConfigProp.get();
    final AVFilter filterSrc = AVFilter.get_by_name(argsProvider.getSourceName());
    return graph.create_filter(filterSrc, "in", argsProvider.getArgs(input), null);
  }

  private PPointer<AVFilterInOut> createEndpoint(String name, AVFilterContext filterCtx) {
    final AVFilterInOut crumbler = AVFilterInOut.alloc();
    // The name is duplicated with av_strdup because FFmpeg frees it with the endpoint list.
    crumbler.name(AVUtilLib.av_strdup(name));
    crumbler.filter_ctx(filterCtx.ptr);
    crumbler.pad_idx(0);
    crumbler.next(null);
    return PPointer.of(crumbler.ptr);
  }

  protected abstract String getFilterName();

  protected abstract Buffer convertFrame(AVFrame frame);

  @Override
  public String toString() {
    return "FFFilter " + filterProp.get();
  }
}
