/*
 * Builds and owns a chain of processing stages that turns a media container, a still image or an
 * already-decoded frame source into a sequence of video frames, which callers read through
 * iterator(). The constructor copies all settings from a Transform, picks or creates the source,
 * adds stages to a PipelineBuilder in a fixed order that depends on the kind of source, and
 * appends an IterablePipeline as the final stage. For containers, the in point, a timestamp list,
 * every-nth-frame thinning, an out point and a custom predicate are added as extra stages; logger,
 * outTime and everyNthFrame are package-visible so that the stages receiving this object can read
 * them. Callers iterate the output and then call dispose; if construction fails, the source is
 * disposed and the exception is rethrown.
 */
package de.lanteno.media.components;

import com.google.common.base.Predicate;
import com.google.common.collect.Sets;

import de.lanteno.arriraw.decoder.ArriRawVideoDecoder;
import de.lanteno.base.Disposable;
import de.lanteno.base.Disposables;
import de.lanteno.braw.decoder.BrawVideoReader;
import de.lanteno.cineform.codec.CineFormDecoder;
import de.lanteno.ffmpeg.FfmpegCodec2;
import de.lanteno.ffmpeg.pipeline.DeinterlaceMode;
import de.lanteno.ffmpeg.pipeline.FFmpeg;
import de.lanteno.ffmpeg.pipeline.FFmpegEncoder;
import de.lanteno.ffmpeg.pipeline.FFmpegFilters;
import de.lanteno.ffmpeg.pipeline.FFmpegScaler;
import de.lanteno.ffmpeg.pipeline.FieldOrder;
import de.lanteno.ffmpeg.pipeline.HwAccelVideoDecoder;
import de.lanteno.ffmpeg.pipeline.LutOptions;
import de.lanteno.ffmpeg.threads.DecoderThreadPool;
import de.lanteno.imageio.ImageIOSource;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.CodecIds;
import de.lanteno.media.av.ColorRange;
import de.lanteno.media.av.ColorRange2;
import de.lanteno.media.av.ColorSpace;
import de.lanteno.media.av.CropArea;
import de.lanteno.media.av.ImageSize;
import de.lanteno.media.av.ImageSizes;
import de.lanteno.media.av.MediaFormats;
import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.OrientationMode;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.ScalingStrategy;
import de.lanteno.media.av.ScanType;
import de.lanteno.media.av.filter.EncoderOptions;
import de.lanteno.media.av.filter.ScalerOptions;
import de.lanteno.media.av.pipeline.AVPipeline;
import de.lanteno.media.av.pipeline.AppleImageSource;
import de.lanteno.media.av.pipeline.AppleVideoDecoder;
import de.lanteno.media.av.pipeline.Direction;
import de.lanteno.media.av.pipeline.EncoderConfig;
import de.lanteno.media.av.pipeline.FilterStage;
import de.lanteno.media.av.pipeline.FlushEvent;
import de.lanteno.media.av.pipeline.FrameSkipper;
import de.lanteno.media.av.pipeline.PictureSource;
import de.lanteno.media.av.pipeline.PipelineBuilder;
import de.lanteno.media.av.pipeline.PipelineSource;
import de.lanteno.media.av.pipeline.PipelineStage;
import de.lanteno.media.av.pipeline.iterable.IterablePipeline;
import de.lanteno.media.av.pipeline.source.DecodedFrameSource;
import de.lanteno.media.av.stream.AvMetadataHolder;
import de.lanteno.media.av.stream.MediaStream;
import de.lanteno.media.av.stream.PictureStreams;
import de.lanteno.media.av.stream.StreamMatcher;
import de.lanteno.media.av.time.AvMetadata;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.components.lut.LutFile;
import de.lanteno.media.components.lut.LutSource;
import de.lanteno.process.Platform;
import de.lanteno.prores.muxer.ProResDecoderStage;
import de.lanteno.red.decode.RedDecoder;
import de.lanteno.resource.MediaContent;
import de.lanteno.resource.MediaInput;
import de.lanteno.content.RegularFile;
import de.lanteno.content.FsNode;

import de.lanteno.resource.files.IndexStore;

