/*
 * Reads a still image file through the ImageIO bindings and exposes it as up to two single-frame
 * video tracks: the full image and a thumbnail capped at 512 pixels. processInput opens the native
 * image source and builds a TrackPair from its properties: container format, EXIF and TIFF
 * metadata, size and rotation. onStart registers the tracks that pass the stream filter.
 * produceBuffer then decodes each registered track once into a raw-pixel MediaBuffer and answers
 * every later request for it with end-of-stream. The native source is held by the instance from
 * processInput until dispose, so calls must come in that order.
 */
package de.lanteno.media.av.pipeline;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import de.lanteno.apple.frameworks.jni.corefoundation.CFArray.CFArrayRef;
import de.lanteno.apple.frameworks.jni.corefoundation.CFArrayList;
import de.lanteno.apple.frameworks.jni.corefoundation.CFBase;
import de.lanteno.apple.frameworks.jni.corefoundation.CFData;
import de.lanteno.apple.frameworks.jni.corefoundation.CFData.CFDataRef;
import de.lanteno.apple.frameworks.jni.corefoundation.CFDictionary;
import de.lanteno.apple.frameworks.jni.corefoundation.CFDictionaryBuilder;
import de.lanteno.apple.frameworks.jni.corefoundation.CFDictionary.CFDictionaryRef;
import de.lanteno.apple.frameworks.jni.corefoundation.CFNumber;
import de.lanteno.apple.frameworks.jni.corefoundation.CFNumber.CFNumberRef;
import de.lanteno.apple.frameworks.jni.corefoundation.CFNumber.CFNumberType;
import de.lanteno.apple.frameworks.jni.corefoundation.CFString;
import de.lanteno.apple.frameworks.jni.corefoundation.CFString.CFStringRef;
import de.lanteno.apple.frameworks.jni.corefoundation.CFURL;
import de.lanteno.apple.frameworks.jni.coregraphics.CGColorSpace;
import de.lanteno.apple.frameworks.jni.coregraphics.CGColorSpace.CGColorSpaceModel;
import de.lanteno.apple.frameworks.jni.coregraphics.CGColorSpace.CGColorSpaceRef;
import de.lanteno.apple.frameworks.jni.coregraphics.CGDataProvider;
import de.lanteno.apple.frameworks.jni.coregraphics.CGImage;
import de.lanteno.apple.frameworks.jni.coregraphics.CGImage.CGBitmapInfo;
import de.lanteno.apple.frameworks.jni.coregraphics.CGImage.CGImageAlphaInfo;
import de.lanteno.apple.frameworks.jni.coregraphics.CGImage.CGImageRef;
import de.lanteno.apple.frameworks.jni.coreservices.UTCoreTypes;
import de.lanteno.apple.frameworks.jni.coreservices.UTType;
import de.lanteno.apple.frameworks.jni.imageio.CGImageProperties;
import de.lanteno.apple.frameworks.jni.imageio.CGImageSource;
import de.lanteno.apple.frameworks.jni.imageio.CGImageSource.CGImageSourceRef;
import de.lanteno.base.HexUtil;
import de.lanteno.base.LineSeparators;
import de.lanteno.content.IoSource;
import de.lanteno.content.FileSource;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;
import de.lanteno.media.codec.AspectRatio;
import de.lanteno.media.codec.Codec;
import de.lanteno.media.codec.ColorRange3;
import de.lanteno.media.codec.ContainerFormat;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.codec.MediaBuffer;
import de.lanteno.media.codec.MediaBufferBuilder;
import de.lanteno.media.codec.PixelFormat;
import de.lanteno.media.codec.ScanType;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.common.Timestamp2;
import de.lanteno.media.av.info.FrameParams;
import de.lanteno.media.av.info.MediaTrack;
import de.lanteno.media.av.info.PictureType;
import de.lanteno.media.av.info.TrackPair;
import de.lanteno.media.av.info.VideoTrack;
import de.lanteno.media.av.g.builder.ContainerBuilder;
import de.lanteno.media.av.g.builder.FrameContextBuilder;
import de.lanteno.media.av.g.builder.VideoFrameBuilder;
import de.lanteno.media.av.info.metadata.ExifMetadata;
import de.lanteno.media.av.info.metadata.ExifMetadataBuilder;
import de.lanteno.media.av.info.metadata.TiffMetadata;
import de.lanteno.media.av.info.metadata.TiffMetadataBuilder;
import de.lanteno.media.av.pipeline.flow.FlowControl;

