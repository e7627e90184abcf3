/*
 * Changes audio playback speed by delegating to an inner filter, which is rebuilt whenever the
 * speed or keep-pitch setting differs from the one used last. configure records the input stream
 * and derives an output stream whose duration and start time are scaled by 1/speed. process
 * creates the inner filter when needed, runs each buffer through it, and restamps the result with
 * that output stream. A Resampler inner filter converts to the input rate divided by the speed,
 * and its samples are relabelled with the output stream's info here. flush and dispose are
 * forwarded to the inner filter.
 */
package de.lanteno.ffmpeg.pipeline;

import com.google.common.math.DoubleMath;

import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.ProcessingMethod;
import de.lanteno.media.av.TimestampPolicy;
import de.lanteno.media.av.filter.AbstractFilter;
import de.lanteno.media.av.filter.DecodeMode;
import de.lanteno.media.av.filter.DecodeQuality;
import de.lanteno.media.av.filter.DecodeResult;
import de.lanteno.media.av.pipeline.flow.FlowControl;
import de.lanteno.media.av.stream.AudioFrameInfo;
import de.lanteno.media.av.stream.AudioStreamInfo;
import de.lanteno.media.av.stream.StreamInfo;
import de.lanteno.media.av.stream.builder.AudioStreamBuilder;
import de.lanteno.media.av.time.AvMetadata;
import de.lanteno.settings.CallbackRegistry;
import de.lanteno.settings.ConfigFactory;

