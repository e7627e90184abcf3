/*
 * Builds a frame pipeline over a media file, an image, a channel source or a single-buffer source,
 * and hands out the processed frames through iteration. The Builder collects settings, build
 * checks them, and the constructor adds elements in a fixed order: source, a decoder and optional
 * deinterlacing for media files, then seeking and frame selection, clean-aperture crop, up to two
 * LUTs, format conversion and scaling, zoom crop, rotation, an optional encoder and a
 * BufferIterator sink. The size, rotation and pixel-format helpers all read the same final fields,
 * so the scaler, zoom crop and rotation work from one target box. Frames are read through
 * iterator, and dispose releases the built pipeline.
 */
package de.lanteno.media.components;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import com.google.common.base.Predicate;
import com.google.common.collect.Sets;

import de.lanteno.arriraw.decoder.ArriRawToRgbConverter;
import de.lanteno.base.Disposable;
import de.lanteno.base.Disposer;
import de.lanteno.braw.decoder.BrawVideoDecoder;
import de.lanteno.ffmpeg.FfmpegCodec;
import de.lanteno.ffmpeg.buffer.BufferAllocator;
import de.lanteno.ffmpeg.pipeline.FFmpeg;
import de.lanteno.ffmpeg.pipeline.FfmpegVideoDecoder;
import de.lanteno.ffmpeg.pipeline.PixelFormatConverter;
import de.lanteno.ffmpeg.pipeline.TimeStretchFactory;
import de.lanteno.ffmpeg.pipeline.TimeStretchFactory.Fields;
import de.lanteno.ffmpeg.pipeline.TimeStretchFactory.LutSettings.InterpolationMode;
import de.lanteno.ffmpeg.pipeline.VideoEncoderPipeline;
import de.lanteno.content.ChannelSource;
import de.lanteno.content.Entry;
import de.lanteno.content.MimeType;
import de.lanteno.content.RegularFile;
import de.lanteno.file.FileHelper;
import de.lanteno.imageio.ImageIO;
import de.lanteno.imageio.ImageReader;
import de.lanteno.imageio.encode.TurboJpegEncoder;
import de.lanteno.media.av.AspectRatio;
import de.lanteno.media.av.CleanAperture;
import de.lanteno.media.av.Codecs;
import de.lanteno.media.av.ColorMatrix;
import de.lanteno.media.av.ColorRange;
import de.lanteno.media.av.DecodeResolution;
import de.lanteno.media.av.Dimension2;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.Resolution;
import de.lanteno.media.av.Rotation;
import de.lanteno.media.av.ScaleMode;
import de.lanteno.media.av.ScanType;
import de.lanteno.media.av.VideoCodec;
import de.lanteno.media.av.VideoEncoder;
import de.lanteno.media.av.filter.FilterOptions;
import de.lanteno.media.av.filter.FilterSettings;
import de.lanteno.media.av.pipeline.AVPipeline;
import de.lanteno.media.av.pipeline.Element;
import de.lanteno.media.av.pipeline.EncoderConfig;
import de.lanteno.media.av.pipeline.ImageSourceStream;
import de.lanteno.media.av.pipeline.Pipeline;
import de.lanteno.media.av.pipeline.PipelineBuilder;
import de.lanteno.media.av.pipeline.PipelineElement;
import de.lanteno.media.av.pipeline.ReleaseVisitor;
import de.lanteno.media.av.pipeline.SkipElement;
import de.lanteno.media.av.pipeline.Source;
import de.lanteno.media.av.pipeline.SourceElement;
import de.lanteno.media.av.pipeline.StreamConfigurator;
import de.lanteno.media.av.pipeline.VideoToolboxDecoder;
import de.lanteno.media.av.pipeline.flow.FlowControl;
import de.lanteno.media.av.pipeline.worker.BufferIterator;
import de.lanteno.media.av.pipeline.merge.SingleBufferPipeline;
import de.lanteno.media.av.stream.Channel;
import de.lanteno.media.av.stream.MediaFile;
import de.lanteno.media.av.stream.Picture;
import de.lanteno.media.av.stream.TrackPredicates;
import de.lanteno.media.av.stream.VideoTrack;
import de.lanteno.media.av.time.RationalTime;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.components.lut.LutItem;
import de.lanteno.media.components.lut.LutSource;
import de.lanteno.platform.HardwareSupport;
import de.lanteno.prores.track.ProResDecodeStage;
import de.lanteno.red.decode.RedVideoDecoder;

import jakarta.annotation.Nonnull;

import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extract and transform frames.
 */
public class FrameExtractor implements Disposable, Iterable<MediaBuffer> {

    /**
     * Starts a builder that reads from content; createSource later opens it as a media-file or
     * image source, depending on its MIME type.
     */
    public static Builder builder(ChannelSource content) {
        return new Builder().setContent(content);
    }

    /**
     * Starts a builder around an existing source, which must be a Pipeline, SourceElement or
     * SingleBufferPipeline, or the constructor throws.
     */
    public static Builder builder(Source source) {
        return new Builder().setSource(source);
    }

    private final Logger log = LoggerFactory.getLogger(FrameExtractor.class);

    /**
     * Requested output box. The Builder defaults both values to -1, and unless both are above zero
     * computeTargetSize returns null and frames keep their size.
     */
    private final int width;
    private final int height;
    private final ScaleMode scalingStrategy;
    private final Rotation rotationPolicy;
    /**
     * Explicit output pixel format; when set, it wins over the format that resolvePixelFormat
     * would choose for the encoder's codec.
     */
    private final PixelFormat pixelFormat;
    /**
     * Target color range for the converter; null falls back to ColorRange.JPEG in addScaler.
     */
    private final ColorRange containerFormat;