import java.nio.ByteBuffer;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pipeline input element wrapping one ImageIO image source; the field values set in processInput
 * are read by onStart, produceBuffer and toFrame.
 */
public class ImageIoSource extends AbstractInputElement implements ProcessorConfig {

    /**
     * Type identifiers not covered by UTCoreTypes, checked by detectFormat with UTTypeConformsTo;
     * they are created once per class and never released.
     */
    public static final CFStringRef canonRawType = CFString.create("com.canon.cr2-raw-image");
    public static final CFStringRef panasonicRawType = CFString.create("com.panasonic.rw2-raw-image");
    public static final CFStringRef sonyRawType = CFString.create("com.sony.arw-raw-image");
    public static final CFStringRef tgaType = CFString.create("com.truevision.tga-image");
    public static final CFStringRef adobeRawType = CFString.create("com.adobe.raw-image");
    public static final CFStringRef photoshopType = CFString.create("com.adobe.photoshop-image");
    /**
     * Marks an orientation that was not read from the properties; it matches none of the values
     * that toFrame tests.
     */
    private static final int UNSET = -1;
    /**
     * Track description built by readInfo; first is the full image, second the thumbnail or null
     * when ImageIO made none.
     */
    private TrackPair info;
    /**
     * Native source owned by this instance; released on a failed processInput or in dispose, and
     * checked by finalize.
     */
    private CGImageSourceRef imageSource;
    private int orientation = UNSET;
    /**
     * One-shot flags: once a track's frame has been produced, produceBuffer returns end-of-stream
     * for it.
     */
    private boolean fullImageLoaded;
    private boolean thumbnailLoaded;
    /**
     * Receives the registered output streams in onStart; produceBuffer asks it which stream to
     * serve next.
     */
    private StreamCycler currentStream = new StreamCycler();
    private final Logger logger3 = LoggerFactory.getLogger(getClass());
    /**
     * Kept only when trace logging is on at construction, so that finalize can show where a leaked
     * instance was created.
     */
    private List<StackTraceElement> creationTrace = null;

    public ImageIoSource() {
        if (logger3.isTraceEnabled()) {
            // Capturing the trace costs time, so it is skipped unless trace logging is enabled.
            creationTrace = HexUtil.currentStackTrace(1, 20);
        }
    }


    @Override
    public TrackPair getStreamFormat() {
        return info;
    }

    @Override
    public void dispose() {
        // Logs before the disposed check, so a repeated dispose call is logged as well.
        logger3.debug("Disposing source, cgImageSource={}", imageSource);
        // Returns early once the element reports disposed, so the native source is not released a
        // second time.
        if (isDisposed()) return;
        if (imageSource != null) CFBase.release(imageSource);
        super.dispose();
    }

    @Override
    protected void processInput(FileSource source) {
        Preconditions.checkNotNull(source, "no content");
        // The content must be an IoSource with a URI; a null URI is rejected because only local
        // file paths are opened.
        java.net.URI uri = ((IoSource) source).getUri();
        if (uri == null) {
            throw new IllegalArgumentException(String.format("Protocol %s not supported by %s",
                    "file", source));
        }
        try {
            // Only the URI path is passed on, so the scheme, query and fragment are dropped before
            // the CFURL is built.
            imageSource = CGImageSource.CGImageSourceCreateWithURL(CFURL.fromPath(uri.getPath(), false), null);
            // A null source, for example an unreadable file, becomes an IllegalStateException and
            // goes through the catch below.
            Preconditions.checkState(imageSource != null, "Failed to create CGImageSource for " + source);
            info = readInfo(imageSource);
        } catch (Exception e) {
            // Any failure here, including an unsupported type from detectFormat, releases the
            // half-opened source and clears info, so dispose and finalize see no stale reference
            // before the exception is rethrown.
            if (imageSource != null) {
                CFBase.release(imageSource);
                imageSource = null;
            }
            if (info != null) {
                info = null;
            }
            throw e;
        }
    }


