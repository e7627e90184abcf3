/*
 * Reports the level of every sample of audio frames pulled from upstream through a configured
 * callback, then returns each frame unchanged. Frames whose stream fails the stream filter skip
 * measurement; matching frames must be audio in signed 16-bit or float format, or an exception is
 * thrown.
 */
package de.lanteno.ffmpeg.pipeline;

import com.google.common.base.Predicate;

import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.Attributes2;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.SampleFormat;
import de.lanteno.media.av.pipeline.PipelineElement;
import de.lanteno.media.av.stream.Picture;
import de.lanteno.media.av.stream.Track;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class AudioLevelMeter extends PipelineElement
{
  /**
   * Called once per sample with the frame, the sample's position in plane 0, its normalized
   * amplitude and its level in dBFS.
   */
  public interface LevelCallback
  {
    void onSample(MediaBuffer frame, int sampleIndex, double amplitude, double dbfs);
  }

  private final Attribute2<LevelCallback> callback;

  public AudioLevelMeter()
  {
    callback = Attributes2.create("callback", null, false, LevelCallback.class, this);
  }

  @Override
  protected MediaBuffer produce()
  {
    final MediaBuffer frame = findUpstream().pullFrame();
    final Track stream =  frame.getMetadata(Track.class);

    // The predicate is applied as a raw type to the Track taken from the frame's metadata.
    if (!((Predicate) getStreamFilter().getValue()).apply(stream)) {
      return frame;
    }

    if (frame.getMediaType() != MediaType.AUDIO) {
      throw new IllegalStateException("Unsupported type " + frame.getMediaType());
    }

    SampleFormat sampleFormat = ((Picture)frame.getMetadata(Track.class)).getSampleFormat();

    switch (sampleFormat) {
      case SIGNED_16_BIT:
        measureSigned16(frame);
        break;
      case FLOAT:
        measureFloat(frame);
        break;
      default:
        throw new IllegalStateException("Unsupported sample format " + sampleFormat);
    }

    return frame;
  }

  private void measureSigned16(MediaBuffer frame)
  {
    ByteBuffer buffer = frame.getBuffer(0);

    ShortBuffer s16buffer = buffer.asShortBuffer();
    // Counts every sample in plane 0, so with interleaved channels the index runs across channels:
    // 1024 stereo sample frames give indexes 0 to 2047.
    int samples = s16buffer.limit();

    for (int i = 0; i < samples; i++) {
      short sample = s16buffer.get(i);
      // Dividing by 32767 maps -32768 slightly below -1.
      double amplitude = sample / 32767.0d;
      // A zero sample gives log10(0), which is negative infinity.
      double dbfs = 20d * Math.log10(Math.abs(amplitude));
      callback.getValue().onSample(frame, i, amplitude, dbfs);
    }

    // The absolute get calls do not move the position; it is still set back to 0 for downstream
    // readers.
    buffer.position(0);
  }

  private void measureFloat(MediaBuffer frame)
  {
    ByteBuffer buffer = frame.getBuffer(0);

    FloatBuffer floatBuffer = buffer.asFloatBuffer();
    int samples = floatBuffer.limit();

    for (int i = 0; i < samples; i++) {
      float sample = floatBuffer.get(i);
      // float samples are already normalized to full scale
      double amplitude = sample;
      double dbfs = 20d * Math.log10(Math.abs(amplitude));
      // Float samples are not clamped, so values beyond plus or minus 1 report a positive dBFS.
      callback.getValue().onSample(frame, i, sample, dbfs);
    }

    buffer.position(0);
  }

  /**
   * The callback is read for every sample, so it must be set before any audio frame passes the
   * filter.
   */
  public Attribute2<LevelCallback> getOutputConfig()
  {
    return callback;
  }
}