    private final VideoEncoder encoder;
    /**
     * Written as both qmin and qmax of ffmpeg encoders, so every frame is encoded with the same
     * quantizer.
     */
    private final int quality;
    /**
     * Fraction that is multiplied by 100 for the turbo JPEG encoder; the Builder default of 0.75
     * becomes 75.
     */
    private double jpegQuality;
    private final AVPipeline pipeline;
    private final RationalTime inPoint;
    private final RationalTime outPoint;
    /**
     * Keeps one frame out of this many; a value of 1 adds no selection element.
     */
    private int usingEvery;
    /**
     * Last element of every pipeline built here; iterator returns its iterator, so frames are read
     * from this element.
     */
    private BufferIterator sink;
    private final Predicate<MediaBuffer> framePredicate;
    /**
     * When true, raw decoders decode at a reduced resolution fitted to the box, and SourceElement
     * sources may use the alternate preview track.
     */
    private final boolean previewMode;
    private final InterpolationMode interpolationMode;
    private final LutItem lutSource;
    private final LutItem secondLutSource;
    private final boolean highBitDepth;
    /**
     * When false, computeTargetSize clamps an oversized box to the track's display size, except
     * for zoom scaling.
     */
    private final boolean allowUpscaling;

    /**
     * Copies the settings, then builds the pipeline for the kind of source. If any exception
     * occurs, a Disposable source is disposed before the exception propagates.
     */
    private FrameExtractor(Builder builder) {
        width = builder.width;
        height = builder.height;
        scalingStrategy = builder.scalingStrategy;
        rotationPolicy = builder.rotationPolicy;
        pixelFormat = builder.pixelFormat;
        containerFormat = builder.containerFormat;
        // Only ffmpeg codecs and the turbo JPEG encoder are rejected nowhere else, because
        // addEncoder adds nothing for any other encoder.
        if (builder.encoder != null) {
            checkState(builder.encoder instanceof FfmpegCodec || builder.encoder == ImageIO.TURBO_JPEG, "currently only ffmpeg encoders or OpenImageIO turbo JPEG are supported: " + builder.encoder);
            encoder = builder.encoder;
        } else {
            encoder = null;
        }
        quality = builder.quality;
        jpegQuality = builder.jpegQuality;
        inPoint = builder.inPoint;
        outPoint = builder.outPoint;
        usingEvery = builder.usingEvery;
        framePredicate = builder.framePredicate;
        previewMode = builder.allowUpscaling;
        allowUpscaling = builder.interpolateEnabled;
        interpolationMode = builder.interpolationMode;
        lutSource = builder.lutSource;
        secondLutSource = builder.secondLutSource;
        highBitDepth = builder.highBitDepth;

        log.debug("dimensions {} x {}", width, height);
        log.debug("scaling strategy {}", scalingStrategy);
        log.debug("rotation policy {}", rotationPolicy);
        log.debug("preview mode {}", previewMode);
        log.debug("codec {}, pixel format {}", encoder, pixelFormat);
        log.debug("in/out {} - {}", inPoint, outPoint);
        log.debug("usingEvery {}", usingEvery);
        log.debug("framePredicate {}", framePredicate);
        log.debug("allowUpscaling {}", allowUpscaling);

        // Guarded so that the timestamp source's toString runs only at debug level.
        if (log.isDebugEnabled() && builder.timestampSource != null) {
            log.debug("timestamp source {}", builder.timestampSource);
        }

        // Each branch below assigns pipeline and sink; a source of any other type throws instead.
        PipelineBuilder pipelineBuilder = new PipelineBuilder();
        Source source = createSource(builder);
        try {
            // Media files get the full chain, with decoder, deinterlacing, seeking and frame
            // selection.
            if (source instanceof Pipeline) {
                final Pipeline framePipeline = (Pipeline) source;
                MediaFile mediaFile = framePipeline.getMediaFile();
                final VideoTrack videoTrack = mediaFile.getVideoTrack();

                // Without a video track there is nothing to extract, so this fails before any
                // element is added.
                checkNotNull(videoTrack, "Cannot use FrameExtractor on AVContainerSource without video stream");
                if (videoTrack.getStartPts().isAfter(RationalTime.ZERO))
                    log.debug("Video start offset {}", videoTrack.getStartPts());
                // Time base of the video track; the in point and listed timestamps are converted
                // into it before seeking.
                final TimeBase timebase = videoTrack.getTimeBase();

                pipelineBuilder.add(source);
                // Only the primary video track flows downstream; the source filters out every
                // other track.
                source.getStreamSelector().setSelector(TrackPredicates.matchesPrimaryVideo(mediaFile));
                // pick a decoder for the codec of the stream
                pipelineBuilder.add(mediaFine -> {

                    // The selector above admits only the primary video track, so the cast to
                    // VideoTrack holds.
                    VideoTrack aTrack = (VideoTrack) mediaFine;
                    if (Codecs.RED.equals(mediaFine.getCodec())) {
                        RedVideoDecoder redVideoDecoder = new RedVideoDecoder();
                        // In previewMode the decoder picks the stream type that fits the requested
                        // box, given the track's full size; otherwise it decodes at full
                        // resolution. Output is RGB with 16 bits per channel, decoded on one CPU
                        // thread.
                        DecodeResolution decodeResolution = previewMode ?
                                DecodeResolution.fit(redVideoDecoder.getStreamTypes(), aTrack.getWidth(), aTrack.getHeight(), width, height)
                                : DecodeResolution.FULL;
                        redVideoDecoder.getStreamTypeOption().set(decodeResolution);
                        redVideoDecoder.getPixelFormatOption().set(PixelFormat.RGB48LE);
                        redVideoDecoder.getCpuThreadCount().set(1);
                        return redVideoDecoder;

                    } else if (Codecs.RED_ALTERNATE.equals(mediaFine.getCodec())) {
                        // The alternate RED codec uses the same settings, but its decoder is built
                        // with different constructor flags.
                        RedVideoDecoder redVideoDecoder = new RedVideoDecoder(false, true);
                        DecodeResolution decodeResolution = previewMode ?
                                DecodeResolution.fit(redVideoDecoder.getStreamTypes(), aTrack.getWidth(), aTrack.getHeight(), width, height)
                                : DecodeResolution.FULL;
                        redVideoDecoder.getStreamTypeOption().set(decodeResolution);
                        redVideoDecoder.getPixelFormatOption().set(PixelFormat.RGB48LE);
                        redVideoDecoder.getCpuThreadCount().set(1);
                        return redVideoDecoder;

                    } else if (Codecs.PRORES.equals(mediaFine.getCodec())) {
                        FilterOptions decoder;
                        // Uses VideoToolboxDecoder where HardwareSupport reports availability and
                        // ProResDecodeStage otherwise. Both always decode at full resolution,
                        // whatever previewMode is.
                        if (HardwareSupport.isAvailable()) {
                            decoder = new VideoToolboxDecoder();
                        } else {
                            decoder = new ProResDecodeStage();
                        }
                        decoder.getStreamTypeOption().set(DecodeResolution.FULL);

                        return decoder;
                    } else if (Codecs.BRAW.equals(mediaFine.getCodec())) {
                        BrawVideoDecoder brawDecoder = new BrawVideoDecoder();
                        DecodeResolution decodeResolution = previewMode ?
                                DecodeResolution.fit(brawDecoder.getStreamTypes(), aTrack.getWidth(), aTrack.getHeight(), width, height)
                                : DecodeResolution.FULL;
                        brawDecoder.getStreamTypeOption().set(decodeResolution);
                        brawDecoder.getPixelFormatOption().set(PixelFormat.RGB48LE);
                        brawDecoder.getCpuThreadCount().set(1);
                        // BRAW decoding turns hardware acceleration off and turns the decoder's
                        // LUT option on.
                        brawDecoder.getEnableHardwareAcceleration().set(false);
                        brawDecoder.getApplyLutOption().set(true);
                        return brawDecoder;
                    } else if (Codecs.ARRIRAW.equals(mediaFine.getCodec())) {
                        // ARRIRAW gets a converter with default settings; every codec not listed
                        // here falls through to the generic ffmpeg decoder.
                        return new ArriRawToRgbConverter();
                    }
                    return new FfmpegVideoDecoder();
                });
                pipelineBuilder.add(FFmpeg.createPipeline());

                if (videoTrack.isFixedFrameRate()) {
                    // Fixed-frame-rate tracks are deinterlaced to one output frame per input frame. Only
                    // INTERLACED_TOP_FIELD_FIRST selects top field first; every other value is
                    // treated as bottom field first.
                    pipelineBuilder.add(TimeStretchFactory.deinterlace(
                            Fields.Mode.FRAME_FOR_EACH_FRAME,
                            videoTrack.getScanType()
                                    .equals(ScanType.INTERLACED_TOP_FIELD_FIRST) ?
                                    Fields.Order.TOP_FIELD_FIRST : Fields.Order.BOTTOM_FIELD_FIRST));
                }

                // A skip element is added whenever a seek will happen, that is, for a positive in
                // point or for listed timestamps.
                if ((inPoint != null && inPoint.isAfter(RationalTime.ZERO)) || builder.timestampSource != null) {
                    log.debug("adding skip element");
                    pipelineBuilder.add(new SkipElement());
                }
                if (builder.timestampSource != null) {
                    log.debug("using timestamp source {}", builder.timestampSource);
                    pipelineBuilder.add(new PipelineElement() {

                        // State kept across produce calls: the timestamp iterator, the timestamp
                        // being served, whether its seek has been issued, and the kept track.
                        Iterator<RationalTime> timestamps = builder.timestampSource.iterator();
                        RationalTime pendingTimestamp = null;
                        boolean seeking;
                        VideoTrack streamTrack;

                        @Override
                        protected void prepare() {
                            StreamConfigurator configurator = getStreamView();
                            // Keeps the first filtered stream, the one admitted by the
                            // primary-video selector, as the track for the EOS buffers this
                            // element creates.
                            streamTrack = (VideoTrack) getFilteredStreams().get(0);
                            configurator.keepStream(streamTrack);
                        }

                        @Override
                        protected MediaBuffer produce() {
                            // get next timestamp in input timebase and convert to extractors
                            // timebase
                            if (pendingTimestamp == null) {
                                // A null pending timestamp means the previous one was served. When
                                // the list runs out, EOS ends the whole extraction even if the
                                // file has more frames.
                                if (!timestamps.hasNext()) {
                                    log.debug("no more timestamps, signaling EOS");
                                    return FlowControl.createEos(streamTrack);
                                } else {
                                    pendingTimestamp = timestamps.next();
                                    log.debug("taking next timestamp from list {}", pendingTimestamp);
                                }
                            }

                            RationalTime ptsWithoutStartOffset = pendingTimestamp.convertTo(timebase);
                            // Requested times are relative to the track. The track's
                            // getStartPts value, which is logged as the video start offset, is
                            // added to give the absolute pts used for seeking and matching. For
                            // example, 2 s in a 1/25 timebase is 50, and with an offset of 10 the
                            // seek target is 60.
                            RationalTime ptsAbsolute = ptsWithoutStartOffset.plus(videoTrack.getStartPts());

                            // start seeking to requested pts
                            if (!seeking) {
                                // Each timestamp triggers one seek. Before it, every element
                                // releases its held buffers in first-to-last order, so buffers
                                // decoded before the seek are dropped.
                                log.debug("next timestamp is {}, seeking video stream to {}", pendingTimestamp,
                                        ptsAbsolute + " (" + ptsAbsolute.toSeconds() + ")");
                                getPipeline().accept(ReleaseVisitor.create(), AVPipeline.Order.FIRST_TO_LAST);
                                framePipeline.seek(ptsAbsolute);
                                seeking = true;
                            }

                            // pull the next buffer from upstream
                            MediaBuffer buffer = findUpstream().pull();
                            FlowControl flow = buffer.getMetadata(FlowControl.class);
                            log.debug("got next buffer {}", buffer);

                            // pass back flagged end of stream etc. buffer
                            if (flow == FlowControl.EOS) {
                                log.debug("passing back eom buffer {} from {}", buffer, findUpstream());
                                // EOS from upstream passes through unchanged and leaves the
                                // pending timestamp set.
                                return buffer;
                            }

                            Picture payload = buffer.getMetadata(Picture.class);
                            log.debug("got next frame {}", payload);

                            // compare pts with requested
                            if (buffer.getPts().equals(ptsAbsolute)) {
                                // The first buffer after the seek is returned whether or not its
                                // pts equals the target; a mismatch is only logged. Clearing
                                // pendingTimestamp and seeking makes the next call move on to the
                                // next timestamp.
                                log.debug("match for pts {}, container timestamp {}", ptsAbsolute, pendingTimestamp);
                            } else {
                                log.debug("inaccurate frame timestamp match. requested "
                                        + ptsAbsolute + ", actual " + buffer.getPts()
                                        + ", difference " + buffer.getPts().minus(ptsAbsolute));
                            }
                            pendingTimestamp = null;
                            seeking = false;
                            return buffer;
                        }

                        @Override
                        public String toString() {
                            return "FrameExtractor timestamp selector";
                        }
                    });
                }
                // Frame decimation is added only when usingEvery asks for fewer than every frame.
                if (usingEvery > 1) {
                    pipelineBuilder.add(predicateElement(new Predicate<MediaBuffer>() {

                        private int remaining = 0;

                        @Override
                        public boolean apply(MediaBuffer t) {
                            // The finally block adjusts the counter after the return value is
                            // decided, so each decision uses the count from before the update. A
                            // count of zero passes and is reset to usingEvery - 1; any other count
                            // is decremented.
                            try {
                                // With usingEvery 3 the counts before each frame run 0, 2, 1, 0,
                                // 2, 1, so frames 1, 4 and 7 pass and frames 2, 3, 5 and 6 are
                                // dropped.
                                if (remaining == 0) {
                                    return true;
                                }
                            } finally {
                                if (remaining == 0) {
                                    remaining = usingEvery - 1;
                                } else {
                                    remaining--;
                                }
                            }
                            return false;
                        }

                        @Override
                        public String toString() {
                            return "Using every " + usingEvery;
                        }
                    }));
                }
                // Ends the stream once a frame lies past outPoint; a null or non-positive out
                // point leaves the stream unbounded.
                if (outPoint != null && outPoint.isAfter(RationalTime.ZERO)) {
                    pipelineBuilder.add(new PipelineElement() {

                        VideoTrack lastTrack;
                        @Override
                        protected void prepare() {
                            StreamConfigurator configurator = getStreamView();
                            // Keeps the first filtered stream as the track for the EOS buffers
                            // this element creates.
                            lastTrack = (VideoTrack) getFilteredStreams().get(0);
                            configurator.keepStream(lastTrack);
                        }

                        @Override
                        protected MediaBuffer produce() {
                            MediaBuffer buffer = findUpstream().pull();
                            FlowControl flow = buffer.getMetadata(FlowControl.class);
                            if (flow == FlowControl.EOS) {
                                // EOS from upstream is replaced by a fresh EOS for the kept track.
                                return FlowControl.createEos(lastTrack);
                            }

                            RationalTime pts = buffer.getPts();
                            // The pts is made relative to the media file's start time before the
                            // comparison. For example, with a start time of 10 s, a frame at 15 s
                            // compares as 5 s, so an out point of 4 s stops there. A frame exactly
                            // at outPoint still passes, because only isAfter stops the stream.
                            pts = pts.minus(mediaFile.getStartTime());
                            if (pts.isAfter(outPoint)) {
                                log.debug(
                                        "Buffer past outpoint, signaling EOS. Buffer {}, outPoint {}",
                                        buffer, outPoint);
                                // The rejected buffer is released here because it never reaches
                                // downstream.
                                buffer.release();
                                return FlowControl.createEos(lastTrack);
                            } else {
                                return buffer;
                            }
                        }

                        @Override
                        public String toString() {
                            return "FrameExtractor endpoint enforcer";
                        }
                    });
                }

                if (framePredicate != null) {
                    // The caller's predicate runs after in/out handling and decimation, so it sees
                    // only the frames those steps kept.
                    pipelineBuilder.add(predicateElement(framePredicate));
                }

                // Processing order: aperture crop, LUTs, scaling and format conversion, zoom crop,
                // rotation, encoding. Scaling uses the pre-rotation box from scaledDimensions,
                // which is why rotation comes after it.
                addCropFilter(videoTrack, pipelineBuilder);
                if (lutSource != null) {
                    addLut(lutSource, videoTrack, pipelineBuilder);
                }
                if (secondLutSource != null) {
                    addLut(secondLutSource, videoTrack, pipelineBuilder);
                }
                addScaler(videoTrack, pipelineBuilder);
                addZoomCrop(videoTrack, pipelineBuilder);
                addRotation(pipelineBuilder, videoTrack.getRotationAngle());
                addEncoder(videoTrack, pipelineBuilder);
                sink = new BufferIterator();
                pipelineBuilder.add(sink);

                log.debug("building pipeline {} for {}", pipelineBuilder, this);
                pipeline = pipelineBuilder.build();

                // The in point seek runs after build because it needs the built pipeline. The in
                // point is converted to the track timebase and offset by getStartPts, as for
                // listed timestamps.
                if (inPoint != null && inPoint.isAfter(RationalTime.ZERO)) {
                    RationalTime localPts = inPoint.convertTo(timebase);
                    log.debug(
                            "rescaling global timestamp to {}, using start time {}",
                            localPts, videoTrack.getStartPts());

                    final RationalTime requestedPts = localPts
                            .plus(videoTrack.getStartPts());
                    // As with listed timestamps, held buffers are released in first-to-last order
                    // before the seek.
                    pipeline.accept(ReleaseVisitor.create(), AVPipeline.Order.FIRST_TO_LAST);
                    log.debug("seeking to inpoint pts {}", requestedPts);
                    framePipeline.seek(requestedPts);
                }
            } else if (source instanceof SourceElement) {
                // Channel sources get no decoder and no time handling; only selection, color, size
                // and rotation steps run on the chosen track.
                SourceElement srcElement = (SourceElement) source;
                Channel channel = srcElement.getOutputConfig();
                VideoTrack videoTrack = null;
                // In previewMode the alternate track is tried first. It is used only if it is at
                // least as large, in both dimensions, as the target computed from the main track.
                // For example, a 960x540 preview serves a 640x360 box but not a 1280x720 one. With
                // no size set, targetSize is null and the main track is used.
                if (previewMode) {
                    videoTrack = channel.getAlternateVideoTrack();
                }
                Resolution targetSize = computeTargetSize(channel.getMainVideoTrack());
                if (videoTrack != null && targetSize != null && (targetSize.getWidth() <= videoTrack.getWidth() && targetSize.getHeight() <= videoTrack.getHeight())) {
                    log.debug("Using preview picture stream: {}", videoTrack);
                } else {
                    if (videoTrack != null) {
                        log.debug("Preview stream too small: {}", videoTrack);
                    }
                    videoTrack = channel.getMainVideoTrack();
                    log.debug("Using full picture stream: {}", videoTrack);
                }
                pipelineBuilder.add(source);
                // The selector passes only the chosen track, matched by URI, so the filters below
                // that are configured with the same URI act on it.
                source.getStreamSelector().setSelector(TrackPredicates.matchesUri(videoTrack.getUri()));

                if (framePredicate != null) {
                    pipelineBuilder.add(predicateElement(framePredicate));
                }

                addCropFilter(videoTrack, pipelineBuilder);
                if (lutSource != null) {
                    addLut(lutSource, videoTrack, pipelineBuilder);
                }
                if (secondLutSource != null) {
                    addLut(secondLutSource, videoTrack, pipelineBuilder);
                }

                addScaler(videoTrack, pipelineBuilder);
                addZoomCrop(videoTrack, pipelineBuilder);
                // The rotation angle comes from the main track, even when the preview track was
                // chosen.
                addRotation(pipelineBuilder, channel.getMainVideoTrack().getRotationAngle());
                addEncoder(videoTrack, pipelineBuilder);
                sink = new BufferIterator();
                pipelineBuilder.add(sink);

                log.debug("building pipeline {} for {}", pipelineBuilder, this);
                pipeline = pipelineBuilder.build();

            } else if (source instanceof SingleBufferPipeline) {
                // Single-buffer sources skip the crop, LUT and predicate steps and go straight to
                // scaling.
                SingleBufferPipeline srcElement = (SingleBufferPipeline) source;
                pipelineBuilder.add(source);
                VideoTrack videoTrack = srcElement.getOutputConfig();
                addScaler(videoTrack, pipelineBuilder);
                addZoomCrop(videoTrack, pipelineBuilder);
                addRotation(pipelineBuilder, videoTrack.getRotationAngle());
                addEncoder(videoTrack, pipelineBuilder);
                sink = new BufferIterator();
                pipelineBuilder.add(sink);

                log.debug("building pipeline {} for {}", pipelineBuilder, this);
                pipeline = pipelineBuilder.build();

            } else {
                throw new IllegalStateException("Source of unknown type: " + source);
            }
        } catch (Exception e) {
            // On failure, the source is disposed if it supports that, and the original exception
            // is rethrown.
            if (source != null && source instanceof Disposable) {
                ((Disposable) source).dispose();
            }
            throw e;
        }

    }