    /**
     * Builds the container description from the properties of image index 0, then probes for a
     * thumbnail to decide whether a second track exists.
     */
    private TrackPair readInfo(CGImageSourceRef source) {
        ContainerBuilder containerBuilder = new ContainerBuilder();
        containerBuilder.setFormat(detectFormat(source));
        // A copied dictionary that this method owns; the outer finally releases it after every
        // step has read it.
        CFDictionaryRef imageProperties =
                CGImageSource.CGImageSourceCopyPropertiesAtIndex(
                        source, 0, null);
        try {
            if (imageProperties != null) {
                CFNumberRef orientationRef = (CFNumberRef) CFDictionary.getValue(imageProperties, CGImageProperties.depth);
                if (orientationRef != null) {
                    // Stays UNSET when the properties carry no depth value; toFrame reads
                    // this field.
                    orientation = CFNumber.getValue(orientationRef, CFNumberType.kCFNumberIntType).intValue();
                }
                ExifMetadata exifMetadata = readExifInfo(imageProperties);
                if (exifMetadata != null) {
                    containerBuilder.putMetadata(ExifMetadata.class, exifMetadata);
                }
                TiffMetadata tiffMetadata = readIptcInfo(imageProperties);
                if (tiffMetadata != null) {
                    containerBuilder.putMetadata(TiffMetadata.class, tiffMetadata);
                }
            }
            // Called even when the properties are null; buildBaseInfo then returns defaults
            // without a size.
            FrameContextBuilder fc = buildBaseInfo(imageProperties);
            fc.setTrackIndex(0);
            // The first track is built before fc is changed, so the thumbnail track below reuses
            // its defaults and rotation but gets its own index, size and URI.
            containerBuilder.setFirst(fc.build());


            // Created here only to learn the thumbnail size; produceBuffer creates it again with
            // the same options when it sends the frame.
            CGImageRef thumbnail =
                    CGImageSource.CGImageSourceCreateThumbnailAtIndex(source, 0, createThumbnailOptions());
            try {
                if (thumbnail != null) {
                    fc.setTrackIndex(1);
                    fc.setWidth((int) CGImage.CGImageGetWidth(thumbnail));
                    fc.setHeight((int) CGImage.CGImageGetHeight(thumbnail));
                    // The thumbnail track URI is the content URI with ",track=thumbnail" appended,
                    // so it differs from the full image track's URI.
                    fc.setUri(java.net.URI.create(((IoSource) getDelay().getContent()).getUri() + ",track=thumbnail"));
                    containerBuilder.setSecond(fc.build());
                }
            } finally {
                if (thumbnail != null) CGImage.CGImageRelease(thumbnail);
            }
        } finally {
            if (imageProperties != null) CFBase.release(imageProperties);
        }
        return containerBuilder.build();
    }

    /**
     * Thumbnail options: apply the image transform, build from the full image when the file holds
     * no embedded thumbnail, and cap the larger side at 512 pixels.
     */
    private CFDictionaryRef createThumbnailOptions() {
        CFDictionaryBuilder dict = new CFDictionaryBuilder();
        dict.put(CGImageSource.thumbnailWithTransformKey, CFNumber.ONE);
        dict.put(CGImageSource.thumbnailFromImageIfAbsentKey, CFNumber.ONE);
        dict.put(CGImageSource.thumbnailMaxPixelSizeKey, CFNumber.create(512));
        return dict.build().ref;
    }

