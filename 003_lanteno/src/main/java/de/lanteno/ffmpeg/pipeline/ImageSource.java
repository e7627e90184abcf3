/*
 * Reads a single image file as a one-frame video source. The constructor probes the content once
 * through FFmpeg's image2pipe demuxer, choosing the decoder from the MIME type. It turns the first
 * video stream found into a ContainerInfo with one picture track, and closes the probing context
 * and channel before returning. prepare() registers that track as the main video track. On its
 * first call produce() reads the whole file into one key-frame buffer stamped at time zero, and
 * every later call returns end-of-stream.
 */
package de.lanteno.ffmpeg.pipeline;

import com.google.common.base.Preconditions;

import de.lanteno.ffmpeg.FfmpegCodec;
import de.lanteno.ffmpeg.FfmpegFormats;
import de.lanteno.ffmpeg.jni.avcodec.AVCodec;
import de.lanteno.ffmpeg.jni.avcodec.AVCodecParameters;
import de.lanteno.ffmpeg.jni.avformat.AVFormatContext;
import de.lanteno.ffmpeg.jni.avformat.AVFormatLib;
import de.lanteno.ffmpeg.jni.avformat.AVInputFormat;
import de.lanteno.ffmpeg.jni.avformat.AVStream;
import de.lanteno.ffmpeg.jni.avutil.AVMediaType;
import de.lanteno.ffmpeg.jni.avutil.AVPixelFormat;
import de.lanteno.ffmpeg.jni.avutil.AVUtilLib;
import de.lanteno.content.ByteUnit;
import de.lanteno.content.ChannelSource;
import de.lanteno.content.Closeables2;
import de.lanteno.content.Entry;
import de.lanteno.io.InputSource;
import de.lanteno.content.MimeType;
import de.lanteno.content.ResourceException;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.media.av.AspectRatio;
import de.lanteno.media.av.ColorRange;
import de.lanteno.media.codec.ContainerFormat;
import de.lanteno.media.av.Demuxer;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.MediaCodec;
import de.lanteno.media.av.VideoCodec;
import de.lanteno.media.av.meta.ContainerInfo;
import de.lanteno.media.av.stream.Source;
import de.lanteno.media.av.stream.Track;
import de.lanteno.media.av.stream.VideoTrack;
import de.lanteno.media.av.builder.PacketBuilder;
import de.lanteno.media.av.builder.PictureContainerBuilder;
import de.lanteno.media.av.builder.VideoStreamBuilder;
import de.lanteno.media.av.pipeline.PipelineElement;
import de.lanteno.media.av.pipeline.SourceElement;
import de.lanteno.media.av.pipeline.flow.FlowControl;
import de.lanteno.media.av.time.RationalTime;
import de.lanteno.media.av.time.TimeBase;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SeekableByteChannel;

/**
 * A video source for images.
 */
public class ImageSource extends PipelineElement implements SourceElement {

  /**
   * Opened once while probing in the constructor and again in produce(), each time through a new
   * channel.
   */
  private final ChannelSource source;
  /**
   * Probed description holding at most one video track; returned as the output config and read by
   * prepare().
   */
  private final ContainerInfo frames;
  /**
   * Becomes true once the image's only packet has been built; from then on produce() yields
   * end-of-stream.
   */
  private boolean loaded;

  //<editor-fold desc="static builder">
  private ImageSource(InputSource input) {
    this.source = (ChannelSource) input;
    Preconditions.checkNotNull(source, "please set input first");
    try { Preconditions.checkArgument(source.getSize() >= 0, "cannot extract metadata from empty content " + source.getDescription()); } catch (IOException e) { throw new ResourceException(e); }

    // Allocated before the try so the finally block closes it whether probing succeeds or throws.
    AVFormatContext formatContext = AVFormatContext.alloc_context();
    ReadableByteChannel channel = null;

    try {
      // Forces the image2pipe demuxer instead of letting FFmpeg guess the format from the content.
      Pointer<AVInputFormat> inputFormat = AVFormatLib.av_find_input_format("image2pipe");

      // The decoder comes from the MIME type and is set on the context before the input is opened;
      // an unsupported type fails here with IllegalArgumentException.
      FfmpegCodec ffmpegCodec = codecFor(source);
      if (ffmpegCodec == null) throw new IllegalArgumentException("No avcodec found for " + source);
      AVCodec videoCodec = AVCodec.find_decoder_by_name(ffmpegCodec.getName());
      if (videoCodec == null) throw new IllegalArgumentException("No decoder found for " + source);
      formatContext.video_codec(videoCodec.ptr);

      try {
        channel = source.openChannel();
        // The second argument is the I/O buffer size, 4 KiB, which is 4096 bytes.
        formatContext.open_input(channel, (int) ByteUnit.KIBIBYTES.toBytes(4.0), inputFormat.get(), null);
        // Must run while the context is still open, because stream information is read from it.
        this.frames = buildSource(formatContext, source);
      } catch (IOException e) {
        throw new RuntimeException("Error opening container " + source + ":" + e.getMessage(), e);
      }
    } finally {
      // The context is used only for probing; produce() opens the source again by itself.
      AVFormatContext.safe_close_input(formatContext);
      Closeables2.closeQuietly(channel);
    }
  }

