/*
 * Converts audio sample rate, sample format and channel layout through a libswresample SwrContext.
 * configure must run exactly once before process: it fills unset targets from the input stream,
 * decides whether any conversion is needed, builds the output StreamInfo and allocates the
 * context. process converts each frame into a freshly allocated native sample block whose release
 * is handed to the returned buffer's disposer, and derives output timestamps from the context's
 * next_pts. A null frame passes no input, so the context emits the samples it still holds; flush
 * re-initialises the context and dispose frees it.
 */
package de.lanteno.ffmpeg.pipeline;

import com.google.common.base.Preconditions;
import com.google.common.math.DoubleMath;

import de.lanteno.ffmpeg.FfmpegErrors;
import de.lanteno.ffmpeg.jni.avutil.AVSampleFormat;
import de.lanteno.ffmpeg.jni.avutil.AVUtilLib;
import de.lanteno.ffmpeg.jni.swresample.SwrContext;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.ChannelLayout;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.SampleEncoding;
import de.lanteno.media.av.SampleFormat;
import de.lanteno.media.av.filter.AudioConversionFilter;
import de.lanteno.media.av.filter.DecodeMode;
import de.lanteno.media.av.filter.DecodeQuality;
import de.lanteno.media.av.filter.DecodeResult;
import de.lanteno.media.av.stream.AudioFrameInfo;
import de.lanteno.media.av.stream.AudioStreamInfo;
import de.lanteno.media.av.stream.StreamInfo;
import de.lanteno.media.av.stream.builder.AudioFrameInfoBuilder;
import de.lanteno.media.av.stream.builder.AudioStreamBuilder;
import de.lanteno.media.av.time.AvMetadata;
import de.lanteno.media.av.time.TimeBase;