    /**
     * Checks conformance in a fixed order and returns the first match; a missing type gives a null
     * format, and an unmatched type throws, which aborts processInput.
     */
    private ContainerFormat detectFormat(CGImageSourceRef source) {
        CFStringRef uti = CGImageSource.CGImageSourceGetType(source);
        if (uti == null) return null;
        if (UTType.UTTypeConformsTo(uti, UTCoreTypes.jpegType)) {
            return ContainerFormat.JPEG;
        }
        if (UTType.UTTypeConformsTo(uti, UTCoreTypes.pngType)) return ContainerFormat.PNG;
        if (UTType.UTTypeConformsTo(uti, UTCoreTypes.gifType)) return ContainerFormat.GIF;
        if (UTType.UTTypeConformsTo(uti, UTCoreTypes.tiffType)) return ContainerFormat.TIFF;
        if (UTType.UTTypeConformsTo(uti, UTCoreTypes.bmpType)) return ContainerFormat.BMP;
        if (UTType.UTTypeConformsTo(uti, canonRawType)) return ContainerFormat.CR2;
        if (UTType.UTTypeConformsTo(uti, panasonicRawType)) return ContainerFormat.RW2;
        if (UTType.UTTypeConformsTo(uti, sonyRawType)) return ContainerFormat.ARW;
        if (UTType.UTTypeConformsTo(uti, tgaType)) return ContainerFormat.TGA;
        if (UTType.UTTypeConformsTo(uti, adobeRawType)) return ContainerFormat.DNG;
        if (UTType.UTTypeConformsTo(uti, photoshopType)) return ContainerFormat.PSD;
        throw new IllegalArgumentException("unsupported uti type " + uti.get());
    }

    /**
     * Reads make, model and orientation from the TIFF sub-dictionary; returns null when that
     * dictionary is absent, and otherwise a TiffMetadata with any subset of the three set.
     */
    private TiffMetadata readIptcInfo(CFDictionaryRef imageProperties) {
        CFDictionaryRef tiff = (CFDictionaryRef) CFDictionary.getValue(imageProperties, CGImageProperties.tiffDictionaryKey);
        if (tiff == null) return null;
        TiffMetadataBuilder md = new TiffMetadataBuilder();
        CFStringRef make = (CFStringRef) CFDictionary.getValue(tiff, CGImageProperties.tiffMakeKey);
        if (make != null) md.setMake(CFString.toJavaString(make));
        CFStringRef model = (CFStringRef) CFDictionary.getValue(tiff, CGImageProperties.tiffModelKey);
        if (model != null) md.setModel(CFString.toJavaString(model));
        CFNumberRef orientationNumberRef = (CFNumberRef) CFDictionary.getValue(tiff, CGImageProperties.tiffOrientationKey);
        // Read as a long, independent of the orientationDegrees mapping that feeds the track
        // rotation.
        if (orientationNumberRef != null)
            md.setOrientation(CFNumber.getValue(orientationNumberRef, CFNumberType.kCFNumberLongType).longValue());
        return md.build();
    }

    /**
     * Collects the optional EXIF fields; each missing key is skipped, so an EXIF dictionary with
     * none of them still yields an empty, non-null ExifMetadata.
     */
    private ExifMetadata readExifInfo(CFDictionaryRef imageProperties) {
        CFDictionaryRef exif = (CFDictionaryRef) CFDictionary.getValue(imageProperties, CGImageProperties.exifDictionaryKey);
        if (exif == null) return null;
        ExifMetadataBuilder exifInfoBuilder = new ExifMetadataBuilder();
        CFStringRef dateTimeOriginal =
                (CFStringRef) CFDictionary.getValue(exif, CGImageProperties.exifDateTimeOriginalKey);
        if (dateTimeOriginal != null) {
            exifInfoBuilder.setDateTimeOriginal(CFString.toJavaString(dateTimeOriginal));
        }

        CFNumberRef exposureTime =
                (CFNumberRef) CFDictionary.getValue(exif, CGImageProperties.exifExposureTimeKey);
        if (exposureTime != null) {
            // Exposure time, f-number and focal length are all converted to double.
            exifInfoBuilder.setExposureTime(CFNumber.getValue(exposureTime, CFNumberType.kCFNumberDoubleType).doubleValue());
        }

        CFNumberRef fNumber = (CFNumberRef) CFDictionary.getValue(exif, CGImageProperties.exifFNumberKey);
        if (fNumber != null) {
            exifInfoBuilder.setFNumber(CFNumber.getValue(fNumber, CFNumberType.kCFNumberDoubleType).doubleValue());
        }

        CFNumberRef focalLength = (CFNumberRef) CFDictionary.getValue(exif, CGImageProperties.exifFocalLengthKey);
        if (focalLength != null) {
            exifInfoBuilder.setFocalLength(CFNumber.getValue(focalLength, CFNumberType.kCFNumberDoubleType).doubleValue());
        }

        CFStringRef lensModel = (CFStringRef) CFDictionary.getValue(exif, CGImageProperties.exifLensModelKey);
        if (lensModel != null) exifInfoBuilder.setLensModel(CFString.toJavaString(lensModel));

        CFArrayRef isoSpeeds =
                (CFArrayRef) CFDictionary.getValue(exif, CGImageProperties.exifIsoSpeedRatingsKey);
        if (isoSpeeds != null) {
            // The ISO ratings arrive as a CFArray and are copied into an int array.
            exifInfoBuilder.setIsoSpeedRatings(CFArrayList.wrap(isoSpeeds).toIntArray());
        }
        return exifInfoBuilder.build();
    }

