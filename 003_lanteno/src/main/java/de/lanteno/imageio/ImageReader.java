/*
 * Pipeline source that opens one image file through a native image reader and serves it as a
 * single-frame picture track, plus a preview track for raw camera files. The constructor does all
 * the opening and probing. It fills container metadata (format, TIFF and EXIF data, keywords),
 * builds the main track from the image's size, orientation and channel count, and for raw files
 * builds a track from the embedded JPEG thumbnail. prepare chooses which tracks pass the stream
 * filter. produce then decodes each chosen track once and returns end-of-stream after that. Native
 * handles are kept in fields and freed by releaseNative, either when the constructor fails or in
 * dispose.
 */
package de.lanteno.imageio;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.Attributes2;
import de.lanteno.content.ChannelSource;
import de.lanteno.content.InputSource2;
import de.lanteno.file.FileHelper;
import de.lanteno.file.FileUtils;
import de.lanteno.imageio.libraw.LibRaw;
import de.lanteno.imageio.libraw.LibRawException;
import de.lanteno.imageio.libraw.ThumbnailFormat;
import de.lanteno.imageio.oiio.ImageInputException;
import de.lanteno.imageio.oiio.ImageInput;
import de.lanteno.imageio.oiio.ImageSpec;
import de.lanteno.imageio.turbojpeg.TurboJPEG;
import de.lanteno.imageio.turbojpeg.TurboJpegException;
import de.lanteno.jni.STDLib;
import de.lanteno.logging.ObjectLabels;
import de.lanteno.media.av.AspectRatio;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.ColorRange;
import de.lanteno.media.codec.ContainerFormat;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.ScanType;
import de.lanteno.media.av.pipeline.PipelineElement;
import de.lanteno.media.av.pipeline.SourceElement;
import de.lanteno.media.av.pipeline.StreamConfigurator;
import de.lanteno.media.av.pipeline.flow.FlowControl;
import de.lanteno.media.av.stream.Channel2;
import de.lanteno.media.av.stream.Frame;
import de.lanteno.media.av.stream.FrameType;
import de.lanteno.media.av.stream.Track;
import de.lanteno.media.av.stream.VideoTrack;
import de.lanteno.media.av.builder.PictureContainerBuilder;
import de.lanteno.media.av.builder.VideoFrameBuilder;
import de.lanteno.media.av.builder.VideoStreamBuilder;
import de.lanteno.media.av.metadata2.ExifData;
import de.lanteno.media.av.metadata2.TiffData;
import de.lanteno.media.av.time.RationalTime;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.memory.Allocator;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageReader extends PipelineElement implements SourceElement {

    private static Logger logger = LoggerFactory.getLogger(ImageReader.class);

    /**
     * Opened in the constructor and read by decodeFullFrame; releaseNative closes and destroys it.
     */
    private ImageInput input;
    /**
     * Track container built at the end of the constructor; getOutputConfig, prepare and produce
     * all read it.
     */
    private Channel2 source;
    /**
     * Turns true on the first full-frame decode, so every later request for the main track gets
     * end-of-stream instead of a second frame.
     */
    private boolean fullFrameCreated;

    /**
     * Left open after makeThumbnail so that decodeThumbnail can read the thumbnail data later;
     * releaseNative disposes it.
     */
    private LibRaw rawDecoder;
    /**
     * Created in makeThumbnail to read the JPEG header and reused by decodeThumbnail to decompress
     * the data.
     */
    private TurboJPEG.tjhandle thumbnailHandle;
    /**
     * Same single-shot guard as fullFrameCreated, but for the thumbnail track.
     */
    private boolean thumbnailCreated;

    /**
     * Kept so that makeThumbnail can derive the thumbnail track's URI from the source URI.
     */
    private InputSource2 sourceLocator;
    /**
     * Defaults to the STDLib byte-buffer allocator; each decode reads the current value, so a
     * replacement set before produce runs takes effect.
     */
    private final Attribute2<Allocator> allocator;


    /**
     * Opens and probes the file eagerly. Any exception, including a source that is not a
     * ChannelSource, releases the native handles obtained so far and is rethrown as a
     * RuntimeException that names the source.
     */
    private ImageReader(InputSource2 contentLocator) {
        this.sourceLocator = contentLocator;
        allocator = Attributes2.create("allocator", STDLib.ByteBufferAllocator.getInstance(), false, Allocator.class, this);

        try {
            Preconditions.checkArgument(contentLocator instanceof ChannelSource);
            File file = FileHelper.contentToFile((ChannelSource) contentLocator);

            PictureContainerBuilder containerBuilder = new PictureContainerBuilder();

            // Carries the open options for the reader. It is disposed in the finally block whether
            // or not open succeeds, and only when it holds a native peer (non-zero).
            ImageSpec libPrefix = ImageSpec.create();
            try {
                // Do not change orientation.
                libPrefix.setIntAttribute("raw:auto_bright", 1);
                libPrefix.setIntAttribute("raw:user_flip", 0);

                String path = file.getAbsolutePath();
                logger.debug("Opening image {}", ObjectLabels.label(path));
                input = ImageInput.open(path, libPrefix);

            } finally {
                if (libPrefix.peer != 0) {
                    libPrefix.dispose();
                }
            }

            // The reader's format name chooses the container format, and the value "raw" also
            // triggers thumbnail extraction further down.
            String librarySuffix = input.getFormatName();
            // The file name is passed as well, so that raw files can be mapped by their extension
            // when the format name alone is not enough.
            containerBuilder.setFormat(formatFor(librarySuffix, file.getName()));

            ImageSpec spec = input.getSpec();

            containerBuilder.putExtension(TiffData.class, buildMetadata(spec));
            containerBuilder.putExtension(ExifData.class, buildExif(spec));

            // Keywords are split on semicolons, so "beach;sunset" gives two entries; a missing or
            // empty attribute leaves the list unset.
            String keywords = spec.getStringAttribute("keywords", "");
            if (!Strings.isNullOrEmpty(keywords)) {
                containerBuilder.setExtensionTypes(Lists.newArrayList(keywords.split(";")));
            }

            VideoStreamBuilder streamBuilder = new VideoStreamBuilder();
            // Shared defaults go on first, and the image-specific size, rotation, pixel format and
            // URI then overwrite or extend them.
            configureBuilder(streamBuilder);

            streamBuilder.setWidth(spec.getWidth());
            streamBuilder.setHeight(spec.getHeight());
            // Maps the EXIF orientation to a rotation angle: 1 gives 0, 3 gives 180, 6 gives 90
            // and 8 gives -90. Any other value, including the default 0 when the attribute is
            // missing, sets no angle.
            switch (spec.getIntAttribute("Orientation", 0)) {
                case 1 -> {
                    streamBuilder.setRotationAngle(0.0f);
                }
                case 3 -> {
                    streamBuilder.setRotationAngle(180.0f);
                }
                case 6 -> {
                    streamBuilder.setRotationAngle(90.0f);
                }
                case 8 -> {
                    streamBuilder.setRotationAngle(-90.0f);
                }
            }

            // Only 1, 3 or 4 channels are accepted. For example, a 2-channel gray-plus-alpha image
            // throws here, and the catch below wraps that failure.
            int channels = spec.getChannelCount();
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
            streamBuilder.setPixelFormat(pixelFormat);
            streamBuilder.setUri(((ChannelSource) contentLocator).getUri());

            VideoTrack videoTrack = streamBuilder.buildVideoStream();
            containerBuilder.setPictureStream(videoTrack);

            // Only raw files get a preview track. makeThumbnail returns null when the embedded
            // thumbnail is unusable, and that null is passed on as is.
            if ("raw".equals(librarySuffix)) {
                containerBuilder.setPreviewPictureStream(makeThumbnail(videoTrack, contentLocator));
            }

            this.source = containerBuilder.buildPictureContainer();
        } catch (Exception e) {
            releaseNative();
            throw new RuntimeException("Failed to initialize input: " + ObjectLabels.label(contentLocator), e);
        }
    }

    /**
     * Frees the thumbnail decompressor, then the image input (close, then destroy), then the raw
     * decoder. Failures while destroying or closing are only logged, so the remaining handles are
     * still released.
     */
    private void releaseNative() {
        if (thumbnailHandle != null) {
            try {
                TurboJPEG.destroy(thumbnailHandle);
            } catch (TurboJpegException e) {
                logger.error("Failed to destroy previewHandle", e);
            }
        }
        if (input != null) {
            try {
                input.close();
            } catch (ImageInputException e) {
                logger.error("Failed to close image input", e);
            }
            // Runs even when close failed, so the native object is still destroyed.
            ImageInput.destroy(input);
        }
        if (rawDecoder != null) {
            rawDecoder.dispose();
        }
    }

    /**
     * Builds and fully opens the reader; a file that cannot be opened or probed surfaces as a
     * RuntimeException.
     */
    public static ImageReader create(InputSource2 contentLocator) {
        return new ImageReader(contentLocator);
    }

    public Attribute2<Allocator> getAllocator() {
        return allocator;
    }

    @Override
    public Channel2 getOutputConfig() {
        return source;
    }

    /**
     * Reopens the file with LibRaw and unpacks its embedded thumbnail. A track is returned only
     * for a JPEG thumbnail in RGB or YCbCr with 4:4:4, 4:2:2 or 4:2:0 subsampling; every other
     * case returns null. rawDecoder and thumbnailHandle stay assigned either way, so releaseNative
     * frees them later.
     */
    private VideoTrack makeThumbnail(VideoTrack pictureStream, InputSource2 input) throws LibRawException, IOException {
        rawDecoder = LibRaw.open(FileUtils.toContent(FileHelper.contentToFile((ChannelSource) input)));
        if (rawDecoder != null) {
            rawDecoder.unpackThumbnail();
            LibRaw.libraw_thumbnail_t libraw_thumbnail_t = rawDecoder.getImageData().getThumbnail();
            if (libraw_thumbnail_t != null && libraw_thumbnail_t.getFormat() == ThumbnailFormat.THUMBNAIL_JPEG) {
                thumbnailHandle = TurboJPEG.initDecompressor();
                // Only the header is parsed here, to learn size, colour space and subsampling; the
                // pixels are decompressed later, in decodeThumbnail.
                TurboJPEG.HeaderInfo headerInfo = TurboJPEG.readHeader(thumbnailHandle, libraw_thumbnail_t.getData());

                if (headerInfo.colorSpace == TurboJPEG.ColorSpace.TJCS_RGB || headerInfo.colorSpace == TurboJPEG.ColorSpace.TJCS_YCbCr) {
                    if (headerInfo.subsampling == TurboJPEG.ChromaSubsampling.TJSAMP_444
                            || headerInfo.subsampling == TurboJPEG.ChromaSubsampling.TJSAMP_422
                            || headerInfo.subsampling == TurboJPEG.ChromaSubsampling.TJSAMP_420) {

                        VideoStreamBuilder streamBuilder = new VideoStreamBuilder();
                        configureBuilder(streamBuilder);

                        streamBuilder.setWidth(headerInfo.width);
                        streamBuilder.setHeight(headerInfo.height);
                        streamBuilder.setPixelFormat(PixelFormat.RGB24);
                        // The preview inherits the main picture's rotation, because both come from
                        // the same shot.
                        streamBuilder.setRotationAngle(pictureStream.getRotationAngle());
                        // Appends a track suffix to the source URI; for example, file:/img/a.cr2
                        // becomes file:/img/a.cr2,track=thumbnail.
                        streamBuilder.setUri(URI.create(((ChannelSource) sourceLocator).getUri() + ",track=thumbnail"));

                        return streamBuilder.buildVideoStream();
                    }
                }
            }
        }

        return null;
    }

    /**
     * Adds the main track, and the alternate track when there is one, each only if the configured
     * stream filter accepts it. The accepted list becomes the stream order that produce later
     * works through.
     */
    @Override
    protected void prepare() {
        StreamConfigurator streamView = getStreamView();
        if (getStreamFilter().getValue().apply(source.getMainVideoTrack())) {
            streamView.addStream(source.getMainVideoTrack());
        }
        VideoTrack alternateVideoTrack = source.getAlternateVideoTrack();
        if (alternateVideoTrack != null && getStreamFilter().getValue().apply(alternateVideoTrack)) {
            streamView.addStream(alternateVideoTrack);
        }
        getLocalState().setStreams(streamView.getOutStreams());
    }

    @Override
    protected MediaBuffer produce() {

        // Which track to serve on this call comes from the local state that prepare filled.
        Track currentTrack = getLocalState().nextStream();

        if (currentTrack.equals(source.getMainVideoTrack())) {
            return decodeFullFrame();
        }

        if (currentTrack.equals(source.getAlternateVideoTrack())) {
            return decodeThumbnail();
        }

        // Any track that is neither the main nor the alternate one produces no buffer.
        return null;
    }

    /**
     * On its first call, reads the whole image into one newly allocated buffer; every later call
     * returns end-of-stream for the main track. If the read fails, the buffer goes straight back
     * to the allocator and the error is rethrown wrapped.
     */
    private MediaBuffer decodeFullFrame() {
        VideoTrack pictureStream = source.getMainVideoTrack();

        if (fullFrameCreated) {
            return FlowControl.createEos(pictureStream);
        }

        fullFrameCreated = true;

        VideoFrameBuilder builder = new VideoFrameBuilder();
        configureRequest(builder, pictureStream);

        int nChannels = pictureStream.getPixelFormat().getComponentCount();
        // Rows are padded to 32 bytes; for example, a width of 1000 in RGB gives 3000 bytes, which
        // rounds up to 3008.
        int stride = alignedStride(pictureStream.getWidth(), nChannels);
        builder.setStrides(new int[]{stride});

        // The size is computed as a long because large images overflow int: 65536 RGBA pixels give
        // a stride of 262144, and 65536 rows of that need 17,179,869,184 bytes.
        long bytesNeeded = bufferSize(stride, pictureStream.getHeight());
        Allocator allocator = getAllocator().getValue();
        ByteBuffer buffer = allocator.allocate(bytesNeeded);
        try {
            // The reader gets the channel count and the padded stride so that each row starts at
            // its aligned offset.
            input.readImage(buffer, nChannels, stride);
        } catch (Exception e) {
            allocator.release(buffer);
            throw new RuntimeException(e);
        }

        MediaBufferBuilder bufferBuilder = new MediaBufferBuilder().setBuffers(buffer);
        // From here on, the MediaBuffer owns the memory, and the callback returns it to the same
        // allocator that provided it.
        bufferBuilder.setFlags(() -> {
            allocator.release(buffer);
        });
        // The single frame starts at zero and lasts one unit of the track's time base, which is
        // 1/25 s with the defaults from configureBuilder.
        bufferBuilder.setPts(RationalTime.ZERO.convertTo(pictureStream.getTimeBase()));
        bufferBuilder.setDuration(RationalTime.of(1L, pictureStream.getTimeBase()));
        bufferBuilder.setMetadata(Frame.class, builder.build());
        bufferBuilder.setMetadata(Track.class, pictureStream);

        return bufferBuilder.create();
    }

    /**
     * Decompresses the embedded JPEG into RGB24 rows with padded stride, once; every later call
     * returns end-of-stream. It relies on rawDecoder and thumbnailHandle, which makeThumbnail left
     * set.
     */
    private MediaBuffer decodeThumbnail() {
        VideoTrack pictureStream = source.getAlternateVideoTrack();

        if (thumbnailCreated) {
            return FlowControl.createEos(pictureStream);
        }

        thumbnailCreated = true;

        VideoFrameBuilder builder = new VideoFrameBuilder();
        configureRequest(builder, pictureStream);

        LibRaw.libraw_thumbnail_t thumbnail = rawDecoder.getImageData().getThumbnail();

        // The buffer is sized from the LibRaw thumbnail record's dimensions, while the frame
        // metadata from configureRequest takes the track's dimensions.
        int decompressedWidth = thumbnail.getWidth();
        int decompressedHeight = thumbnail.getHeight();

        int stride = alignedStride(decompressedWidth, PixelFormat.RGB24.getComponentCount());
        builder.setStrides(new int[]{stride});

        long bytesNeeded = bufferSize(stride, decompressedHeight);
        Allocator allocator = getAllocator().getValue();
        ByteBuffer buffer = allocator.allocate(bytesNeeded);
        try {
            // TJPF_RGB writes three bytes per pixel, which matches the RGB24 component count used
            // for the stride above; the flags argument is 0.
            TurboJPEG.decompress(thumbnailHandle, thumbnail.getData(), buffer, decompressedWidth, stride, decompressedHeight, TurboJPEG.PixelFormat.TJPF_RGB, 0);
        } catch (Exception e) {
            allocator.release(buffer);
            throw new RuntimeException(e);
        }

        MediaBufferBuilder bufferBuilder = new MediaBufferBuilder().setBuffers(buffer);
        bufferBuilder.setFlags(() -> {
            allocator.release(buffer);
        });
        bufferBuilder.setPts(RationalTime.ZERO.convertTo(pictureStream.getTimeBase()));
        bufferBuilder.setDuration(RationalTime.of(1L, pictureStream.getTimeBase()));
        bufferBuilder.setMetadata(Frame.class, builder.build());
        bufferBuilder.setMetadata(Track.class, pictureStream);

        return bufferBuilder.create();
    }

    /**
     * The base class is disposed first, then the native handles are freed.
     */
    @Override
    public void dispose() {
        super.dispose();
        releaseNative();
    }

    /**
     * Maps the reader's format name to a container format. For "raw", the file's extension decides
     * instead; if that lookup returns null, control leaves the switch and falls through to the
     * exception. Any format name not listed also throws IllegalArgumentException.
     */
    private static ContainerFormat formatFor(String librarySuffix, String extension) {
        switch (librarySuffix) {
            case "gif": {
                return ContainerFormat.GIF;
            }
            case "tiff": {
                return ContainerFormat.TIFF;
            }
            case "jpeg": {
                return ContainerFormat.JPEG;
            }
            case "jpeg2000": {
                return ContainerFormat.JPEG2000;
            }
            case "png": {
                return ContainerFormat.PNG;
            }
            case "psd": {
                return ContainerFormat.PSD;
            }
            case "bmp": {
                return ContainerFormat.BMP;
            }
            case "dpx": {
                return ContainerFormat.DPX;
            }
            case "targa": {
                return ContainerFormat.TARGA;
            }
            case "webp": {
                return ContainerFormat.WEBP;
            }
            case "heif": {
                return ContainerFormat.HEIF;
            }
            case "openexr": {
                return ContainerFormat.OPENEXR;
            }
            case "raw": {
                ContainerFormat fromExtension = ContainerFormat.fromExtension(extension);
                if (fromExtension != null) {
                    return fromExtension;
                }
            }
        }
        throw new IllegalArgumentException("No format found for " + librarySuffix + " and " + ObjectLabels.label(extension) + " with extension " + FileHelper.getExtension(extension));
    }

    /**
     * Make and model are set only when non-empty. Orientation is always set and is 0 when the
     * attribute is missing.
     */
    private static TiffData buildMetadata(ImageSpec spec) {
        TiffData.Builder builder = new TiffData.Builder();

        String make = spec.getStringAttribute("Make", "");
        if (!Strings.isNullOrEmpty(make)) {
            builder.setMake(make);
        }

        String model = spec.getStringAttribute("Model", "");
        if (!Strings.isNullOrEmpty(model)) {
            builder.setModel(model);
        }

        int orientation = spec.getIntAttribute("Orientation", 0);
        builder.setOrientation((long) orientation);

        return builder.build();
    }

    /**
     * Exposure time, f-number and focal length are always set, as 0.0 when missing. For ISO, three
     * attribute names are tried in order and the first non-zero value wins; for example, with
     * PhotographicSensitivity missing and ISOSpeedRatings at 200, the result is [200]. If all
     * three are 0, no sensitivity is set.
     */
    private static ExifData buildExif(ImageSpec spec) {
        ExifData.Builder builder = new ExifData.Builder();

        String dateTimeOriginal = spec.getStringAttribute("Exif:DateTimeOriginal", "");
        if (!Strings.isNullOrEmpty(dateTimeOriginal)) {
            builder.setDateTimeOriginal(dateTimeOriginal);
        }
        double exposureTime = spec.getFloatAttribute("ExposureTime", 0.0f);
        builder.setExposureTime(exposureTime);

        double fNumber = spec.getFloatAttribute("FNumber", 0.0f);
        builder.setFNumber(fNumber);

        double focalLength = spec.getFloatAttribute("Exif:FocalLength", 0.0f);
        builder.setFocalLength(focalLength);

        int isoSpeedRatings = spec.getIntAttribute("Exif:PhotographicSensitivity", 0);
        if (isoSpeedRatings == 0) {
            isoSpeedRatings = spec.getIntAttribute("Exif:ISOSpeedRatings", 0);
        }
        if (isoSpeedRatings == 0) {
            isoSpeedRatings = spec.getIntAttribute("Exif:ISO", 0);
        }
        if (isoSpeedRatings != 0) {
            builder.setPhotographicSensitivity(new int[]{isoSpeedRatings});
        }
        return builder.build();
    }

    /**
     * Rounds width times components up to a multiple of 32; for example, 10 pixels with 3
     * components gives 30, and (30 + 31) & ~31 = 32. A width of 0 gives 0. multiplyExact and
     * addExact throw ArithmeticException on overflow instead of wrapping.
     */
    private static int alignedStride(int width, int components) {
        Preconditions.checkArgument(width >= 0 && components >= 0, "Invalid image width %s with %s components", width, components);
        int stride = Math.multiplyExact(width, components);
        return Math.addExact(stride, 31) & ~31;
    }

    /**
     * Negative heights are rejected, and the multiplication is done in long to avoid int overflow.
     */
    private static long bufferSize(int stride, int height) {
        Preconditions.checkArgument(height >= 0, "Invalid image height %s", height);
        return (long) stride * height;
    }

    /**
     * Describes the single frame: a key I-frame at time zero, one time-base unit long, with square
     * samples and the track's size, pixel format and colour range.
     */
    private static void configureRequest(VideoFrameBuilder builder, VideoTrack pictureStream) {
        builder.setFrameType(FrameType.I);
        builder.setWidth(pictureStream.getWidth());
        builder.setHeight(pictureStream.getHeight());
        builder.setPts(RationalTime.zeroIn(pictureStream.getTimeBase()));
        builder.setKeyFrame(true);
        builder.setSampleAspectRatio(AspectRatio.of(1, 1));
        builder.setDuration(RationalTime.of(1L, pictureStream.getTimeBase()));
        builder.setPixelFormat(pictureStream.getPixelFormat());
        builder.setColorRange(pictureStream.getColorRange());
    }

    /**
     * Defaults shared by the main and thumbnail tracks, so both carry the same timing (1/25 time
     * base, fixed 25 fps, start 0), progressive scan, JPEG colour range, raw-video codec and
     * source index 0. The bit rate is -1 and the duration is UNSET_TIME_BASE.
     */
    private static void configureBuilder(VideoStreamBuilder streamBuilder) {

        streamBuilder.setStartTime(RationalTime.ZERO);
        streamBuilder.setTimeBase(TimeBase.of(1L, 25L));
        streamBuilder.setPixelAspectRatio(AspectRatio.of(1, 1));
        streamBuilder.setColorRange(ColorRange.JPEG);
        streamBuilder.setFrameRate(FrameRate.FPS_25);
        streamBuilder.setFixedFrameRate(true);
        streamBuilder.setFieldOrder(ScanType.PROGRESSIVE);
        streamBuilder.setBitRate(-1L);
        streamBuilder.setDuration(Track.UNSET_TIME_BASE);
        streamBuilder.setCodec(Codec2.RAW_VIDEO);
        streamBuilder.setSourceIndex(0);

    }
}