import java.util.Iterator;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MediaPipeline implements Disposable, Iterable<MediaBuffer> {
    private final int width;
    private final int height;
    private final ScalingStrategy scalingStrategy;
    private final OrientationMode rotationPolicy;
    private final PixelFormat pixelFormat;
    private final ColorRange2 outputFormat;
    private final FfmpegCodec2 encoder;
    private final int quality;
    /**
     * Holds the result of PipelineBuilder.build(); dispose hands it to Disposables.dispose.
     */
    private final AVPipeline pipeline;
    private final AvMetadata inTime;
    /**
     * Set to a fresh IterablePipeline in each successful constructor branch and added as the last
     * stage, so iterator() reads frames after every other stage has run.
     */
    private IterablePipeline output;
    private final Predicate<MediaBuffer> framePredicate;
    /**
     * In preview mode, RAW decoders derive their color range from the source and target sizes, R3D
     * decodes to BRGA instead of RGB48LE, and still images may use their smaller preview stream.
     */
    private final boolean previewMode;
    /**
     * When false, a target size larger than the source in either dimension is replaced by the
     * source size in computeScaledSize.
     */
    private final boolean allowUpscaling;
    
    /**
     * Both factories return a Transform with its source already set; a MediaInput source is opened
     * later by createSource, while a PipelineSource is used as it is.
     */
    public static Transform builder(final MediaInput source) {
        return new Transform().source(source);
    }
    
    public static Transform builder(final PipelineSource source) {
        return new Transform().source(source);
    }
    
    final Logger logger = LoggerFactory.getLogger(MediaPipeline.class);
    final AvMetadata outTime;
    /**
     * Read by EveryNthFrameFilter on each frame; values of 1 or less add no thinning stage.
     */
    int everyNthFrame;
    /**
     * Passed unchanged to every LUT filter built by addLut.
     */
    private final LutOptions extraOptions;
    private final LutSource lutSource;
    private final LutSource secondLutSource;
    /**
     * Only affects which pixel format pixelFormatFor picks for PNG, MJPEG and TIFF output, and
     * only when no explicit pixel format is set.
     */
    private final boolean highBitDepth;
    
    MediaPipeline(final Transform transform) {
        this.width = transform.width;
        this.height = transform.height;
        this.scalingStrategy = transform.scalingStrategy;
        this.rotationPolicy = transform.rotationPolicy;
        this.pixelFormat = transform.pixelFormat;
        this.outputFormat = transform.outputFormat;
        // Any encoder other than FfmpegCodec2 makes checkState throw IllegalStateException before
        // any stage is built.
        if (transform.encoder != null) {
            com.google.common.base.Preconditions.checkState(transform.encoder instanceof FfmpegCodec2,
                "currently only ffmpeg encoders supported: " + transform.encoder);
            this.encoder = (FfmpegCodec2) transform.encoder;
        } else {
            this.encoder = null;
        }
        this.quality = transform.quality;
        this.inTime = transform.inTime;
        this.outTime = transform.outTime;
        this.everyNthFrame = transform.everyNthFrame;
        this.framePredicate = transform.framePredicate;
        this.previewMode = transform.previewMode;
        this.allowUpscaling = transform.allowUpscaling;
        this.extraOptions = transform.extraOptions;
        this.lutSource = transform.lutSource;
        this.secondLutSource = transform.secondLutSource;
        this.highBitDepth = transform.highBitDepth;
        logger.debug("dimensions {} x {}", width, height);
        logger.debug("scaling strategy {}", scalingStrategy);
        logger.debug("rotation policy {}", rotationPolicy);
        logger.debug("preview mode {}", previewMode);
        logger.debug("codec {}, pixel format {}", encoder, pixelFormat);
        logger.debug("in/out {} - {}", inTime, outTime);
        logger.debug("usingEvery {}", everyNthFrame);
        logger.debug("framePredicate {}", framePredicate);
        logger.debug("allowUpscaling {}", allowUpscaling);
        if (logger.isDebugEnabled() && transform.timestamps != null) {
            logger.debug("timestamp source {}", transform.timestamps);
        }

        final PipelineBuilder pipelineBuilder = new PipelineBuilder();
        // The source is created outside the try block, so a failure inside createSource has no
        // source to dispose; later failures do.
        final PipelineSource source = createSource(transform);

        try {
            if (source instanceof PipelineStage) {
                PipelineStage stage = (PipelineStage) source;
                AvMetadataHolder metadata = stage.metadata();
                MediaStream videoStream = metadata.videoStream();
                // A container without a video stream makes checkNotNull throw a
                // NullPointerException, which the catch block answers by disposing the source.
                com.google.common.base.Preconditions.checkNotNull(videoStream,
                    "Cannot use FrameExtractor on AVContainerSource without video stream");
                if (videoStream.startTime().isAfter(AvMetadata.ZERO)) {
                    logger.debug("Video start offset {}", videoStream.startTime());
                }
                TimeBase timebase = videoStream.timebase();
                pipelineBuilder.add(source);
                source.streamSelector().set(StreamMatcher.match(metadata));
                // A factory that picks a decoder per requested stream from its codec id. CineForm
                // decodes on the shared decoder thread pool; R3D and BRAW get single-threaded
                // decoders with the color range worked out here; ProRes always decodes to full
                // range; ARRIRAW gets its own decoder; every other codec gets HwAccelVideoDecoder.
                pipelineBuilder.add(requestedStream -> {
                    MediaStream stream = (MediaStream) requestedStream;

                    final ColorRange srcColorRange;
                    // Only the R3D and BRAW branches below use this range; ProRes sets FULL on its
                    // own and the other decoders ignore it.
                    if (previewMode) {
                        srcColorRange = ColorRange.forSize(stream.width(), stream.height(), width, height);
                    } else {
                        srcColorRange = ColorRange.FULL;
                    }

                    if (CodecIds.CINEFORM.equals(requestedStream.codecId())) {
                        CineFormDecoder decoder = new CineFormDecoder();
                        decoder.executor().set(DecoderThreadPool.get());
                        return decoder;
                    } else if (CodecIds.R3D.equals(requestedStream.codecId())) {
                        RedDecoder decoder = new RedDecoder(false);

                        decoder.pixelFormat().set(previewMode ? PixelFormat.BGRA : PixelFormat.RGB48LE);
                        decoder.colorRange().set(srcColorRange);
                        decoder.threadCount().set(1);
                        return decoder;
                    } else if (CodecIds.PRORES.equals(requestedStream.codecId())) {
                        // On macOS ProRes goes through AppleVideoDecoder, elsewhere through
                        // ProResDecoderStage.
                        EncoderOptions decoder = Platform.isMac() ?
                            new AppleVideoDecoder() : new ProResDecoderStage();
                        decoder.colorRange().set(ColorRange.FULL);
                        return decoder;
                    } else if (CodecIds.BRAW.equals(requestedStream.codecId())) {
                        BrawVideoReader decoder = new BrawVideoReader();

                        decoder.pixelFormat().set(PixelFormat.RGB48LE);
                        decoder.colorRange().set(srcColorRange);
                        decoder.threadCount().set(1);
                        decoder.useGpu().set(false);
                        return decoder;
                    } else if (CodecIds.ARRIRAW.equals(requestedStream.codecId())) {
                        return new ArriRawVideoDecoder();
                    } else {
                        return new HwAccelVideoDecoder();
                    }
                });
                // The FFmpeg stage follows the decoder, and every later filter is added after it.
                pipelineBuilder.add(FFmpeg.create());
                // Top-field-first scan gives TOP_FIELD_FIRST; any other interlaced scan type is
                // treated as bottom field first.
                if (videoStream.isInterlaced()) {
                    pipelineBuilder.add(FFmpegFilters.deinterlace(DeinterlaceMode.FRAME_FOR_EACH_FRAME,
                        videoStream.scanType().equals(ScanType.INTERLACED_TOP_FIELD_FIRST)
                            ? FieldOrder.TOP_FIELD_FIRST : FieldOrder.BOTTOM_FIELD_FIRST));
                }
                // && binds tighter than ||, so the skipper is added when there is a positive in
                // point, or whenever a timestamp list is given, even without an in point.
                if (inTime != null && inTime.isAfter(AvMetadata.ZERO) || transform.timestamps != null) {
                    logger.debug("adding skip element");
                    pipelineBuilder.add(new FrameSkipper());
                }
                if (transform.timestamps != null) {
                    logger.debug("using timestamp source {}", transform.timestamps);
                    // The selector seeks the container itself for each listed timestamp and passes
                    // on one frame per timestamp.
                    pipelineBuilder.add(new TimestampSelector(this, transform, timebase, videoStream, stage));
                }
                // With everyNthFrame = 3 the filter keeps frames 1, 4, 7 and so on, dropping the
                // two in between.
                if (everyNthFrame > 1) {
                    pipelineBuilder.add(frameFilter(new EveryNthFrameFilter(this)));
                }
                // Added after the thinning filter, so the out point check sees only the frames
                // that were kept.
                if (outTime != null && outTime.isAfter(AvMetadata.ZERO)) {
                    pipelineBuilder.add(new OutPointLimiter(this, metadata));
                }
                // The custom predicate runs after thinning and the out point, so it is only asked
                // about frames that are still in the stream.
                if (framePredicate != null) {
                    pipelineBuilder.add(frameFilter(framePredicate));
                }
                // Crop values come from the stream in source pixels, so cropping comes before the
                // LUTs and the scaler, which can change the frame size and format.
                addCrop(videoStream, pipelineBuilder);
                if (lutSource != null) {
                    addLut(lutSource, videoStream, pipelineBuilder);
                }
                if (secondLutSource != null) {
                    addLut(secondLutSource, videoStream, pipelineBuilder);
                }
                // Scaling precedes rotation, so width and height refer to the frame before it is
                // rotated.
                addScaler(videoStream, pipelineBuilder);
                addRotation(pipelineBuilder, videoStream.rotation());
                addEncoder(videoStream, pipelineBuilder);
                this.output = new IterablePipeline();
                pipelineBuilder.add(output);
                logger.debug("building pipeline {} for {}", pipelineBuilder, this);
                pipeline = pipelineBuilder.build();
                // Seeking waits until the pipeline is built, because the flush event must travel
                // through every stage. Example: an in point that rescales to 50 ticks in the
                // stream's time base, with a stream start time of 10 ticks, seeks to pts 60.
                if (inTime != null && inTime.isAfter(AvMetadata.ZERO)) {
                    AvMetadata requestedTimestampMetadata = inTime.rescale(timebase);
                    logger.debug("rescaling global timestamp to {}, using start time {}", requestedTimestampMetadata,
                        videoStream.startTime());
                    AvMetadata timestamp = requestedTimestampMetadata.plus(videoStream.startTime());
                    pipeline.sendEvent(FlushEvent.create(), Direction.FIRST_TO_LAST);
                    logger.debug("seeking to inpoint pts {}", timestamp);
                    stage.seek(timestamp);
                }
            } else if (source instanceof PictureSource) {
                PictureStreams source2 = ((PictureSource) source).picture();
                MediaStream previewStream = previewMode ? source2.previewStream() : null;
                ImageSize scaledSize = computeScaledSize(source2.fullStream());

                // The preview stream is used only when it is at least as large as the scaled
                // target in both dimensions. Example: a target of 640x360 against a 320x180
                // preview falls back to the full stream; without a target size the full stream is
                // always used.
                if (previewStream == null || scaledSize == null || scaledSize.width() > previewStream.width()
                    || scaledSize.height() > previewStream.height()) {
                    if (previewStream != null) {
                        logger.debug("Preview stream too small: {}", previewStream);
                    }

                    previewStream = source2.fullStream();
                    logger.debug("Using full picture stream: {}", previewStream);
                } else {
                    logger.debug("Using preview picture stream: {}", previewStream);
                }
                pipelineBuilder.add(source);
                source.streamSelector().set(StreamMatcher.match(previewStream.index()));
                if (framePredicate != null) {
                    pipelineBuilder.add(frameFilter(framePredicate));
                }
                addCrop(previewStream, pipelineBuilder);
                if (lutSource != null) {
                    addLut(lutSource, previewStream, pipelineBuilder);
                }
                if (secondLutSource != null) {
                    addLut(secondLutSource, previewStream, pipelineBuilder);
                }
                addScaler(previewStream, pipelineBuilder);
                // Rotation is read from the full stream even when frames come from the preview
                // stream.
                addRotation(pipelineBuilder, source2.fullStream().rotation());
                addEncoder(previewStream, pipelineBuilder);
                this.output = new IterablePipeline();
                pipelineBuilder.add(output);
                logger.debug("building pipeline {} for {}", pipelineBuilder, this);
                pipeline = pipelineBuilder.build();
            } else if (source instanceof DecodedFrameSource) {
                DecodedFrameSource merge = (DecodedFrameSource) source;
                pipelineBuilder.add(source);
                MediaStream videoStream = merge.videoStream();
                addScaler(videoStream, pipelineBuilder);
                addRotation(pipelineBuilder, videoStream.rotation());
                addEncoder(videoStream, pipelineBuilder);
                this.output = new IterablePipeline();
                pipelineBuilder.add(output);
                logger.debug("building pipeline {} for {}", pipelineBuilder, this);
                pipeline = pipelineBuilder.build();
            } else {
                // A null source, as from a Transform with neither input set, also lands here
                // because instanceof is false for null.
                throw new IllegalStateException("Source of unknown type: " + source);
            }
        } catch (Exception e) {
            // The source is disposed on any failure during building, then the same exception is
            // rethrown to the caller.
            if (source != null && source instanceof Disposable) {
                ((Disposable) source).dispose();
            }
            throw e;
        }
    }
    
    /**
     * A MediaInput takes precedence over a PipelineSource; only when mediaInput is null is
     * pipelineSource returned, unchanged and possibly null.
     */
    private static PipelineSource createSource(final Transform transform) {
        final PipelineSource source;
        if (transform.mediaInput != null) {
            final MediaContent type = transform.mediaInput.contentType();
            if (type.isVideo() || type.isAudio()) {
                source = ContainerSourceFactory.create(transform.mediaInput);
            } else if (type.isImage()) {
                // Apple image decoding needs the useAppleImageIO system property set to true and
                // macOS, and is never used for DPX; every other image goes through ImageIOSource.
                // Both run on the shared decoder thread pool.
                if (Boolean.getBoolean("useAppleImageIO")
                    && Platform.isMac()
                    && !type.equals(MediaContent.DPX)) {
                    AppleImageSource imageSource = AppleImageSource.create(transform.mediaInput);
                    imageSource.executor().set(DecoderThreadPool.get());
                    source = imageSource;
                } else {
                    ImageIOSource imageSource = ImageIOSource.create(transform.mediaInput);
                    imageSource.executor().set(DecoderThreadPool.get());
                    source = imageSource;
                }
            } else {
                // Content that is neither audio, video nor image is rejected before any stage
                // exists.
                throw new IllegalStateException("Type " + type + " not supported");
            }
        } else {
            source = transform.pipelineSource;
        }
        
        return source;
    }

    private void addEncoder(final MediaStream videoStream, final PipelineBuilder pipelineBuilder) {
        if (encoder != null) {
            // The local encoder stage shadows the field; the field, the chosen codec, is written
            // into the config below as this.encoder.
            FFmpegEncoder encoder = new FFmpegEncoder();
            EncoderConfig config = new EncoderConfig(MediaType.VIDEO, videoStream.index());
    
            config.codec().set(this.encoder);
            // Setting qmin and qmax to the same quality value holds the FFmpeg quantizer at that
            // single value; for example quality 2 gives qmin=2 and qmax=2.
            config.options().get().put("qmin", String.valueOf(quality));
            config.options().get().put("qmax", String.valueOf(quality));
            
            logger.debug("Adding encoder with config {}", config);
            
            encoder.config().set(config);
            pipelineBuilder.add(encoder);
        }
    }

    /**
     * Wraps a predicate into a PredicateFrameFilter stage bound to this pipeline; a null predicate
     * throws a NullPointerException.
     */
    private FilterStage frameFilter(final Predicate<MediaBuffer> filter) {
        com.google.common.base.Preconditions.checkNotNull(filter);
        return new PredicateFrameFilter(this, filter);
    }
    
    /**
     * Returns null, meaning keep the source size, unless both width and height are positive.
     * BOXFIT_KEEP_ASPECT_RATIO fits the box to the source aspect ratio, BOXFIT_ZOOM and
     * BOXFIT_LETTERBOX throw UnsupportedOperationException, and any other strategy uses width x
     * height exactly.
     */
    private ImageSize computeScaledSize(final MediaStream from) {
        ImageSize scaledSize = null;
        
        if (width > 0 && height > 0) {
            if (this.scalingStrategy == ScalingStrategy.BOXFIT_KEEP_ASPECT_RATIO) {
                final ImageSizes targetSizeKeepingAspectRatio = ImageSizes
                    .of(width, height).fitTo(from.aspectRatio());
                
                scaledSize = ImageSize.of(targetSizeKeepingAspectRatio.width(), 
                    targetSizeKeepingAspectRatio.height());
            } else if (this.scalingStrategy == ScalingStrategy.BOXFIT_ZOOM
                || this.scalingStrategy == ScalingStrategy.BOXFIT_LETTERBOX) {
                throw new UnsupportedOperationException("Scaling strategy " + this.scalingStrategy
                    + " not yet implemented");
            } else {
                scaledSize = ImageSize.of(width, height);
            }
        }

        final ImageSize outputMarker = from.size();

        // If either dimension exceeds the source, the whole size is replaced by the source size.
        // Example: a 2000x500 target on a 1920x1080 source becomes 1920x1080, not 1920x500.
        if (scaledSize != null && !allowUpscaling && (scaledSize.width() > outputMarker.width()
            || scaledSize.height() > outputMarker.height())) {
            scaledSize = outputMarker;
        }

        return scaledSize;
    }

    /**
     * Adds a crop filter bound to this stream only when the stream reports a crop area; the int
     * casts truncate fractional edges, so 10.7 becomes 10.
     */
    private boolean addCrop(final MediaStream videoStream, final PipelineBuilder pipelineBuilder) {
        boolean active = false;
        CropArea crop = videoStream.cropArea();
        if (crop != null) {
            active = true;
            pipelineBuilder.add(FFmpegFilters.crop((int) crop.left(), 
                (int) crop.top(), (int) crop.right(), (int) crop.bottom())).streamSelector()
                    .set(StreamMatcher.match(videoStream.index()));
        }
        return active;
    }
    
    /**
     * Adds an FFmpeg scaler bound to this stream when the pixel format, color space or color range
     * would change, or when a target size exists. With no range set, the target range is JPEG, so
     * a source reporting a different range gets a scaler even at its own size and format.
     */
    private boolean addScaler(final MediaStream videoStream, final PipelineBuilder pipelineBuilder) {
        boolean active = false;
        PixelFormat targetPixelFormat = this.pixelFormat != null ? this.pixelFormat : 
            videoStream.pixelFormat();
        ColorSpace colorSpace = videoStream.colorSpace();
        @Nonnull
        ColorRange2 range = this.outputFormat != null ? this.outputFormat : 
            ColorRange2.JPEG;
        ImageSize scaledSize = computeScaledSize(videoStream);
        
        // With an encoder, the pixel format comes from pixelFormatFor, which still honours an
        // explicit pixel format first; MJPEG output also forces the SMPTE170M color space.
        if (encoder != null) {
            MediaFormats encoderRequestedCodec = encoder.codecId();
            targetPixelFormat = pixelFormatFor(videoStream, encoderRequestedCodec);
            if (CodecIds.MJPEG.equals(encoderRequestedCodec)) {
                colorSpace = ColorSpace.SMPTE170M;
            }
        }
        
        if (targetPixelFormat != videoStream.pixelFormat() 
            || colorSpace != videoStream.colorSpace() 
            || range != videoStream.colorRange() 
            || scaledSize != null) {
            active = true;
            ScalerOptions scaler = new FFmpegScaler();
            scaler.getPixelFormat().set(targetPixelFormat);
            scaler.getColorSpace().set(colorSpace);
            scaler.getColorRange().set(range);
            if (scaledSize != null) {
                scaler.getOutputWidth().set(scaledSize.width());
                scaler.getOutputHeight().set(scaledSize.height());
            }
            logger.debug("adding scaler {} {}", targetPixelFormat, scaledSize);
            pipelineBuilder.add(scaler).streamSelector().set(StreamMatcher.match(videoStream.index()));
        }
        return active;
    }
    
    /*
     * Determine the correct pixelFormat depending on the avCodecId and an optional override. 
     */
    private PixelFormat pixelFormatFor(final MediaStream videoStream, final MediaFormats avCodecId) {
        // An explicit pixel format always wins. PNG gets RGB48BE only when high bit depth is
        // requested and the source is one of the four high-bit formats, otherwise RGBA. MJPEG
        // keeps YUV420P only when high bit depth is requested and the source is YUV420P, otherwise
        // YUV422P. TIFF gets RGBA only when high bit depth is requested and the source is not
        // high-bit; in every other case, including highBitDepth false, it gets RGB48BE.
        PixelFormat outPixelFormat;
        if (this.pixelFormat != null) {
            outPixelFormat = this.pixelFormat;
        } else if (CodecIds.PNG.equals(avCodecId)) {
            outPixelFormat = highBitDepth && isHighBitDepth(videoStream.pixelFormat()) 
                ? PixelFormat.RGB48BE : PixelFormat.RGBA;
        } else if (CodecIds.MJPEG.equals(avCodecId)) {
            outPixelFormat = highBitDepth && PixelFormat.YUV420P.equals(videoStream.pixelFormat())
                ? PixelFormat.YUV420P : PixelFormat.YUV422P;
        } else if (CodecIds.TIFF.equals(avCodecId)) {
            outPixelFormat = highBitDepth && !isHighBitDepth(videoStream.pixelFormat())
                ? PixelFormat.RGBA : PixelFormat.RGB48BE;
        } else {
            // Other codecs keep the source pixel format, so in that case the scaler only acts on
            // color space, range or size.
            outPixelFormat = videoStream.pixelFormat();
        }
        return outPixelFormat;
    }
    
    /**
     * Return true if the source pixelFormat is one of the 10 or 16 bit YUV 4:2:2 / 4:4:4 formats.
     */
    private static boolean isHighBitDepth(final PixelFormat pixelFormat) {
        // A new set is built on every call; YUV420P10LE or any 4:2:0 format counts as not high-bit
        // here.
        return Sets.newHashSet(PixelFormat.YUV422P10LE, PixelFormat.YUV422P16LE, PixelFormat.YUV444P10LE,
            PixelFormat.YUV444P16LE).contains(pixelFormat);
    }
    
    /**
     * KEEP_ORIENTATION never adds a stage. AUTOMATIC passes the stream rotation through
     * Math.toRadians, so 90 becomes about 1.5708; any other mode passes angle() without
     * conversion. A value of 0 adds nothing.
     */
    private boolean addRotation(final PipelineBuilder pipelineBuilder, final float autoRotation) {
        boolean active = false;

        if (!rotationPolicy.equals(OrientationMode.KEEP_ORIENTATION)) {
            double rotationInDegrees = 0;
            
            if (OrientationMode.AUTOMATIC.equals(rotationPolicy)) {
                rotationInDegrees = Math.toRadians(autoRotation);
            } else {
                rotationInDegrees = rotationPolicy.angle();
            }
            if (rotationInDegrees != 0) {
                active = true;
                pipelineBuilder.add(FFmpegFilters.rotate(rotationInDegrees));
            }
        }
        return active;
    }
    
    /**
     * Only a LutFile whose file exists adds a stage; any other LUT source, or a missing file, logs
     * a warning and returns false without failing the build.
     */
    private boolean addLut(@Nonnull final LutSource lutSource, @Nonnull final MediaStream videoStream, 
        @Nonnull final PipelineBuilder pipelineBuilder) {
        com.google.common.base.Preconditions.checkNotNull(lutSource, "Cannot apply null LUT source.");
        com.google.common.base.Preconditions.checkNotNull(videoStream, "Cannot apply LUT to null video stream.");
        com.google.common.base.Preconditions.checkNotNull(pipelineBuilder, "Cannot apply filter to null builder.");
        
        if (! (lutSource instanceof LutFile)) {
            logger.warn("Only LUT files are currently supported");
            return false;
        }
        final RegularFile lut = ((LutFile) lutSource).lutFile();
        if (!lut.exists()) {
            logger.warn("Omitting non-existant LUT at {}", lut.location());
            return false;
        }
        // The filter is created by a factory taking a context, with the LUT read from the local
        // copy given by IndexStore. The two numbers are workerThreadCount() + 2 and
        // workerThreadCount(); for example 8 processors give 6 and 4.
        pipelineBuilder.add(context -> {
            return FFmpegFilters.lut(IndexStore.localFile(((FsNode) lut)).getAbsolutePath(), 
                extraOptions);
        }, workerThreadCount() + 2, workerThreadCount()).streamSelector()
            .set(StreamMatcher.match(videoStream.index()));
        return true;
    }
    
    /**
     * Half the available processors rounded down, but at least 1: 1 processor gives 1, 7 give 3.
     */
    private int workerThreadCount() {
        return Math.max(1, Runtime.getRuntime().availableProcessors() / 2);
    }

    @Override
    public void dispose() {
        logger.debug("disposing {}", this);
        // Only the built pipeline is disposed here; the source is disposed in the constructor
        // alone, and only when building fails.
        Disposables.dispose(pipeline);
    }

    @Override
    public Iterator<MediaBuffer> iterator() {
        // Reads from the final IterablePipeline stage, so each frame has passed every stage the
        // constructor added.
        return output.iterator();
    }
}