    /**
     * Returns the builder's source unchanged, or opens one from content by MIME type: video and
     * audio through SeekPointFinder, images through one of two image readers. Any other type
     * throws.
     */
    private static Source createSource(final Builder builder) {

        if (builder.content != null) {
            MimeType mimeType = builder.content.getMimeType();
            if (mimeType.isVideo() || mimeType.isAudio()) {
                return SeekPointFinder.createSource(builder.content);
            } else if (mimeType.isImage()) {
                // use Apple ImageIO if configured, available, and not dpx
                if (Boolean.getBoolean("useAppleImageIO") && HardwareSupport.isAvailable() && !mimeType.equals(MimeType.dpx)) {
                    // This path needs the useAppleImageIO system property to be "true", as read by
                    // Boolean.getBoolean.
                    ImageSourceStream stream = ImageSourceStream.open(builder.content);
                    // Both image paths set the shared BufferAllocator instance as the allocator
                    // for their frame buffers.
                    stream.getAllocator().setAllocator(BufferAllocator.getInstance());
                    return stream;
                } else {
                    ImageReader reader = ImageReader.create(builder.content);
                    reader.getAllocator().setAllocator(BufferAllocator.getInstance());
                    return reader;
                }
            } else {
                throw new IllegalStateException("Type " + mimeType + " not supported");
            }
        } else {
            return builder.source;
        }
    }

