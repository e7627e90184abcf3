/*
 * Builds and owns a decoding pipeline that turns a media item or a given source element into
 * output frames, which are read through iterator(). The constructor picks the source and then
 * chains elements in a fixed order chosen by the source's type. For a FilterControl source that
 * order is decoder, skip element, timestamp selector, every-nth filter, outpoint check, custom
 * predicate, deinterlacer, scaler and encoder, ending in a BufferSequence. The helper elements
 * read outPoint, usingEvery and logger from this object while the pipeline runs. For a positive
 * inPoint the pipeline is started and seeked before the constructor returns, and dispose releases
 * the pipeline.
 */
package de.lanteno.media.components;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Sets;

import de.lanteno.base.Disposable;
import de.lanteno.base.Disposables;
import de.lanteno.content.IoSource;
import de.lanteno.content.MediaType;
import de.lanteno.ffmpeg.FFmpegCodec;
import de.lanteno.ffmpeg.encoder.DeinterlaceMode;
import de.lanteno.ffmpeg.encoder.Demuxer;
import de.lanteno.ffmpeg.encoder.FFScale;
import de.lanteno.ffmpeg.encoder.FieldParity;
import de.lanteno.ffmpeg.encoder.Filters;
import de.lanteno.ffmpeg.encoder.ImageConverter;
import de.lanteno.ffmpeg.encoder.ImageSource;
import de.lanteno.ffmpeg.encoder.RgbBufferFilter;
import de.lanteno.ffmpeg.encoder.VideoDecoder;
import de.lanteno.ffmpeg.encoder.VideoEncoder;
import de.lanteno.media.codec.Codec;
import de.lanteno.media.codec.ColorRange3;
import de.lanteno.media.codec.Dimension2;
import de.lanteno.media.codec.FitMode;
import de.lanteno.media.codec.MediaBuffer;
import de.lanteno.media.codec.PixelFormat;
import de.lanteno.media.codec.Resolution;
import de.lanteno.media.codec.ScanType;
import de.lanteno.media.codec.TrackType;
import de.lanteno.media.av.audiomapping.ScalingFilter;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.common.Timestamp2;
import de.lanteno.media.av.info.MediaContainer;
import de.lanteno.media.av.info.TrackPair;
import de.lanteno.media.av.info.TrackPredicates;
import de.lanteno.media.av.info.VideoTrack;
import de.lanteno.media.av.pipeline.EncoderConfig;
import de.lanteno.media.av.pipeline.ElementVisitors;
import de.lanteno.media.av.pipeline.FilterControl;
import de.lanteno.media.av.pipeline.FlowOrder;
import de.lanteno.media.av.pipeline.ImageIoSource;
import de.lanteno.media.av.pipeline.NoConfigElement;
import de.lanteno.media.av.pipeline.Pipeline;
import de.lanteno.media.av.pipeline.PipelineBuilder;
import de.lanteno.media.av.pipeline.ProcessorConfig;
import de.lanteno.media.av.pipeline.SkipElement;
import de.lanteno.media.av.pipeline.StreamFilterHost;
import de.lanteno.media.av.pipeline.sink.BufferSequence;
import de.lanteno.media.av.pipeline.source.StreamSelector;

import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The FrameExtractor extracts frames from a media item or a pipeline source. A pipeline is set up internally, the video is decoded
 * and the frames are optionally filtered, deinterlaced, scaled and then encoded using the configured encoder.
 */
public class FrameExtractor implements Disposable, Iterable<MediaBuffer> {

    private final int width;
    private final int height;
    private final FitMode scalingStrategy;
    private final PixelFormat pixelFormat;
    private final ColorRange3 imageFormat;
    private final FFmpegCodec encoder;
    private final int quality;
    private final Timestamp2 inPoint;
    /**
     * Read by EndpointEnforcer for each buffer, so it stays package-visible.
     */
    final Timestamp2 outPoint;
    private final Pipeline pipeline;
    private final Predicate<MediaBuffer> framePredicate;
    private final boolean useSourceStream;
    private final boolean allowUpscaling;