import java.math.RoundingMode;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Resampler extends AudioConversionFilter {

  private Logger log = LoggerFactory.getLogger(getClass().getName());

  private AudioStreamInfo inStream;
  private AudioStreamInfo outStream;
  private SwrContext swrContext;

  /**
   * Cleared by configure only when rate, format and layout all match the input; while false,
   * process passes frames through untouched.
   */
  private boolean needsResample = true;

  /**
   * Targets fixed in configure, each falling back to the input's own value when its setting is
   * null.
   */
  private Integer outSampleRate;
  private SampleFormat outFormat;

  @Override
  public synchronized void flush() {
    if (swrContext != null) {
      // Re-initialises the existing context before the inherited flush runs.
      swrContext.init();
    }
    super.flush();
  }

  @Override
  public DecodeResult configure(StreamInfo inStream) {
    Preconditions.checkNotNull(inStream, "inStream is null");
    // A second configure call fails, because the output stream and the context are set up only
    // once.
    Preconditions.checkState(this.inStream == null, "Already configured for " + this.inStream);

    this.inStream = (AudioStreamInfo) inStream;

    // With all three settings unset, the targets equal the input and the filter becomes a
    // pass-through.
    outSampleRate = getSampleRate().get();
    if (outSampleRate == null) {
      outSampleRate = this.inStream.getSampleRate();
    }

    outFormat = getSampleFormat().get();
    if (outFormat == null) {
      outFormat = this.inStream.getSampleFormat();
    }

    ChannelLayout outLayout = getChannelLayout().get();
    if (outLayout == null) {
      outLayout = this.inStream.getChannelLayout();
    }

    if (this.inStream.getSampleFormat().equals(outFormat) &&
          this.inStream.getSampleRate() == outSampleRate && outLayout == this.inStream.getChannelLayout()) {
      needsResample = false;
    }

    if (log.isDebugEnabled()) {
      log.debug(String.format("Initialising swrContext: ch: %s to %s, in: %s , out: %s",
        this.inStream.getChannelLayout(), outLayout, this.inStream.getSampleFormat(), outFormat));
      log.debug("out sample rate {}, resample needed {}", outSampleRate, needsResample);
    }

    if (needsResample) {
      AudioStreamBuilder builder = new AudioStreamBuilder();
      builder.copyFrom(this.inStream);

      builder.setSampleRate(outSampleRate);
      // The output time base is one tick per output sample, for example 1/48000 for a 48000 Hz
      // target, and the duration is rescaled into it.
      TimeBase rate = TimeBase.of(1L, outSampleRate);
      builder.setTimeBase(rate);
      // Rate times bits per sample, without the channel count; for example 44100 × 16 = 705600.
      builder.setBitRate(outSampleRate * outFormat.getBitsPerSample());
      builder.setDuration(this.inStream.getDuration().rescale(rate));

      builder.setSampleFormat(outFormat);
      builder.setChannelLayout(outLayout);

      SampleEncoding filterFormat = null;

      // Float formats map to the same 32-bit encoding as signed 32-bit; a format not listed leaves
      // filterFormat null.
      switch (outFormat) {
        case UNSIGNED_8_BIT:
        case UNSIGNED_8_BIT_P: {
          filterFormat = SampleEncoding.BITS_8;
          break;
        }
        case SIGNED_16_BIT:
        case SIGNED_16_BIT_P: {
          filterFormat = SampleEncoding.BITS_16;
          break;
        }
        case SIGNED_32_BIT:
        case SIGNED_32_BIT_P: {
          filterFormat = SampleEncoding.BITS_32;
          break;
        }
        case FLOAT:
        case FLOAT_P: {
          filterFormat = SampleEncoding.BITS_32;
          break;
        }
      }

      builder.setSampleEncoding(filterFormat);

      outStream = builder.build();
      // Runs after outStream, outFormat and outSampleRate are set, because the context is built
      // from them.
      allocateContext(this.inStream);

    } else {
      outStream = this.inStream;
    }

    // A distinct outStream reports APPLY with DELAY quality; pass-through reports IGNORE.
    return outStream != this.inStream ? DecodeResult.of(outStream, DecodeMode.APPLY, DecodeQuality.DELAY) :
      DecodeResult.ofMode(DecodeMode.IGNORE) ;
  }

  /**
   * Creates the context from the output and input masks, formats and rates, sets the channel
   * counts explicitly from both layouts, and then initialises it. A null allocation fails with
   * NullPointerException.
   */
  private void allocateContext(AudioStreamInfo inStream) {
    long channelLayout = ChannelLayout.toMask(outStream.getChannelLayout());
    long inChannelLayout = ChannelLayout.toMask(inStream.getChannelLayout());

    swrContext = SwrContext.alloc_set_opts(channelLayout, AVSampleFormat.fromSampleFormat(outFormat), outSampleRate,
      inChannelLayout, AVSampleFormat.fromSampleFormat(inStream.getSampleFormat()), inStream.getSampleRate(), 0, null);

    Preconditions.checkNotNull(swrContext, "unable to allocate resample context");

    int inChannels = inStream.getChannelLayout().getChannelCount();
    AVUtilLib.av_opt_set_int(swrContext.ptr, "in_channel_count", inChannels, 0);
    int outChannels = outStream.getChannelLayout().getChannelCount();
    AVUtilLib.av_opt_set_int(swrContext.ptr, "out_channel_count", outChannels, 0);

    swrContext.init();
  }

  @Override
  public MediaBuffer process(MediaBuffer frame) {
    // Pass-through frames are retained before being returned, so the returned reference carries
    // its own count.
    if (!needsResample) {
      if (frame != null) {
        frame.retain();
      }
      return frame;
    }

    int inSamples = 0;
    int inChannels = inStream.getChannelLayout().getChannelCount();
    PPointer inData = null;

    if (frame != null) {
      if (log.isDebugEnabled()) {
        log.debug("Processing {}", inStream);
        log.debug("Resampler input is {}", frame);
      }

      // Per-channel sample count from the total bytes. For example, 4096 bytes of 16-bit stereo
      // give 4096 / 2 / 2 = 1024. This holds for planar and packed data alike, because the bytes
      // of all buffers are summed.
      inSamples = countBytes(frame) / inChannels / (inStream.getSampleFormat().getBitsPerSample() / 8);
      ByteBuffer[] buffers = frame.getBuffers();
      // One pointer per input buffer: a single one for packed data, one per channel for planar
      // data.
      inData = PPointer.allocateArray(buffers.length, Byte.class);

      for (int c=0; c<buffers.length; c++) {
        inData.set(c, Pointer.fromByteBuffer(buffers[c]));
      }
    }

    // Capacity covers the new input plus the context's delay, scaled by the rate ratio and rounded
    // up. For example, 1024 samples with zero delay from 44100 to 48000 Hz give ceil(1114.56) =
    // 1115.
    int outSamples = DoubleMath.roundToInt(((double)inSamples + swrContext.get_delay(outStream.getSampleRate())) *
                       outStream.getSampleRate() / inStream.getSampleRate(), RoundingMode.UP);

    long ts = nextPts(frame);

    PPointer outData = null;

    try {
      int outChannels = this.outStream.getChannelLayout().getChannelCount();

      // Planar output needs one data pointer per channel, packed output only one.
      if (outStream.getSampleFormat().isPlanar()) {
        outData = PPointer.allocateArray(outChannels, Byte.class);
      } else {
        outData = PPointer.allocate(Byte.class);
      }

      // av_samples_alloc puts all planes in one block and writes the plane pointers into outData;
      // the block itself is owned by the first pointer.
      AVUtilLib.av_samples_alloc(outData, null, outChannels, outSamples,
        AVSampleFormat.fromSampleFormat(outStream.getSampleFormat()), 0);

      int res = swrContext.convert(outData, outSamples, inData, inSamples);

      // On error the sample block is freed before FfmpegErrors.check handles the code.
      if (res < 0) {
        AVUtilLib.av_free(outData.dereference());
        FfmpegErrors.check(res);
      }

      // Zero converted samples give null rather than an empty buffer, and the unused block is
      // freed.
      if (res == 0) {
        AVUtilLib.av_free(outData.dereference());
        return null;
      }

      AudioFrameInfoBuilder builder = new AudioFrameInfoBuilder();

      builder.setSampleCount(res);
      // Bytes per sample of one plane; packed output multiplies by the channel count, for example
      // 4 × 2 = 8 bytes for stereo float.
      long lineSize = outFormat.getBitsPerSample() / 8;

      if (!outStream.getSampleFormat().isPlanar()) {
        lineSize *= outChannels;
      }

      builder.setLineSizes(new long[]{lineSize});

      MediaBufferBuilder fb = new MediaBufferBuilder();

      fb.setAttribute(StreamInfo.class, outStream);
      fb.setAttribute(AudioFrameInfo.class, builder.build());
      fb.setDuration(AvMetadata.fromSamples(res, outSampleRate).rescale(outStream.getTimeBase()));
      fb.setPts(AvMetadata.of(ts, outStream.getTimeBase()));

      // Each output ByteBuffer covers res samples of one line, for example 1115 × 8 = 8920 bytes
      // for packed stereo float.
      int lineByteSize = (int) (res * lineSize);

      int numBuffers = 1;

      if (outStream.getSampleFormat().isPlanar()) {
        numBuffers = outChannels;
      }

      ByteBuffer[] buffers = new ByteBuffer[numBuffers];

      for (int i=0; i<buffers.length; i++) {
        buffers[i] = outData.getAt(i).asByteBuffer(lineByteSize);
      }

      fb.setBuffers(buffers);

      // Captured before the finally block frees the pointer array, so the disposer still holds the
      // sample block's address.
      final Pointer dataPointer = outData.dereference();

      fb.setDisposer(() -> {
        AVUtilLib.av_free(dataPointer);
      });

      return fb.build();
    } finally {
      // Only the pointer arrays are freed here; the sample block belongs to the frame's disposer.
      STDLib.free(outData);
      if (inData != null) {
        STDLib.free(inData);
      }
    }
  }

  /**
   * Converts the input pts into those combined units, asks the context for the next output pts,
   * and divides by the input rate to get output-rate ticks. For example, pts 1000 at time base
   * 1/1000 from 44100 to 48000 Hz gives a scale of 2116800000, a dtsIn of 2116800000 and, before
   * any context adjustment, 48000. A null frame or an undefined pts passes Long.MIN_VALUE.
   */
  private long nextPts(MediaBuffer frame) {
    long dtsIn = Long.MIN_VALUE;
    // the input pts is passed in units of 1 / (input rate * output rate)
    long scale = (long) inStream.getSampleRate() * outStream.getSampleRate();

    if (frame != null) {
      AvMetadata metadata = frame.getPts();

      if (!metadata.isUndefined()) {
        dtsIn = DoubleMath.roundToLong((double)scale * metadata.value *
          inStream.getTimeBase().getNumerator() / inStream.getTimeBase().getDenominator(), RoundingMode.HALF_UP);
      }
    }

    return DoubleMath.roundToLong((double)swrContext.next_pts(dtsIn) / inStream.getSampleRate(), RoundingMode.HALF_UP);
  }

  /**
   * Sums the limits rather than the remaining bytes, so each buffer counts from index zero up to
   * its limit.
   */
  private int countBytes(MediaBuffer frame) {
    int res = 0;
    ByteBuffer[] buffers = frame.getBuffers();

    for (ByteBuffer buffer : buffers) {
      res += buffer.limit();
    }

    return res;
  }

  @Override
  public synchronized void dispose() {
    // The field is nulled after freeing, so a later dispose or flush does not reach the freed
    // context.
    if (swrContext != null) {
      swrContext.free();
      swrContext = null;
    }
  }
}