  public static ImageSource open(InputSource input) {
    return new ImageSource(input);
  }
  //</editor-fold>

  @Override
  public ContainerInfo getOutputConfig() {
    return frames;
  }

  /**
   * Maps the source's MIME type to a decoder; for example MimeType.png gives FfmpegCodec.PNG. Any
   * type not listed gives null, which the constructor turns into IllegalArgumentException.
   */
  private FfmpegCodec codecFor(ChannelSource source) {
    try {
      MimeType mimeType = source.getMimeType();
      if (mimeType.equals(MimeType.jpeg)) return FfmpegCodec.MJPEG;
      if (mimeType.equals(MimeType.jpeg2000)) return FfmpegCodec.JPEG2000;
      if (mimeType.equals(MimeType.png)) return FfmpegCodec.PNG;
      if (mimeType.equals(MimeType.dpx)) return FfmpegCodec.DPX;
      if (mimeType.equals(MimeType.gif)) return FfmpegCodec.GIF;
      if (mimeType.equals(MimeType.bmp)) return FfmpegCodec.BMP;
      if (mimeType.equals(MimeType.tga)) return FfmpegCodec.TARGA;
      return null;
    } catch (IOException e) {
      throw new IllegalStateException("Could not extract content type from " + source, e);
    }
  }

  @Override
  protected void prepare() {
    // produce() later treats the first entry of the view's track list as this track.
    getStreamView().setMainVideoTrack(frames.getMainVideoTrack());
  }

  @Override
  protected MediaBuffer produce() {
    // Assumes the view's first track is the video track registered in prepare().
    VideoTrack videoTrack = (VideoTrack) getStreamView().getTracks().get(0);
    if (loaded) {
      return FlowControl.createEos(videoTrack);
    } else {
      SeekableByteChannel channel = null;
      try {

        // A fresh channel for each read, closed in the finally block whether reading succeeds or
        // fails.
        channel = (SeekableByteChannel) source.openChannel();
        // The native buffer is allocated at exactly the channel size, so a 10000-byte file gets a
        // 10000-byte av_malloc block, which the ByteBuffer wraps as a view.
        Pointer<Byte> bytes = AVUtilLib.av_malloc(channel.size()).asPointer(Byte.class);
        ByteBuffer byteBuffer = bytes.asByteBuffer(channel.size());
        channel.read(byteBuffer);
        // Sets the limit to the bytes read and the position back to 0, so readers start at the
        // first byte.
        byteBuffer.flip();

        MediaBufferBuilder bufferBuilder = new MediaBufferBuilder()
          .setBuffers(byteBuffer)
          .setFlags(() -> AVUtilLib.av_free(bytes));

        bufferBuilder.setMetadata(Track.class, videoTrack);

        PacketBuilder packetBuilder = new PacketBuilder();
        // DTS and PTS are both zero in the track's time base, since the picture is the only frame.
        packetBuilder.setDts(RationalTime.zeroIn(videoTrack.getTimeBase()));
        packetBuilder.setPts(RationalTime.zeroIn(videoTrack.getTimeBase()));
        packetBuilder.setKeyFrame(true);
        bufferBuilder.setMetadata(Source.class, packetBuilder.build());

        // From here on produce() returns end-of-stream instead of reading the file again.
        loaded = true;
        MediaBuffer frameBuffer = bufferBuilder.create();

        return frameBuffer;

      } catch (IOException e) {
        throw new ResourceException(e);
      } finally {
        Closeables2.closeQuietly(channel);
      }
    }
  }