    // package private
    int usingEvery;

    /**
     * Last element of whichever pipeline was built; iterator() reads from it, and each constructor
     * branch that does not throw sets it.
     */
    private BufferSequence output;

    public static FrameExtractorBuilder builder(IoSource mediaItem) {
        return new FrameExtractorBuilder().setMediaItem(mediaItem);
    }

    public static FrameExtractorBuilder builder(NoConfigElement source) {
        return new FrameExtractorBuilder().setSource(source);
    }

    /**
     * Instance logger shared with the helper elements, which log through extractor.logger.
     */
    final Logger logger = LoggerFactory.getLogger(FrameExtractor.class);

    /**
     * Builds the pipeline for the media item or the source of the builder.
     * 
     * @param builder the configuration, with either a media item or a source
     */
    FrameExtractor(FrameExtractorBuilder builder) {
        this.width = builder.width;
        this.height = builder.height;
        this.scalingStrategy = builder.scalingStrategy;
        this.pixelFormat = builder.pixelFormat;
        this.imageFormat = builder.imageFormat;
        // A non-FFmpeg encoder fails with IllegalStateException. A null encoder means frames leave
        // the pipeline unencoded, and addScaler then derives no pixel format from a codec.
        if (builder.encoder != null) {
            Preconditions.checkState(builder.encoder instanceof FFmpegCodec, "currently only ffmpeg encoders supported: " + builder.encoder);
            this.encoder = (FFmpegCodec) builder.encoder;
        } else {
            this.encoder = null;
        }
        this.quality = builder.quality;
        this.inPoint = builder.inPoint;
        this.outPoint = builder.outPoint;
        this.usingEvery = builder.usingEvery;
        this.framePredicate = builder.framePredicate;
        this.useSourceStream = builder.useSourceStream;
        this.allowUpscaling = builder.allowUpscaling;

        logger.debug("dimensions {} x {}", width, height);
        logger.debug("scaling strategy {}", scalingStrategy);
        logger.debug("codec {}, pixel format {}", encoder, pixelFormat);
        logger.debug("in/out {} - {}", inPoint, outPoint);
        logger.debug("usingEvery {}", usingEvery);
        logger.debug("framePredicate {}", framePredicate);
        logger.debug("allowUpscaling {}", allowUpscaling);

        PipelineBuilder pipelineBuilder = new PipelineBuilder();

        // createSource returns either the builder's own element or a new one for the media item.
        // The branches below are chosen by which interface it implements, tested in this order.
        NoConfigElement source = createSource(builder);
        if (source instanceof FilterControl) {
            FilterControl filterControl = (FilterControl) source;
            MediaContainer streamFormat = filterControl.getStreamFormat();

            VideoTrack videoTrack = streamFormat.getVideoTrack();
            if (videoTrack.getStartOffset().isAfter(Timestamp2.ZERO)) {
                logger.debug("Video start offset {}", videoTrack.getStartOffset());
            }

            // The track clock is used later to convert inPoint into stream time for the seek.
            TimeBase timeBase = videoTrack.getClock();

            pipelineBuilder.addElement(source);

            // Only the primary video track is selected for decoding.
            source.getFilterHost().selectStreams(TrackPredicates.isPrimaryVideo(streamFormat));
            pipelineBuilder.addElement(new VideoDecoder());

            // Because && binds tighter than ||, the skip element is added when inPoint is after
            // zero or when a timestamp list is set; for example, a null inPoint with a timestamp
            // list still adds it.
            if (inPoint != null && inPoint.isAfter(Timestamp2.ZERO) || builder.timestampSource != null) {
                logger.debug("adding skip element");
                SkipElement skipElement = new SkipElement();
                skipElement.getStreamFormat().setValue(true);
                pipelineBuilder.addElement(skipElement);
            }

            if (builder.timestampSource != null) {
                logger.debug("using timestamp source {}", builder.timestampSource);
                pipelineBuilder.addElement(new TimestampSelector(this, builder, timeBase, videoTrack, filterControl));
            }

            // A usingEvery of 1 needs no filter. With 3, the first, fourth, seventh and so on of
            // the frames reaching this point pass.
            if (usingEvery > 1) {
                pipelineBuilder.addElement(predicateElement(new EveryNthPredicate(this)));
            }

            // Placed after the every-nth filter, so only frames that filter lets through are
            // checked against the outpoint; a null or zero outPoint adds no check.
            if (outPoint != null && outPoint.isAfter(Timestamp2.ZERO)) {
                pipelineBuilder.addElement(new EndpointEnforcer(this, streamFormat));
            }

            // The custom predicate runs after the outpoint check and sees only frames that passed
            // the earlier filters.
            if (framePredicate != null) {
                pipelineBuilder.addElement(predicateElement(framePredicate));
            }

            // Deinterlacing is tied to isClosedGop here. The field parity is top-first only for
            // INTERLACED_TOP_FIELD_FIRST and bottom-first for every other scan type.
            if (videoTrack.isClosedGop()) {
                pipelineBuilder.addElement(Filters.deinterlaceWithParity(DeinterlaceMode.FRAME_FOR_EACH_FRAME, videoTrack.getScanType().equals(ScanType.INTERLACED_TOP_FIELD_FIRST) ? FieldParity.TOP_FIELD_FIRST : FieldParity.BOTTOM_FIELD_FIRST));
            }
            
            // Passing true keeps the RgbBufferFilter out of this chain.
            addScaler(videoTrack, pipelineBuilder, true);

            addEncoder(videoTrack, pipelineBuilder);

            this.output = new BufferSequence();
            pipelineBuilder.addElement(this.output);

            logger.debug("building pipeline {} for {}", pipelineBuilder, this);
            this.pipeline = pipelineBuilder.build();

            // seek to the inPoint
            if (this.inPoint != null && this.inPoint.isAfter(Timestamp2.ZERO)) {
                // inPoint is converted into the track's clock and then shifted by the track start
                // offset, which gives the absolute position the source seeks to.
                Timestamp2 rescaled = this.inPoint.convert(timeBase);
                logger.debug("rescaling global timestamp to {}, using start time {}", rescaled, videoTrack.getStartOffset());

                // this is in absolute timestamps
                Timestamp2 absoluteTargetTimestamp = rescaled.plus(videoTrack.getStartOffset());

                // finally traverse the graph and seek to target
                pipeline.traverse(ElementVisitors.startVisitor(), FlowOrder.FIRST_TO_LAST);
                logger.debug("seeking to inpoint pts {}", absoluteTargetTimestamp);
                // The seek is issued only after the start visitor has traversed the pipeline first
                // to last, and only when inPoint is after zero.
                filterControl.applyAction(absoluteTargetTimestamp, videoTrack);
            }
        } else if (source instanceof ProcessorConfig) {
            // This source describes a pair of tracks; the second is considered only when
            // useSourceStream is set.
            TrackPair pair = ((ProcessorConfig) source).getStreamFormat();
            VideoTrack videoTrack = useSourceStream ? pair.getSecond() : null;
            // fall back to the first track if the second one is not used or smaller than the requested dimensions
            if (videoTrack == null || width > videoTrack.getProfile() || height > videoTrack.getLevel()) {
                videoTrack = pair.getFirst();
            }
            pipelineBuilder.addElement(source);
            // Only the chosen track, matched by URI, flows on.
            source.getFilterHost().selectStreams(TrackPredicates.hasUri(videoTrack.getUri()));
            boolean sourceIsImage = false;
            // Only an ImageSource gets a decoder and counts as an image. Other ProcessorConfig
            // sources therefore get an RgbBufferFilter in front of any scaler addScaler adds.
            if (source instanceof ImageSource) {
                sourceIsImage = true;

                VideoDecoder videoDecoder = new VideoDecoder();
                pipelineBuilder.addElement(videoDecoder);
            }

            if (framePredicate != null) {
                pipelineBuilder.addElement(predicateElement(framePredicate));
            }

            boolean hasScaler = addScaler(videoTrack, pipelineBuilder, sourceIsImage);
            // When neither a scaler nor an encoder was added, an ImageConverter is appended before
            // the output.
            if (!hasScaler && encoder == null) {
                pipelineBuilder.addElement(new ImageConverter());
            }
            addEncoder(videoTrack, pipelineBuilder);
            this.output = new BufferSequence();
            pipelineBuilder.addElement(this.output);

            logger.debug("building pipeline {} for {}", pipelineBuilder, this);
            this.pipeline = pipelineBuilder.build();
        } else if (source instanceof StreamSelector) {
            // A StreamSelector source is used as delivered: no decoder, filters or seek are added,
            // only the scaler and the encoder when configured.
            StreamSelector selector = (StreamSelector) source;
            pipelineBuilder.addElement(source);
            VideoTrack videoTrack = selector.getStreamFormat();
            addScaler(videoTrack, pipelineBuilder, true);
            addEncoder(videoTrack, pipelineBuilder);
            this.output = new BufferSequence();
            pipelineBuilder.addElement(this.output);

            logger.debug("building pipeline {} for {}", pipelineBuilder, this);
            this.pipeline = pipelineBuilder.build();
        } else {
            // Any other source type is rejected, so the pipeline and output fields are not left
            // unset.
            throw new IllegalStateException("Source of unknown type: " + source);
        }
    }

