/*
 * Builds and runs a frame-extraction pipeline from a FrameExtractorBuilder. The constructor
 * creates or takes a source, then chains optional stages (decode, deinterlace, skip, timestamp
 * selection, frame filters, out-point enforcement, crop, LUTs, scaling, rotation, encoding) ending
 * in a PipelineBuffers that iterator() reads from. Which stages are added depends on the source
 * kind (pipeline node, filter descriptor or SelectedStreamPipeline) and on the builder options.
 * TimestampSelector and EndpointEnforcer get this object as owner and use its logger, and
 * EndpointEnforcer also uses its outPoint. If construction fails, a Disposable source is disposed
 * and the exception is rethrown.
 */
package de.lanteno.media.components;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Sets;

import de.lanteno.base.Disposable;
import de.lanteno.base.Disposables;
import de.lanteno.cineform.a.CineFormDecoder;
import de.lanteno.content.ContentType2;
import de.lanteno.content.FsNode;
import de.lanteno.content.IoSource;
import de.lanteno.content.RegularFile;
import de.lanteno.file.FileUtils;
import de.lanteno.ffmpeg.FfmpegCodec2;
import de.lanteno.ffmpeg.memory.NativeBufferAllocator;
import de.lanteno.ffmpeg.pipeline.FFScaler;
import de.lanteno.ffmpeg.pipeline.FFVideoEncoder;
import de.lanteno.ffmpeg.pipeline.FfmpegDemuxer;
import de.lanteno.ffmpeg.encoder.FieldParity;
import de.lanteno.ffmpeg.encoder.Filters;
import de.lanteno.ffmpeg.pipeline.HwDecoder;
import de.lanteno.ffmpeg.pipeline.InterpolationMode;
import de.lanteno.ffmpeg.encoder.DeinterlaceMode;
import de.lanteno.imageio.RawImageSource;
import de.lanteno.media.av.DecodeResolution;
import de.lanteno.media.av.Dimension2;
import de.lanteno.media.av.ScaleMode;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.CleanAperture;
import de.lanteno.media.av.ColorMatrix;
import de.lanteno.media.av.ColorRange2;
import de.lanteno.media.av.ScanType;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.Resolution;
import de.lanteno.media.av.Rotation;
import de.lanteno.media.av.VideoCodec;
import de.lanteno.media.av.filter.FilterOptions;
import de.lanteno.media.av.streams.MediaContainer;
import de.lanteno.media.av.streams.StreamPair;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.streams.StreamPredicates;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.av.pipeline.AVPipelineImpl;
import de.lanteno.media.av.pipeline.EncoderConfig;
import de.lanteno.media.av.pipeline.ImageIOSource;
import de.lanteno.media.av.pipeline.PipelineBuilder;
import de.lanteno.media.av.pipeline.PipelineNode;
import de.lanteno.media.av.pipeline.PipelineStreams;
import de.lanteno.media.av.pipeline.SkipUntilFilter;
import de.lanteno.media.av.pipeline.Source;
import de.lanteno.media.av.pipeline.TraversalOrder;
import de.lanteno.media.av.pipeline.Visitors;
import de.lanteno.media.av.pipeline.multi.SelectedStreamPipeline;
import de.lanteno.media.av.pipeline.worker.PipelineBuffers;
import de.lanteno.media.components.lut.LutItem;
import de.lanteno.media.components.lut.LutSource;
import de.lanteno.process.Platform;
import de.lanteno.red.decode.RedVideoDecoder;
import de.lanteno.red.decode.RedClipSource;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VideoFramePipeline implements Disposable, Iterable<MediaBuffer> {

    // exposed options
    private final int width;
    private final int height;
    private final ScaleMode scalingStrategy;
    private final Rotation rotationPolicy;
    private final PixelFormat pixelFormat;
    private final ColorRange2 imageFormat;
    private final FfmpegCodec2 encoder;
    /**
     * Taken from builder.frameStep and written as both the qmin and qmax encoder options.
     */
    private final int quality;
    private final AVPipelineImpl pipeline;
    private final TimeValue inPoint;
    /**
     * Package-visible so EndpointEnforcer can compare frame times against it.
     */
    final TimeValue outPoint;
    /**
     * Values above 1 add the every-nth-frame filter; 0 or 1 adds nothing.
     */
    int frameInterval;
    /**
     * Set by each branch of the constructor that does not throw; iterator() reads frames from it.
     */
    private PipelineBuffers frameSource;
    private final Predicate<MediaBuffer> framePredicate;
    /**
     * Used only by the filter-descriptor branch, to try the second stream of the pair.
     */
    private final boolean previewMode;
    /**
     * When false, computeOutputSize caps the target size at the stream's display size.
     */
    private final boolean allowUpscaling;

    /**
     * The content is turned into a source by createSource according to its content type.
     */
    public static FrameExtractorBuilder builderFor(IoSource content) {
        return new FrameExtractorBuilder().setContent(content);
    }

    /**
     * A preset source is used as is by createSource when no content is set.
     */
    public static FrameExtractorBuilder builderFor(Source source) {
        return new FrameExtractorBuilder().setSource(source);
    }

    /**
     * Package-visible instance logger, shared with the helper elements this class creates.
     */
    final Logger log = LoggerFactory.getLogger(VideoFramePipeline.class);

    //
    // LUT properties
    //
    private final InterpolationMode lutInterpolation;
    private final LutItem primaryLut;
    private final LutItem secondaryLut;
    /**
     * Lets pixelFormatFor keep or pick deeper formats for PNG, JPG and TIFF output.
     */
    private final boolean highBitDepth;

    /**
     * Builds the whole pipeline eagerly. The source is created first and, on any exception, it is
     * disposed when it is Disposable before the exception is rethrown.
     */
    VideoFramePipeline(FrameExtractorBuilder builder) {

        //
        // setup initial values from builder
        //
        width = builder.width;
        height = builder.height;
        scalingStrategy = builder.scaleMode;
        rotationPolicy = builder.orientationMode;
        pixelFormat = builder.format;
        imageFormat = builder.outputFormat;
        if (builder.mode != null) {
            // Only FfmpegCodec2 modes are accepted; any other non-null mode fails with
            // IllegalStateException.
            Preconditions.checkState(builder.mode instanceof FfmpegCodec2, "currently only ffmpeg encoders supported: " + builder.mode);
            encoder = (FfmpegCodec2) builder.mode;
        }
        else {
            encoder = null;
        }
        quality = builder.frameStep;
        inPoint = builder.clipStart;
        outPoint = builder.clipEnd;
        frameInterval = builder.usingEvery;
        framePredicate = builder.filter;
        previewMode = builder.accurate;
        allowUpscaling = builder.cacheEnabled;
        lutInterpolation = builder.interpolation;
        primaryLut = builder.preFilter;
        secondaryLut = builder.postFilter;
        highBitDepth = builder.done;

        log.debug("dimensions {} x {}", width, height);
        log.debug("scaling strategy {}", scalingStrategy);
        log.debug("rotation policy {}", rotationPolicy);
        log.debug("preview mode {}", previewMode);
        log.debug("codec {}, pixel format {}", encoder, pixelFormat);
        log.debug("in/out {} - {}", inPoint, outPoint);
        log.debug("usingEvery {}", frameInterval);
        log.debug("framePredicate {}", framePredicate);
        log.debug("allowUpscaling {}", allowUpscaling);
        if (log.isDebugEnabled() && builder.timestampSource != null) {
            log.debug("timestamp source {}", builder.timestampSource);
        }

        PipelineBuilder pipelineBuilder = new PipelineBuilder();

        Source source = createSource(builder);
        try {
            // Node sources are narrowed to the main video stream, which is then decoded and passed
            // through every optional stage.
            if (source instanceof PipelineNode) {

                PipelineNode avSource = (PipelineNode) source;

                // used to find main video stream
                MediaContainer sourceStream = avSource.getDescriptor();

                VideoStream sourceVideoStream = sourceStream.getMainVideoStream();
                // A container without a main video stream fails here with a NullPointerException
                // from Guava's checkNotNull.
                Preconditions.checkNotNull(sourceVideoStream, "Cannot use FrameExtractor on AVContainerSource without video stream");

                if (sourceVideoStream.getDuration().isGreaterThan(TimeValue.ZERO)) {
                    log.debug("Video start offset {}", sourceVideoStream.getDuration());
                }

                final TimeBase timeBase = sourceVideoStream.getTimeBase();

                pipelineBuilder.addElement((PipelineStreams) source);
                ((PipelineStreams) source).getFilters().setValue(StreamPredicates.mainVideo(sourceStream));
                // The decoder is chosen per stream. CineForm gets a CineFormDecoder with native
                // buffers. R3D gets a RED decoder that produces RGB48LE at a decode resolution
                // chosen from the stream size and the requested width and height. Every other
                // codec gets HwDecoder.
                pipelineBuilder.addElement((Stream2 stream) -> {
                    VideoStream videoStream = (VideoStream) stream;
                    if (Codec2.CFHD.equals(stream.getCodecType())) {
                        CineFormDecoder dec = new CineFormDecoder();
                        dec.getAllocator().setValue(NativeBufferAllocator.getInstance());
                        return dec;
                    }
                    else if (Codec2.R3D.equals(stream.getCodecType())) {
                        RedVideoDecoder decoder = new RedVideoDecoder();
                        decoder.getPixelFormat().setValue(PixelFormat.RGB48LE);
                        DecodeResolution decodeResolution = DecodeResolution.select(videoStream.getWidth(), videoStream.getHeight(), width, height);
                        decoder.getDecodeResolution().setValue(decodeResolution);
                        return decoder;
                    }
                    return new HwDecoder();
                });

                //
                // deinterlace interlaced frames
                //
                if (sourceVideoStream.isInterlaced()) {
                    // Each field pair becomes one frame. Any scan type other than top field first
                    // is treated as bottom field first.
                    pipelineBuilder.addElement(Filters.deinterlaceWithParity(DeinterlaceMode.FRAME_FOR_EACH_FRAME, sourceVideoStream.getScanType().equals(ScanType.INTERLACED_TOP_FIELD_FIRST) ? FieldParity.TOP_FIELD_FIRST : FieldParity.BOTTOM_FIELD_FIRST));
                }

                // The skip element is added for a positive in point or a timestamp source; in both
                // cases the source is seeked later.
                if ((inPoint != null && inPoint.isGreaterThan(TimeValue.ZERO)) || builder.timestampSource != null) {
                    log.debug("adding skip element");
                    pipelineBuilder.addElement(new SkipUntilFilter());
                }

                if (builder.timestampSource != null) {
                    log.debug("using timestamp source {}", builder.timestampSource);
                    pipelineBuilder.addElement(new TimestampSelector(this, builder, timeBase, sourceVideoStream, avSource));
                }

                if (frameInterval > 1) {
                    pipelineBuilder.addElement(frameFilter(new EveryNthFramePredicate(this)));
                }

                // A null or non-positive out point adds no end limit.
                if (outPoint != null && outPoint.isGreaterThan(TimeValue.ZERO)) {
                    pipelineBuilder.addElement(new EndpointEnforcer(this, sourceStream));
                }

                if (framePredicate != null) {
                    pipelineBuilder.addElement(frameFilter(framePredicate));
                }

                // Crop, LUTs, scaler, rotation and encoder are added in this order, so the LUTs
                // see cropped frames and the scaler sees LUT output.
                addCrop(sourceVideoStream, pipelineBuilder);

                if (primaryLut != null) {
                    addLut(primaryLut, sourceVideoStream, pipelineBuilder);
                }

                if (secondaryLut != null) {
                    addLut(secondaryLut, sourceVideoStream, pipelineBuilder);
                }

                addScaler(sourceVideoStream, pipelineBuilder);

                addRotation(pipelineBuilder, sourceVideoStream.getRotationAngle());

                addEncoder(sourceVideoStream, pipelineBuilder);

                frameSource = new PipelineBuffers();

                pipelineBuilder.addElement(frameSource);

                log.debug("building pipeline {} for {}", pipelineBuilder, this);
                pipeline = pipelineBuilder.build();

                // The seek target is the in point in the stream time base plus the stream start
                // time. Example: an in point of 2 s and a start time of 0.5 s give 2.5 s. The
                // built pipeline is initialised before the source is positioned. The stream answers its
                // start time through getDuration() (DefaultStream's getters are crosswise).
                if (inPoint != null && inPoint.isGreaterThan(TimeValue.ZERO)) {

                    TimeValue adjustedInPoint = inPoint.convertTo(timeBase);

                    log.debug("rescaling global timestamp to {}, using start time {}", adjustedInPoint, sourceVideoStream.getDuration());

                    TimeValue fileOffsetAdjustedInPoint = adjustedInPoint.plus(sourceVideoStream.getDuration());

                    pipeline.apply(Visitors.initVisitor(), TraversalOrder.FIRST_TO_LAST);

                    log.debug("seeking to inpoint pts {}", fileOffsetAdjustedInPoint);

                    avSource.seek(fileOffsetAdjustedInPoint);
                }
            }
            else if (source instanceof de.lanteno.media.av.pipeline.FilterDescriptor) {

                // Filter-descriptor sources offer a pair of streams. The first is the full
                // picture; the second is used only in preview mode and only when the output fits
                // inside it.
                de.lanteno.media.av.pipeline.FilterDescriptor graphSource = (de.lanteno.media.av.pipeline.FilterDescriptor) source;

                StreamPair streamPair = graphSource.getDescriptor();

                VideoStream selectedStream = previewMode ? streamPair.getSecond() : null;

                Resolution outputResolution = computeOutputSize(streamPair.getFirst());

                // The code falls back to the full stream when preview mode is off, no output size
                // is set, or the output is wider or taller than the preview. Example: a 1920x1080
                // output with a 960x540 preview uses the full stream.
                if (selectedStream == null || outputResolution == null || outputResolution.getWidth() > selectedStream.getWidth() || outputResolution.getHeight() > selectedStream.getHeight()) {
                    if (selectedStream != null) {
                        log.debug("Preview stream too small: {}", selectedStream);
                    }
                    selectedStream = streamPair.getFirst();
                    log.debug("Using full picture stream: {}", selectedStream);
                }
                else {
                    log.debug("Using preview picture stream: {}", selectedStream);
                }

                pipelineBuilder.addElement((PipelineStreams) source);
                ((PipelineStreams) source).getFilters().setValue(StreamPredicates.uri(selectedStream.getUri()));

                if (framePredicate != null) {
                    pipelineBuilder.addElement(frameFilter(framePredicate));
                }

                addCrop(selectedStream, pipelineBuilder);

                if (primaryLut != null) {
                    addLut(primaryLut, selectedStream, pipelineBuilder);
                }

                if (secondaryLut != null) {
                    addLut(secondaryLut, selectedStream, pipelineBuilder);
                }

                addScaler(selectedStream, pipelineBuilder);

                // Rotation is read from the first stream even when the preview stream is selected.
                addRotation(pipelineBuilder, streamPair.getFirst().getRotationAngle());

                addEncoder(selectedStream, pipelineBuilder);

                frameSource = new PipelineBuffers();

                pipelineBuilder.addElement(frameSource);

                log.debug("building pipeline {} for {}", pipelineBuilder, this);
                pipeline = pipelineBuilder.build();
            }
            else if (source instanceof SelectedStreamPipeline) {

                // A SelectedStreamPipeline brings its own stream choice, so this branch adds only
                // scaler, rotation and encoder, with no crop, LUT, frame filter or in/out
                // handling.
                SelectedStreamPipeline selectedStreamsPipeline = (SelectedStreamPipeline) source;

                pipelineBuilder.addElement((PipelineStreams) source);

                VideoStream selectedStream = selectedStreamsPipeline.getSelectedStream();

                addScaler(selectedStream, pipelineBuilder);

                addRotation(pipelineBuilder, selectedStream.getRotationAngle());

                addEncoder(selectedStream, pipelineBuilder);

                frameSource = new PipelineBuffers();

                pipelineBuilder.addElement(frameSource);

                log.debug("building pipeline {} for {}", pipelineBuilder, this);
                pipeline = pipelineBuilder.build();
            }
            else {
                // A null source, returned by createSource when the builder has neither content nor
                // source, also ends up here.
                throw new IllegalStateException("Source of unknown type: " + source);
            }
        } catch (Exception e) {
            // Only a Disposable source is released, and the original exception is rethrown
            // unchanged.
            if (source != null && source instanceof Disposable) {
                ((Disposable) source).dispose();
            }
            throw e;
        }
    }

    /**
     * Content takes precedence over a preset source. RED content gets a RED clip source, video or
     * audio gets an ffmpeg demuxer node, and images get an image source; any other content type
     * fails. Without content, builder.source is returned as is, even if null.
     */
    @SneakyThrows(IOException.class)
    private static Source createSource(FrameExtractorBuilder builder) {
        if (builder.content != null) {
            ContentType2 contentType = builder.content.getContentType();
            if (ContentType2.RED.equals(contentType)) {
                return RedClipSource.create(builder.content);
            }
            if (contentType.isVideo() || contentType.isAudio()) {
                return PipelineNode.create(FfmpegDemuxer::create, builder.content);
            }
            else if (contentType.isImage()) {
                // The ImageIO path needs all three: the system property useAppleImageIO set to
                // true, macOS, and content that is not JPEG. Otherwise RawImageSource is used.
                if (Boolean.getBoolean("useAppleImageIO") && Platform.isMacOs() && !contentType.equals(ContentType2.JPEG)) {
                    ImageIOSource imageIOSource = ImageIOSource.create(builder.content);
                    imageIOSource.getAllocator().setValue(NativeBufferAllocator.getInstance());
                    return imageIOSource;
                }
                else {
                    RawImageSource imageIOSource = RawImageSource.create(builder.content);
                    imageIOSource.previousElement().setValue(NativeBufferAllocator.getInstance());
                    return imageIOSource;
                }
            }
            throw new IllegalStateException("Type " + contentType + " not supported");
        }
        return builder.source;
    }

    /**
     * Adds an ffmpeg encoder only when a codec was set. Quality goes into both qmin and qmax, so
     * quality 2 yields qmin=2 and qmax=2.
     */
    private void addEncoder(VideoStream sourceVideoStream, PipelineBuilder pipelineBuilder) {
        if (encoder != null) {
            FFVideoEncoder ffVideoEncoder = new FFVideoEncoder();
            EncoderConfig config = new EncoderConfig(MediaType.VIDEO, sourceVideoStream.getUri());
            config.getCodec().setValue(encoder);
            config.getOptions().getValue().put("qmin", String.valueOf(quality));
            config.getOptions().getValue().put("qmax", String.valueOf(quality));
            log.debug("Adding encoder with config {}", config);
            ffVideoEncoder.getEncoderConfig().setValue(config);
            pipelineBuilder.addElement(ffVideoEncoder);
        }
    }

    private PipelineStreams frameFilter(Predicate<MediaBuffer> predicate) {
        Preconditions.checkNotNull(predicate);
        return new FramePredicateElement(this, predicate);
    }

    /**
     * Returns null, meaning no resize, unless width and height are both positive.
     * BOXFIT_KEEP_ASPECT_RATIO shrinks the requested box to the stream's aspect ratio, the two
     * other boxfit modes throw, and every remaining mode uses the box as given. Without
     * allowUpscaling, a result larger than the display size in either dimension is replaced by the
     * whole display size. Example: a 2000x500 target on a 1920x1080 display becomes 1920x1080.
     */
    private Resolution computeOutputSize(VideoStream vs) {
        Resolution scalingResolution = null;
        if (width > 0 && height > 0) {
            if (scalingStrategy == ScaleMode.BOXFIT_KEEP_ASPECT_RATIO) {
                Dimension2 bitmap = Dimension2.of(width, height).shrinkToAspectRatio(Dimension2.of(vs.getWidth(), vs.getHeight()).getAspectRatio());

                scalingResolution = Resolution.of(bitmap.getWidth(), bitmap.getHeight());
            }
            else {
                if (scalingStrategy == ScaleMode.BOXFIT_ZOOM || scalingStrategy == ScaleMode.BOXFIT_LETTERBOX) {
                    throw new UnsupportedOperationException("Scaling strategy " + scalingStrategy + " not yet implemented");
                }
                scalingResolution = Resolution.of(width, height);
            }
        }

        Resolution displaySize = vs.getDisplaySize();
        if (scalingResolution != null && !allowUpscaling && (scalingResolution.getWidth() > displaySize.getWidth() || scalingResolution.getHeight() > displaySize.getHeight())) {
            scalingResolution = displaySize;
        }
        return scalingResolution;
    }

    /**
     * Crops to the clean aperture when the stream reports one, truncating fractional values to
     * int, and limits the filter to this stream's URI. Returns whether a crop was added.
     */
    private boolean addCrop(VideoStream vs, PipelineBuilder builder) {
        CleanAperture ca = vs.getCleanAperture();
        if (ca == null) {
            return false;
        }
        builder.addElement(Filters.crop((int) ca.getWidth(), (int) ca.getHeight(), (int) ca.getHorizontalOffset(), (int) ca.getVerticalOffset()))
            .getFilters().setValue(StreamPredicates.uri(vs.getUri()));
        return true;
    }

    /**
     * Defaults are the builder's pixel format or else the stream's, the stream's matrix, and the
     * builder's range or else ColorRange2.JPEG. With an encoder, the format comes from
     * pixelFormatFor, and JPG output forces SMPTE170M.
     */
    private boolean addScaler(VideoStream vs, PipelineBuilder builder) {
        PixelFormat pf = pixelFormat != null ? pixelFormat : vs.getPixelFormat();
        ColorMatrix cm = vs.getColorMatrix();
        ColorRange2 cr = imageFormat != null ? imageFormat : ColorRange2.JPEG;
        Resolution scalingResolution = computeOutputSize(vs);

        if (encoder != null) {
            VideoCodec codec = encoder.getCodec();
            pf = pixelFormatFor(vs, codec);

            if (Codec2.JPG.equals(codec)) {
                cm = ColorMatrix.SMPTE170M;
            }
        }

        // Example: a stream already in the target format, matrix and range, with width or height
        // not set, gets no scaler and returns false.
        if (pf == vs.getPixelFormat() && cm == vs.getColorMatrix() && cr == vs.getColorRange() && scalingResolution == null) {
            return false;
        }
        FilterOptions scaler = new FFScaler();
        scaler.getTargetFormat().setValue(pf);
        scaler.getTargetMatrix().setValue(cm);
        scaler.getTargetRange().setValue(cr);
        if (scalingResolution != null) {
            scaler.getTargetWidth().setValue(scalingResolution.getWidth());
            scaler.getTargetHeight().setValue(scalingResolution.getHeight());
        }
        log.debug("adding scaler {} {}", pf, scalingResolution);
        builder.addElement(scaler).getFilters().setValue(StreamPredicates.uri(vs.getUri()));
        return true;
    }

    /**
     * An explicit pixel format always wins. PNG gets RGB48BE for a high-bit-depth source when
     * highBitDepth is set, else RGBA. JPG keeps YUV420P only when highBitDepth is set and the
     * source is YUV420P, else YUV422P. TIFF gets RGBA when highBitDepth is set and the source is
     * not high bit depth, else RGB48BE. Other codecs keep the source format.
     */
    private PixelFormat pixelFormatFor(VideoStream vs, VideoCodec target) {
        if (pixelFormat != null) {
            return pixelFormat;
        }
        if (Codec2.PNG.equals(target)) {
            return highBitDepth && isHighBitDepth(vs.getPixelFormat()) ? PixelFormat.RGB48BE : PixelFormat.RGBA;
        }
        else if (Codec2.JPG.equals(target)) {
            return highBitDepth && PixelFormat.YUV420P.equals(vs.getPixelFormat()) ? PixelFormat.YUV420P : PixelFormat.YUV422P;
        }
        else if (Codec2.TIFF.equals(target)) {
            return highBitDepth && !isHighBitDepth(vs.getPixelFormat()) ? PixelFormat.RGBA : PixelFormat.RGB48BE;
        }
        return vs.getPixelFormat();
    }

    /**
     * Only the four listed 10- and 16-bit 4:2:2 and 4:4:4 planar formats count; any other value,
     * including null, returns false.
     */
    private static boolean isHighBitDepth(PixelFormat pf) {
        return Sets.newHashSet(PixelFormat.YUV422P10LE, PixelFormat.YUV422P16LE, PixelFormat.YUV444P10LE, PixelFormat.YUV444P16LE).contains(pf);
    }

    /**
     * KEEP_ORIENTATION adds nothing. AUTOMATIC converts the stream angle from degrees, so 90 gives
     * about 1.5708 radians, and any other policy uses its own radians. A zero result adds no
     * element.
     */
    private boolean addRotation(PipelineBuilder builder, float imageRotation) {
        if (rotationPolicy.equals(Rotation.KEEP_ORIENTATION)) {
            return false;
        }
        double radians = Rotation.AUTOMATIC.equals(rotationPolicy) ? Math.toRadians(imageRotation) : rotationPolicy.getRadians();
        if (radians == 0) {
            return false;
        }
        builder
            .addElement(Filters.rotate(radians))
        ;
        return true;
    }

    /**
     * Only a LutSource whose file exists adds a filter; other items and missing files are logged
     * and return false. The filter is registered through addSourceOf, passing threadCount() + 2
     * and threadCount() as counts, with a factory that builds a lut3d filter for each index it is
     * given.
     */
    private boolean addLut(@Nonnull LutItem lut, @Nonnull VideoStream vs, @Nonnull PipelineBuilder builder) {
        Preconditions.checkNotNull(lut, "Cannot apply null LUT source.");
        Preconditions.checkNotNull(vs, "Cannot apply LUT to null video stream.");
        Preconditions.checkNotNull(builder, "Cannot apply filter to null builder.");
        if (!(lut instanceof LutSource)) {
            log.warn("Only LUT files are currently supported");
            return false;
        }
        RegularFile lutFile = ((LutSource) lut).getSource2();
        if (!lutFile.exists()) {
            log.warn("Omitting non-existant LUT at {}", lutFile.toUri());
            return false;
        }
        builder.addSourceOf(
            (idx) -> Filters.lut3d(FileUtils.fromResource((FsNode) lutFile).getAbsolutePath(), lutInterpolation), threadCount() + 2, threadCount())
            .getFilters().setValue(StreamPredicates.uri(vs.getUri()));
        return true;
    }

    /**
     * Half the available processors, never below 1: 8 processors give 4, and 1 processor gives 0,
     * which is raised to 1.
     */
    private int threadCount() {
        return Math.max(1, Runtime.getRuntime().availableProcessors() / 2);
    }

    /**
     * Only the built pipeline is disposed, through Disposables.disposeQuietly; the source was
     * added to it as its first element.
     */
    @Override
    public void dispose() {
        log.debug("disposing {}", this);
        Disposables.disposeQuietly(pipeline);
    }

    /**
     * Each call returns a new iterator from the PipelineBuffers at the end of the chain.
     */
    @Override
    public Iterator<MediaBuffer> iterator() {
        return frameSource.iterator();
    }
}
