/*
 * Regroups decoded audio into output buffers of a configured sample count, keeping one native FIFO
 * per plane (a single one for interleaved formats). configure must run once first: it either
 * ignores the stream or builds the output stream description and allocates the FIFOs. Each
 * process2 call appends the incoming buffers to the FIFOs and emits a frame once the first FIFO
 * holds enough bytes, copying them into newly allocated native memory that the output frees on
 * release. Output timestamps start at the first input pts and advance by each emitted frame size,
 * and sizes cycle through the configured list.
 */
package de.lanteno.ffmpeg.pipeline;

import de.lanteno.media.av.MetadataMode;
import com.google.common.base.Preconditions;

import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.Attributes2;
import de.lanteno.ffmpeg.jni.avutil.AVFifo;
import de.lanteno.ffmpeg.jni.avutil.AVSampleFormat;
import de.lanteno.ffmpeg.jni.avutil.AVUtilLib;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.SampleFormat;
import de.lanteno.media.av.filter.BaseFilter;
import de.lanteno.media.av.filter.FrameFilter;
import de.lanteno.media.av.pipeline.flow.FlowControl;
import de.lanteno.media.av.stream.Picture;
import de.lanteno.media.av.stream.Track;
import de.lanteno.media.av.builder.AudioStreamBuilder;
import de.lanteno.media.av.time.RationalTime;
import de.lanteno.media.av.time.TimeBase;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects samples until we can output frames of the requested size.
 */
public class AudioFifoResampler extends BaseFilter
{
  /**
   * Sample counts per output frame; a single entry fixes the size, while a longer array is cycled
   * entry by entry so successive frames follow the pattern (the five entries of the first NTSC
   * array add up to 8008 samples).
   */
  public static final Integer[] AAC_FRAME_SAMPLES = { 1024 };
  public static final Integer[] MP3_FRAME_SAMPLES = { 1152 };
  public static final Integer[] FRAME_SAMPLES_1920 = { 1920 };
  public static final Integer[] OPUS_FRAME_SAMPLES = { 960 };
  public static final Integer[] NTSC_FRAME_SAMPLES_30FPS = { 1602, 1601, 1602, 1601, 1602 };
  public static final Integer[] NTSC_FRAME_SAMPLES_2997FPS = { 801, 801, 800, 801, 801 };
  public static final Integer[] FRAME_SAMPLES_23976FPS = { 2002 };
  /**
   * Frame sizes in samples; null, or a single entry that is 0 or equals the input's frames per
   * packet, makes configure ignore the stream.
   */
  private final Attribute2<Integer[]> frameSizes;
  /**
   * Optional FIFO capacity in bytes; when null each FIFO starts at twice the first frame's byte
   * count plus one.
   */
  private final Attribute2<Integer> bufferSizeOption;
  /**
   * One FIFO per plane, in plane order; every write adds the same byte count to each, so the fill
   * level of FIFO 0 stands for all of them.
   */
  private List<AVFifo> fifos = new ArrayList<AVFifo>();
  private Logger logger = LoggerFactory.getLogger(getClass());
  /**
   * Output stream description; it stays null unless configure applies, and process2 treats null as
   * pass-through.
   */
  private Picture streamConfig;
  /**
   * Pts of the next output frame in the output time base, seeded from the first buffered input
   * frame.
   */
  private RationalTime timestamp = null;
  /**
   * Holds a byte count per plane, not a sample count: the bytes the next output frame needs,
   * recomputed whenever frameSizeIndex advances.
   */
  private int requiredSamples = 0;
  private int frameSizeIndex = 0;
  
  public AudioFifoResampler()
  {
    frameSizes = Attributes2.create("frameSize", null, false, Integer[].class, this);
    bufferSizeOption = Attributes2.create("bufferSize", null, false, Integer.class, this);
  }