    /**
     * A media item takes precedence over a source element. build() guarantees that at least one is
     * set, and the builder's setters clear the other.
     */
    private static NoConfigElement createSource(FrameExtractorBuilder builder) {
        if (builder.mediaItem != null) {
            MediaType type = builder.mediaItem.getType();
            // Audio items also go to a Demuxer; the constructor then asks for the primary video
            // track.
            if (type.isVideo() || type.isAudio()) {
                Demuxer videoContentSource = new Demuxer();
                videoContentSource.getDelay().setInput(builder.mediaItem);
                return videoContentSource;
            } else if (type.isImage()) {
                ProcessorConfig contentSource;
                // The one-element set makes this an equality test against RAW_IMAGE: raw images
                // use ImageSource, and every other image type uses ImageIoSource.
                if (Sets.newHashSet(MediaType.RAW_IMAGE).contains(builder.mediaItem.getType())) {
                    contentSource = new ImageSource();
                } else {
                    contentSource = new ImageIoSource();
                }
                contentSource.getDelay().setInput(builder.mediaItem);
                return contentSource;
            } else {
                throw new IllegalStateException("Type " + type + " not supported");
            }
        } else {
            return builder.source;
        }
    }

    private void addEncoder(VideoTrack videoTrack, PipelineBuilder pipelineBuilder) {
        // Without an encoder nothing is added, and the pipeline delivers decoded and possibly
        // scaled frames.
        if (encoder != null) {
            VideoEncoder videoEncoder = new VideoEncoder();
            EncoderConfig encConfig = new EncoderConfig(TrackType.VIDEO, videoTrack.getUri());
            // The two option lines below set qmin and qmax both to quality, pinning the encoder's
            // quantizer to that one value; the builder default is 1.
            encConfig.getCodec().set(encoder);
            ((Map<String, String>) encConfig.getOptions().get()).put("qmin", String.valueOf(this.quality));
            ((Map<String, String>) encConfig.getOptions().get()).put("qmax", String.valueOf(this.quality));
            logger.debug("Adding encoder with config {}", encConfig);
            videoEncoder.getConfigs().add(encConfig);

            pipelineBuilder.addElement(videoEncoder);
        }
    }