    /**
     * Starts from fillDefaults and overlays pixel size and rotation from the top-level image
     * properties.
     */
    private FrameContextBuilder buildBaseInfo(CFDictionaryRef imageProperties) {
        FrameContextBuilder fc = new FrameContextBuilder();
        fillDefaults(fc);
        if (imageProperties == null) return fc;
        CFNumberRef width = (CFNumberRef) CFDictionary.getValue(imageProperties,
                CGImageProperties.pixelWidthKey);
        CFNumberRef height = (CFNumberRef) CFDictionary.getValue(imageProperties,
                CGImageProperties.pixelHeightKey);
        // Sizes are read as long and narrowed to int.
        fc.setWidth((int) CFNumber.getValue(width, CFNumberType.kCFNumberLongType).longValue());
        fc.setHeight((int) CFNumber.getValue(height, CFNumberType.kCFNumberLongType).longValue());
        fc.setRotation(orientationDegrees((CFNumberRef) CFDictionary.getValue(imageProperties,
                CGImageProperties.orientationKey)));
        return fc;
    }

    /**
     * Maps orientation codes to degrees: 1 gives 0, 6 gives 90, 3 gives 180 and 8 gives -90. A
     * null value gives 0, and any other code is logged as a warning and treated as 0.
     */
    private float orientationDegrees(CFNumberRef orientation) {
        if (orientation == null) return 0;
        int o = CFNumber.getValue(orientation, CFNumberType.kCFNumberIntType).intValue();
        switch (o) {
            case 1:
                return 0;
            case 8:
                return -90;
            case 3:
                return 180;
            case 6:
                return 90;
            default:
                LoggerFactory.getLogger(getClass()).warn("unsupported orientation: " + o);
                return 0;
        }
    }

    /**
     * Defaults describing a single still frame: start at zero, time base 1/25, square pixels, full
     * color range, intra-only progressive raw video in group 0.
     */
    private void fillDefaults(FrameContextBuilder builder) {
        builder.setUri(((IoSource) getDelay().getContent()).getUri());
        builder.setStartTime(Timestamp2.ZERO);
        builder.setTimeBase(TimeBase.of(1, 25));
        builder.setAspectRatio(AspectRatio.of(1, 1));
        builder.setColorRange(ColorRange3.JPEG);
        builder.setFrameRate(FrameRate.DEFAULT);
        builder.setIntraOnly(true);
        builder.setScanType(ScanType.PROGRESSIVE);
        builder.setDuration(-1L);
        builder.setDisplayRatio(MediaTrack.UNSET_RATIO);
        builder.setCodec(Codec.RAW_VIDEO);
        builder.setGroupIndex(0);
    }

    @Override
    protected void onStart() {
        // Requires processInput to have set info; a track is registered only if the stream
        // filter's predicate accepts it.
        StreamGraph elementStreams = getElementStreams();

        // The filter predicate is cast without a check to a VideoTrack predicate.
        if (((Predicate<VideoTrack>) getStreamFilter().getPredicate()).apply(info.getFirst())) {
            elementStreams.addStream(info.getFirst());
        }
        VideoTrack thumbnailStream = info.getSecond();
        if (thumbnailStream != null &&
                ((Predicate<VideoTrack>) getStreamFilter().getPredicate()).apply(thumbnailStream)) {
            elementStreams.addStream(thumbnailStream);
        }
        // The cycler gets the registered output streams, which may be fewer than the two tracks
        // when the filter rejects one.
        currentStream.setStreams(elementStreams.getOutStreams());
    }

