/*
 * Exposes an image file as a media source with one picture stream and, for camera raw files with a
 * usable JPEG thumbnail, a second preview stream. The constructor does all the probing up front:
 * it opens the file through ImageInput and maps its format, metadata, size, orientation and
 * channel count into a stream descriptor. For raw input it also asks LibRaw for the embedded
 * thumbnail and TurboJPEG for its header. linkSelectors picks the streams that pass the filter,
 * and produce emits one decoded frame per selected stream and then end of stream. releaseNative
 * frees the native handles kept in fields.
 */
package de.lanteno.imageio;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;

import de.lanteno.content.ByteSource;
import de.lanteno.content.IoSource;
import de.lanteno.file.FileUtils;
import de.lanteno.imageio.libraw.LibRaw;
import de.lanteno.imageio.libraw.LibRawException;
import de.lanteno.imageio.libraw.ThumbnailFormat;
import de.lanteno.imageio.oiio.ImageInput;
import de.lanteno.imageio.oiio.ImageInputException;
import de.lanteno.imageio.oiio.ImageSpec;
import de.lanteno.imageio.turbojpeg.TurboJpegException;
import de.lanteno.imageio.turbojpeg.TurboJPEG;
import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.AttributeFactory;
import de.lanteno.jni.STDLib;
import de.lanteno.memory.Allocator;
import de.lanteno.media.av.AspectRatio;
import de.lanteno.media.codec.ContainerFormat;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.ColorRange2;
import de.lanteno.media.av.ScanType;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.container.impl.PictureContainerBuilder;
import de.lanteno.media.av.container.impl.VideoFrameBuilder;
import de.lanteno.media.av.container.impl.VideoStreamBuilder;
import de.lanteno.media.av.streams.FrameParameters;
import de.lanteno.media.av.streams.FrameType;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.streams.StreamPair;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.av.metadata2.ExifData;
import de.lanteno.media.av.metadata2.TiffData;
import de.lanteno.media.av.pipeline.AVElement;
import de.lanteno.media.av.pipeline.FilterDescriptor;
import de.lanteno.media.av.pipeline.StreamGraph;
import de.lanteno.media.av.pipeline.flowcontrol.FlowControl;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.TimeValue;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RawImageSource extends AVElement implements FilterDescriptor {

  private static Logger LOG = LoggerFactory.getLogger(RawImageSource.class);

  /**
   * Must be an IoSource: the constructor rejects any other kind, and decodeThumbnail casts it
   * again to build the thumbnail URI.
   */
  private ByteSource source;

  /**
   * Stays open for the element's whole life, because the constructor reads the spec from it and
   * createRawFrame reads pixels from it later; it is closed only in releaseNative.
   */
  private ImageInput imageInput;

  /**
   * Set only for raw input, by decodeThumbnail; createThumbnailFrame reads the unpacked thumbnail
   * bytes from it again at produce time.
   */
  private LibRaw rawProcessor;
  /**
   * Created as soon as a JPEG thumbnail is found, even if its header is then rejected, so
   * releaseNative destroys it in either case.
   */
  private TurboJPEG.tjhandle previewHandle;

  /**
   * First is the full picture stream; second is the preview stream, or null when there is none.
   */
  private StreamPair media;

  /**
   * Each flag makes its stream yield a single frame: the first call decodes, and every later call
   * returns end of stream.
   */
  private boolean rawDecoded;

  private boolean thumbnailDecoded;

  /**
   * Element attribute holding the allocator for frame buffers; it defaults to the STDLib
   * ByteBuffer allocator instance.
   */
  private final Attribute2<Allocator> allocator;

  /**
   * Any failure, including a non-IoSource argument or an unsupported format or channel count,
   * frees the native handles already opened and is rethrown as a RuntimeException naming the
   * source.
   */
  private RawImageSource(ByteSource source) {
    this.source = source;
    this.allocator = AttributeFactory.create("allocator", STDLib.ByteBufferAllocator.getInstance(), false, Allocator.class, this);
    try {
      Preconditions.checkArgument(source instanceof IoSource);
      File file = FileUtils.fromContent((IoSource) source);

      PictureContainerBuilder container = new PictureContainerBuilder();

      ImageSpec spec = ImageSpec.create();
      try {
        // Decode hints for raw input: automatic brightness, 8 bits per sample output and Rec709
        // gamma. They are only needed until open returns.
        spec.setIntAttribute("raw:auto_bright", 1);
        spec.setIntAttribute("raw:output_bps", 8);
        spec.setStringAttribute("raw:gamma", "Rec709");
        imageInput = ImageInput.open(file.getAbsolutePath(), spec);
      } finally {
        // Disposed whether or not open succeeded; a zero peer means there is no native spec to
        // free.
        if (spec.peer != 0L) {
          spec.dispose();
        }
      }
      String format = imageInput.getFormatName();
      container.setFormat(detectFormat(format, file.getName()));

      ImageSpec imageSpec = imageInput.getSpec();

      container.addExtensionType(TiffData.class, buildMetadata(imageSpec));
      container.addExtensionType(ExifData.class, buildExif(imageSpec));

      VideoStreamBuilder video = new VideoStreamBuilder();
      configureEncodeJob(video);

      video.setWidth(imageSpec.getWidth());
      video.setHeight(imageSpec.getHeight());

      // Only four orientation values are mapped, for example 6 becomes 90 degrees. Any other
      // value, including 0 when the attribute is missing, leaves the rotation unset on the
      // builder.
      switch (imageSpec.getIntAttribute("Orientation", 0)) {
        case 1:
          video.setRotationAngle(0.0F);
          break;
        case 3:
          video.setRotationAngle(180.0F);
          break;
        case 6:
          video.setRotationAngle(90.0F);
          break;
        case 8:
          video.setRotationAngle(-90.0F);
          break;
      }

      // Only 1, 3 or 4 channels map to a pixel format; a 2-channel image, for example, throws here
      // and ends in the catch below.
      int channels = imageSpec.getChannelCount();
      PixelFormat pixelFormat;
      if (channels == 1) {
        pixelFormat = PixelFormat.GRAY8;
      } else if (channels == 3) {
        pixelFormat = PixelFormat.RGB24;
      } else if (channels == 4) {
        pixelFormat = PixelFormat.RGBA;
      } else {
        throw new IllegalStateException("Unsupported number of channels: " + channels);
      }
      video.setPixelFormat(pixelFormat);

      video.setUri(((IoSource)source).getUri());

      VideoStream stream = video.buildVideoStream();

      container.setPictureStream(stream);


      // Only the raw reader gets a preview stream, and decodeThumbnail may still return null when
      // there is no suitable JPEG thumbnail.
      if ("raw".equals(format)) {
        container.setPreviewPictureStream(decodeThumbnail(stream, source));
      }

      media = container.build();
    } catch (Exception e) {
      releaseNative();
      throw new RuntimeException("Failed to initialize input: " + source, e);
    }
  }

  /**
   * Null-checks each handle, so it works after a partial constructor run. Close and destroy
   * failures are logged, not thrown, so later resources are still freed. The image input is
   * destroyed even when closing it failed.
   */
  private void releaseNative() {
    if (previewHandle != null) {
      try {
        TurboJPEG.destroy(previewHandle);
      } catch (TurboJpegException ex) {
        LOG.error("Failed to destroy previewHandle", ex);
      }
    }
    if (imageInput != null) {
      try {
        imageInput.close();
      } catch (ImageInputException e) {
        LOG.error("Failed to close image input", e);
      }
      ImageInput.destroy(imageInput);
    }
    if (rawProcessor != null) {
      rawProcessor.dispose();
    }
  }

  /**
   * Construction probes the file eagerly, so any failure reaches the caller here as a
   * RuntimeException.
   */
  public static RawImageSource create(ByteSource source) {
    return new RawImageSource(source);
  }

  /**
   * Returns the allocator attribute that both frame methods use to allocate and release pixel
   * buffers.
   */
  public Attribute2<Allocator> previousElement() {
    return allocator;
  }

  @Override
  public StreamPair getDescriptor() {
    return media;
  }

  /**
   * Builds the preview descriptor from the JPEG header alone, without decoding pixels. It returns
   * null when LibRaw yields no processor, there is no thumbnail, the thumbnail is not JPEG, or the
   * JPEG is not RGB or YCbCr with 4:4:4, 4:2:2 or 4:2:0 subsampling. The stream takes the main
   * stream's rotation, and its URI is the source URI with ,track=thumbnail appended.
   */
  private VideoStream decodeThumbnail(VideoStream stream, ByteSource source)
      throws LibRawException, IOException {
    rawProcessor = LibRaw.open((IoSource) source);
    if (rawProcessor != null) {
      rawProcessor.unpackThumbnail();
      LibRaw.libraw_thumbnail_t imageThumb = rawProcessor.getImageData().getThumbnail();
      if (imageThumb != null && imageThumb.getFormat() == ThumbnailFormat.THUMBNAIL_JPEG) {
        previewHandle = TurboJPEG.initDecompressor();
        TurboJPEG.HeaderInfo info = TurboJPEG.readHeader(previewHandle, imageThumb.getData());
        if ((info.colorSpace == TurboJPEG.ColorSpace.TJCS_RGB || info.colorSpace == TurboJPEG.ColorSpace.TJCS_YCbCr)
            &&
            (info.subsampling == TurboJPEG.ChromaSubsampling.TJSAMP_444 || info.subsampling == TurboJPEG.ChromaSubsampling.TJSAMP_422
                || info.subsampling == TurboJPEG.ChromaSubsampling.TJSAMP_420)) {

          VideoStreamBuilder thumbnail = new VideoStreamBuilder();
          configureEncodeJob(thumbnail);
          thumbnail.setWidth(info.width);
          thumbnail.setHeight(info.height);
          // Always RGB24, because createThumbnailFrame decompresses to TJPF_RGB whatever the
          // JPEG's own color space is.
          thumbnail.setPixelFormat(PixelFormat.RGB24);
          thumbnail.setRotationAngle(stream.getRotationAngle());
          thumbnail.setUri(URI.create(((IoSource) this.source).getUri() + ",track=thumbnail"));
          return thumbnail.buildVideoStream();
        }
      }
    }
    return null;
  }

  @Override
  protected void linkSelectors() {
    // A stream is added only if the element's filter predicate accepts it, and the preview stream
    // is skipped when it is absent. The resulting out streams become the scratch's stream list,
    // which produce walks through.
    StreamGraph view = getStreamView();
    if (((Predicate) getFilters().getValue()).apply(media.getFirst())) {
      view.addStream(media.getFirst());
    }
    Stream2 second = media.getSecond();
    if (second != null && ((Predicate) getFilters().getValue()).apply(second)) {
      view.addStream(second);
    }
    getScratch().setStreams(view.getOutStreams());
  }

  @Override
  protected MediaBuffer produce() {
    // Dispatches on which descriptor stream the scratch hands out next; any other stream yields
    // null.
    Stream2 selected = getScratch().nextStream();
    if (selected.equals(media.getFirst())) {
      return createRawFrame();
    } else if (selected.equals(media.getSecond())) {
      return createThumbnailFrame();
    }
    return null;
  }

  /**
   * Decodes the whole picture into one buffer on the first call and returns end of stream on every
   * later call. The flag is set before decoding, so a failed read is not retried: the next call
   * reports end of stream.
   */
  private MediaBuffer createRawFrame() {
    VideoStream videoStream = media.getFirst();

    if (rawDecoded) {
      return FlowControl.eos(videoStream);
    }
    rawDecoded = true;

    VideoFrameBuilder frameParameters = new VideoFrameBuilder();
    configureRawJob(frameParameters, videoStream);

    int numChannels = videoStream.getPixelFormat().getComponentCount();
    // row stride rounded up to a multiple of 32 bytes
    int pitch = rowPitch(videoStream.getWidth(), numChannels);
    frameParameters.setStrides(new int[]{pitch});

    // For example, a 1000 x 2000 RGB24 picture has a pitch of 3008 and needs 3008 * 2000 =
    // 6,016,000 bytes.
    long bufferSize = frameSize(pitch, videoStream.getHeight());

    Allocator allocator = previousElement().getValue();

    ByteBuffer buffer = allocator.allocate(bufferSize);
    try {
      // Rows are written pitch bytes apart. On failure the buffer is released before rethrowing,
      // so it does not stay allocated.
      imageInput.readImage(buffer, numChannels, pitch);
    } catch (Exception e) {
      allocator.release(buffer);
      throw new RuntimeException(e);
    }

    MediaBufferBuilder mediaBufferBuilder = new MediaBufferBuilder()
        .setBuffers(buffer);
    // Hands setFlags a callback that releases the buffer back to the same allocator it came from.
    mediaBufferBuilder.setFlags(() -> allocator.release(buffer));
    // A single frame at time zero that lasts one tick of the stream's time base.
    mediaBufferBuilder.setPts(TimeValue.ZERO.convertTo(videoStream.getTimeBase()));
    mediaBufferBuilder.setDuration(TimeValue.of(1L, videoStream.getTimeBase()));
    mediaBufferBuilder.setMetadata(FrameParameters.class, frameParameters.build());
    mediaBufferBuilder.setMetadata(Stream2.class, videoStream);
    return mediaBufferBuilder.create();
  }

  /**
   * Follows the same one-shot pattern as createRawFrame, but decompresses the thumbnail JPEG held
   * by rawProcessor into RGB rows using previewHandle.
   */
  private MediaBuffer createThumbnailFrame() {
    VideoStream videoStream = media.getSecond();

    if (thumbnailDecoded) {
      return FlowControl.eos(videoStream);
    }
    thumbnailDecoded = true;

    VideoFrameBuilder frameParameters = new VideoFrameBuilder();
    configureRawJob(frameParameters, videoStream);

    LibRaw.libraw_thumbnail_t rawThumbnail = rawProcessor.getImageData().getThumbnail();

    // Pitch and buffer size come from the thumbnail width and height reported by LibRaw. The frame
    // parameters above take their size from the stream descriptor, which was built from the JPEG
    // header.
    int width = rawThumbnail.getWidth();
    int height = rawThumbnail.getHeight();

    // row stride rounded up to a multiple of 32 bytes
    int pitch = rowPitch(width, PixelFormat.RGB24.getComponentCount());
    frameParameters.setStrides(new int[]{pitch});

    long bufferSize = frameSize(pitch, height);

    Allocator allocator = previousElement().getValue();

    ByteBuffer buffer = allocator.allocate(bufferSize);
    try {
      // On failure the buffer is released before rethrowing, as in createRawFrame.
      TurboJPEG.decompress(previewHandle, rawThumbnail.getData(), buffer, width, pitch, height, TurboJPEG.PixelFormat.TJPF_RGB, 0);
    } catch (Exception e) {
      allocator.release(buffer);
      throw new RuntimeException(e);
    }

    MediaBufferBuilder mediaBufferBuilder = new MediaBufferBuilder()
        .setBuffers(buffer);
    mediaBufferBuilder.setFlags(() -> allocator.release(buffer));
    mediaBufferBuilder.setPts(TimeValue.ZERO.convertTo(videoStream.getTimeBase()));
    mediaBufferBuilder.setDuration(TimeValue.of(1L, videoStream.getTimeBase()));
    mediaBufferBuilder.setMetadata(FrameParameters.class, frameParameters.build());
    mediaBufferBuilder.setMetadata(Stream2.class, videoStream);
    return mediaBufferBuilder.create();
  }

  @Override
  public void dispose() {
    super.dispose();
    releaseNative();
  }

  /**
   * Maps the reader's format name to a container format. For raw input the file name decides the
   * concrete format; when that gives null, the switch breaks out and, like any unknown name, ends
   * in IllegalArgumentException.
   */
  private static ContainerFormat detectFormat(String formatName, String file) {
    switch (formatName) {
      case "raw":
        ContainerFormat selected = ContainerFormat.fromFileName(file);
        if (selected == null) {
          break;
        }
        return selected;
      case "jpeg":
        return ContainerFormat.JPEG;
      case "tiff":
        return ContainerFormat.TIFF;
      case "targa":
        return ContainerFormat.TARGA;
      case "dpx":
        return ContainerFormat.DPX;
      case "png":
        return ContainerFormat.PNG;
      case "gif":
        return ContainerFormat.GIF;
      case "jpeg2000":
        return ContainerFormat.JPEG2000;
      case "webp":
        return ContainerFormat.WEBP;
      case "heif":
        return ContainerFormat.HEIF;
      case "bmp":
        return ContainerFormat.BMP;
      case "psd":
        return ContainerFormat.PSD;
    }
    throw new IllegalArgumentException("No format found for " + formatName + " and " + file);
  }


  /**
   * Make and Model are set only when present and non-empty; orientation is always set, as 0 when
   * the attribute is missing.
   */
  private static TiffData buildMetadata(ImageSpec imageSpec) {
    TiffData.Builder tiffBuilder = new TiffData.Builder();

    String device = imageSpec.getStringAttribute("Make", "");
    if (!Strings.isNullOrEmpty(device)) {
      tiffBuilder.setMake(device);
    }

    String model = imageSpec.getStringAttribute("Model", "");
    if (!Strings.isNullOrEmpty(model)) {
      tiffBuilder.setModel(model);
    }

    tiffBuilder.setOrientation(Long.valueOf(imageSpec.getIntAttribute("Orientation", 0)));

    return tiffBuilder.build();
  }

  /**
   * Capture time is set only when present. Exposure time, f-number and focal length are always set
   * and become 0.0 when missing. ISO is set, as a one-element array, only when it is non-zero.
   */
  private static ExifData buildExif(ImageSpec imageSpec) {
    ExifData.Builder exifBuilder = new ExifData.Builder();

    String captureTimeStamp = imageSpec.getStringAttribute("Exif:DateTimeOriginal", "");
    if (!Strings.isNullOrEmpty(captureTimeStamp)) {
      exifBuilder.setDateTimeOriginal(captureTimeStamp);
    }

    exifBuilder.setExposureTime(Double.valueOf(imageSpec.getFloatAttribute("ExposureTime", 0.0F)));
    exifBuilder.setFNumber(Double.valueOf(imageSpec.getFloatAttribute("FNumber", 0.0F)));
    exifBuilder.setFocalLength((double) imageSpec.getFloatAttribute("FocalLength", 0.0F));

    int iso = imageSpec.getIntAttribute("Exif:ISOSpeedRatings", 0);
    if (iso != 0) {
      exifBuilder.setPhotographicSensitivity(new int[]{iso});
    }

    return exifBuilder.build();
  }

  /**
   * Rounds width * components up to the next multiple of 32 by adding 31 and clearing the low five
   * bits, computed in long so it cannot overflow int. For example, 1000 * 3 = 3000 gives 3031 &
   * ~31 = 3008, and 3008 stays 3008. Negative inputs throw, and so do results above
   * Integer.MAX_VALUE.
   */
  private static int rowPitch(int width, int components) {
    if (width < 0 || components < 0) {
      throw new IllegalStateException("Invalid image width: " + width);
    }
    long pitch = ((long) width * components + 31L) & ~31L;
    if (pitch > Integer.MAX_VALUE) {
      throw new IllegalStateException("Image width too large: " + width);
    }
    return (int) pitch;
  }

  /**
   * Multiplies in long and rejects totals above Integer.MAX_VALUE, so the long it returns always
   * fits an int.
   */
  private static long frameSize(int pitch, int height) {
    if (height < 0) {
      throw new IllegalStateException("Invalid image height: " + height);
    }
    long size = (long) pitch * height;
    if (size > Integer.MAX_VALUE) {
      throw new IllegalStateException("Image too large: " + pitch + "x" + height);
    }
    return size;
  }

  /**
   * Per-frame parameters: one key I-frame at time zero lasting one tick, with square samples.
   * Size, pixel format and color range are copied from the stream.
   */
  private static void configureRawJob(VideoFrameBuilder videoFrameBuilder, VideoStream videoStream) {
    videoFrameBuilder.setType(FrameType.I);
    videoFrameBuilder.setWidth(videoStream.getWidth());
    videoFrameBuilder.setHeight(videoStream.getHeight());
    videoFrameBuilder.setPts(TimeValue.zeroIn(videoStream.getTimeBase()));
    videoFrameBuilder.setKeyFrame(true);
    videoFrameBuilder.setSampleAspectRatio(AspectRatio.of(1, 1));
    videoFrameBuilder.setDuration(TimeValue.of(1L, videoStream.getTimeBase()));
    videoFrameBuilder.setPixelFormat(videoStream.getPixelFormat());
    videoFrameBuilder.setColorRange(videoStream.getColorRange());
  }

  /**
   * Stream defaults shared by the main and preview streams: start at zero, time base 1/25, square
   * pixels, JPEG color range, a fixed default frame rate, progressive scan and the raw video
   * codec. Callers then set size, pixel format, rotation and URI.
   */
  private static void configureEncodeJob(VideoStreamBuilder job) {
    job.setStartTime(TimeValue.ZERO);
    job.setTimeBase(TimeBase.of(1L, 25L));
    job.setPixelAspectRatio(AspectRatio.of(1, 1));
    job.setColorRange(ColorRange2.JPEG);
    job.setFrameRate(FrameRate.DEFAULT);
    job.setFixedFrameRate(true);
    job.setFieldOrder(ScanType.PROGRESSIVE);
    job.setBitRate(-1L);
    job.setDuration(Stream2.DEFAULT_TIME_BASE);
    job.setCodec(Codec2.RAW_VIDEO);
    job.setSourceIndex(0);
  }
}