    /**
     * Creates an element that passes on only the buffers matching the supplied predicate.
     * 
     * @param predicate the filter for buffers. If the predicate evaluates to true the original buffer is returned.
     * @return the newly built element.
     */
    @SuppressWarnings({"unchecked"})
    private StreamFilterHost predicateElement(Predicate<MediaBuffer> predicate) {
        // A null predicate fails here with NullPointerException, not at the first buffer.
        Preconditions.checkNotNull(predicate);
        return new PredicateElement(this, predicate);
    }

    /**
     * Returns whether a scaler was added. When sourceIsImage is true, no RgbBufferFilter is placed
     * before the scaler.
     */
    private boolean addScaler(VideoTrack videoTrack, PipelineBuilder pipelineBuilder, boolean sourceIsImage) {
        PixelFormat outPixelFormat = null;
        Resolution scaleTo = null;
        // The output color range defaults to ColorRange3.JPEG when no image format was set, and it
        // is applied to every scaler this method adds.
        ColorRange3 outRangeFormat = (imageFormat != null) ? imageFormat : ColorRange3.JPEG;

        // The builder defaults width and height to -1, so no target size is computed unless both
        // are positive.
        if (width > 0 && height > 0) {
            if (scalingStrategy == FitMode.BOXFIT_KEEP_ASPECT_RATIO) {
                // fit into box while keeping original aspect ratio
                Dimension2 scaledDimension = Dimension2.create(width, height).fitTo(videoTrack.getDecodeTimeBase());
                scaleTo = Resolution.of(scaledDimension.getWidth(), scaledDimension.getHeight());
            } else if (scalingStrategy == FitMode.BOXFIT_ZOOM || scalingStrategy == FitMode.BOXFIT_LETTERBOX) {
                // These two strategies stop construction with UnsupportedOperationException.
                throw new UnsupportedOperationException("Scaling strategy " + scalingStrategy + " not yet implemented");
            } else {
                // simple scaling, does not care about ar
                scaleTo = Resolution.of(width, height);
            }
        }

        Resolution sourceDimension = videoTrack.getDisplayResolution();
        
        // If either side of the target exceeds the source display size, the whole target is
        // replaced; for example, 2000x500 from a 1920x1080 source becomes 1920x1080, not 1920x500.
        if (scaleTo != null && !allowUpscaling && (scaleTo.getWidth() > sourceDimension.getWidth() || scaleTo.getHeight() > sourceDimension.getHeight()) ) {
            // no upscaling: keep the source dimension
            scaleTo = sourceDimension;
        }

        // An explicit pixel format wins. Otherwise PNG gets RGBA, JPG gets YUV422P and TIFF gets
        // RGB48LE, while any other codec or no encoder leaves the format unset.
        if (pixelFormat != null) {
            outPixelFormat = pixelFormat;
        } else if (encoder != null) {
            if (encoder.getCodec() == Codec.PNG) {
                outPixelFormat = PixelFormat.RGBA;
            } else if (encoder.getCodec() == Codec.JPG) {
                outPixelFormat = PixelFormat.YUV422P;
            } else if (encoder.getCodec() == Codec.TIFF) {
                outPixelFormat = PixelFormat.RGB48LE;
            }
        }

        // A scaler is needed when either a format or a size is set; with neither, nothing is added
        // and false is returned.
        if (outPixelFormat != null || scaleTo != null) {
            ScalingFilter ffscale = new FFScale();
            if (outPixelFormat != null) {
                ffscale.getPixelFormatSetting().set(outPixelFormat);
            }
            ffscale.getColorRangeSetting().set(outRangeFormat);

            if (scaleTo != null) {
                ffscale.getWidthSetting().set(scaleTo.getWidth());
                ffscale.getHeightSetting().set(scaleTo.getHeight());
            }
            logger.debug("adding scaler {} {}", outPixelFormat, scaleTo);

            if (!sourceIsImage) {
                // Both the RgbBufferFilter and the scaler act only on the track with the given
                // URI.
                pipelineBuilder.addElement(new RgbBufferFilter()).getFilterHost().selectStreams(TrackPredicates.hasUri(videoTrack.getUri()));
            }
            pipelineBuilder.addElement(ffscale).getFilterHost().selectStreams(TrackPredicates.hasUri(videoTrack.getUri()));
            return true;
        }
        return false;
    }

    @Override
    public void dispose() {
        logger.debug("disposing {}", this);
        Disposables.dispose(pipeline);
    }

    @Override
    public Iterator<MediaBuffer> iterator() {
        // Each call asks the same BufferSequence for an iterator, so all iterators read from the
        // one pipeline.
        return this.output.iterator();
    }
}