    @Override
    protected MediaBuffer produceBuffer() {
        // Each call serves one stream; a stream that is neither track ends in the
        // IllegalStateException at the bottom.
        MediaTrack stream = currentStream.nextStream();
        VideoTrack fullImageStream = info.getFirst();
        if (stream.equals(fullImageStream)) {
            if (fullImageLoaded) return FlowControl.createEos(fullImageStream);
            CGImageRef image =
                    CGImageSource.CGImageSourceCreateImageAtIndex(imageSource, 0, null);
            // Set before toFrame runs, so a failed conversion is not retried; the next request for
            // this stream gets end-of-stream.
            fullImageLoaded = true;
            try {
                return toFrame(image, fullImageStream);
            } finally {
                // toFrame keeps its own copy of the pixel data, so the image can be released as
                // soon as the frame is built.
                CGImage.CGImageRelease(image);
            }
        } else {
            final VideoTrack thumbnailStream = info.getSecond();
            if (stream.equals(thumbnailStream)) {
                if (thumbnailLoaded) return FlowControl.createEos(thumbnailStream);
                CGImageRef thumbnail =
                        CGImageSource.CGImageSourceCreateThumbnailAtIndex(
                                imageSource, 0, createThumbnailOptions());
                thumbnailLoaded = true;
                try {
                    return toFrame(thumbnail, thumbnailStream);
                } finally {
                    CGImage.CGImageRelease(thumbnail);
                }
            }
        }
        throw new IllegalStateException("unexpected stream " + stream);
    }

    /**
     * Copies the decoded pixels, applies the depth-1 inversion and the palette expansion, and
     * wraps the result with frame metadata.
     */
    private MediaBuffer toFrame(CGImageRef image, VideoTrack stream) {
        // The copied CFData stays alive until the MediaBuffer is disposed, because the ByteBuffer
        // below points into its memory.
        CFDataRef data = CGDataProvider.CGDataProviderCopyData(
                CGImage.CGImageGetDataProvider(image));
        ByteBuffer buffer = CFData.CFDataGetBytePtr(data).asByteBuffer(
                CFData.CFDataGetLength(data));
        // with a depth of 1 the samples are inverted: 0 becomes 0xFF, anything else 0
        if (orientation == 1) {
            // Writes in place into the copied data, so the image and other frames are not changed.
            for (int i = 0; i < buffer.limit(); i++) {
                buffer.put(i, (buffer.get(i) == 0x00 ? (byte) 0xFF : 0x00));
            }
        }
        CGColorSpaceRef colorSpace = CGImage.CGImageGetColorSpace(image);
        // Indexed images are expanded to the base color space's components, so downstream code
        // gets direct color values and not palette indices.
        if (CGColorSpace.CGColorSpaceGetModel(colorSpace)
                == CGColorSpaceModel.kCGColorSpaceModelIndexed) {
            buffer = expandIndexedColors(colorSpace, buffer,
                    (int) CGImage.CGImageGetWidth(image),
                    (int) CGImage.CGImageGetHeight(image),
                    (int) CGImage.CGImageGetBytesPerRow(image));
        }
        MediaBufferBuilder mb = new MediaBufferBuilder().setBuffers(buffer);
        // Every frame sits at time zero and lasts one tick of the track's frame rate, since each
        // track carries a single image.
        mb.setPts(Timestamp2.ZERO.convertToFrameRate(stream.getFrameRate()));
        mb.setDuration(Timestamp2.ofTicksAtFrameRate(1, stream.getFrameRate()));
        mb.setMetadata(FrameParams.class, buildVideoInfo(image, stream));
        mb.setMetadata(MediaTrack.class, stream);
        // Releases the copied CFData when the buffer is disposed; this holds even after palette
        // expansion has replaced the buffer.
        mb.setDisposable(() -> CFBase.release(data));
        return mb.build();
    }