    /**
     * Appends an encoder when one is set. Ffmpeg codecs get an encoder pipeline configured for the
     * track URI, and turbo JPEG gets its own element. With no encoder, raw frames reach the sink.
     */
    private void addEncoder(final VideoTrack videoTrack, final PipelineBuilder pipelineBuilder) {
        if (encoder != null) {
            if (encoder instanceof FfmpegCodec) {
                VideoEncoderPipeline encoderPipeline = new VideoEncoderPipeline();
                EncoderConfig encoderConfig = new EncoderConfig(MediaType.VIDEO, videoTrack.getUri());
                encoderConfig.getCodec().set(encoder);
                // The same value for qmin and qmax fixes the quantizer at quality; the Builder
                // default is 1.
                encoderConfig.getOptions().getMap().put("qmin", String.valueOf(quality));
                encoderConfig.getOptions().getMap().put("qmax", String.valueOf(quality));
                log.debug("Adding encoder with config {}", encoderConfig);
                encoderPipeline.getConfigs().addConfig(encoderConfig);
                pipelineBuilder.add(encoderPipeline);
            } else if (encoder == ImageIO.TURBO_JPEG) {
                TurboJpegEncoder jpegEncoder = new TurboJpegEncoder();
                // The fractional quality becomes an integer percent by truncation; for example,
                // 0.75 gives 75.
                jpegEncoder.getJpegQuality().set((int) (jpegQuality * 100));
                pipelineBuilder.add(jpegEncoder);
            }
        }
    }