  /**
   * Accepts only Picture stream descriptions and only once; a second call throws because
   * streamConfig is already set.
   */
  @Override
  public FrameFilter.Decision configure(Track stream)
  {
    Preconditions.checkArgument(stream instanceof Picture, "Unsupported stream type: " + stream.getClass());
    Preconditions.checkState(streamConfig == null, "Unable to handle " + stream + ", already configured for stream " + streamConfig);
    final Integer[] frameSizes = getFrameSizes().getValue();
    final Picture audioStream = (Picture) stream;

    // With one size, ignoring is chosen when it is 0 or already matches the input packet size
    // (1024 in, 1024 out); frameSizeIndex is still 0 on a first configure.
    if (frameSizes == null
        || (frameSizes.length == 1 && (frameSizes[frameSizeIndex] == 0 || frameSizes[frameSizeIndex] == audioStream.getFramesPerPacket()))) {
      return FrameFilter.Decision.of(FrameFilter.Action.IGNORE);
    }

    AudioStreamBuilder builder = new AudioStreamBuilder();
    builder.copyFromStream(audioStream);
    builder.setFramesPerPacket(frameSizes.length == 1 ? frameSizes[frameSizeIndex] : 0); // 0 = variable sized frames

    streamConfig = builder.buildAudioStream();

    // number of bytes per output frame and plane
    requiredSamples = bytesPerFrame(frameSizes[frameSizeIndex], streamConfig);

    // Example: 1024 samples of interleaved stereo 16-bit need 4096 bytes, so each FIFO starts at
    // 8193 bytes; process2 can still grow it.
    final int bufferSize = bufferSizeOption.getValue() == null ? paddedBufferSize(requiredSamples) : bufferSizeOption
        .getValue();
    int channelCount = channelCount();

    for (int i = 0; i < channelCount; i++) {
      AVFifo fifo = AVFifo.alloc(bufferSize);

      if (fifo == null) {
        throw new NullPointerException("Unable to allocate FIFO of size " + bufferSize);
      }

      fifos .add(fifo);
    }

    return FrameFilter.Decision.of(streamConfig, FrameFilter.Action.APPLY, FrameFilter.Delivery.INSERT);
  }
  
  /**
   * Interleaved formats keep all channels in one plane, so the channel count multiplies in; planar
   * formats hold one channel per plane. Example: 1024 stereo 16-bit samples give 4096 bytes
   * interleaved or 2048 per plane when planar.
   */
  private int bytesPerFrame(int frameSize, Picture config)
  {
    final SampleFormat format = config.getSampleFormat();
    return ((format.isPlanar()) ? 1 : config.getChannelLayout().trackCount()) * frameSize * format.getBitsPerSample() / 8;
  }
  
  /**
   * Number of planes, and so of FIFOs and output buffers: one per channel when planar, otherwise
   * one.
   */
  private int channelCount()
  {
    return streamConfig.getSampleFormat().isPlanar() ? streamConfig.getChannelLayout().trackCount() : 1;
  }
  
  private int paddedBufferSize(int requiredSamples)
  {
    return (requiredSamples * 2) + 1;
  }
  
