/*
 * Opens an image file through Apple's ImageIO, via JNI bindings, and offers it as a pipeline
 * source with a full-resolution picture stream and, when ImageIO can make one, a thumbnail stream.
 * Construction reads the file type, the first image's properties, its EXIF and TIFF fields and a
 * trial thumbnail, and builds a StreamPair descriptor from them. linkSelectors then chooses which
 * of those streams pass the filters, and produce hands out one frame per chosen stream before
 * signalling end of stream. Frames copy the CoreGraphics pixel data, map its bitmap layout to a
 * PixelFormat and expand palette images into their base color components.
 */
package de.lanteno.media.av.pipeline;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;
import static de.lanteno.apple.frameworks.jni.corefoundation.CFNumber.CFNumberType.kCFNumberDoubleType;
import static de.lanteno.apple.frameworks.jni.corefoundation.CFNumber.CFNumberType.kCFNumberIntType;
import static de.lanteno.apple.frameworks.jni.corefoundation.CFNumber.CFNumberType.kCFNumberLongType;
import static de.lanteno.apple.frameworks.jni.coregraphics.CGColorSpace.CGColorSpaceModel.kCGColorSpaceModelIndexed;
import static de.lanteno.apple.frameworks.jni.coregraphics.CGColorSpace.CGColorSpaceModel.kCGColorSpaceModelMonochrome;
import static de.lanteno.apple.frameworks.jni.coregraphics.CGImage.CGBitmapInfo.kCGBitmapAlphaInfoMask;
import static de.lanteno.apple.frameworks.jni.coregraphics.CGImage.CGImageAlphaInfo.kCGImageAlphaFirst;
import static de.lanteno.apple.frameworks.jni.coregraphics.CGImage.CGImageAlphaInfo.kCGImageAlphaLast;
import static de.lanteno.apple.frameworks.jni.coregraphics.CGImage.CGImageAlphaInfo.kCGImageAlphaNone;
import static de.lanteno.apple.frameworks.jni.coregraphics.CGImage.CGImageAlphaInfo.kCGImageAlphaNoneSkipFirst;
import static de.lanteno.apple.frameworks.jni.coregraphics.CGImage.CGImageAlphaInfo.kCGImageAlphaNoneSkipLast;
import static de.lanteno.apple.frameworks.jni.coregraphics.CGImage.CGImageAlphaInfo.kCGImageAlphaPremultipliedFirst;
import static de.lanteno.apple.frameworks.jni.coregraphics.CGImage.CGImageAlphaInfo.kCGImageAlphaPremultipliedLast;
import static de.lanteno.base.DebugDumps.getCurrentStackTrace;
import static de.lanteno.base.DebugDumps.stackTraceFormatter;
import static de.lanteno.base.LineSeparators.lineSeparator;

import com.google.common.base.Joiner;