    /**
     * Wraps a predicate as an element whose produce loops until a buffer matches or EOS arrives.
     * Non-matching buffers are released inside the loop.
     */
    private Element predicateElement(final Predicate<MediaBuffer> predicate) {
        checkNotNull(predicate);
        return new PipelineElement() {

            @Override
            protected MediaBuffer produce() {
                while (true) {
                    MediaBuffer buffer = findUpstream().pull();
                    FlowControl flow = buffer.getMetadata(FlowControl.class);
                    // EOS passes without consulting the predicate, so predicates see only frame
                    // buffers.
                    if (flow == FlowControl.EOS) {
                        return buffer;
                    } else {
                        if (predicate.apply(buffer)) {
                            log.debug("Returning buffer {} because predicate {} matches", buffer, predicate);
                            return buffer;
                        } else {
                            log.debug("Releasing buffer {} because predicate {} does not match", buffer,
                                    predicate);
                            buffer.release();
                        }
                    }
                }
            }

            @Override
            public String toString() {
                return "FrameExtractor predicate element";
            }
        };
    }

    /**
     * AUTOMATIC takes the angle from the track's getRotationAngle value; any other policy uses its
     * fixed degrees.
     */
    private float resolveRotation(final VideoTrack videoTrack) {
        return Rotation.AUTOMATIC.equals(rotationPolicy) ? videoTrack.getRotationAngle() : rotationPolicy
                .getDegrees();
    }

