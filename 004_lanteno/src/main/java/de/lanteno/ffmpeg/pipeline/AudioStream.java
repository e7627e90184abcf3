/*
 * Builds a StreamInfo for one demuxed audio stream from its codec parameters. createStream returns
 * null unless both the sample rate and the channel count are non-zero. Otherwise it fills an
 * AudioStreamBuilder in this order: base fields, sample format, rate, a channel layout taken from
 * the parameter mask or else guessed from the channel count and the source's content type, codec
 * extradata, then frame details. addExtradata picks one extradata attribute kind by FourCC or
 * codec id, and buildExtradataParams bundles the WMA values.
 */
package de.lanteno.ffmpeg.pipeline;

import com.google.common.base.Preconditions;

import de.lanteno.ffmpeg.codec.extradata.ExtraDataSource;
import de.lanteno.ffmpeg.jni.avcodec.AVCodecParameters;
import de.lanteno.ffmpeg.jni.avformat.AVFormatContext;
import de.lanteno.ffmpeg.jni.avformat.AVStream;
import de.lanteno.ffmpeg.jni.avutil.AVSampleFormat;
import de.lanteno.jni.BytePointer;
import de.lanteno.media.av.AlternateChannelLayouts;
import de.lanteno.media.av.ChannelLayout;
import de.lanteno.media.av.CodecIds;
import de.lanteno.media.av.DefaultChannelLayouts;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.av.SampleFormat;
import de.lanteno.media.av.stream.StreamInfo;
import de.lanteno.media.av.stream.builder.AudioStreamBuilder;
import de.lanteno.media.av.stream.extradata.CodecExtradata;
import de.lanteno.media.av.stream.extradata.ExtradataParams;
import de.lanteno.media.av.stream.extradata.Mp4aExtradata;
import de.lanteno.source.MediaContent;
import de.lanteno.source.MediaInput;
import de.lanteno.source.MediaSource;
import de.lanteno.util.IntArrays;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Audio stream as a source.
 */
public class AudioStream extends FfmpegStream {

  AudioStream(MediaSource source, AVFormatContext inputFormat, AVStream stream) {
    super(source, inputFormat, stream);
  }

  @Override
  public StreamInfo createStream() {
    int sampleRate = codecParameters.sample_rate();
    int channels = codecParameters.channels();

    StreamInfo si = null;

    // Either value being zero yields a null StreamInfo, so callers must handle null.
    if (sampleRate != 0 && channels != 0) {
      AudioStreamBuilder builder = new AudioStreamBuilder();

      // The shared stream fields go in first, through the inherited applyBase.
      applyBase(builder);

      AVSampleFormat inFormat = AVSampleFormat.fromValue(codecParameters.format());
      SampleFormat sampleFormat = inFormat.toSampleFormat();
      builder.setSampleFormat(sampleFormat);

      builder.setSampleRate(sampleRate);

      // When fromMask yields null, the layout is guessed from the channel count instead.
      ChannelLayout channelLayout = ChannelLayout.fromMask(codecParameters.channel_layout());

      if (channelLayout == null) {
        channelLayout = guessChannelLayout(channels, source);
      }

      // Throws IllegalStateException when neither the mask nor the guess gives a layout, naming
      // the stream index and the channel count.
      Preconditions.checkState(channelLayout != null, "Could not determine channel layout for " +
        "stream #%s, num channels = %s", streamIndex, channels );

      builder.setChannelLayout(channelLayout);

      addExtradata(builder, codecParameters, codecId, fourCc);

      builder.setFrameSize(codecParameters.frame_size());
      builder.setBitsPerCodedSample(codecParameters.bits_per_coded_sample());

      si = builder.build();
    }

    return si;
  }

