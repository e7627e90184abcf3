package de.lanteno.imageio;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;

import de.lanteno.content.ByteSource;
import de.lanteno.content.IoSource;
import de.lanteno.file.FileUtils;
import de.lanteno.imageio.libraw.LibRaw;
import de.lanteno.imageio.libraw.RawDecodeException;
import de.lanteno.imageio.libraw.ThumbnailFormat;
import de.lanteno.imageio.oiio.ImageInput;
import de.lanteno.imageio.oiio.ImageReadException;
import de.lanteno.imageio.oiio.ImageSpec;
import de.lanteno.imageio.turbojpeg.JpegCodecException;
import de.lanteno.imageio.turbojpeg.JpegColorSpace;
import de.lanteno.imageio.turbojpeg.JpegHeader;
import de.lanteno.imageio.turbojpeg.JpegPixelFormat;
import de.lanteno.imageio.turbojpeg.JpegSubsampling;
import de.lanteno.imageio.turbojpeg.TurboJPEG;
import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.AttributeFactory;
import de.lanteno.jni.DisplayActions;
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
import de.lanteno.media.av.container.impl.PictureBuilderBase;
import de.lanteno.media.av.container.impl.PictureContainerBuilder;
import de.lanteno.media.av.container.impl.VideoFrameBuilder;
import de.lanteno.media.av.container.impl.VideoStreamBuilder;
import de.lanteno.media.av.streams.FrameParameters;
import de.lanteno.media.av.streams.FrameType;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.streams.StreamPair;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.av.streams.properties.ExifBuilder;
import de.lanteno.media.av.streams.properties.ExifMetadata;
import de.lanteno.media.av.streams.properties.TiffBuilder;
import de.lanteno.media.av.streams.properties.TiffMetadata;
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

  private ByteSource source;

  private ImageInput imageInput;

  private LibRaw rawProcessor;
  private TurboJPEG.tjhandle previewHandle;

  private StreamPair media;

  private boolean rawDecoded;

  private boolean thumbnailDecoded;

  private final Attribute2<Allocator> allocator;

  private RawImageSource(ByteSource source) {
    this.source = source;
    this.allocator = AttributeFactory.create("allocator", DisplayActions.defaultAllocator(), false, Allocator.class, this);
    try {
      Preconditions.checkArgument(source instanceof IoSource);
      File file = FileUtils.fromContent((IoSource) source);

      PictureContainerBuilder container = new PictureContainerBuilder();

      ImageSpec spec = ImageSpec.a();
      try {
        spec.a("raw:auto_bright", 1);
        spec.a("raw:output_bps", 8);
        spec.a("raw:gamma", "Rec709");
        imageInput = ImageInput.a(file.getAbsolutePath(), spec);
      } finally {
        if (spec.a != 0L) {
          spec.dispose();
        }
      }
      String format = imageInput.b();
      container.setFormat(detectFormat(format, file.getName()));

      ImageSpec imageSpec = imageInput.c();

      container.setMetadata(TiffMetadata.class, buildMetadata(imageSpec));
      container.setMetadata(ExifMetadata.class, buildExif(imageSpec));

      VideoStreamBuilder video = new VideoStreamBuilder();
      configureEncodeJob(video);

      video.setWidth(imageSpec.b());
      video.setHeight(imageSpec.c());

      switch (imageSpec.b("Orientation", 0)) {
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

      int channels = imageSpec.d();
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

      container.setFirst(stream);


      if ("raw".equals(format)) {
        VideoStream thumbnail = decodeThumbnail(stream, source);
        container.setSecond(thumbnail);
      }

      media = container.build();
    } catch (Exception e) {
      throw new RuntimeException("Failed to initialize input: " + source, e);
    }
  }

  public static RawImageSource create(ByteSource source) {
    return new RawImageSource(source);
  }

  public Attribute2<Allocator> previousElement() {
    return allocator;
  }

  @Override
  public StreamPair getDescriptor() {
    return media;
  }

  private VideoStream decodeThumbnail(VideoStream stream, ByteSource source)
      throws RawDecodeException, JpegCodecException, IOException {
    rawProcessor = LibRaw.a((IoSource) source);
    if (rawProcessor != null) {
      rawProcessor.a();
      LibRaw.libraw_thumbnail_t imageThumb = rawProcessor.b().a();
      if (imageThumb != null && imageThumb.c() == ThumbnailFormat.THUMBNAIL_JPEG) {
        previewHandle = TurboJPEG.a();
        JpegHeader info = TurboJPEG.a(previewHandle, imageThumb.d());
        if ((info.colorSpace == JpegColorSpace.TJCS_RGB || info.colorSpace == JpegColorSpace.TJCS_YCbCr)
            &&
            (info.subsampling == JpegSubsampling.TJSAMP_444 || info.subsampling == JpegSubsampling.TJSAMP_422
                || info.subsampling == JpegSubsampling.TJSAMP_420)) {

          VideoStreamBuilder thumbnail = new VideoStreamBuilder();
          configureEncodeJob(thumbnail);
          thumbnail.setWidth(info.width);
          thumbnail.setHeight(info.height);
          thumbnail.setPixelFormat(PixelFormat.RGB24);
          thumbnail.setPixelAspectRatio(stream.getAspectRatio());
          thumbnail.setUri(URI.create(((IoSource) this.source).getUri() + ",track=thumbnail"));
          return thumbnail.buildVideoStream();
        }
      }
    }
    return null;
  }

  @Override
  protected void linkSelectors() {
    StreamGraph view = getStreamView();
    if (((Predicate) getFilters().get()).apply(media.getFirst())) {
      view.addStream(media.getFirst());
    }
    Stream2 second = media.getSecond();
    if (second != null && ((Predicate) getFilters().get()).apply(second)) {
      view.addStream(second);
    }
    getScratch().set(view.build());
  }

  @Override
  protected MediaBuffer produce() {
    Stream2 selected = getScratch().get();
    if (selected.equals(media.getFirst())) {
      return createRawFrame();
    } else if (selected.equals(media.getSecond())) {
      return createThumbnailFrame();
    }
    return null;
  }

  private MediaBuffer createRawFrame() {
    VideoStream videoStream = media.getFirst();

    if (rawDecoded) {
      return FlowControl.eos(videoStream);
    }
    rawDecoded = true;

    VideoFrameBuilder frameParameters = new VideoFrameBuilder();
    configureRawJob(frameParameters, videoStream);

    int numChannels = videoStream.getScanType().getComponentCount();
    // row stride rounded up to a multiple of 32 bytes
    int pitch = rowPitch(videoStream.getWidth(), numChannels);
    ((PictureBuilderBase) frameParameters).setStrides(new int[]{pitch});

    long bufferSize = frameSize(pitch, videoStream.getHeight());

    Allocator allocator = previousElement().get();

    ByteBuffer buffer = allocator.allocate(bufferSize);
    try {
      imageInput.a(buffer, numChannels, pitch);
    } catch (ImageReadException e) {
      allocator.release(buffer);
      throw new RuntimeException(e);
    }

    MediaBufferBuilder mediaBufferBuilder = new MediaBufferBuilder()
        .setBuffers(buffer);
    mediaBufferBuilder.setFlags(() -> allocator.release(buffer));
    mediaBufferBuilder.setPts(TimeValue.ZERO.convertTo(videoStream.getTimeBase()));
    mediaBufferBuilder.setDuration(TimeValue.ofRate(1L, videoStream.getTimeBase()));
    mediaBufferBuilder.setMetadata(FrameParameters.class, frameParameters.build());
    mediaBufferBuilder.setMetadata(Stream2.class, videoStream);
    return mediaBufferBuilder.create();
  }

  private MediaBuffer createThumbnailFrame() {
    VideoStream videoStream = media.getSecond();

    if (thumbnailDecoded) {
      return FlowControl.eos(videoStream);
    }
    thumbnailDecoded = true;

    VideoFrameBuilder frameParameters = new VideoFrameBuilder();
    configureRawJob(frameParameters, videoStream);

    LibRaw.libraw_thumbnail_t rawThumbnail = rawProcessor.b().a();

    int width = rawThumbnail.a();
    int height = rawThumbnail.b();

    // row stride rounded up to a multiple of 32 bytes
    int pitch = rowPitch(width, PixelFormat.RGB24.getComponentCount());
    ((PictureBuilderBase) frameParameters).setStrides(new int[]{pitch});

    long bufferSize = frameSize(pitch, height);

    Allocator allocator = previousElement().get();

    ByteBuffer buffer = allocator.allocate(bufferSize);
    try {
      TurboJPEG.a(previewHandle, rawThumbnail.d(), buffer, width, pitch, height, JpegPixelFormat.TJPF_RGB, 0);
    } catch (Exception e) {
      allocator.release(buffer);
      throw new RuntimeException(e);
    }

    MediaBufferBuilder mediaBufferBuilder = new MediaBufferBuilder()
        .setBuffers(buffer);
    mediaBufferBuilder.setFlags(() -> allocator.release(buffer));
    mediaBufferBuilder.setPts(TimeValue.ZERO.convertTo(videoStream.getTimeBase()));
    mediaBufferBuilder.setDuration(TimeValue.ofRate(1L, videoStream.getTimeBase()));
    mediaBufferBuilder.setMetadata(FrameParameters.class, frameParameters.build());
    mediaBufferBuilder.setMetadata(Stream2.class, videoStream);
    return mediaBufferBuilder.create();
  }

  @Override
  public void dispose() {
    super.dispose();
    if (previewHandle != null) {
      try {
        TurboJPEG.a(previewHandle);
      } catch (JpegCodecException ex) {
        LOG.error("Failed to destroy previewHandle", ex);
      }
    }
    try {
      imageInput.a();
    } catch (ImageReadException e) {
      LOG.error("Failed to close image input", e);
    }
    ImageInput.a(imageInput);

    if (rawProcessor != null) {
      rawProcessor.dispose();
    }
  }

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


  private static TiffMetadata buildMetadata(ImageSpec imageSpec) {
    TiffBuilder tiffBuilder = new TiffBuilder();

    String device = imageSpec.b("Make", "");
    if (!Strings.isNullOrEmpty(device)) {
      tiffBuilder.setMake(device);
    }

    String model = imageSpec.b("Model", "");
    if (!Strings.isNullOrEmpty(model)) {
      tiffBuilder.setModel(model);
    }

    tiffBuilder.setOrientation(Long.valueOf(imageSpec.b("Orientation", 0)));

    return tiffBuilder.build();
  }

  private static ExifMetadata buildExif(ImageSpec imageSpec) {
    ExifBuilder exifBuilder = new ExifBuilder();

    String captureTimeStamp = imageSpec.b("Exif:DateTimeOriginal", "");
    if (!Strings.isNullOrEmpty(captureTimeStamp)) {
      exifBuilder.setCaptureTime(captureTimeStamp);
    }

    exifBuilder.setExposureTime(Double.valueOf(imageSpec.a("ExposureTime", 0.0F)));
    exifBuilder.setFNumber(Double.valueOf(imageSpec.a("FNumber", 0.0F)));
    exifBuilder.setFocalLength((double) imageSpec.a("FocalLength", 0.0F));

    int iso = imageSpec.b("Exif:ISOSpeedRatings", 0);
    if (iso != 0) {
      exifBuilder.setIsoSpeedRatings(new int[]{iso});
    }

    return exifBuilder.build();
  }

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

  private static void configureRawJob(VideoFrameBuilder videoFrameBuilder, VideoStream videoStream) {
    videoFrameBuilder.setType(FrameType.I);
    ((PictureBuilderBase) videoFrameBuilder).setWidth(videoStream.getWidth());
    ((PictureBuilderBase) videoFrameBuilder).setHeight(videoStream.getHeight());
    videoFrameBuilder.setPts(TimeValue.zero(videoStream.getTimeBase()));
    videoFrameBuilder.setKeyFrame(true);
    ((PictureBuilderBase) videoFrameBuilder).setAspectRatio(AspectRatio.of(1, 1));
    videoFrameBuilder.setDuration(TimeValue.ofRate(1L, videoStream.getTimeBase()));
    ((PictureBuilderBase) videoFrameBuilder).setPixelFormat(videoStream.getScanType());
    ((PictureBuilderBase) videoFrameBuilder).setColorRange(videoStream.getColorRange());
  }

  private static void configureEncodeJob(VideoStreamBuilder job) {
    job.setStartTime(TimeValue.ZERO);
    job.setTimeBase(TimeBase.of(1L, 25L));
    job.setPixelAspectRatio(AspectRatio.of(1, 1));
    job.setColorRange(ColorRange2.JPEG);
    job.setFrameRate(FrameRate.DEFAULT);
    job.setFixedFrameRate(true);
    job.setFieldOrder(ScanType.PROGRESSIVE);
    job.setBitRate(-1L);
    job.setTimeBase(Stream2.DEFAULT_TIME_BASE);
    job.setCodec(Codec2.RAW_VIDEO);
    job.setSourceIndex(0);
  }
}