  /**
   * Checks that FFmpeg chose an image demuxer, derives the container format from the MIME type's
   * first extension, and describes the first video stream as a track. If no stream is a video
   * stream, the picture stream is set to null.
   */
  private static ContainerInfo buildSource(AVFormatContext formatContext, ChannelSource source) {
    AVInputFormat inputFormat= formatContext.iformat().get();
    Demuxer demuxer = FfmpegFormats.findByName(inputFormat.name());
    Preconditions.checkState(demuxer != null, "demuxer " + inputFormat.name() + " not known");
    Preconditions.checkState(FfmpegFormats.IMAGE2.equals(demuxer) || FfmpegFormats.IMAGE2PIPE.equals(demuxer), "not an image file. Demuxer: " + demuxer);

    // infer container format from extension
    MimeType mimeType;
    try {
      mimeType = source.getMimeType();
    } catch (IOException e) {
      throw new IllegalStateException("Could not get content type for " + source, e);
    }
    // Only the first listed extension is used; a MIME type with no extensions would make next()
    // throw NoSuchElementException.
    ContainerFormat container = ContainerFormat.findByExtension(mimeType.getExtensions().iterator().next());
    Preconditions.checkArgument(container != null, "no format found for file " + (source instanceof Entry ? ((Entry) source).getName() : "<unknown>"));

    // detect audio and video tracks and their codec and configuration
    formatContext.find_stream_info(null);

    // store track configuration in auxiliary ContainerInfo object
    PictureContainerBuilder sourceBuilder = new PictureContainerBuilder();
    VideoTrack videoTrack = null;
    PPointer<AVStream> streams = formatContext.streams();
    for (int i = 0; i < formatContext.nb_streams(); i++) {
      AVStream stream = streams.at(i).get();
      AVCodecParameters correspondingParameters = stream.codecpar().get();
      if (correspondingParameters.codec_type() == AVMediaType.AVMEDIA_TYPE_VIDEO) {


        AVCodec codec = AVCodec.find_decoder(correspondingParameters.codec_id());
        if (codec == null) throw new IllegalArgumentException("no decoder found for codec ID " + correspondingParameters.codec_id());
        FfmpegCodec ffmpegCodec = FfmpegCodec.findByName(codec.name());
        if (ffmpegCodec == null) throw new IllegalArgumentException("unknown avcodec " + codec.name());
        MediaCodec specification = ffmpegCodec.getSpecification();
        if (!(specification instanceof VideoCodec)) {
          throw new IllegalStateException("found non-video codec " + specification);
        }

        AspectRatio pixelRatio;
        // A zero numerator marks the sample aspect ratio as unknown, so square pixels (1:1) are
        // assumed.
        if (correspondingParameters.sample_aspect_ratio().num() != 0) {
          pixelRatio = AspectRatio.of(correspondingParameters.sample_aspect_ratio().num(), correspondingParameters.sample_aspect_ratio().den());
        } else {
          pixelRatio = AspectRatio.of(1, 1);
        }

        AVPixelFormat pixelFormat = AVPixelFormat.fromValue(correspondingParameters.format());
        ColorRange colorRange = correspondingParameters.color_range().toColorRange();
        // A deprecated full-range pixel format is accepted only with JPEG color range. It is then
        // replaced by its MPEG-range form, and the full range is carried by colorRange instead.
        if (pixelFormat.isDeprecatedFullRange()) {
          if (colorRange != ColorRange.JPEG) throw new IllegalArgumentException("Output stream metadata and pixel format mismatch, stream color range: " + colorRange + " pixel format: " + pixelFormat);
          pixelFormat = pixelFormat.toMPEGRange();
        }

        VideoStreamBuilder videoStreamBuilder = new VideoStreamBuilder();
        videoStreamBuilder.setWidth(correspondingParameters.width());
        videoStreamBuilder.setHeight(correspondingParameters.height());
        videoStreamBuilder.setCodec(specification);
        videoStreamBuilder.setPixelAspectRatio(pixelRatio);
        videoStreamBuilder.setPixelFormat(pixelFormat.toPixelFormat());
        videoStreamBuilder.setColorRange(colorRange);
        // A still image has no frame rate of its own, so 25 fps is fixed and its rational also
        // serves as the time base.
        FrameRate rate = FrameRate.FPS_25;
        videoStreamBuilder.setFrameRate(rate);
        videoStreamBuilder.setTimeBase(TimeBase.of(rate.getRational()));
        videoStreamBuilder.setPixelAspectRatio(AspectRatio.of(1, 1));
        // Links the track to the source and to FFmpeg's index for this stream.
        videoStreamBuilder.setSource(StreamSources.createTrack(source, stream.index()));
        videoTrack = videoStreamBuilder.build();
        // Only the first video stream is described; any others are ignored.
        break;
      }
    }

    sourceBuilder.setFormat(container);
    sourceBuilder.setPictureStream(videoTrack);

    return sourceBuilder.buildPictureContainer();
  }
}