    /**
     * True for 90 or 270 degrees, where the output box has to be swapped before scaling.
     */
    private boolean isRotated90(final VideoTrack videoTrack) {
        float rotation = resolveRotation(videoTrack);
        return rotation == Rotation.ROTATE_90.getDegrees()
                || rotation == Rotation.ROTATE_270.getDegrees();
    }

    /**
     * Swaps the requested box for quarter turns so that the scaler works in source orientation. A
     * 1920x1080 request rotated 90 degrees becomes 1080x1920 here, and the later rotation turns it
     * back.
     */
    private Dimension2 scaledDimensions(final VideoTrack videoTrack) {
        if (isRotated90(videoTrack)) {
            return new Dimension2(height, width);
        } else {
            return new Dimension2(width, height);
        }
    }

    /**
     * Returns null when no positive size was set, which means no scaling. Otherwise it returns the
     * box adjusted by the scaling strategy and then clamped.
     */
    private Resolution computeTargetSize(final VideoTrack videoTrack) {
        // figure out target size
        Resolution targetSize = null;
        if (width > 0 && height > 0) {
            // Keep-aspect shrinks the rotation-adjusted box to the aspect ratio returned by
            // getDisplayAspectRatio.
            if (scalingStrategy == ScaleMode.BOXFIT_KEEP_ASPECT_RATIO) {
                Dimension2 fit = scaledDimensions(videoTrack).shrinkToAspectRatio(videoTrack.getDisplayAspectRatio());
                targetSize = Resolution.of(fit.getWidth(), fit.getHeight());
            } else if (scalingStrategy == ScaleMode.BOXFIT_ZOOM) {
                // zoom covers full given area, thus size is generated before the zoom step
                Dimension2 rotated = scaledDimensions(videoTrack);
                // Grows the box to the display aspect ratio so that it covers the requested box;
                // addZoomCrop later crops off the excess.
                Dimension2 fit = Dimension2.of(rotated.getWidth(), rotated.getHeight()).growToAspectRatio(
                        videoTrack.getDisplayAspectRatio());
                targetSize = Resolution.of(fit.getWidth(), fit.getHeight());
            } else if (scalingStrategy == ScaleMode.BOXFIT_LETTERBOX) {
                // Selecting letterbox together with a positive size fails as soon as the scaler is
                // added.
                throw new UnsupportedOperationException("Scaling strategy " + scalingStrategy
                        + " not yet implemented");
            } else {
                // Any other strategy uses the requested box as given, without the quarter-turn
                // swap.
                targetSize = Resolution.of(width, height);
            }
        }
        // Without upscaling, a target larger than the display size in either dimension becomes the
        // display size itself; for example, asking for 3840x2160 from a 1920x1080 track yields
        // 1920x1080. Zoom keeps its grown size because its centered crop is computed from it.
        Resolution videoTrackSize = videoTrack.getDisplaySize();
        if (targetSize != null && !allowUpscaling
                && (targetSize.getWidth() > videoTrackSize.getWidth() || targetSize.getHeight() > videoTrackSize
                .getHeight())) {
            if (scalingStrategy != ScaleMode.BOXFIT_ZOOM) {
                targetSize = videoTrackSize;
            }
        }
        return targetSize;
    }

    /**
     * Crops to the track's clean aperture if it declares one, truncating fractional values to
     * whole pixels; returns whether a crop was added.
     */
    private boolean addCropFilter(final VideoTrack videoTrack, final PipelineBuilder pipelineBuilder) {
        CleanAperture cleanAperture = videoTrack.getCleanAperture();
        if (cleanAperture == null) {
            return false;
        }
        pipelineBuilder.add(TimeStretchFactory.crop(
                (int) cleanAperture.getWidth(),
                (int) cleanAperture.getHeight(),
                (int) cleanAperture.getHorizontalOffset(),
                (int) cleanAperture.getVerticalOffset()))
                .getStreamSelector().setSelector(TrackPredicates.matchesUri(videoTrack.getUri()));
        return true;
    }

    private boolean addScaler(final VideoTrack videoTrack, final PipelineBuilder pipelineBuilder) {

        // Starting values: the explicit pixel format or the track's own, the track's color matrix,
        // and the set color range or JPEG.
        PixelFormat chromaLocation = pixelFormat != null ? pixelFormat
                : videoTrack.getPixelFormat();
        ColorMatrix colorSpaceInfo = videoTrack.getColorSpaceInfo();
        ColorRange colorRange = containerFormat != null ? containerFormat : ColorRange.JPEG;

        // figure out target size
        final Resolution targetSize = computeTargetSize(videoTrack);

        // With an encoder, the format is chosen for its codec, and MJPEG output also gets the
        // SMPTE 170M matrix.
        if (encoder != null) {
            VideoCodec codecId = encoder.getVideoCodec();
            chromaLocation = resolvePixelFormat(videoTrack, codecId);
            if (Codecs.MJPEG.equals(codecId)) {
                colorSpaceInfo = ColorMatrix.SMPTE170M;
            }
        }

        // No converter is added when format, matrix and range already match the track and no
        // resize is wanted. With no color range set, the JPEG default matches only tracks that are
        // already in that range.
        if (chromaLocation == videoTrack.getPixelFormat()
                && colorSpaceInfo == videoTrack.getColorSpaceInfo()
                && colorRange == videoTrack.getColorRange() && targetSize == null) {
            return false;
        }

        FilterSettings conversionFilter = new PixelFormatConverter();
        conversionFilter.getTargetFormat().set(chromaLocation);
        conversionFilter.getTargetMatrix().set(colorSpaceInfo);
        conversionFilter.getTargetRange().set(colorRange);
        // Without a target size, the converter changes only format, matrix and range.
        if (targetSize != null) {
            conversionFilter.getTargetWidth().set(targetSize.getWidth());
            conversionFilter.getTargetHeight().set(targetSize.getHeight());
        }

        log.debug("adding scaler {} {}", chromaLocation, targetSize);

        pipelineBuilder.add(conversionFilter)
                .getStreamSelector().setSelector(TrackPredicates.matchesUri(videoTrack.getUri()));
        return true;
    }

