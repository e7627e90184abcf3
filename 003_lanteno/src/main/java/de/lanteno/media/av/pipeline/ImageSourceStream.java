/*
 * Opens a still image file through ImageIO, describes it as a picture container, and delivers each
 * picture once as a raw video frame. The constructor creates the native image source and builds
 * the container description a single time: a main picture track and, when ImageIO can make one, a
 * thumbnail preview track. The pipeline then calls prepare, which chooses the tracks that pass the
 * stream filter, and calls produce repeatedly, cycling over those tracks. Each track decodes once
 * and afterwards answers with end of stream. Decoded bytes stay in Core Foundation memory owned by
 * the buffer's release callback, or are copied into allocator memory when an allocator is set;
 * dispose releases the native source.
 */
package de.lanteno.media.av.pipeline;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import com.google.common.base.Joiner;

import de.lanteno.apple.frameworks.jni.corefoundation.CFArray;
import de.lanteno.apple.frameworks.jni.corefoundation.CFBase;
import de.lanteno.apple.frameworks.jni.corefoundation.CFData;
import de.lanteno.apple.frameworks.jni.corefoundation.CFDictionary;
import de.lanteno.apple.frameworks.jni.corefoundation.CFNumber;
import de.lanteno.apple.frameworks.jni.corefoundation.CFString;
import de.lanteno.apple.frameworks.jni.corefoundation.CFURL;
import de.lanteno.apple.frameworks.jni.coregraphics.CGColorSpace;
import de.lanteno.apple.frameworks.jni.coregraphics.CGDataProvider;
import de.lanteno.apple.frameworks.jni.coregraphics.CGImage;
import de.lanteno.apple.frameworks.jni.coreservices.UTCoreTypes;
import de.lanteno.apple.frameworks.jni.coreservices.UTType;
import de.lanteno.apple.frameworks.jni.imageio.CGImageProperties;
import de.lanteno.apple.frameworks.jni.imageio.CGImageSource;
import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.Attributes2;
import de.lanteno.base.DebugDumps;
import de.lanteno.base.TextUtils;
import de.lanteno.content.ChannelSource;
import de.lanteno.content.InputSource2;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;
import de.lanteno.media.av.AspectRatio;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.ColorRange;
import de.lanteno.media.av.Disposable;
import de.lanteno.media.codec.ContainerFormat;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.ScanType;
import de.lanteno.media.av.pipeline.flow.FlowControl;
import de.lanteno.media.av.stream.Channel2;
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

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageSourceStream extends PipelineElement implements SourceElement {

    /**
     * Type identifiers for vendor raw and other formats that have no core type constant here;
     * detectFormat tests them with UTTypeConformsTo. They are created once when the class loads.
     */
    private final static CFString.CFStringRef CANON_CR2_UTI = CFString.create("com.canon.cr2-raw-image");
    private final static CFString.CFStringRef PANASONIC_RW2_UTI = CFString.create("com.panasonic.rw2-raw-image");
    private final static CFString.CFStringRef SONY_ARW_UTI = CFString.create("com.sony.arw-raw-image");
    private final static CFString.CFStringRef OLYMPUS_RAW_UTI = CFString.create("com.olympus.raw-image");
    private final static CFString.CFStringRef FUJI_RAW_UTI = CFString.create("com.fuji.raw-image");
    private final static CFString.CFStringRef HASSELBLAD_FFF_UTI = CFString.create("com.hasselblad.fff-raw-image");
    private final static CFString.CFStringRef HASSELBLAD_3FR_UTI = CFString.create("com.hasselblad.3fr-raw-image");
    private final static CFString.CFStringRef TRUEVISION_TGA_UTI = CFString.create("com.truevision.tga-image");
    private final static CFString.CFStringRef ADOBE_RAW_UTI = CFString.create("com.adobe.raw-image");
    private final static CFString.CFStringRef PHOTOSHOP_UTI = CFString.create("com.adobe.photoshop-image");

    /**
     * Marks that no value was found for orientation; the field keeps it unless createInfo reads an
     * integer.
     */
    private final static int NOT_SET = -1;

    /**
     * Container description built once in the constructor; prepare, produce and getOutputConfig
     * all read it.
     */
    private Channel2 info;
    /**
     * Native image source owned by this instance; it is released in dispose or when construction
     * fails.
     */
    private CGImageSource.CGImageSourceRef cgImageSource;

    /**
     * Filled in createInfo from the integer stored under CGImageProperties.depth of image 0;
     * toFrame compares it with 1.
     */
    private int orientation = NOT_SET;

    /**
     * Set before the main image is converted, so a later request for that track gets end of stream
     * even if conversion threw.
     */
    private boolean imageDecoded;

    /**
     * Thumbnail counterpart of imageDecoded, set the same way before conversion.
     */
    private boolean thumbnailDecoded;

    /**
     * Empty until prepare fills it with the selected tracks; produce takes the next track from it
     * on every call.
     */
    private StreamCycler<Track> streamInfo = new StreamCycler<>();

    private final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Captured only when trace logging is enabled, so that finalize can report where an undisposed
     * instance was created.
     */
    private List<StackTraceElement> instantiationTrace = null;
    private InputSource2 content;
    /**
     * When this attribute's value is null, frames keep pointing into the Core Foundation data copy
     * instead of allocator memory.
     */
    private final Attribute2<Allocator> allocator;

    /**
     * Private; callers use open. The content must be a ChannelSource whose URI is non-null, and
     * only the URI's path is used to build the file URL.
     */
    private ImageSourceStream(InputSource2 content) {
        this.content = content;
        if (logger.isTraceEnabled()) {
            instantiationTrace = DebugDumps.getCurrentStackTrace(1, 20);
        }
        // Created before the content checks, with a null default value, so the attribute exists
        // even when the constructor then throws.
        allocator = Attributes2.create(
                "allocator",
                null,
                false,
                Allocator.class,
                this);

        checkNotNull(content, "no content");
        // Any other InputSource2 implementation fails here with a ClassCastException.
        URI uri = ((ChannelSource) content).getUri();
        if (uri == null) {
            throw new IllegalArgumentException(String.format("Protocol %s not supported by %s", "file", content));
        }
        try {
            cgImageSource = CGImageSource.CGImageSourceCreateWithURL(
                    CFURL.fromPath(uri.getPath(), false),
                    null);
            // A null source becomes an IllegalStateException, so the catch block below runs the
            // same cleanup as for any other failure.
            checkState(cgImageSource != null, "Failed to create CGImageSource for " + content);
            info = createInfo(cgImageSource);
        } catch (Exception e) {
            // Releases and clears the native source on every failure, including one thrown from
            // createInfo, so no native reference is kept before the exception is rethrown.
            if (cgImageSource != null) {
                CFBase.release(cgImageSource);
                cgImageSource = null;
            }
            if (info != null) {
                info = null;
            }
            throw e;
        }
    }

    public static ImageSourceStream open(InputSource2 content) {
        return new ImageSourceStream(content);
    }

    public Attribute2<Allocator> getAllocator() {
        return allocator;
    }

    @Override
    public Channel2 getOutputConfig() {
        return info;
    }

    @Override
    public void dispose() {
        logger.debug("Disposing source, cgImageSource={}", cgImageSource);
        // Returns early when isDisposed already reports true. cgImageSource is not nulled, so
        // finalize depends on isDisposed to skip its warning.
        if (isDisposed()) {
            return;
        }
        if (cgImageSource != null) {
            CFBase.release(cgImageSource);
        }
        super.dispose();
    }

    /**
     * Builds the container in a fixed order: format, metadata extensions, the main stream at index
     * 0, then an optional preview stream at index 1. The preview reuses the same builder and
     * overwrites only index, width, height and URI, so it inherits the defaults and the rotation
     * angle of the main stream.
     */
    private Channel2 createInfo(CGImageSource.CGImageSourceRef source) {
        PictureContainerBuilder containerBuilder = new PictureContainerBuilder();
        containerBuilder.setFormat(detectFormat(source));
        // Copied properties are owned here and released in the outer finally. When they are null,
        // the stream keeps only the defaults and no metadata is attached.
        CFDictionary.CFDictionaryRef imageProperties = CGImageSource.CGImageSourceCopyPropertiesAtIndex(source, 0, null);
        try {
            if (imageProperties != null) {
                // The orientation field is read from the value stored under the depth key, as an
                // int.
                CFNumber.CFNumberRef orientationValue = (CFNumber.CFNumberRef) CFDictionary.getValue(imageProperties, CGImageProperties.depth);
                if (orientationValue != null) {
                    orientation = CFNumber.getValue(orientationValue, CFNumber.CFNumberType.kCFNumberIntType).intValue();
                }
                ExifData gpsData = readGps(imageProperties);
                if (gpsData != null) {
                    containerBuilder.putExtension(ExifData.class, gpsData);
                }
                TiffData tiffData = readTiff(imageProperties);
                if (tiffData != null) {
                    containerBuilder.putExtension(TiffData.class, tiffData);
                }
            }
            // Called even when imageProperties is null; buildStreamInfo then returns a builder
            // holding only the defaults.
            VideoStreamBuilder pictureStreamBuilder = buildStreamInfo(imageProperties);
            pictureStreamBuilder.setIndex(0);
            containerBuilder.setPictureStream(pictureStreamBuilder.buildVideoStream());

            // The thumbnail is generated here only to learn its size and is released at once;
            // produce generates it again with the same options.
            CFDictionary.CFDictionaryRef thumbnailCreationOptions = createThumbnailOptions();
            CGImage.CGImageRef thumbnailImage = CGImageSource.CGImageSourceCreateThumbnailAtIndex(source, 0, thumbnailCreationOptions);
            try {
                if (thumbnailImage != null) {
                    pictureStreamBuilder.setIndex(1);
                    pictureStreamBuilder.setWidth((int) CGImage.CGImageGetWidth(thumbnailImage));
                    pictureStreamBuilder.setHeight((int) CGImage.CGImageGetHeight(thumbnailImage));
                    // The preview URI is the source URI plus a suffix, for example file:/a.jpg
                    // becomes file:/a.jpg,track=thumbnail.
                    pictureStreamBuilder.setUri(URI.create(((ChannelSource) content).getUri() + ",track=thumbnail"));
                    containerBuilder.setPreviewPictureStream(pictureStreamBuilder.buildVideoStream());
                }
            } finally {
                if (thumbnailImage != null) {
                    CGImage.CGImageRelease(thumbnailImage);
                }
                // The options dictionary is released whether or not a thumbnail was produced.
                CFBase.release(thumbnailCreationOptions);
            }
        } finally {
            if (imageProperties != null) {
                CFBase.release(imageProperties);
            }
        }
        return containerBuilder.buildPictureContainer();
    }

    /**
     * Asks for a thumbnail that applies the image transform, is created from the full image when
     * the file has none embedded, and has its longest side capped at 512 pixels. Every key and
     * value is retained or newly created, so releaseAll in finally balances them; the caller must
     * release the returned dictionary.
     */
    private CFDictionary.CFDictionaryRef createThumbnailOptions() {
        Map<CFString.CFStringRef, CFBase.CFTypeRef<?>> thumbnailCreationOptionsMap = new LinkedHashMap<>();
        try {
            thumbnailCreationOptionsMap.put(
                    CFBase.retain(CGImageSource.createThumbnailWithTransformKey),
                    CFBase.retain(CFNumber.kCFBooleanTrue));
            thumbnailCreationOptionsMap.put(
                    CFBase.retain(CGImageSource.createThumbnailIfAbsentKey),
                    CFBase.retain(CFNumber.kCFBooleanTrue));
            thumbnailCreationOptionsMap.put(
                    CFBase.retain(CGImageSource.thumbnailMaxPixelSizeKey),
                    CFNumber.create(512));
            return CFDictionary.create(thumbnailCreationOptionsMap);
        } finally {
            CFBase.releaseAll(thumbnailCreationOptionsMap);
        }

    }

    /**
     * Returns null when ImageIO reports no type, which leaves the container format unset.
     * Otherwise it tests conformance rather than equality, so subtypes also match, and the first
     * match in this order wins. The type string comes from a Get call and is not released here.
     */
    private ContainerFormat detectFormat(CGImageSource.CGImageSourceRef source) {
        CFString.CFStringRef imageType = CGImageSource.CGImageSourceGetType(source);
        if (imageType == null) {
            return null;
        }
        if (UTType.UTTypeConformsTo(imageType, UTCoreTypes.kUTTypeJPEG)) {
            return ContainerFormat.JPEG;
        }
        if (UTType.UTTypeConformsTo(imageType, UTCoreTypes.kUTTypePNG)) {
            return ContainerFormat.PNG;
        }
        if (UTType.UTTypeConformsTo(imageType, UTCoreTypes.kUTTypeGIF)) {
            return ContainerFormat.GIF;
        }
        if (UTType.UTTypeConformsTo(imageType, UTCoreTypes.kUTTypeTIFF)) {
            return ContainerFormat.TIFF;
        } else if (UTType.UTTypeConformsTo(imageType, UTCoreTypes.kUTTypeBMP)) {
            return ContainerFormat.BMP;
        } else if (UTType.UTTypeConformsTo(imageType, CANON_CR2_UTI)) {
            return ContainerFormat.CANON_CR2;
        } else if (UTType.UTTypeConformsTo(imageType, PANASONIC_RW2_UTI)) {
            return ContainerFormat.PANASONIC_RW2;
        } else if (UTType.UTTypeConformsTo(imageType, SONY_ARW_UTI)) {
            return ContainerFormat.SONY_ARW;
        } else if (UTType.UTTypeConformsTo(imageType, OLYMPUS_RAW_UTI)) {
            return ContainerFormat.OLYMPUS_RAW;
        } else if (UTType.UTTypeConformsTo(imageType, FUJI_RAW_UTI)) {
            return ContainerFormat.FUJI_RAW;
        } else if (UTType.UTTypeConformsTo(imageType, HASSELBLAD_FFF_UTI)) {
            return ContainerFormat.HASSELBLAD_FFF;
        } else if (UTType.UTTypeConformsTo(imageType, HASSELBLAD_3FR_UTI)) {
            return ContainerFormat.HASSELBLAD_3FR;
        } else if (UTType.UTTypeConformsTo(imageType, TRUEVISION_TGA_UTI)) {
            return ContainerFormat.TGA;
        } else if (UTType.UTTypeConformsTo(imageType, ADOBE_RAW_UTI)) {
            return ContainerFormat.ADOBE_RAW;
        } else if (UTType.UTTypeConformsTo(imageType, PHOTOSHOP_UTI)) {
            return ContainerFormat.PHOTOSHOP;
        }
        // Any other type throws, which aborts construction and releases the source.
        throw new IllegalArgumentException("unsupported uti type " + String.valueOf(imageType.get()));
    }

    /**
     * Reads the TIFF sub-dictionary, held in the local gpsDict, and returns null only when that
     * sub-dictionary is absent. Every field is optional, and the values come from Get calls, so
     * none of them is released.
     */
    private TiffData readTiff(CFDictionary.CFDictionaryRef imageProperties) {
        CFDictionary.CFDictionaryRef gpsDict = (CFDictionary.CFDictionaryRef) CFDictionary.getValue(imageProperties, CGImageProperties.tiffDictionary);
        if (gpsDict == null) {
            return null;
        }
        TiffData.Builder builder = new TiffData.Builder();
        CFString.CFStringRef cameraMake = (CFString.CFStringRef) CFDictionary.getValue(gpsDict, CGImageProperties.tiffMake);
        if (cameraMake != null) {
            builder.setMake(CFString.toJavaString(cameraMake));
        }
        CFString.CFStringRef cameraModel = (CFString.CFStringRef) CFDictionary.getValue(gpsDict, CGImageProperties.tiffModel);
        if (cameraModel != null) {
            builder.setModel(CFString.toJavaString(cameraModel));
        }
        CFNumber.CFNumberRef cameraOrientation = (CFNumber.CFNumberRef) CFDictionary.getValue(gpsDict, CGImageProperties.tiffOrientation);
        if (cameraOrientation != null) {
            // Orientation is stored as a long, while buildStreamInfo reads the top-level
            // orientation as an int.
            builder.setOrientation(CFNumber.getValue(cameraOrientation, CFNumber.CFNumberType.kCFNumberLongType).longValue());
        }
        return builder.build();
    }

    /**
     * Reads the EXIF sub-dictionary into ExifData: the original date string, exposure time,
     * f-number and focal length as doubles, the lens model, and the ISO ratings. Missing keys
     * leave their fields unset, and a missing sub-dictionary gives null.
     */
    private ExifData readGps(CFDictionary.CFDictionaryRef imageProperties) {
        CFDictionary.CFDictionaryRef gpsDict = (CFDictionary.CFDictionaryRef) CFDictionary.getValue(imageProperties, CGImageProperties.exifDictionary);
        if (gpsDict == null) {
            return null;
        }

        ExifData.Builder gpsBuilder = new ExifData.Builder();
        CFString.CFStringRef dateTimeOriginal = (CFString.CFStringRef) CFDictionary.getValue(gpsDict, CGImageProperties.exifDateTimeOriginal);
        if (dateTimeOriginal != null) {
            gpsBuilder.setDateTimeOriginal(CFString.toJavaString(dateTimeOriginal));
        }
        CFNumber.CFNumberRef exposureTime = (CFNumber.CFNumberRef) CFDictionary.getValue(gpsDict, CGImageProperties.exifExposureTime);
        if (exposureTime != null) {
            gpsBuilder.setExposureTime(CFNumber.getValue(exposureTime, CFNumber.CFNumberType.kCFNumberDoubleType).doubleValue());
        }
        CFNumber.CFNumberRef lensFNumber = (CFNumber.CFNumberRef) CFDictionary.getValue(gpsDict, CGImageProperties.exifFNumber);
        if (lensFNumber != null) {
            gpsBuilder.setFNumber(CFNumber.getValue(lensFNumber, CFNumber.CFNumberType.kCFNumberDoubleType).doubleValue());
        }
        CFNumber.CFNumberRef focalLenth = (CFNumber.CFNumberRef) CFDictionary.getValue(gpsDict, CGImageProperties.exifFocalLength);
        if (focalLenth != null) {
            gpsBuilder.setFocalLength(CFNumber.getValue(focalLenth, CFNumber.CFNumberType.kCFNumberDoubleType).doubleValue());
        }
        CFString.CFStringRef lenseModel = (CFString.CFStringRef) CFDictionary.getValue(gpsDict, CGImageProperties.exifLensModel);
        if (lenseModel != null) {
            gpsBuilder.setLenseModel(CFString.toJavaString(lenseModel));
        }
        CFArray.CFArrayRef isoSpeedArray = (CFArray.CFArrayRef) CFDictionary.getValue(gpsDict, CGImageProperties.exifISOSpeedRatings);
        if (isoSpeedArray != null) {
            // Each array element is cast to a number and narrowed to int; for example, an array
            // holding 100 and 200 becomes int[]{100, 200}.
            gpsBuilder.setPhotographicSensitivity(CFArray.toList(isoSpeedArray).stream()
                    .mapToInt(speed -> CFNumber.getValue((CFNumber.CFNumberRef) speed, CFNumber.CFNumberType.kCFNumberIntType).intValue()).toArray());
        }
        return gpsBuilder.build();
    }

    /**
     * Applies the defaults first, so a null properties dictionary still yields a usable builder.
     * Pixel width and height are read as long and narrowed to int.
     */
    private VideoStreamBuilder buildStreamInfo(CFDictionary.CFDictionaryRef imageProperties) {
        VideoStreamBuilder pictureStreamBuilder = new VideoStreamBuilder();
        applyDefaults(pictureStreamBuilder);
        if (imageProperties == null) {
            return pictureStreamBuilder;
        }

        CFNumber.CFNumberRef imageWidth = (CFNumber.CFNumberRef) CFDictionary.getValue(imageProperties, CGImageProperties.pixelWidth);
        if (imageWidth != null) {
            pictureStreamBuilder.setWidth((int) CFNumber.getValue(imageWidth, CFNumber.CFNumberType.kCFNumberLongType).longValue());
        }
        CFNumber.CFNumberRef imageHeight = (CFNumber.CFNumberRef) CFDictionary.getValue(imageProperties, CGImageProperties.pixelHeight);
        if (imageHeight != null) {
            pictureStreamBuilder.setHeight((int) CFNumber.getValue(imageHeight, CFNumber.CFNumberType.kCFNumberLongType).longValue());
        }
        pictureStreamBuilder.setRotationAngle(orientationToDegrees((CFNumber.CFNumberRef) CFDictionary.getValue(imageProperties, CGImageProperties.orientation)));
        return pictureStreamBuilder;
    }

    /**
     * Maps EXIF orientation codes to a rotation angle: 1 gives 0, 3 gives 180, 6 gives 90 and 8
     * gives -90. The mirrored codes 2, 4, 5 and 7, and any other value, log a warning and give 0;
     * a missing value gives 0 without a warning.
     */
    private float orientationToDegrees(CFNumber.CFNumberRef orientation) {
        if (orientation == null) {
            return 0f;
        }
        int orientationVal = CFNumber.getValue(orientation, CFNumber.CFNumberType.kCFNumberIntType).intValue();
        switch (orientationVal) {
            case 1:
                return 0;
            case 3:
                return 180;
            case 6:
                return 90;
            case 8:
                return -90;
            default:
                LoggerFactory.getLogger(getClass()).warn("unsupported orientation: " + orientationVal);
                return 0;
        }
    }

    /**
     * Describes a still picture as a one-frame progressive stream starting at zero. It uses a 1/25
     * time base at a fixed 25 fps, square pixels, full JPEG color range, raw video codec and
     * source index 0. Bit rate -1 and Track.UNSET_TIME_BASE mark bit rate and duration as unknown.
     */
    private void applyDefaults(VideoStreamBuilder pictureStreamBuilder) {
        pictureStreamBuilder.setUri(((ChannelSource) content).getUri());
        pictureStreamBuilder.setStartTime(RationalTime.ZERO);
        pictureStreamBuilder.setTimeBase(TimeBase.of(1, 25));
        pictureStreamBuilder.setPixelAspectRatio(AspectRatio.of(1, 1));
        pictureStreamBuilder.setColorRange(ColorRange.JPEG);
        pictureStreamBuilder.setFrameRate(FrameRate.FPS_25);
        pictureStreamBuilder.setFixedFrameRate(true);
        pictureStreamBuilder.setFieldOrder(ScanType.PROGRESSIVE);
        pictureStreamBuilder.setBitRate(-1L);
        pictureStreamBuilder.setDuration(Track.UNSET_TIME_BASE);
        pictureStreamBuilder.setCodec(Codec2.RAW_VIDEO);
        pictureStreamBuilder.setSourceIndex(0);
    }

    @Override
    protected void prepare() {
        StreamConfigurator streamView = getStreamView();
        // The main track is always offered to the filter; the thumbnail track is offered only when
        // createInfo built one.
        if (getStreamFilter().getValue().apply(info.getMainVideoTrack())) {
            streamView.addStream(info.getMainVideoTrack());
        }
        VideoTrack alternateVideoTrack = info.getAlternateVideoTrack();
        if (alternateVideoTrack != null && getStreamFilter().getValue().apply(alternateVideoTrack)) {
            streamView.addStream(alternateVideoTrack);
        }
        // produce cannot run before this line, because the cycler is empty until the selected
        // output streams are stored here.
        streamInfo.setStreams(streamView.getOutStreams());
    }

    /**
     * Each call handles only the track returned by the cycler. The first request for a track
     * decodes image 0, or its thumbnail, into one frame; every later request for that track
     * returns an end-of-stream buffer. For multi-image files only the first image is delivered.
     */
    @Override
    protected MediaBuffer produce() {
        Track stream = streamInfo.nextStream();
        VideoTrack pictureStreamConfig = info.getMainVideoTrack();
        logger.debug("Processing request for {}", pictureStreamConfig);

        MediaBuffer frame;
        if (stream.equals(pictureStreamConfig)) {
            if (imageDecoded) {
                return FlowControl.createEos(pictureStreamConfig);
            }
            // The decoded image is released in finally after toFrame, which by then has copied the
            // pixel bytes into its own data object.
            CGImage.CGImageRef image = CGImageSource.CGImageSourceCreateImageAtIndex(cgImageSource, 0, null);
            imageDecoded = true;
            try {
                frame = toFrame(image, pictureStreamConfig);
            } finally {
                CGImage.CGImageRelease(image);
            }
        } else {
            VideoTrack thumbnailInfo = info.getAlternateVideoTrack();
            if (stream.equals(thumbnailInfo)) {
                if (thumbnailDecoded) {
                    return FlowControl.createEos(thumbnailInfo);
                }
                // Uses the same options as createInfo, so the frame size matches the width and
                // height recorded for the preview track.
                CFDictionary.CFDictionaryRef thumbnailCreationOptions = createThumbnailOptions();
                CGImage.CGImageRef image = CGImageSource.CGImageSourceCreateThumbnailAtIndex(cgImageSource, 0, thumbnailCreationOptions);
                thumbnailDecoded = true;
                try {
                    frame = toFrame(image, thumbnailInfo);
                } finally {
                    CGImage.CGImageRelease(image);
                    CFBase.release(thumbnailCreationOptions);
                }
            } else {
                // Any track that is neither the main track nor the thumbnail track ends here.
                throw new IllegalStateException("unexpected stream " + stream);
            }
        }
        return frame;
    }

    /**
     * Describes the pixels, copies the decoded bytes out of the data provider, and checks their
     * size against the strides. It optionally moves the bytes into allocator memory and expands
     * palette images. The result is a buffer with timestamp zero, a duration of one tick, frame
     * and track metadata, and a release callback passed as flags.
     */
    private MediaBuffer toFrame(CGImage.CGImageRef image, VideoTrack pictureStreamConfig) {
        de.lanteno.media.av.stream.Frame frameInfo = buildPixelInfo(image, pictureStreamConfig);
        CGDataProvider.CGDataProviderRef imageDataProvider = CGImage.CGImageGetDataProvider(image);
        // The copied data object is owned here; from this point it is released either by
        // frameReleaser or on the zero-length path below.
        CFData.CFDataRef imageDataRef = CGDataProvider.CGDataProviderCopyData(imageDataProvider);
        long dataLength = CFData.CFDataGetLength(imageDataRef);
        // An empty copy is released before throwing, because no releaser owns it yet.
        if (dataLength <= 0) {
            CFBase.release(imageDataRef);
            throw new IllegalArgumentException("Image data has zero length for stream: " + pictureStreamConfig);
        }
        PixelFormat pixelFormat = frameInfo.getPixelFormat();
        long expectedSize = 0;
        // Sums stride times plane height over the planes, counting at least one plane. For
        // example, a stride of 3000 bytes and a plane height of 800 rows add 2,400,000 bytes.
        for (int i = 0; i < Math.max(1, pixelFormat.getPlaneCount()); i++) {
            int lineSize = frameInfo.getStride(i);
            expectedSize += (lineSize * pixelFormat.planeHeight(i, frameInfo.getHeight()));
        }

        // A short copy is only logged; the buffer still spans dataLength bytes.
        if (expectedSize > dataLength) {
            logger.warn("Data size ({}) smaller than image size ({})", dataLength, expectedSize);
        }
        // This view points directly into the native data, so it stays valid only until the data
        // object is released.
        ByteBuffer imageData = CFData.CFDataGetBytePtr(imageDataRef).asByteBuffer(dataLength);

        // The default releaser frees the native data when the consumer disposes the buffer's
        // flags.
        Disposable frameReleaser = () -> CFBase.release(imageDataRef);
        Allocator allocator = getAllocator().getValue();
        if (allocator != null) {
            // Allocates expectedSize bytes and copies the native bytes in, rewinding so the
            // position is back at 0. The native data is then released immediately, and the
            // releaser is replaced by one that returns the allocator buffer.
            ByteBuffer allocatedBuffer = allocator.allocate(expectedSize);
            allocatedBuffer.put(imageData).rewind();
            frameReleaser.dispose();
            frameReleaser = () -> allocator.release(allocatedBuffer);
            imageData = allocatedBuffer;
        }

        // When orientation holds 1, each byte up to the limit is rewritten: 0 becomes 255 and
        // every other value becomes 0.
        boolean negativeImage = orientation == 1;
        if (negativeImage) {
            for (int i = 0; i < imageData.limit(); i++) {
                imageData.put(i, (byte) (imageData.get(i) == 0 ? 255 : 0));
            }
        }
        CGColorSpace.CGColorSpaceRef colorSpace = CGImage.CGImageGetColorSpace(image);
        // Expansion runs after the byte rewrite and replaces imageData with a new direct buffer.
        // The releaser still refers to the earlier buffer.
        if (CGColorSpace.CGColorSpaceGetModel(colorSpace) == CGColorSpace.CGColorSpaceModel.kCGColorSpaceModelIndexed) {
            imageData = expandIndexedColors(
                    colorSpace,
                    imageData,
                    (int) CGImage.CGImageGetWidth(image),
                    (int) CGImage.CGImageGetHeight(image),
                    (int) CGImage.CGImageGetBytesPerRow(image));
        }


        MediaBufferBuilder bufferBuilder = new MediaBufferBuilder()
                .setBuffers(imageData);
        // With the default 1/25 time base, the frame starts at 0 and lasts one tick, that is 1/25
        // of a second.
        bufferBuilder.setPts(RationalTime.ZERO.convertTo(pictureStreamConfig.getTimeBase()));
        bufferBuilder.setDuration(RationalTime.of(1, pictureStreamConfig.getTimeBase()));
        bufferBuilder.setMetadata(de.lanteno.media.av.stream.Frame.class, frameInfo);
        bufferBuilder.setMetadata(Track.class, pictureStreamConfig);
        bufferBuilder.setFlags(frameReleaser);
        return bufferBuilder.create();
    }

    /**
     * Describes one packed plane as a key I-frame with square pixels, timestamp zero and a
     * duration of one tick. The stride is bytes per row, except for palette images, where it is
     * width times the base component count. For example, a 100-pixel-wide palette image over a
     * three-component space gets 300, which matches the expanded buffer.
     */
    private de.lanteno.media.av.stream.Frame buildPixelInfo(CGImage.CGImageRef image, VideoTrack pictureStreamConfig) {
        PixelFormat pixelFormat = pixelFormatOf(image);
        long imageWidth = CGImage.CGImageGetWidth(image);
        long imageHeight = CGImage.CGImageGetHeight(image);

        VideoFrameBuilder frameBuilder = new VideoFrameBuilder();
        frameBuilder.setFrameType(FrameType.I);
        frameBuilder.setWidth((int) imageWidth);
        frameBuilder.setHeight((int) imageHeight);
        frameBuilder.setPts(RationalTime.zeroIn(pictureStreamConfig.getTimeBase()));
        frameBuilder.setKeyFrame(true);
        frameBuilder.setSampleAspectRatio(AspectRatio.of(1, 1));
        frameBuilder.setDuration(RationalTime.of(1, pictureStreamConfig.getTimeBase()));
        frameBuilder.setPixelFormat(pixelFormat);
        frameBuilder.setColorRange(pictureStreamConfig.getColorRange());
        long bytesPerRow = CGImage.CGImageGetBytesPerRow(image);
        CGColorSpace.CGColorSpaceRef colorSpace = CGImage.CGImageGetColorSpace(image);
        if (CGColorSpace.CGColorSpaceGetModel(colorSpace) == CGColorSpace.CGColorSpaceModel.kCGColorSpaceModelIndexed) {
            bytesPerRow = imageWidth * CGColorSpace.CGColorSpaceGetNumberOfComponents(CGColorSpace.CGColorSpaceGetBaseColorSpace(colorSpace));
        }
        frameBuilder.setStrides(new int[]{(int) bytesPerRow});

        return frameBuilder.build();
    }

    /**
     * Chooses a pixel format from bits per pixel, bits per component, alpha info and color model.
     * For a palette image it uses the base space and scales bits per pixel by its component count,
     * so an 8-bit palette over a three-component RGB-model base becomes 24 bits and RGB24.
     * Combinations not listed throw IllegalArgumentException carrying the three numbers.
     */
    private PixelFormat pixelFormatOf(CGImage.CGImageRef image) {
        checkNotNull(image);

        // The mask keeps only the alpha part of the bitmap info, so byte-order bits play no part
        // in the choice.
        int alphaInfo = CGImage.CGImageGetBitmapInfo(image) & CGImage.CGBitmapInfo.kCGBitmapAlphaInfoMask.value();
        int bitsPerPixel = (int) CGImage.CGImageGetBitsPerPixel(image);
        CGColorSpace.CGColorSpaceRef colorSpace = CGImage.CGImageGetColorSpace(image);
        CGColorSpace.CGColorSpaceModel colorSpaceModel = CGColorSpace.CGColorSpaceGetModel(colorSpace);
        if (colorSpaceModel == CGColorSpace.CGColorSpaceModel.kCGColorSpaceModelIndexed) {
            CGColorSpace.CGColorSpaceRef baseColorSpace = CGColorSpace.CGColorSpaceGetBaseColorSpace(colorSpace);
            bitsPerPixel *= CGColorSpace.CGColorSpaceGetNumberOfComponents(baseColorSpace);
            colorSpaceModel = CGColorSpace.CGColorSpaceGetModel(baseColorSpace);
        }
        int bitsPerComponent = (int) CGImage.CGImageGetBitsPerComponent(image);
        switch (bitsPerPixel) {
            case 8:
                switch (bitsPerComponent) {
                    case 8:
                        // GRAY8 requires a monochrome model without alpha; other 8-bit models fall
                        // through to the exception.
                        if (alphaInfo == CGImage.CGImageAlphaInfo.kCGImageAlphaNone.value() && colorSpaceModel == CGColorSpace.CGColorSpaceModel.kCGColorSpaceModelMonochrome) {
                            return PixelFormat.GRAY8;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 24:
                switch (bitsPerComponent) {
                    case 8:
                        if (alphaInfo == CGImage.CGImageAlphaInfo.kCGImageAlphaNone.value()) {
                            return PixelFormat.RGB24;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 32:
                switch (bitsPerComponent) {
                    case 8:
                        // Skip-first, premultiplied-first and straight first alpha all give ARGB,
                        // and the last-alpha variants give RGBA, so premultiplication is not
                        // recorded in the format.
                        if (alphaInfo == CGImage.CGImageAlphaInfo.kCGImageAlphaNoneSkipFirst.value()) {
                            return PixelFormat.ARGB;
                        } else if (alphaInfo == CGImage.CGImageAlphaInfo.kCGImageAlphaNoneSkipLast.value()) {
                            return PixelFormat.RGB0;
                        } else if (alphaInfo == CGImage.CGImageAlphaInfo.kCGImageAlphaPremultipliedLast.value()) {
                            return PixelFormat.RGBA;
                        } else if (alphaInfo == CGImage.CGImageAlphaInfo.kCGImageAlphaPremultipliedFirst.value()) {
                            return PixelFormat.ARGB;
                        } else if (alphaInfo == CGImage.CGImageAlphaInfo.kCGImageAlphaLast.value()) {
                            return PixelFormat.RGBA;
                        } else if (alphaInfo == CGImage.CGImageAlphaInfo.kCGImageAlphaFirst.value()) {
                            return PixelFormat.ARGB;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 48:
                switch (bitsPerComponent) {
                    case 16:
                        if (alphaInfo == CGImage.CGImageAlphaInfo.kCGImageAlphaNone.value()) {
                            // The 16-bit formats are always reported as little-endian, since the
                            // byte-order bits were masked off above.
                            return PixelFormat.RGB48LE;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 64:
                switch (bitsPerComponent) {
                    case 16:
                        if (alphaInfo == CGImage.CGImageAlphaInfo.kCGImageAlphaLast.value()) {
                            return PixelFormat.RGBA64LE;
                        } else if (alphaInfo == CGImage.CGImageAlphaInfo.kCGImageAlphaPremultipliedLast.value()) {
                            return PixelFormat.RGBA64LE;
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        throw new IllegalArgumentException(String.format("pixelformat not implemented: bpc=%d, bpp=%d, alphaInfo=%d", bitsPerComponent, bitsPerPixel, alphaInfo));
    }

    /**
     * Copies the palette into a Java array through temporary calloc memory, which is freed
     * straight away. For each pixel it reads the index byte at line times bytesPerRow plus column,
     * clamps the index to the last palette entry, and writes componentCount bytes. For example,
     * with 3 components, index 2 writes palette bytes 6, 7 and 8.
     */
    private static ByteBuffer expandIndexedColors(CGColorSpace.CGColorSpaceRef indexedColorSpace, ByteBuffer inputImage, int width, int height, int bytesPerRow) {
        int componentCount = (int) CGColorSpace.CGColorSpaceGetNumberOfComponents(CGColorSpace.CGColorSpaceGetBaseColorSpace(indexedColorSpace));
        int colorTableCount = (int) CGColorSpace.CGColorSpaceGetColorTableCount(indexedColorSpace);
        Pointer<Byte> pointerColorTable = STDLib.calloc(componentCount * colorTableCount, 1).asPointer(Byte.class);
        CGColorSpace.CGColorSpaceGetColorTable(indexedColorSpace, pointerColorTable);
        byte[] colorTable = new byte[componentCount * colorTableCount];
        pointerColorTable.asByteBuffer(componentCount * colorTableCount).get(colorTable);
        STDLib.free(pointerColorTable);

        // The size comes from the input limit times componentCount, so row padding is counted, but
        // only width times height pixels are written.
        ByteBuffer targetBuffer = ByteBuffer.allocateDirect(inputImage.limit() * componentCount);
        for (int line = 0; line < height; line++) {
            for (int column = 0; column < width; column++) {
                for (int i = 0; i < componentCount; i++) {
                    int index = inputImage.get((line * bytesPerRow) + column) & 0xFF;
                    targetBuffer.put(colorTable[Math.min(index, colorTableCount - 1) * componentCount + i]);
                }
            }
        }
        // flip sets the limit to the bytes actually written and the position to 0, ready for
        // reading.
        targetBuffer.flip();
        return targetBuffer;
    }

    @Override
    @SneakyThrows
    protected void finalize() {
        // Only logs: a source that was never disposed is not released here. The warning appears
        // when the instance is not disposed and still holds a source, and it includes the captured
        // creation trace when one exists.
        super.finalize();
        if (!isDisposed() && cgImageSource != null) {
            String message = "Finalizing undisposed image source. Possible resource leak. cgImageSource = " + cgImageSource;
            if (instantiationTrace != null) {
                message += ", instantiation trace: \n" + Joiner.on(TextUtils.getLineSeparator()).join(
                        instantiationTrace.stream().map(DebugDumps.stackTraceFormatter()::apply).collect(Collectors.toList()));
            }
            logger.warn(message);
        }
    }
}