  /**
   * Returns null while more input is needed. A null input that is not end of stream takes out
   * another frame if enough is buffered; an end-of-stream marker drains the remainder as a shorter
   * last frame.
   */
  @Override
  public MediaBuffer process2(MediaBuffer frame)
  {
    // When configure did not apply, the frame is released and returned without any buffering.
    if (streamConfig == null) {
      if (frame != null) {
        frame.release();
      }
      return frame;
    }

    // An end-of-stream frame becomes null so nothing is written and the drain path below runs.
    if (FlowControl.isEos(frame)) {
      frame = null;
    } else if (!hasEnoughData() && frame == null) {
      return null;
    }

    if (frame != null) {
      // Only the first buffered frame sets the time origin; later output times come from sample
      // counts.
      if (timestamp == null) {
        timestamp = RationalTime.of(frame.getPts()).convertTo(streamConfig.getTimeBase());
      }

      for (int i = 0; i < channelCount(); i++) {
        final AVFifo fifo = fifos.get(i);
        final int available = fifo.size();
        final int toWrite = frame.getBuffer(i).limit();

        // Shortcut: an input holding exactly one output frame's bytes while nothing is buffered is
        // re-stamped and returned without copying. It is tested on plane 0 and returns inside the
        // loop, before other planes are written.
        if (toWrite == requiredSamples && available == 0) {
          // frameSizeIndex advances here before advanceTimeBase runs, so this timestamp step uses
          // the size at the new index.
          requiredSamples = bytesPerFrame(getFrameSizes().getValue()[nextFrameSizeIndex()], streamConfig);
          final MediaBufferBuilder _buffer = MediaBufferBuilder.from(frame, MetadataMode.PROPAGATE);
          _buffer.setMetadata(Track.class, streamConfig);
          _buffer.setPts(advanceTimeBase());
          _buffer.setDuration(frame.getDuration());
          return _buffer.create();
        }
        
        if (fifo.space() < toWrite) {
          fifo.grow(toWrite);
        }
        fifo.write(Pointer.fromByteBuffer(frame.getBuffer(i)), toWrite);
      }

      int available;
      // Only plane 0 is checked, since every plane received the same number of bytes.
      if ((available = fifos.get(0).size()) < requiredSamples) {
        logger.trace("need more input. need {}, but have {}", requiredSamples, available);
        return null;
      }
    }

    // create a frameSize byte array which will back the buffer
    final PPointer dest = PPointer.allocate(channelCount(), Byte.class);
    // Allocates one frame of the current size for all channels; with alignment 0 FFmpeg places all
    // planes in one block starting at pointer 0, which the frees below rely on.
    AVUtilLib.av_samples_alloc(dest, null, streamConfig.getChannelLayout().trackCount(), getFrameSizes().getValue()[frameSizeIndex],
        AVSampleFormat.fromSampleFormat(streamConfig.getSampleFormat()), 0);

    int readSize = requiredSamples;
    int available;

    // Fewer bytes than required remain only while draining at end of stream; an empty FIFO ends
    // output and the unused allocation is freed here.
    if ((available = fifos.get(0).size()) < requiredSamples) {
      if (available == 0) {
        logger.trace("fifo is empty... finishing");
        AVUtilLib.av_free(dest.getPointerAt(0));
        STDLib.release(dest);
        return null;
      }
      // A partial last frame reads only what is left, so its buffers are shorter than a full
      // frame.
      readSize = available;
    }

    final ByteBuffer[] buffers = new ByteBuffer[channelCount()];

    for (int i = 0; i < channelCount(); i++) {
      final Pointer buffer = dest.getPointerAt(i);
      fifos.get(i).read(buffer, readSize);
      buffers[i] = buffer.asByteBuffer(readSize);
    }

    // Metadata is propagated from the current input frame when there is one; a drain call starts
    // from an empty builder.
    final MediaBufferBuilder builder = frame == null ? new MediaBufferBuilder() : MediaBufferBuilder
        .fromPropagated(frame);

    // calculate timestamp and duration
    builder.setPts(advanceTimeBase());
    // Duration is the configured size at the current index, not readSize.
    builder.setDuration(RationalTime.of(getFrameSizes().getValue()[frameSizeIndex], streamConfig.getTimeBase()));
    builder.setMediaType(MediaType.AUDIO);
    builder.setMetadata(Track.class, streamConfig);
    builder.setBuffers(buffers);
    // Frees the native block when the consumer releases the buffer; the ByteBuffer views point
    // into that block and must not be read afterwards.
    builder.setFlags(() -> {
      AVUtilLib.av_free(dest.getPointerAt(0));
      STDLib.release(dest);
    });
    
    final MediaBuffer output = builder.create();
    // The index moves on only after the pts was taken, so each timestamp step matches the frame it
    // stamps.
    requiredSamples = bytesPerFrame(getFrameSizes().getValue()[nextFrameSizeIndex()], streamConfig);

    return output;
  }

  /**
   * Returns the current pts and moves it forward by the current frame size at the sample rate;
   * e.g. 1024 samples at 48000 Hz add 1024/48000 s, converted into the output time base.
   */
  private RationalTime advanceTimeBase()
  {
    RationalTime rational = timestamp;
    RationalTime step = RationalTime.of(frameSizes.getValue()[frameSizeIndex], TimeBase.of(1, streamConfig.getSampleRate()));
    timestamp = timestamp.plus(step.convertTo(streamConfig.getTimeBase()));
    return rational;
  }

  /**
   * Pre-increments and wraps, so with five sizes index 4 goes to 0; the field itself is updated as
   * well as returned.
   */
  private int nextFrameSizeIndex()
  {
    return frameSizeIndex = ++frameSizeIndex % frameSizes.getValue().length;
  }
  
  /**
   * False before configure has allocated FIFOs; otherwise true once plane 0 holds at least one
   * frame's bytes.
   */
  private boolean hasEnoughData()
  {
    if (fifos.isEmpty()) {
      return false;
    }

    return fifos.get(0).size() >= requiredSamples;
  }
  
  public Attribute2<Integer[]> getFrameSizes()
  {
    return frameSizes;
  }
  
  public Attribute2<Integer> getBufferSize()
  {
    return bufferSizeOption;
  }

  /**
   * Clears buffered bytes and the pts origin but keeps the FIFOs, stream description and current
   * size index.
   */
  @Override
  public void reset()
  {
    timestamp = null;
    for (AVFifo fifo: fifos) {
      fifo.reset();
    }
    super.reset();
  }

  @Override
  public void dispose()
  {
    for (AVFifo fifo: fifos) {
      fifo.free();
    }
    fifos.clear();
    super.dispose();
  }
}