    /**
     * Applies only to zoom: crops the grown frame back to the requested box, centered. Nothing is
     * added if the track's display aspect ratio already equals the box ratio.
     */
    private boolean addZoomCrop(final VideoTrack videoTrack, final PipelineBuilder pipelineBuilder) {
        if (scalingStrategy != ScaleMode.BOXFIT_ZOOM) {
            return false;
        }

        Dimension2 targetSize = scaledDimensions(videoTrack);
        AspectRatio targetDar = AspectRatio.of(targetSize.getWidth(), targetSize.getHeight());
        if (videoTrack.getDisplayAspectRatio().equals(targetDar)) {
            return false;
        }

        Resolution finalTargetSize = computeTargetSize(videoTrack);
        // Centered offsets: if the grown size were 1920x1080 and the box 1080x1080, x = (1920 -
        // 1080) / 2 = 420 and y = 0. Integer division drops any half pixel.
        int x = (finalTargetSize.getWidth() - targetSize.getWidth()) / 2;
        int y = (finalTargetSize.getHeight() - targetSize.getHeight()) / 2;

        pipelineBuilder.add(TimeStretchFactory.crop(targetSize.getWidth(), targetSize.getHeight(), x, y));

        return true;
    }

    /**
     * The explicit pixel format wins; otherwise the format is picked per encoder codec from
     * highBitDepth and the source format.
     */
    private PixelFormat resolvePixelFormat(final VideoTrack videoTrack, final VideoCodec codecId) {
        if (pixelFormat != null) {
            return pixelFormat;
        }

        if (Codecs.PNG.equals(codecId)) {
            // PNG gets 16-bit RGB only when high bit depth is enabled and the source is one of the
            // formats isHighBitDepth lists; otherwise it gets 8-bit RGBA.
            return highBitDepth && isHighBitDepth(videoTrack.getPixelFormat()) ? PixelFormat.RGB48BE : PixelFormat.RGBA;
        } else if (Codecs.MJPEG.equals(codecId)) {
            // MJPEG gets YUV420P only when high bit depth is enabled and the source is already
            // YUV420P; every other case uses YUV422P.
            return highBitDepth && PixelFormat.YUV420P.equals(videoTrack.getPixelFormat()) ? PixelFormat.YUV420P : PixelFormat.YUV422P;
        } else if (Codecs.DPX.equals(codecId)) {
            // DPX gets RGBA only when high bit depth is enabled and the source is not in the
            // high-bit-depth list; every other case, including high bit depth disabled, gets
            // RGB48BE.
            return highBitDepth && !isHighBitDepth(videoTrack.getPixelFormat()) ? PixelFormat.RGBA : PixelFormat.RGB48BE;
        } else {
            // Other codecs keep the source's pixel format.
            return videoTrack.getPixelFormat();
        }
    }

    private static boolean isHighBitDepth(final PixelFormat pixelFormat) {
        // High bit depth here means exactly these four 10- and 16-bit YUV formats; any other
        // format, and null, returns false.
        return Sets.newHashSet(
                PixelFormat.YUV422P10LE, PixelFormat.YUV422P16LE,
                PixelFormat.YUV444P10LE, PixelFormat.YUV444P16LE).contains(pixelFormat);
    }

    /**
     * Adds a rotation filter in radians. KEEP_ORIENTATION never rotates, AUTOMATIC converts the
     * stream angle from degrees, and other policies use their fixed radians; a zero angle adds
     * nothing.
     */
    private boolean addRotation(PipelineBuilder pipelineBuilder, float streamRotation) {
        if (rotationPolicy.equals(Rotation.KEEP_ORIENTATION)) {
            return false;
        }
        double radians = Rotation.AUTOMATIC.equals(rotationPolicy) ? Math.toRadians(streamRotation)
                : rotationPolicy.getRadians();
        if (radians == 0) {
            return false;
        }
        pipelineBuilder.add(TimeStretchFactory.rotation(radians));
        return true;
    }

    /**
     * Adds a LUT filter for file-backed LUT items. Other item kinds and missing files are logged
     * and skipped, returning false, so extraction continues without that LUT.
     */
    private boolean addLut(@Nonnull LutItem lutSource, @Nonnull VideoTrack videoTrack,
                           @Nonnull PipelineBuilder pipelineBuilder) {
        checkNotNull(lutSource, "Cannot apply null LUT source.");
        checkNotNull(videoTrack, "Cannot apply LUT to null video stream.");
        checkNotNull(pipelineBuilder, "Cannot apply filter to null builder.");

        if (!(lutSource instanceof LutSource)) {
            log.warn("Only LUT files are currently supported");
            return false;
        }
        RegularFile lutFile = ((LutSource) lutSource).getSource2();
        if (!lutFile.exists()) {
            log.warn("Omitting non-existant LUT at {}", lutFile.getPath());
            return false;
        }

        // The filter gets the absolute path of the file from resourceToFile. The second argument
        // to add is threadCount() + 2, for example 6 on an 8-processor machine.
        pipelineBuilder.add(TimeStretchFactory.lut(
                FileHelper.resourceToFile(lutFile).getAbsolutePath(),
                interpolationMode), threadCount() + 2)
                .getStreamSelector().setSelector(TrackPredicates.matchesUri(videoTrack.getUri()));
        return true;
    }

    private int threadCount() {
        // Half the available processors, at least 1: a single processor gives 0, which is raised
        // to 1.
        return Math.max(1, (Runtime.getRuntime().availableProcessors() / 2));
    }

    /**
     * Collects settings with these defaults: no size, keep-aspect scaling, automatic rotation,
     * every frame, quality 1, JPEG quality 0.75 and trilinear LUT interpolation. Setters return
     * the builder for chaining.
     */
    public static class Builder {