import de.lanteno.apple.frameworks.jni.corefoundation.CFArray;
import de.lanteno.apple.frameworks.jni.corefoundation.CFBase;
import de.lanteno.apple.frameworks.jni.corefoundation.CFData;
import de.lanteno.apple.frameworks.jni.corefoundation.CFDictionary;
import de.lanteno.apple.frameworks.jni.corefoundation.CFNumber;
import de.lanteno.apple.frameworks.jni.corefoundation.CFString;
import de.lanteno.apple.frameworks.jni.corefoundation.CFURL;
import de.lanteno.apple.frameworks.jni.coregraphics.CGColorSpace;
import de.lanteno.apple.frameworks.jni.coregraphics.CGColorSpace.CGColorSpaceRef;
import de.lanteno.apple.frameworks.jni.coregraphics.CGDataProvider;
import de.lanteno.apple.frameworks.jni.coregraphics.CGImage;
import de.lanteno.apple.frameworks.jni.coregraphics.CGImage.CGImageRef;
import de.lanteno.apple.frameworks.jni.coreservices.UTCoreTypes;
import de.lanteno.apple.frameworks.jni.coreservices.UTType;
import de.lanteno.apple.frameworks.jni.imageio.CGImageProperties;
import de.lanteno.apple.frameworks.jni.imageio.CGImageSource;
import de.lanteno.apple.frameworks.jni.imageio.CGImageSource.CGImageSourceRef;
import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.AttributeFactory;
import de.lanteno.content.ByteSource;
import de.lanteno.content.IoSource;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;
import de.lanteno.media.av.AspectRatio;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.ColorRange2;
import de.lanteno.media.av.Disposable;
import de.lanteno.media.av.ScanType;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.pipeline.flowcontrol.FlowControl;
import de.lanteno.media.av.streams.FrameParameters;
import de.lanteno.media.av.streams.FrameType;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.streams.StreamPair;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.av.container.impl.PictureContainerBuilder;
import de.lanteno.media.av.container.impl.VideoFrameBuilder;
import de.lanteno.media.av.container.impl.VideoStreamBuilder;
import de.lanteno.media.av.metadata2.ExifData;
import de.lanteno.media.av.metadata2.TiffData;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.memory.Allocator;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageIOSource extends AVElement implements FilterDescriptor {
    /**
     * Type identifiers for camera raw, TGA and Photoshop files, checked by detectFormat after the
     * core image types.
     */
    private final static CFString.CFStringRef CANON_RAW_UTI = CFString.create("com.canon.cr2-raw-image");
    private final static CFString.CFStringRef PANASONIC_RAW_UTI = CFString.create("com.panasonic.rw2-raw-image");
    private final static CFString.CFStringRef SONY_RAW_UTI = CFString.create("com.sony.arw-raw-image");
    private final static CFString.CFStringRef OLYMPUS_RAW_UTI = CFString.create("com.olympus.raw-image");
    private final static CFString.CFStringRef FUJI_RAW_UTI = CFString.create("com.fuji.raw-image");
    private final static CFString.CFStringRef TGA_UTI = CFString.create("com.truevision.tga-image");
    private final static CFString.CFStringRef ADOBE_RAW_UTI = CFString.create("com.adobe.raw-image");
    private final static CFString.CFStringRef PHOTOSHOP_UTI = CFString.create("com.adobe.photoshop-image");
    /**
     * Starting value of the orientation field until a number is read for it.
     */
    private static final int NO_INDEX = -1;
    /**
     * Descriptor built once in the constructor; its first stream is the full picture and its
     * second is the thumbnail, which may be null.
     */
    private StreamPair streamPair;
    /**
     * Native image source owned by this object from construction until dispose or a failed
     * constructor releases it; produce decodes from it on every request.
     */
    private CGImageSourceRef cgImageSource;
    /**
     * Holds the number read under the depth property key in createSourceInfo, not the EXIF
     * orientation; buildFrame inverts pixel bytes when it equals 1.
     */
    private int orientation = NO_INDEX;
    /**
     * Set once the full picture has been handed out, so later requests for that stream get end of
     * stream.
     */
    private boolean fullImageCreated;
    /**
     * Same role as fullImageCreated, for the thumbnail stream.
     */
    private boolean thumbnailCreated;
    /**
     * Cycles through the output streams chosen in linkSelectors, so produce serves them in turn.
     */
    private StreamCycler<Stream2> streamTracker = new StreamCycler<>();

    private final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Call stack captured at construction, only when trace logging is on, so finalize can show
     * where a leaked source was created.
     */
    private List<StackTraceElement> instantiationTrace = null;
    private ByteSource content;
    /**
     * Optional allocator attribute with a null default; when set, buildFrame copies pixels into
     * memory from it instead of keeping the native data.
     */
    private final Attribute2<Allocator> allocator;

    /**
     * Content must be an IoSource with a URI, because ImageIO opens the file by path; the cast
     * throws ClassCastException for other ByteSource types.
     */
    private ImageIOSource(ByteSource content) {
        this.content = content;
        // The trace is skipped when trace logging is off, since walking the stack costs time on
        // each construction.
        if (logger.isTraceEnabled()) {
            instantiationTrace = getCurrentStackTrace(1, 20);
        }

        allocator = AttributeFactory.create("allocator", null, false, Allocator.class, this);

        // Checked before the cast below, so null content fails with the "no content" message
        // rather than a bare NullPointerException.
        checkNotNull(content, "no content");
        final URI uri = ((IoSource) content).getUri();
        if (uri == null) {
            throw new IllegalArgumentException(String.format("Protocol %s not supported by %s", "file", content));
        }

        // If creating the source or reading its properties fails, the native source is released
        // before rethrowing, because no object is returned that dispose could later be called on.
        try {
            cgImageSource = CGImageSource.CGImageSourceCreateWithURL(CFURL.fromPath(uri.getPath(), false), null);
            checkState(cgImageSource != null, "Failed to create CGImageSource for " + content);
            streamPair = createSourceInfo(cgImageSource);
        } catch (Exception e) {
            if (cgImageSource != null) {
                CFBase.release(cgImageSource);
                cgImageSource = null;
            }
            if (streamPair != null) {
                streamPair = null;
            }
            throw e;
        }
    }

    /**
     * Factory that runs the whole constructor, so a returned source already holds an open ImageIO
     * handle and a complete descriptor.
     */
    public static ImageIOSource create(ByteSource content) {
        return new ImageIOSource(content);
    }

    public Attribute2<Allocator> getAllocator() {
        return allocator;
    }

    @Override
    public StreamPair getDescriptor() {
        return streamPair;
    }

    @Override
    public void dispose() {
        logger.debug("Disposing source, cgImageSource={}", cgImageSource);

        if (isDisposed()) {
            return;
        }

        if (cgImageSource != null) {
            CFBase.release(cgImageSource);
        }

        super.dispose();
    }

    /**
     * Builds the descriptor from the first image only (index 0). One VideoStreamBuilder serves
     * both streams: after the full picture stream is built, the same builder gets index 1, the
     * thumbnail's size and a suffixed URI, so the thumbnail stream keeps every other setting of
     * the main one, such as rotation and time base. The trial thumbnail is made only to learn its
     * size and is released at once; produce makes it again.
     */
    private StreamPair createSourceInfo(CGImageSourceRef imageSource) {
        VideoStreamBuilder videoStreamBuilder;
        PictureContainerBuilder containerBuilder = new PictureContainerBuilder();
        containerBuilder.setFormat(detectFormat(imageSource));
        // May be null, in which case no EXIF, TIFF or depth data is read and the stream keeps the
        // defaults from applyDefaults.
        CFDictionary.CFDictionaryRef properties = CGImageSource.CGImageSourceCopyPropertiesAtIndex(imageSource, 0, null);
        try {
            if (properties != null) {
                CFNumber.CFNumberRef orientationNumber = (CFNumber.CFNumberRef) CFDictionary.getValue(properties, CGImageProperties.depth);
                if (orientationNumber != null) {
                    orientation = CFNumber.getValue(orientationNumber, kCFNumberIntType).intValue();
                }

                ExifData exif = readExifProperties(properties);
                if (exif != null) {
                    containerBuilder.addExtensionType(ExifData.class, exif);
                }

                TiffData tiff = readTiffProperties(properties);
                if (tiff != null) {
                    containerBuilder.addExtensionType(TiffData.class, tiff);
                }
            }

            // Called even when properties is null, since readGeneralProperties returns a default
            // builder for that case.
            videoStreamBuilder = readGeneralProperties(properties);
            videoStreamBuilder.setIndex(0);
            containerBuilder.setPictureStream(videoStreamBuilder.buildVideoStream());

            // The same options as produce uses, so the thumbnail measured here has the size of the
            // one decoded later.
            CFDictionary.CFDictionaryRef options = createThumbnailOptions();
            CGImage.CGImageRef thumbnail = CGImageSource.CGImageSourceCreateThumbnailAtIndex(imageSource, 0, options);
            try {
                // With no thumbnail the preview stream stays unset, and linkSelectors then sees a
                // null second stream.
                if (thumbnail != null) {
                    videoStreamBuilder.setIndex(1);
                    videoStreamBuilder.setWidth((int) CGImage.CGImageGetWidth(thumbnail));
                    videoStreamBuilder.setHeight((int) CGImage.CGImageGetHeight(thumbnail));
                    // For a URI such as file:/pics/a.jpg the thumbnail stream gets
                    // file:/pics/a.jpg,track=thumbnail.
                    videoStreamBuilder.setUri(URI.create(((IoSource) content).getUri() + ",track=thumbnail"));
                    containerBuilder.setPreviewPictureStream(videoStreamBuilder.buildVideoStream());
                }
            } finally {
                if (thumbnail != null) {
                    CGImage.CGImageRelease(thumbnail);
                }
                CFBase.release(options);
            }
        } finally {
            if (properties != null) {
                CFBase.release(properties);
            }
        }
        return containerBuilder.build();
    }

    /**
     * Builds ImageIO thumbnail options: apply the image transform, create a thumbnail even when
     * the file embeds none, and limit the longer side to 512 pixels. Each key and boolean value is
     * retained on the way into the map and releaseAll drops those holds in the finally block,
     * whether or not the dictionary is created; the number comes from create and so is already
     * held by the caller. The caller must release the returned dictionary.
     */
    private CFDictionary.CFDictionaryRef createThumbnailOptions() {
        Map optionsCollector = new LinkedHashMap<>();
        try {
            optionsCollector.put((CFString.CFStringRef) CFBase.retain(CGImageSource.createThumbnailWithTransformKey), CFBase.retain(CFNumber.kCFBooleanTrue));
            optionsCollector.put((CFString.CFStringRef) CFBase.retain(CGImageSource.createThumbnailIfAbsentKey), CFBase.retain(CFNumber.kCFBooleanTrue));
            optionsCollector.put((CFString.CFStringRef) CFBase.retain(CGImageSource.thumbnailMaxPixelSizeKey), CFNumber.create(512));

            return CFDictionary.create(optionsCollector);
        } finally {
            CFBase.releaseAll(optionsCollector);
        }
    }

    /**
     * Checks conformance in a fixed order and returns the first match. A source with no type gives
     * null, and a type outside this list throws IllegalArgumentException, which makes the
     * constructor fail.
     */
    private de.lanteno.media.codec.ContainerFormat detectFormat(CGImageSourceRef imageSource) {
        CFString.CFStringRef cfStringRef = CGImageSource.CGImageSourceGetType(imageSource);
        if (cfStringRef == null) {
            return null;
        } else if (UTType.UTTypeConformsTo(cfStringRef, UTCoreTypes.kUTTypeJPEG)) {
            return de.lanteno.media.codec.ContainerFormat.JPEG;
        } else if (UTType.UTTypeConformsTo(cfStringRef, UTCoreTypes.kUTTypePNG)) {
            return de.lanteno.media.codec.ContainerFormat.PNG;
        } else if (UTType.UTTypeConformsTo(cfStringRef, UTCoreTypes.kUTTypeGIF)) {
            return de.lanteno.media.codec.ContainerFormat.GIF;
        } else if (UTType.UTTypeConformsTo(cfStringRef, UTCoreTypes.kUTTypeTIFF)) {
            return de.lanteno.media.codec.ContainerFormat.TIFF;
        } else if (UTType.UTTypeConformsTo(cfStringRef, UTCoreTypes.kUTTypeBMP)) {
            return de.lanteno.media.codec.ContainerFormat.BMP;
        } else if (UTType.UTTypeConformsTo(cfStringRef, CANON_RAW_UTI)) {
            return de.lanteno.media.codec.ContainerFormat.CR2;
        } else if (UTType.UTTypeConformsTo(cfStringRef, PANASONIC_RAW_UTI)) {
            return de.lanteno.media.codec.ContainerFormat.RW2;
        } else if (UTType.UTTypeConformsTo(cfStringRef, SONY_RAW_UTI)) {
            return de.lanteno.media.codec.ContainerFormat.ARW;
        } else if (UTType.UTTypeConformsTo(cfStringRef, OLYMPUS_RAW_UTI)) {
            return de.lanteno.media.codec.ContainerFormat.ORF;
        } else if (UTType.UTTypeConformsTo(cfStringRef, FUJI_RAW_UTI)) {
            return de.lanteno.media.codec.ContainerFormat.RAF;
        } else if (UTType.UTTypeConformsTo(cfStringRef, TGA_UTI)) {
            return de.lanteno.media.codec.ContainerFormat.TGA;
        } else if (UTType.UTTypeConformsTo(cfStringRef, ADOBE_RAW_UTI)) {
            return de.lanteno.media.codec.ContainerFormat.DNG;
        } else if (UTType.UTTypeConformsTo(cfStringRef, PHOTOSHOP_UTI)) {
            return de.lanteno.media.codec.ContainerFormat.PSD;
        } else {
            throw new IllegalArgumentException("unsupported uti type " + cfStringRef.get());
        }
    }

    /**
     * Returns null when the image has no TIFF dictionary; otherwise each of make, model and
     * orientation is set only when present.
     */
    private TiffData readTiffProperties(CFDictionary.CFDictionaryRef properties) {
        CFDictionary.CFDictionaryRef tiffDictionary = (CFDictionary.CFDictionaryRef) CFDictionary.getValue(properties, CGImageProperties.tiffDictionary);
        if (tiffDictionary == null) {
            return null;
        }
        TiffData.Builder tiffBuilder = new TiffData.Builder();
        CFString.CFStringRef stringRef;

        stringRef = (CFString.CFStringRef) CFDictionary.getValue(tiffDictionary, CGImageProperties.tiffMake);
        if (stringRef != null) {
            tiffBuilder.setMake(CFString.toJavaString(stringRef));
        }

        stringRef = (CFString.CFStringRef) CFDictionary.getValue(tiffDictionary, CGImageProperties.tiffModel);
        if (stringRef != null) {
            tiffBuilder.setModel(CFString.toJavaString(stringRef));
        }

        CFNumber.CFNumberRef numberRef = (CFNumber.CFNumberRef) CFDictionary.getValue(tiffDictionary, CGImageProperties.tiffOrientation);
        if (numberRef != null) {
            tiffBuilder.setOrientation(Long.valueOf(CFNumber.getValue(numberRef, kCFNumberLongType).longValue()));
        }

        return tiffBuilder.build();
    }

    /**
     * Returns null when the image has no EXIF dictionary; each field below is optional and left
     * unset when its key is missing.
     */
    private ExifData readExifProperties(CFDictionary.CFDictionaryRef properties) {
        CFDictionary.CFDictionaryRef exifDictionary = (CFDictionary.CFDictionaryRef) CFDictionary.getValue(properties, CGImageProperties.exifDictionary);
        if (exifDictionary == null) {
            return null;
        }
        ExifData.Builder exifBuilder = new ExifData.Builder();
        CFString.CFStringRef dateString;

        dateString = (CFString.CFStringRef) CFDictionary.getValue(exifDictionary, CGImageProperties.exifDateTimeOriginal);
        if (dateString != null) {
            exifBuilder.setDateTimeOriginal(CFString.toJavaString(dateString));
        }

        CFNumber.CFNumberRef shutterSpeed;
        shutterSpeed = (CFNumber.CFNumberRef) CFDictionary.getValue(exifDictionary, CGImageProperties.exifExposureTime);
        if (shutterSpeed != null) {
            exifBuilder.setExposureTime(Double.valueOf(CFNumber.getValue(shutterSpeed, kCFNumberDoubleType).doubleValue()));
        }

        CFNumber.CFNumberRef aperture;
        aperture = (CFNumber.CFNumberRef) CFDictionary.getValue(exifDictionary, CGImageProperties.exifFNumber);
        if (aperture != null) {
            exifBuilder.setFNumber(Double.valueOf(CFNumber.getValue(aperture, kCFNumberDoubleType).doubleValue()));
        }

        CFNumber.CFNumberRef focalLength;
        focalLength = (CFNumber.CFNumberRef) CFDictionary.getValue(exifDictionary, CGImageProperties.exifFocalLength);
        if (focalLength != null) {
            exifBuilder.setFocalLength(CFNumber.getValue(focalLength, kCFNumberDoubleType).doubleValue());
        }

        CFString.CFStringRef lensModel;
        lensModel = (CFString.CFStringRef) CFDictionary.getValue(exifDictionary, CGImageProperties.exifLensModel);
        if (lensModel != null) {
            exifBuilder.setLenseModel(CFString.toJavaString(lensModel));
        }

        CFArray.CFArrayRef isoSpeeds;
        isoSpeeds = (CFArray.CFArrayRef) CFDictionary.getValue(exifDictionary, CGImageProperties.exifISOSpeedRatings);
        if (isoSpeeds != null) {
            // The ISO speed array is passed on as its int values.
            exifBuilder.setPhotographicSensitivity(CFArray.toList(isoSpeeds).stream()
                    .mapToInt(speed -> CFNumber.getValue((CFNumber.CFNumberRef) speed, kCFNumberIntType).intValue()).toArray());
        }

        return exifBuilder.build();
    }

    /**
     * Starts from the defaults and overrides only the width, height and rotation that the
     * properties supply, so a missing key keeps the default value.
     */
    private VideoStreamBuilder readGeneralProperties(CFDictionary.CFDictionaryRef properties) {
        VideoStreamBuilder builder = new VideoStreamBuilder();
        applyDefaults(builder);

        if (properties == null) {
            return builder;
        }

        CFNumber.CFNumberRef width = (CFNumber.CFNumberRef) CFDictionary.getValue(properties, CGImageProperties.pixelWidth);
        if (width != null) {
            // The pixel size is read as a long and narrowed to int for the builder.
            builder.setWidth((int) CFNumber.getValue(width, kCFNumberLongType).longValue());
        }
        CFNumber.CFNumberRef height = (CFNumber.CFNumberRef) CFDictionary.getValue(properties, CGImageProperties.pixelHeight);
        if (height != null) {
            builder.setHeight((int) CFNumber.getValue(height, kCFNumberLongType).longValue());
        }
        CFNumber.CFNumberRef orientation = (CFNumber.CFNumberRef) CFDictionary.getValue(properties, CGImageProperties.orientation);

        // This reads the top-level orientation key, separate from the value kept in the
        // orientation field.
        builder.setRotationAngle(orientationToDegrees(orientation));

        return builder;
    }

    /**
     * Maps EXIF orientation codes that are plain rotations to degrees: 1 gives 0, 3 gives 180, 6
     * gives 90 and 8 gives -90. Mirrored codes such as 2 or 5, and any unknown value, log a
     * warning and give 0, as does a missing number.
     */
    private float orientationToDegrees(CFNumber.CFNumberRef orientation) {
        if (orientation == null) {
            return 0.0f;
        }

        int orientationNumber = CFNumber.getValue(orientation, kCFNumberIntType).intValue();
        switch (orientationNumber) {
            case 1:
                return 0f;
            case 3:
                return 180f;
            case 6:
                return 90f;
            case 8:
                return -90f;
        }

        LoggerFactory.getLogger(getClass()).warn("unsupported orientation: " + orientationNumber);
        return 0.0f;
    }

    /**
     * Shared settings for both streams: one still picture at time zero in a 1/25 time base, square
     * pixels, JPEG color range, progressive scan and raw video codec taken from source index 0.
     */
    private void applyDefaults(VideoStreamBuilder streamBuilder) {
        streamBuilder.setUri(((IoSource) content).getUri());

        streamBuilder.setStartTime(TimeValue.ZERO);
        streamBuilder.setTimeBase(TimeBase.of(1, 25));

        streamBuilder.setPixelAspectRatio(AspectRatio.of(1, 1));

        streamBuilder.setColorRange(ColorRange2.JPEG);

        streamBuilder.setFrameRate(FrameRate.DEFAULT);
        streamBuilder.setFixedFrameRate(true);
        streamBuilder.setFieldOrder(ScanType.PROGRESSIVE);
        streamBuilder.setBitRate(-1L);
        streamBuilder.setDuration(Stream2.DEFAULT_TIME_BASE);
        streamBuilder.setCodec(Codec2.RAW_VIDEO);
        streamBuilder.setSourceIndex(0);
    }

    @Override
    protected void linkSelectors() {
        StreamGraph streamView = getStreamView();

        Stream2 classicStream = streamPair.getFirst();
        if (getFilters().getValue().apply(classicStream)) {
            streamView.addStream(streamPair.getFirst());
        }

        Stream2 thumbnailStream = streamPair.getSecond();
        if (thumbnailStream != null && getFilters().getValue().apply(thumbnailStream)) {
            streamView.addStream(thumbnailStream);
        }

        streamTracker.setStreams(streamView.getOutStreams());
    }

    @Override
    protected MediaBuffer produce() {
        Stream2 stream = streamTracker.nextStream();
        VideoStream classicStream = streamPair.getFirst();
        logger.debug("Processing request for {}", classicStream);
        if (stream.equals(classicStream)) {
            if (fullImageCreated) {
                return FlowControl.eos(classicStream);
            }
            CGImageRef cgImageRef = CGImageSource.CGImageSourceCreateImageAtIndex(cgImageSource, 0, null);
            fullImageCreated = true;
            try {
                return buildFrame(cgImageRef, classicStream);
            } finally {
                CGImage.CGImageRelease(cgImageRef);
            }
        } else {
            VideoStream thumbnailStream = streamPair.getSecond();
            if (stream.equals(thumbnailStream)) {
                if (thumbnailCreated) {
                    return FlowControl.eos(thumbnailStream);
                }
                // The options dictionary is released together with the image in the finally block
                // below.
                CFDictionary.CFDictionaryRef options = createThumbnailOptions();
                CGImageRef cgImageRef = CGImageSource.CGImageSourceCreateThumbnailAtIndex(cgImageSource, 0, options);
                thumbnailCreated = true;
                try {
                    return buildFrame(cgImageRef, thumbnailStream);
                } finally {
                    CGImage.CGImageRelease(cgImageRef);
                    CFBase.release(options);
                }
            } else {
                throw new IllegalStateException("unexpected stream " + stream);
            }
        }
    }

    /**
     * Turns a decoded CoreGraphics image into a MediaBuffer holding its pixels, the frame
     * parameters and the stream. The CFData copy is released on failure here, or later through the
     * disposable stored in the buffer flags, which either releases the CFData or gives the
     * allocated copy back to the allocator.
     */
    private MediaBuffer buildFrame(CGImageRef cgImage, VideoStream stream) {
        FrameParameters spec = buildFrameSpec(cgImage, stream);

        CFData.CFDataRef dataRef = CGDataProvider.CGDataProviderCopyData(CGImage.CGImageGetDataProvider(cgImage));

        long dataLen = CFData.CFDataGetLength(dataRef);

        // An empty or negative length means there are no pixels to wrap, so the copy is released
        // before throwing.
        if (dataLen <= 0) {
            CFBase.release(dataRef);
            throw new IllegalArgumentException("Image data has zero length for stream: " + stream);
        }

        PixelFormat pixelFormat = spec.getPixelFormat();

        // Expected byte size, the sum of stride times plane height over the planes; a packed
        // format with no planes still counts one. With a stride of 4000 and a plane height of 3000
        // this gives 12,000,000 bytes.
        long totalSize = 0;
        for (int c = 0; c < Math.max(1, pixelFormat.getPlaneCount()); ++c) {
            totalSize += spec.getStride(c) * pixelFormat.planeHeight(c, spec.getHeight());
        }

        // Only logged, not rejected: a buffer shorter than the layout is still passed on.
        if (totalSize > dataLen) {
            logger.warn("Data size ({}) smaller than image size ({})", dataLen, totalSize);
        }

        // This view points into the CFData memory and stays valid only until dataRef is released.
        ByteBuffer imageData = CFData.CFDataGetBytePtr(dataRef).asByteBuffer(dataLen);

        Disposable disposable = () -> CFBase.release(dataRef);

        // The image data lives as long as the CFData reference, so with an allocator
        // it is copied into an allocated buffer and the CFData is released right away.
        Allocator bufferAllocator = getAllocator().getValue();
        if (bufferAllocator != null) {
            ByteBuffer newBuffer = bufferAllocator.allocate(totalSize);
            // Rewinding leaves the copy ready to be read from position 0.
            newBuffer.put(imageData).rewind();
            // The copy no longer needs the native data, so the CFData is released here and the
            // disposable is replaced with one that frees the copy.
            disposable.dispose();

            disposable = () -> {
                bufferAllocator.release(newBuffer);
            };
            imageData = newBuffer;
        }

        // images with a depth of 1 are mapped to inverted 8-bit values
        if (orientation == 1) {
            // Each byte that is 0 becomes 0xff and any other byte becomes 0, in place, over the
            // whole buffer limit.
            for (int i = 0; i < imageData.limit(); ++i) {
                imageData.put(i, (byte) (imageData.get(i) == 0 ? 0xff : 0));
            }
        }

        CGColorSpaceRef colorSpace = CGImage.CGImageGetColorSpace(cgImage);
        // Palette images are expanded after any copy, so the buffer passed on holds base color
        // components, matching the stride and pixel format that buildFrameSpec chose.
        if (CGColorSpace.CGColorSpaceGetModel(colorSpace) == kCGColorSpaceModelIndexed) {
            imageData = expandIndexedPixels(colorSpace, imageData, (int) CGImage.CGImageGetWidth(cgImage), (int) CGImage.CGImageGetHeight(cgImage), (int) CGImage.CGImageGetBytesPerRow(cgImage));
        }

        MediaBufferBuilder builder = new MediaBufferBuilder()
                .setBuffers(imageData);
        // A single frame at time zero that lasts one tick of the stream time base; with a 1/25
        // base that is 1/25 second.
        builder.setPts(TimeValue.ZERO.convertTo(stream.getTimeBase()));
        builder.setDuration(TimeValue.of(1, stream.getTimeBase()));
        builder.setMetadata(FrameParameters.class, spec);
        builder.setMetadata(Stream2.class, stream);
        builder.setFlags(disposable);
        return builder.create();
    }

    /**
     * Describes the frame as one keyframe of the image's size with square pixels and the stream's
     * color range. Only one stride is given, so the frame is treated as a single plane.
     */
    private FrameParameters buildFrameSpec(CGImageRef cgImage, VideoStream classicStream) {
        PixelFormat pixelFormat = pixelFormatOf(cgImage);
        long width = CGImage.CGImageGetWidth(cgImage);
        long height = CGImage.CGImageGetHeight(cgImage);

        VideoFrameBuilder builder = new VideoFrameBuilder();
        builder.setType(FrameType.I);
        builder.setWidth((int) width);
        builder.setHeight((int) height);
        builder.setPts(TimeValue.zeroIn(classicStream.getTimeBase()));
        builder.setKeyFrame(true);
        builder.setSampleAspectRatio(AspectRatio.of(1, 1));
        builder.setDuration(TimeValue.of(1, classicStream.getTimeBase()));
        builder.setPixelFormat(pixelFormat);
        builder.setColorRange(classicStream.getColorRange());

        // Normally the native row length, which can include padding past the last pixel.
        long strides = CGImage.CGImageGetBytesPerRow(cgImage);
        CGColorSpaceRef colorSpace = CGImage.CGImageGetColorSpace(cgImage);
        if (CGColorSpace.CGColorSpaceGetModel(colorSpace) == kCGColorSpaceModelIndexed) {
            // Palette images are expanded into rows with no padding, so the stride is width times
            // base components; a 640-pixel row over an RGB base gives 1920 bytes.
            strides = width * CGColorSpace.CGColorSpaceGetNumberOfComponents(CGColorSpace.CGColorSpaceGetBaseColorSpace(colorSpace));
        }
        builder.setStrides(new int[]{(int) strides});
        return builder.build();
    }

    /**
     * Picks a PixelFormat from bits per pixel, bits per component, the alpha bits of the bitmap
     * info and the color space model. For a palette image the bits per pixel are multiplied by the
     * base space's component count and the base model is used, so an 8-bit palette over RGB counts
     * as 24 bits and, with no alpha, gives RGB24. Any combination not listed throws
     * IllegalArgumentException.
     */
    private PixelFormat pixelFormatOf(CGImageRef image) {
        checkNotNull(image);

        // Masking keeps only the alpha layout bits, so the byte order flags in the bitmap info
        // play no part in the choice.
        int bufferInfo = CGImage.CGImageGetBitmapInfo(image) & kCGBitmapAlphaInfoMask.value();
        int bpp = (int) CGImage.CGImageGetBitsPerPixel(image);

        CGColorSpaceRef colorSpace = CGImage.CGImageGetColorSpace(image);
        CGColorSpace.CGColorSpaceModel colorSpaceModel = CGColorSpace.CGColorSpaceGetModel(colorSpace);
        if (colorSpaceModel == kCGColorSpaceModelIndexed) {
            CGColorSpaceRef baseColorSpace = CGColorSpace.CGColorSpaceGetBaseColorSpace(colorSpace);
            bpp = (int) (CGColorSpace.CGColorSpaceGetNumberOfComponents(baseColorSpace) * bpp);
            colorSpaceModel = CGColorSpace.CGColorSpaceGetModel(baseColorSpace);
        }

        int bpc = (int) CGImage.CGImageGetBitsPerComponent(image);

        switch (bpp) {
            // 8 bits per pixel is accepted only for gray images with no alpha.
            case 8:
                switch (bpc) {
                    // 8 bits per pixel switching by bits per component
                    case 8:
                        // the components are 8bit according to cgimage.bpc

                        if (bufferInfo == kCGImageAlphaNone.value()) {
                            if (colorSpaceModel == kCGColorSpaceModelMonochrome) {
                                return PixelFormat.GRAY8;
                            }
                        }
                        break;
                }
                break;
            case 24:
                switch (bpc) {
                    // 24 bits per pixel switching by bits per component
                    case 8:
                        // the components are 8bit according to cgimage.bpc

                        if (bufferInfo == kCGImageAlphaNone.value()) {
                            return PixelFormat.RGB24;
                        }
                        break;
                }
                break;
            case 32:
                // Alpha-first layouts map to ARGB and alpha-last layouts to RGBA, whether or not
                // alpha is premultiplied; skip-last padding maps to RGB0 and skip-first padding to
                // ARGB.
                switch (bpc) {
                    // 32 bits per pixel switching by bits per component
                    case 8:
                        // the components are 8bit according to cgimage.bpc

                        if (bufferInfo == kCGImageAlphaNoneSkipFirst.value()) {
                            return PixelFormat.ARGB;
                        }
                        if (bufferInfo == kCGImageAlphaNoneSkipLast.value()) {
                            return PixelFormat.RGB0;
                        }
                        if (bufferInfo == kCGImageAlphaPremultipliedLast.value()) {
                            return PixelFormat.RGBA;
                        }
                        if (bufferInfo == kCGImageAlphaPremultipliedFirst.value()) {
                            return PixelFormat.ARGB;
                        }
                        if (bufferInfo == kCGImageAlphaLast.value()) {
                            return PixelFormat.RGBA;
                        }
                        if (bufferInfo == kCGImageAlphaFirst.value()) {
                            return PixelFormat.ARGB;
                        }
                        break;
                }
                break;
            case 48:
                switch (bpc) {
                    // 48 bits per pixel switching by bits per component
                    case 16:
                        // the components are 16bit according to cgimage.bpc

                        if (bufferInfo == kCGImageAlphaNone.value()) {
                            return PixelFormat.RGB48LE;
                        }
                        break;
                }
                break;
            case 64:
                // Straight and premultiplied alpha-last layouts both map to RGBA64LE.
                switch (bpc) {
                    // 64 bits per pixel switching by bits per component
                    case 16:
                        // the components are 16bit according to cgimage.bpc

                        if (bufferInfo == kCGImageAlphaLast.value()) {
                            return PixelFormat.RGBA64LE;
                        }
                        if (bufferInfo == kCGImageAlphaPremultipliedLast.value()) {
                            return PixelFormat.RGBA64LE;
                        }
                        break;
                }
                break;
        }

        throw new IllegalArgumentException(String.format("pixelformat not implemented: bpc=%d, bpp=%d, alphaInfo=%d", bpc, bpp, bufferInfo));
    }

    /**
     * Replaces each palette index with the base color components from the color table and packs
     * the rows with no padding. The index is read at row times the native stride plus the column.
     * Indexes past the table end are clamped to the last entry, so with a 16-entry table an index
     * of 200 uses entry 15. With three components, index 5 writes table bytes 15, 16 and 17.
     */
    private static ByteBuffer expandIndexedPixels(CGColorSpaceRef colorSpace, ByteBuffer imageData, int width, int height, int strides) {
        int componentsCount = (int) CGColorSpace.CGColorSpaceGetNumberOfComponents(CGColorSpace.CGColorSpaceGetBaseColorSpace(colorSpace));
        int colorTblCount = (int) CGColorSpace.CGColorSpaceGetColorTableCount(colorSpace);
        int colorTblSize = colorTblCount * componentsCount;

        // The table is read into zeroed native memory, copied to a Java array and freed at once,
        // so the loop below reads only Java memory.
        Pointer lookupTable = STDLib.calloc(colorTblSize, 1).asPointer(Byte.class);
        CGColorSpace.CGColorSpaceGetColorTable(colorSpace, lookupTable);
        byte[] byteTbl = new byte[colorTblSize];
        lookupTable.asByteBuffer(colorTblSize).get(byteTbl);
        STDLib.free(lookupTable);

        // Sized from the source limit, which already includes row padding, so it is at least width
        // times height times components.
        ByteBuffer expandedImageData = ByteBuffer.allocateDirect(imageData.limit() * componentsCount);

        for (int row = 0; row < height; ++row) {
            for (int col = 0; col < width; ++col) {
                for (int comp = 0; comp < componentsCount; ++comp) {
                    expandedImageData.put(byteTbl[Math.min((0xff & imageData.get(row * strides + col)), colorTblCount - 1) * componentsCount + comp]);
                }
            }
        }

        // Flipping sets the limit to the bytes written and the position to 0 for the reader.
        expandedImageData.flip();
        return expandedImageData;
    }

    @Override
    protected void finalize() {
        try {
            super.finalize();
            if (!isDisposed() && cgImageSource != null) {
                String logMsg = "Finalizing undisposed image source. Possible resource leak. cgImageSource = " + cgImageSource;
                if (instantiationTrace != null) {
                    logMsg += ", instantiation trace: \n" + Joiner.on(lineSeparator()).join(
                            instantiationTrace.stream()
                                    .map(stackTraceFormatter()::apply)
                                    .collect(Collectors.toList())
                    );
                }
                logger.warn(logMsg);
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    // rethrows a checked throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