import java.math.RoundingMode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Audio processor that changes the playback speed. If the pitch is to be kept and the speed lies between
 * {@link #MIN_PITCH_SPEED} and {@link #MAX_PITCH_SPEED}, a {@link PitchPreservingFilter} is used; otherwise
 * the audio is resampled, so the pitch changes along with the speed.
 */
public class SpeedProcessor extends AbstractFilter {

  /**
   * The pitch-preserving filter is used only inside this range; outside it, keep-pitch falls back
   * to resampling.
   */
  public static final float MIN_PITCH_SPEED = 0.5f;
  public static final float MAX_PITCH_SPEED = 2.0f;

  private Logger log = LoggerFactory.getLogger(getClass());

  private AbstractFilter processor;

  /**
   * Playback speed, 1 being normal speed.
   */
  private CallbackRegistry<Float> speedParam;


  private CallbackRegistry<Boolean> keepPitchParam;

  private AudioStreamInfo inputStream;
  private AudioStreamInfo outputStream;

  /**
   * The settings the current inner filter was built with; a change in either triggers a rebuild on
   * the next process call.
   */
  private float lastSpeed;

  private boolean lastKeepPitch;

  public SpeedProcessor() {
    // Defaults are speed 1 and keep-pitch off.
    speedParam = ConfigFactory.create("speed", 1f, false, Float.class, this);
    keepPitchParam = ConfigFactory.create("keepPitch", false, false, Boolean.class, this);
  }

  public CallbackRegistry<Float> getSpeed() {
    return speedParam;
  }

  public CallbackRegistry<Boolean> getKeepPitch() {
    return keepPitchParam;
  }

  @Override
  public DecodeResult configure(StreamInfo stream) {
    AudioStreamInfo audioStream;

    if (stream instanceof AudioStreamInfo) {
      audioStream = (AudioStreamInfo) stream;
      this.inputStream = (AudioStreamInfo) stream;
    } else {
      throw new IllegalArgumentException("Only audio streams supported but got " + stream);
    }

    // For example, speed 2 gives an inverse of 0.5, which halves the duration and the start time.
    float inverse = 1.0f / speedParam.get();

    this.outputStream = new AudioStreamBuilder()
      .copyFrom(inputStream)
      .setDuration(audioStream.getDuration().scale(inverse))
      .setStartTime(inputStream.getStartTime().scale(inverse))
      .build();

    return DecodeResult.of(outputStream, DecodeMode.APPLY, DecodeQuality.INSERT) ;
  }

  @Override
  @ProcessingMethod
  public MediaBuffer process(MediaBuffer in) {
    // A flush marker becomes a null input so the inner filter can drain. A plain null reaches the
    // inner filter only when a pitch-preserving filter is active, and otherwise returns null at
    // once.
    if (FlowControl.isFlush(in)) {
      in = null;
    } else if (!isKeepingPitch() && in == null) {
      return null;
    }

    MediaBuffer out = null;

    float curSpeed = speedParam.get();
    boolean curKeepPitch = keepPitchParam.get();

    // Rebuilds on the first buffer or on any change, disposing the old inner filter before
    // replacing it.
    if (curSpeed != lastSpeed ||
          curKeepPitch != lastKeepPitch || processor == null) {
      if (processor != null) {
        processor.dispose();
      }

      log.debug("Initializing speed processor with speed {}, keepPitch = {}", curSpeed, curKeepPitch);

      processor = createProcessor(curSpeed, curKeepPitch);
    }

    lastSpeed = curSpeed;
    lastKeepPitch = curKeepPitch;

    MediaBuffer frame = processor.process(in);

    if (frame == null) {
      return null;
    }

    // frames of an AudioSinkFilter keep their own timestamps
    if (processor instanceof AudioSinkFilter) {
      // Only the stream info is replaced here. buildTakingOwnership is used and frame is not
      // released in this branch, unlike the path below.
      MediaBufferBuilder builder = MediaBufferBuilder.from(frame, TimestampPolicy.PROPAGATE);
      builder.setPts(frame.getPts());
      builder.setDuration(frame.getDuration());

      builder.setAttribute(StreamInfo.class, outputStream);

      AudioFrameInfo fb = frame.findAttribute(AudioFrameInfo.class);

      if (fb != null) {
        builder.setAttribute(AudioFrameInfo.class, fb);
      }

      return builder.buildTakingOwnership();
    }

    // The inner frame is released in finally even if building the new buffer fails.
    try {
      AudioStreamInfo inputStream = (AudioStreamInfo) frame.getAttribute(StreamInfo.class);

      // scale the timestamp by the speed and convert it to the output time base
      AvMetadata metadata = frame.getPts().scale(1.0 / curSpeed).rescale(outputStream.getTimeBase());

      log.trace("Pts in {} -> out {}", in == null ? null : in.getPts(), metadata);
      MediaBufferBuilder builder = MediaBufferBuilder.from(frame, TimestampPolicy.PROPAGATE);

      // For example, a pts of 2 s at speed 2 becomes 1 s in the output time base.
      builder.setPts(metadata);
      builder.setDuration(frame.getDuration());
      builder.setAttribute(StreamInfo.class, outputStream);

      AudioFrameInfo fb = frame.findAttribute(AudioFrameInfo.class);

      if (fb != null) {
        builder.setAttribute(AudioFrameInfo.class, fb);
      }

      out = builder.build();
    } finally {
      frame.release();
    }

    return out;
  }

  /**
   * Keep-pitch with a speed in [0.5, 2.0] gives a PitchPreservingFilter. Otherwise a Resampler
   * targets the input rate divided by the speed with the same sample format, for example 44100 at
   * speed 2 gives 22050. The filter is configured with the stored input stream, so configure must
   * have run first.
   */
  private AbstractFilter createProcessor(float speed, boolean keepPitch) {
    AbstractFilter processor = null;

    if (keepPitch && speed >= MIN_PITCH_SPEED && speed <= MAX_PITCH_SPEED) {
      processor = PitchPreservingFilter.create(speed);
    } else {
      if (keepPitch) {
        log.warn("speed {} out of range for keepPitch, falling back to resampling", speed);
      }

      Resampler resampler = new Resampler();

      int sampleRate = DoubleMath.roundToInt(inputStream.getSampleRate() / speed, RoundingMode.HALF_UP);

      log.debug("speed set to {}, target sample rate set to {}", speed, sampleRate);

      resampler.getSampleFormat().set(inputStream.getSampleFormat());
      resampler.getSampleRate().set(sampleRate);
      processor = resampler;
    }

    processor.configure(inputStream);

    return processor;
  }

  @Override
  public void flush() {
    if (processor != null) {
      processor.flush();
    }
  }

  @Override
  public void dispose() {
    if (processor != null) {
      processor.dispose();
    }
  }

  /**
   * True only for a non-null inner filter other than Resampler, which is when process forwards
   * null inputs to it.
   */
  private boolean isKeepingPitch() {
    if (processor != null && !(processor instanceof Resampler)) {
      return true;
    }

    return false;
  }
}