        private Source source;
        private ChannelSource content;
        private int width = -1;
        private int height = -1;
        private VideoEncoder encoder;
        private PixelFormat pixelFormat;
        private ColorRange containerFormat;
        private ScaleMode scalingStrategy = ScaleMode.BOXFIT_KEEP_ASPECT_RATIO;
        private Rotation rotationPolicy = Rotation.AUTOMATIC;
        private RationalTime inPoint;
        private RationalTime outPoint;
        private Predicate<MediaBuffer> framePredicate;
        private int usingEvery = 1;
        private Iterable<RationalTime> timestampSource;
        private double jpegQuality = 0.75;
        private int quality = 1;
        private boolean allowUpscaling = false;
        private boolean interpolateEnabled = true;
        private InterpolationMode interpolationMode = InterpolationMode.TRILINEAR;
        private LutItem lutSource;
        private LutItem secondLutSource;
        private boolean highBitDepth;

        public Builder setContent(final ChannelSource content) {
            // Content and source are exclusive; setting one clears the other, so createSource sees
            // only the last choice.
            this.content = content;
            this.source = null;
            return this;
        }

        public Builder setSource(final Source source) {
            this.source = source;
            this.content = null;
            return this;
        }

        public Builder setSize(final int width, final int height) {
            // Both values must be positive for scaling to happen; leaving either at or below zero
            // turns resizing off.
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder setSize(final Resolution size) {
            return setSize(size.getWidth(), size.getHeight());
        }

        public Builder setEncoder(final VideoEncoder encoder) {
            this.encoder = encoder;
            return this;
        }

        public Builder setQuality(final int quality) {
            this.quality = quality;
            return this;
        }

        public Builder setJpegQuality(final double jpegQuality) {
            this.jpegQuality = jpegQuality;
            return this;
        }

        public Builder setPixelFormat(final PixelFormat pixelFormat) {
            this.pixelFormat = pixelFormat;
            return this;
        }

        public Builder setContainerFormat(final ColorRange containerFormat) {
            this.containerFormat = containerFormat;
            return this;
        }

        public Builder setScalingStrategy(final ScaleMode scalingStrategy) {
            this.scalingStrategy = scalingStrategy;
            return this;
        }

        public Builder setRotationPolicy(final Rotation rotationPolicy) {
            this.rotationPolicy = rotationPolicy;
            return this;
        }

        public Builder setTimestampSource(Iterable<RationalTime> timestampSource) {
            // Listed times are relative to the track start; build rejects them when combined with
            // an in point, an out point or usingEvery above 1.
            this.timestampSource = timestampSource;
            return this;
        }

        public Builder setInPoint(RationalTime pts) {
            // Only a positive value seeks; null or zero starts at the beginning.
            this.inPoint = pts;
            return this;
        }

        public Builder setOutPoint(RationalTime pts) {
            this.outPoint = pts;
            return this;
        }

        public Builder setUsingEvery(int every) {
            // Zero is rejected as well as negatives; 1 keeps every frame.
            checkArgument(every > 0, "negative values not allowed");
            this.usingEvery = every;
            return this;
        }

        public Builder setFramePredicate(Predicate<MediaBuffer> predicate) {
            this.framePredicate = predicate;
            return this;
        }

        public Builder setAllowUpscaling(boolean allowUpscaling) {
            this.allowUpscaling = allowUpscaling;
            return this;
        }

        public Builder setInterpolateEnabled(boolean interpolateEnabled) {
            this.interpolateEnabled = interpolateEnabled;
            return this;
        }

        public Builder setInterpolationMode(@Nonnull InterpolationMode interpolationMode) {
            checkNotNull(interpolationMode, "Interpolation mode cannot be set to null");
            this.interpolationMode = interpolationMode;
            return this;
        }

        public Builder setLutSource(LutItem lutSource) {
            this.lutSource = lutSource;
            return this;
        }

        public Builder setSecondLutSource(LutItem lutSource) {
            this.secondLutSource = lutSource;
            return this;
        }

        public Builder enableHighBitDepth() {
            // Lets resolvePixelFormat keep 16-bit or 4:2:0 output where the source allows it;
            // nothing on the builder turns it off again.
            this.highBitDepth = true;
            return this;
        }

        public Source getSource() {
            return source;
        }

        public ChannelSource getContent() {
            return content;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public VideoEncoder getEncoder() {
            return encoder;
        }

        public PixelFormat getPixelFormat() {
            return pixelFormat;
        }

        public ColorRange getContainerFormat() {
            return containerFormat;
        }

        public ScaleMode getScalingStrategy() {
            return scalingStrategy;
        }

        public RationalTime getInPoint() {
            return inPoint;
        }

        public RationalTime getOutPoint() {
            return outPoint;
        }

        public Predicate<MediaBuffer> getFramePredicate() {
            return framePredicate;
        }

        public int getUsingEvery() {
            return usingEvery;
        }

        public Iterable<RationalTime> getTimestampSource() {
            return timestampSource;
        }

        public int getQuality() {
            return quality;
        }

        public double getJpegQuality() {
            return jpegQuality;
        }

        public boolean isAllowUpscaling() {
            return allowUpscaling;
        }

        public boolean isInterpolateEnabled() {
            return interpolateEnabled;
        }

        public FrameExtractor build() {
            // checkState throws IllegalStateException when there is neither content nor a source,
            // or when listed timestamps are combined with in/out points or decimation; only then
            // does the constructor build the pipeline.
            checkState(content != null || source != null, "Neither content nor source specified");
            checkState(timestampSource == null || (inPoint == null && outPoint == null && usingEvery == 1),
                    "timestampSource is currently not possible together with in/outpoint or usingEvery");
            return new FrameExtractor(this);
        }

    }

    @Override
    public void dispose() {
        log.debug("disposing {}", this);
        // Disposes, through Disposer, the pipeline built in the constructor.
        Disposer.disposeQuietly(pipeline);
    }

    @Override
    public Iterator<MediaBuffer> iterator() {
        // Returns the iterator of the BufferIterator at the end of the pipeline, so the frames
        // seen are those that passed every element.
        return sink.iterator();
    }
}
