/*
 * Reads a single still image through ffmpeg's image2pipe demuxer. The private constructor, reached
 * through open, maps the content type to a decoder. It opens the input once only to extract stream
 * metadata into a StreamPair, then closes it again. linkSelectors publishes the first stream of
 * that pair. produce reads the whole content into av_malloc'd memory and emits it as one buffer
 * stamped with the stream start time; every later call returns end of stream.
 */
package de.lanteno.ffmpeg.pipeline;

import com.google.common.base.Preconditions;

import de.lanteno.ffmpeg.FfmpegCodec;
import de.lanteno.ffmpeg.jni.avcodec.AVCodec;
import de.lanteno.ffmpeg.jni.avformat.AVFormatContext;
import de.lanteno.ffmpeg.jni.avformat.AVFormatLib;
import de.lanteno.ffmpeg.jni.avformat.AVInputFormat;
import de.lanteno.ffmpeg.jni.avutil.AVUtilLib;
import de.lanteno.content.ByteSource;
import de.lanteno.content.ByteUnit;
import de.lanteno.content.ContentType2;
import de.lanteno.content.IoSource;
import de.lanteno.content.ResourceException;
import de.lanteno.content.StreamCopier;
import de.lanteno.jni.Pointer;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.pipeline.AVElement;
import de.lanteno.media.av.pipeline.FilterDescriptor;
import de.lanteno.media.av.pipeline.flowcontrol.FlowControl;
import de.lanteno.media.av.streams.Sample;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.streams.StreamPair;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.av.container.impl.PacketBuilder;
import de.lanteno.media.av.time.TimeValue;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SeekableByteChannel;

public class FFmpegSource extends AVElement
                          implements FilterDescriptor {

  private final IoSource input;
  private boolean buffered;
  private StreamPair demuxer;

  private FFmpegSource(ByteSource aInput) {
    input = (IoSource) aInput;
    // The cast runs before this check, so a null input reaches the check and fails here with this
    // message.
    Preconditions.checkNotNull(input, "please set input first");
    // Rejects a negative length.
    Preconditions.checkArgument(input.getSize() >= 0,
                                 "cannot extract metadata from empty content " + input.toUri());

    AVFormatContext containerCtx = AVFormatContext.alloc_context();
    ReadableByteChannel inputStream = null;
    try {
      Pointer image2pipe = AVFormatLib.av_find_input_format("image2pipe");

      // Content types without a mapping in findCodec are rejected before any input is opened.
      FfmpegCodec cImageFormat = findCodec(input);
      if (cImageFormat == null) throw new IllegalArgumentException("No avcodec found for " + input);
      containerCtx.video_codec(AVCodec.find_decoder_by_name(cImageFormat.getName()).ptr);
      inputStream = input.openChannel();
      // The input is opened with a 4096-byte (4 KiB) I/O buffer, and the image2pipe format is
      // forced instead of probed.
      containerCtx.open_input(inputStream, (int) ByteUnit.KIBIBYTES.toBytes(4.0), (AVInputFormat) image2pipe.get(), null);

      demuxer = (new MediaMetadataReader()).extractImageMetadata(containerCtx, input);
    } finally {
      // The context and channel are closed even when probing fails. produce opens a fresh channel
      // later.
      AVFormatContext.safe_close_input(containerCtx);
      StreamCopier.closeQuietly(inputStream);
    }
  }

  public static FFmpegSource open(ByteSource aInput) {
    return new FFmpegSource(aInput);
  }

  @Override
  public StreamPair getDescriptor() {
    return demuxer;
  }

  /**
   * Maps seven image content types to ffmpeg codecs and returns null for any other type. A failure
   * to read the content type becomes an IllegalStateException.
   */
  private FfmpegCodec findCodec(IoSource path) {
    try {
      ContentType2 contentType = path.getContentType();
      if (contentType.equals(ContentType2.JPEG)) {
        return FfmpegCodec.MJPEG;
      } else if (contentType.equals(ContentType2.PNG)) {
        return FfmpegCodec.PNG;
      } else if (contentType.equals(ContentType2.BMP)) {
        return FfmpegCodec.BMP;
      } else if (contentType.equals(ContentType2.TIFF)) {
        return FfmpegCodec.TIFF;
      } else if (contentType.equals(ContentType2.GIF)) {
        return FfmpegCodec.GIF;
      } else if (contentType.equals(ContentType2.WEBP)) {
        return FfmpegCodec.WEBP;
      } else if (contentType.equals(ContentType2.JPEG2000)) {
        return FfmpegCodec.JPEG2000;
      } else {
        return null;
      }
    } catch (IOException e) {
      throw new IllegalStateException("Could not extract content type from " + path, e);
    }

  }

  @Override
  protected void linkSelectors() {
    getStreamView().addStream(demuxer.getFirst());
  }

  @Override
  protected MediaBuffer produce() {
    // The only stream is the one linkSelectors added from the descriptor.
    VideoStream stream = (VideoStream) getStreams().get(0);
    // After the single image buffer has been produced, only end of stream follows.
    if (buffered) {
      return FlowControl.eos(stream);
    }
    SeekableByteChannel channel = null;
    try {
      channel = (SeekableByteChannel) input.openChannel();
      // cache it completely
      Pointer<Byte> data = AVUtilLib.av_malloc(channel.size()).asPointer(Byte.class);
      ByteBuffer buf = data.asByteBuffer(channel.size());
      channel.read(buf);
      // Flips the buffer, so consumers read from position 0 up to the bytes actually read.
      buf.flip();
      MediaBufferBuilder builder = new MediaBufferBuilder()
                                                          .setBuffers(buf)
                                                          .setFlags(() -> AVUtilLib.av_free(data));
      builder.setMetadata(Stream2.class, stream);
      // setup packet
      PacketBuilder packetBuilder = new PacketBuilder();
      // Both the presentation and decode times are the stream start time.
      packetBuilder.setPts(stream.getStartTime());
      packetBuilder.setDts(stream.getStartTime());
      builder.setMetadata(Sample.class, packetBuilder.build());
      // The flag is set only after the read succeeded, so a failed read leaves later calls trying
      // again.
      buffered = true;
      return builder.create();
    } catch(IOException ioe) {
      throw new ResourceException(ioe);
    } finally {
      StreamCopier.closeQuietly(channel);
    }
  }

}