    /**
     * Builds the frame description; line size and pixel format have to match the bytes produced by
     * toFrame.
     */
    private FrameParams buildVideoInfo(CGImageRef image, VideoTrack stream) {
        PixelFormat pixelFormat = pixelFormatOf(image);
        long width = CGImage.CGImageGetWidth(image);
        long height = CGImage.CGImageGetHeight(image);
        VideoFrameBuilder bi = new VideoFrameBuilder();
        bi.setFrameType(PictureType.I);
        bi.setWidth((int) width);
        bi.setHeight((int) height);
        bi.setPts(Timestamp2.zeroAt(stream.getFrameRate()));
        bi.setKeyFrame(true);
        bi.setAspectRatio(AspectRatio.of(1, 1));
        bi.setDuration(Timestamp2.ofTicksAtFrameRate(1, stream.getFrameRate()));
        bi.setPixelFormat(pixelFormat);
        bi.setColorRange(stream.getColorRange());
        long bytesPerRow = CGImage.CGImageGetBytesPerRow(image);
        CGColorSpaceRef colorSpace = CGImage.CGImageGetColorSpace(image);
        if (CGColorSpace.CGColorSpaceGetModel(colorSpace) == CGColorSpaceModel.kCGColorSpaceModelIndexed) {
            // The expanded buffer has no row padding, so the stride is width times base
            // components; for example width 100 with an RGB base gives 300 bytes.
            bytesPerRow = width * CGColorSpace.CGColorSpaceGetNumberOfComponents(CGColorSpace.CGColorSpaceGetBaseColorSpace(colorSpace));
        }
        bi.setLineSizes(new int[]{(int) bytesPerRow});
        return bi.build();
    }

    private PixelFormat pixelFormatOf(CGImageRef image) {
        // Keeps only the alpha bits of the bitmap info, since the byte-order bits do not affect
        // the choices below.
        int alphaInfo = CGImage.CGImageGetBitmapInfo(image) & CGBitmapInfo.kCGBitmapAlphaInfoMask.value();
        int bpp = (int) CGImage.CGImageGetBitsPerPixel(image);
        CGColorSpaceRef colorSpace = CGImage.CGImageGetColorSpace(image);
        CGColorSpaceModel colorSpaceModel = CGColorSpace.CGColorSpaceGetModel(colorSpace);
        // For indexed images the format is that of the expanded data: an 8-bit index with an RGB
        // base becomes 24 bpp with an RGB model, which gives RGB24.
        if (colorSpaceModel == CGColorSpaceModel.kCGColorSpaceModelIndexed) {
            CGColorSpaceRef baseColorSpace = CGColorSpace.CGColorSpaceGetBaseColorSpace(colorSpace);
            bpp *= CGColorSpace.CGColorSpaceGetNumberOfComponents(baseColorSpace);
            colorSpaceModel = CGColorSpace.CGColorSpaceGetModel(baseColorSpace);
        }
        int bpc = (int) CGImage.CGImageGetBitsPerComponent(image);
        // Matches bits per pixel, then bits per component, then alpha layout; any combination not
        // listed reaches the exception with the three values in its message.
        switch (bpp) {
            case 8:
                switch (bpc) {
                    case 8:
                        if (alphaInfo == CGImageAlphaInfo.kCGImageAlphaNone.value() &&
                                colorSpaceModel == CGColorSpaceModel.kCGColorSpaceModelMonochrome) {
                            return PixelFormat.GRAY8;
                        }
                        break;
                }
                break;
            case 24:
                switch (bpc) {
                    case 8:
                        if (alphaInfo == CGImageAlphaInfo.kCGImageAlphaNone.value()) {
                            // The 24-bit case checks only alpha, not the color model.
                            return PixelFormat.RGB24;
                        }
                        break;
                }
                break;

            case 32:
                switch (bpc) {
                    case 8:
                        // Skip-first, premultiplied-first and alpha-first all map to ARGB, and
                        // premultiplied-last and alpha-last both map to RGBA.
                        if (alphaInfo == CGImageAlphaInfo.kCGImageAlphaNoneSkipFirst.value()) {
                            return PixelFormat.ARGB;
                        } else if (alphaInfo == CGImageAlphaInfo.kCGImageAlphaNoneSkipLast.value()) {
                            return PixelFormat.RGB0;
                        } else if (alphaInfo == CGImageAlphaInfo.kCGImageAlphaPremultipliedLast.value()) {
                            return PixelFormat.RGBA;
                        } else if (alphaInfo == CGImageAlphaInfo.kCGImageAlphaPremultipliedFirst.value()) {
                            return PixelFormat.ARGB;
                        } else if (alphaInfo == CGImageAlphaInfo.kCGImageAlphaLast.value()) {
                            return PixelFormat.RGBA;
                        } else if (alphaInfo == CGImageAlphaInfo.kCGImageAlphaFirst.value()) {
                            return PixelFormat.ARGB;
                        }
                        break;
                }
                break;

            case 48:
                switch (bpc) {
                    case 16:
                        if (alphaInfo == CGImageAlphaInfo.kCGImageAlphaNone.value()) {
                            return PixelFormat.RGB48LE;
                        }
                        break;
                }
                break;

            case 64:
                switch (bpc) {
                    case 16:
                        if (alphaInfo == CGImageAlphaInfo.kCGImageAlphaLast.value()) {
                            return PixelFormat.RGBA64LE;
                        }
                        break;
                }
                break;
        }
        throw new IllegalArgumentException(String.format("pixelformat not implemented: bpc=%d, bpp=%d, alphaInfo=%d", bpc, bpp, alphaInfo));
    }