  /**
   * Picks the alternate table for sources flagged ALT_CHANNEL_ORDER with 4 or 6 channels, and for
   * any count above 7; every other case uses the default table. For example, 6 channels from an
   * unflagged source use the default table, while 8 channels use the alternate table whatever the
   * content type.
   */
  private static ChannelLayout guessChannelLayout(int channels, MediaSource source) {
    log.debug("Guessing channel layout");

    ChannelLayout channelLayout = null;
    MediaContent mediaContent = null;

    // mediaContent stays null if the source is not a MediaInput or the lookup throws, and then
    // only the channel-count rule decides.
    try {
      if (source instanceof MediaInput) {
        mediaContent = ((MediaInput)source).getContentType();
      }
    } catch (IOException e) {
      log.debug("Could not get content type", e);
    }

    if ((MediaContent.ALT_CHANNEL_ORDER.equals(mediaContent) && IntArrays.contains(new int[]{4, 6}, channels)) ||
          channels > 7) {
      channelLayout = AlternateChannelLayouts.forChannelCount(channels);
    } else {
      channelLayout = DefaultChannelLayouts.forChannelCount(channels);
    }
    return channelLayout;
  }

  /**
   * Attaches at most one extradata attribute, tested in order: the mp4a FourCC, the
   * CONFIG_IN_EXTRADATA codec id, the three WMA codec ids, and then any remaining non-null
   * extradata.
   */
  private static void addExtradata(AudioStreamBuilder stream,
                                   AVCodecParameters codecParameters, CodecIds codecId, FourCC fourCc) {
    if (FourCC.of("mp4a").equals(fourCc)) {
      int size = codecParameters.extradata_size();
      BytePointer pointer = codecParameters.extradata();

      if (pointer != null) {
        // Reads extradata_size bytes from the native pointer into a new Java array.
        byte[] buffer = pointer.read(new byte[size]);

        final ByteBuffer wrap = ByteBuffer.wrap(buffer);

        // Each call wraps the same backing array in a fresh ByteBuffer, so every caller gets its
        // own position and limit over shared bytes.
        Mp4aExtradata extradata = () -> ByteBuffer.wrap(wrap.array());

        stream.setAttribute(Mp4aExtradata.class, extradata);
      }
    } else if (codecId != null && codecId.equals(CodecIds.CONFIG_IN_EXTRADATA)) {
      int size = codecParameters.extradata_size();
      BytePointer pointer = codecParameters.extradata();

      if (pointer != null) {
        byte[] buffer = pointer.read(new byte[size]);
        final ByteBuffer wrap = ByteBuffer.wrap(buffer);

        CodecExtradata extradata = () -> ByteBuffer.wrap(wrap.array());

        stream.setAttribute(CodecExtradata.class, extradata);
      }
    } else if (codecId != null && (codecId.equals(CodecIds.WMA_V1) || codecId.equals(CodecIds.WMA_PRO) ||
          codecId.equals(CodecIds.WMA_V2))) {
      ExtradataParams extradata = buildExtradataParams(codecParameters);

      stream.setAttribute(ExtradataParams.class, extradata);
    } else if (codecParameters.extradata() != null) {
      log.debug("Found unknown audio extradata");

      int size = codecParameters.extradata_size();
      byte[] buffer = codecParameters.extradata().read(new byte[size]);

      ExtraDataSource extraData = () -> ByteBuffer.wrap(buffer);

      stream.setAttribute(ExtraDataSource.class, extraData);
    }
  }

  /**
   * Collects the extradata bytes with block_align and bit_rate into one AudioExtradataParams; it
   * is reached only from the WMA branch.
   */
  private static ExtradataParams buildExtradataParams(AVCodecParameters codecParameters) {
    int size = codecParameters.extradata_size();
    BytePointer pointer = codecParameters.extradata();

    byte[] buffer = pointer.read(new byte[size]);
    final ByteBuffer wrap = ByteBuffer.wrap(buffer);

    int blockAlign = codecParameters.block_align();
    long bitRate = codecParameters.bit_rate();

    ExtradataParams extradata =
      new AudioExtradataParams(size, wrap, blockAlign, bitRate);
    return extradata;
  }
}