    // Replaces every palette index with the components of its color table entry.
    private static ByteBuffer expandIndexedColors(CGColorSpaceRef colorSpace, ByteBuffer org,
                                                 int width, int height, int bytesPerRow) {
        // n is the number of components per color table entry, and count is the number of entries.
        int n = (int) CGColorSpace.CGColorSpaceGetNumberOfComponents(CGColorSpace.CGColorSpaceGetBaseColorSpace(colorSpace));
        int count = (int) CGColorSpace.CGColorSpaceGetColorTableCount(colorSpace);
        int cSize = n * count;
        // The table is read into zeroed native memory and copied to a Java array right away, so
        // the native block can be freed before the loop.
        Pointer cTable =
                STDLib.allocateZeroed(cSize, 1).asPointer(Byte.class);
        CGColorSpace.CGColorSpaceGetColorTable(colorSpace, cTable);
        byte[] cTableCopy = new byte[cSize];
        cTable.asByteBuffer(cSize).get(cTableCopy);
        STDLib.free(cTable);

        // Sized from the whole source buffer, so it is large enough when rows carry padding; flip
        // trims it to the bytes actually written.
        ByteBuffer dest = ByteBuffer.allocateDirect(org.limit() * n);
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                for (int k = 0; k < n; k++)
                    dest.put(cTableCopy[Math.min(org.get(i * bytesPerRow + j) & 0xff, count - 1) * n + k]);
            }
        }
        // Sets the limit to the written length, which is height times width times n.
        dest.flip();
        return dest;
    }

    /**
     * Only reports a leak: it warns when the element was never disposed but still holds a native
     * source, and releases nothing.
     */
    @Override
    protected void finalize() {
        try {
            super.finalize();
            if (!isDisposed() &&
                    imageSource != null) {
                String msg = "Finalizing undisposed image source. Possible "
                        + "resource leak. ";
                msg += "cgImageSource = " + imageSource;
                // The trace is present only when trace logging was on at construction.
                if (creationTrace != null) {
                    msg += ", instantiation trace: \n" +
                            Joiner.on(LineSeparators.lineSeparator()).join(
                                    Iterables.transform(creationTrace,
                                            HexUtil.stackTraceFormatter()));
                }
                logger3.warn(msg);
            }
        } catch (Throwable throwable) {
            // Any Throwable, including one from super.finalize, leaves this method unchecked
            // through sneakyThrow.
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows any throwable unchecked.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at run time, so the original throwable is thrown unchanged, and
        // callers may write throw before the call because it never returns.
        throw (T) thrown;
    }
}
