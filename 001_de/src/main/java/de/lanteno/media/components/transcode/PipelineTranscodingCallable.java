/*
 * Builds and runs a single-use transcoding pipeline for one TranscodeJob. A RED clip source or
 * ffmpeg demuxer feeds optional decoders, trim and progress stages, audio mapping, resampling and
 * speed filters, a chain of video filters, then encoders and a muxer. The muxer's call() drives
 * the whole graph into the output file. The preset decides which stages exist: copied streams skip
 * decode and encode, and dropped streams are left out of the source's stream predicate. For copied
 * lossy video with a sub-range, correctClipRange first runs a separate probing pipeline to snap
 * the range to keyframes. The streamFilter field is set from the main video stream's URI and is
 * the stream predicate for the video-stage elements the helper methods add.
 */
package de.lanteno.media.components.transcode;

import com.adobe.xmp.XMPMeta;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import de.lanteno.support.events.EventBus;
import de.lanteno.base.Disposables;
import de.lanteno.base.Pair;
import de.lanteno.cineform.a.CineFormEncoder;
import de.lanteno.content.IoSource;
import de.lanteno.content.ContentType2;
import de.lanteno.content.Folder;
import de.lanteno.content.FsNode;
import de.lanteno.content.MetaDataMissingException;
import de.lanteno.content.RegularFile;
import de.lanteno.content.WriteOption;
import de.lanteno.file.FileUtils;
import de.lanteno.ffmpeg.FfmpegEncoder;
import de.lanteno.ffmpeg.CodecRegistry;
import de.lanteno.ffmpeg.ContainerFormats;
import de.lanteno.ffmpeg.ProfileNames;
import de.lanteno.ffmpeg.FfmpegCodec2;
import de.lanteno.ffmpeg.pipeline.AudioDecoder;
import de.lanteno.ffmpeg.pipeline.AudioFrameBuffer;
import de.lanteno.ffmpeg.pipeline.AudioResampler;
import de.lanteno.ffmpeg.pipeline.AudioEncoder;
import de.lanteno.ffmpeg.pipeline.FfmpegDemuxer;
import de.lanteno.ffmpeg.pipeline.FFMuxerSink;
import de.lanteno.ffmpeg.pipeline.FFScaler;
import de.lanteno.ffmpeg.pipeline.FFVideoEncoder;
import de.lanteno.ffmpeg.pipeline.HwDecoder;
import de.lanteno.ffmpeg.pipeline.InterpolationMode;
import de.lanteno.ffmpeg.encoder.Filters;
import de.lanteno.ffmpeg.encoder.NoiseFilter;
import de.lanteno.ffmpeg.encoder.NoiseFlags;
import de.lanteno.ffmpeg.encoder.NoiseStrength;
import de.lanteno.ffmpeg.encoder.NoiseTemporalMode;
import de.lanteno.ffmpeg.encoder.TelecineField;
import de.lanteno.ffmpeg.pipeline.SpeedFilter;
import de.lanteno.math.IntRational;
import de.lanteno.math.MathUtil;
import de.lanteno.media.av.AppleCodecs;
import de.lanteno.media.av.AppleVideoEncoder;
import de.lanteno.media.av.AudioStream;
import de.lanteno.media.av.CleanAperture;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.MediaOption;
import de.lanteno.media.av.DecodeResolution;
import de.lanteno.media.av.CodecNamedLibrary;
import de.lanteno.media.av.ScanType;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.av.MediaDescriptor;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.NamedBase;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.Resolution;
import de.lanteno.media.av.Rotation;
import de.lanteno.media.av.StreamCodec;
import de.lanteno.media.av.VideoEncoder;
import de.lanteno.media.av.mapping.AudioMapping;
import de.lanteno.media.av.stream.Extensible;
import de.lanteno.media.av.xdcam.XdcamPreset;
import de.lanteno.media.av.filter.AudioMapper;
import de.lanteno.media.av.filter.AudioTrimmer;
import de.lanteno.media.av.filter.Filter;
import de.lanteno.media.av.filter.FrameFilter;
import de.lanteno.media.av.filter.FrameRateConverter;
import de.lanteno.media.av.filter.FieldInterleaveFilter;
import de.lanteno.media.av.filter.InterleaveMode;
import de.lanteno.media.av.filter.NominalBitrateFilter;
import de.lanteno.media.av.filter.ParallelFilter;
import de.lanteno.media.av.filter.PixelAspectRatioFilter;
import de.lanteno.media.av.audiomapping.TimestampCorrectionFilter;
import de.lanteno.media.av.filter.RateConverter;
import de.lanteno.media.av.audiomapping.ConversionSettings;
import de.lanteno.media.av.videolevels.MacroblockLevel;
import de.lanteno.media.av.pipeline.AVElement;
import de.lanteno.media.av.pipeline.AVFoundationMuxer;
import de.lanteno.media.av.pipeline.AVPipelineImpl;
import de.lanteno.media.av.pipeline.AACEncoder;
import de.lanteno.media.av.pipeline.EncoderConfig;
import de.lanteno.media.av.pipeline.FilterElement;
import de.lanteno.media.av.pipeline.FilterFactory;
import de.lanteno.media.av.pipeline.PipelineBuilder;
import de.lanteno.media.av.pipeline.PipelineNode;
import de.lanteno.media.av.pipeline.PipelineStreams;
import de.lanteno.media.av.pipeline.SkipUntilFilter;
import de.lanteno.media.av.pipeline.StreamConfig;
import de.lanteno.media.av.pipeline.TimeRangeFilter;
import de.lanteno.media.av.pipeline.TraversalOrder;
import de.lanteno.media.av.pipeline.VideoToolboxDecoder;
import de.lanteno.media.av.pipeline.VideoToolboxEncoder;
import de.lanteno.media.av.pipeline.Visitors;
import de.lanteno.media.av.pipeline.AbstractMuxerElement;
import de.lanteno.media.av.pipeline.worker.PipelineBuffers;
import de.lanteno.media.av.streams.MediaContainer;
import de.lanteno.media.av.streams.Sample;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.streams.StreamPredicates;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.Timecode;
import de.lanteno.media.components.FileTimestampUtils;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.media.components.lut.LutCategory;
import de.lanteno.media.components.lut.LutItem;
import de.lanteno.media.components.lut.LutManager;
import de.lanteno.media.components.lut.LutOption;
import de.lanteno.media.components.lut.LutSource;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.xmp.XmpMetadataHandler;
import de.lanteno.media.components.transcoding.CropSettings;
import de.lanteno.media.components.transcoding.NoiseSettings;
import de.lanteno.media.components.transcoding.RatePair;
import de.lanteno.process.Platform;
import de.lanteno.prores.codec.ProResEncoderCodec;
import de.lanteno.prores.codec.ProResExportSession;
import de.lanteno.red.decode.RedClipSource;
import de.lanteno.red.decode.RedVideoDecoder;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Meant to be called once; transcode() throws on a second call. The raw Callable's call() returns
 * the null that transcode() produces.
 */
public class PipelineTranscodingCallable implements Callable {
    final Logger log = LoggerFactory.getLogger(getClass());
    /**
     * Used only after a successful mux, to copy descriptive item metadata for the clip range onto
     * the output.
     */
    private final Transcoder callback;
    /**
     * Receives request.inputs through addMetadata before any pipeline node is created.
     */
    private final IndexControl sourceTracker;
    private final EventBus settingsStore;
    /**
     * Resolves LUTs for addLutFilter, either automatically for an item or by name within a
     * category.
     */
    private final LutManager metadataReader;
    private final TranscodeJob request;
    ProgressListener pipelineListener;
    /**
     * Starts as a predicate that matches no stream and is replaced with a URI predicate for the
     * main video stream once the container is known. If the input has no video stream it keeps
     * matching nothing, so video elements bound to it see no data. correctClipRange reuses it for
     * its probing source.
     */
    private Predicate<Stream2> streamFilter;

    /**
     * Static, so it is shared by every instance. It guards only the check-and-create of the output
     * folder, so concurrent jobs writing into the same missing folder do not race on creating it.
     */
    private static final ReentrantLock transcodeLock = new ReentrantLock();
    /**
     * tryLock waits at most this many seconds. On timeout, locked is false: the folder check still
     * runs, and unlock is skipped because this thread holds nothing.
     */
    private static final int LOCK_TIMEOUT_SECONDS = 5;
    /**
     * Guards single use; set at the start of transcode() and never reset.
     */
    private boolean called;

    /**
     * The initial never-matching filter means nothing is selected until transcode() has read the
     * container and found a main video stream.
     */
    public PipelineTranscodingCallable(Transcoder callback, IndexControl sourceTracker, EventBus settingsStore, LutManager metadataService, TranscodeJob request) {
        this.streamFilter = PipelineTranscodingCallable::neverMatches;
        this.callback = callback;
        this.sourceTracker = sourceTracker;
        this.settingsStore = settingsStore;
        this.metadataReader = metadataService;

        this.request = request;

    }

    public void setProgressListener(ProgressListener pipelineListener) {
        this.pipelineListener = pipelineListener;
    }

    /**
     * SneakyThrows lets checked exceptions such as InterruptedException from tryLock and
     * IOException from file work propagate undeclared. The method prepares the output folder,
     * builds the pipeline from the preset in a fixed element order, seeks if the clip starts after
     * zero, then runs the muxer. Disposal and the optional timestamp copy happen in the finally
     * block whatever the outcome.
     */
    @SneakyThrows
    public Void transcode() {
        // A second call fails here before any state is touched.
        Preconditions.checkState(!this.called, "Cannot reuse transcoding callables");
        this.called = true;

        // Stays null if anything throws before builder.build(), and that null is what the finally
        // block hands to disposeQuietly.
        AVPipelineImpl pipeline = null;
        RegularFile input = request.input.getItem();
        Folder outputFolder = request.output.getParent();

        // The wait can throw InterruptedException, which SneakyThrows lets escape before any
        // pipeline work starts.
        boolean locked = transcodeLock.tryLock(LOCK_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        try {
            // create the output folder if it is missing
            if (!outputFolder.exists()) {
                outputFolder.create();
            }
        } finally {
            if (locked) {
                transcodeLock.unlock();
            }
        }

        // Registers the inputs before building, so this runs even when the transcode itself later
        // fails.
        sourceTracker.addMetadata(request.inputs);
        RegularFile output = request.output;
        // May stay null when the input cannot supply descriptive metadata. frameLimits,
        // resolveTimecode and the XMP step all receive that null.
        DescriptiveMetaData descriptiveMetadata = null;
        try {
            descriptiveMetadata = input.adaptTo(DescriptiveMetaData.class);
        } catch (MetaDataMissingException e) {
            log.warn(input.getName() + " does not support descriptive metadata ");
        }

        try {
            PipelineBuilder builder = new PipelineBuilder();
            Preset preset = request.profile;
            // The drop flags come from the preset as the job supplied it; the audio override below
            // changes only copy and encoder settings, so these stay valid.
            boolean videoDropped = preset.dropVideo().getValue().booleanValue();
            boolean audioDropped = preset.dropAudio().getValue().booleanValue();


            // RED content goes through RedClipSource and every other type through the ffmpeg
            // demuxer. Both are wrapped in a PipelineNode whose descriptor is the parsed
            // container.
            PipelineNode source = PipelineNode.create(ContentType2.RED.equals(input.getType()) ? RedClipSource::create : FfmpegDemuxer::create, input);
            MediaContainer container = source.getDescriptor();
            VideoStream videoStream = container.getMainVideoStream();

            // From here on, every helper that binds an element to streamFilter targets only the
            // main video stream.
            if (videoStream != null) {
                this.streamFilter = StreamPredicates.uri(videoStream.getUri());
            }

            de.lanteno.media.av.streams.AudioStream audioStream = container.getMainAudioStream();
            // With both defaultColorSpace and copyAudio set, and the main audio codec mapping to a
            // known family, audio is switched to re-encoding with the matching registry encoder.
            // The two setValue calls go to the object returned by preset.copy(), not to
            // request.profile, which the finally block reads again.
            if (preset.defaultColorSpace().getValue().booleanValue() && preset.copyAudio().getValue().booleanValue()
                    && audioStream != null) {
                StreamCodec streamCodec = OutputResolver.mapCodecFamily(audioStream.getStreamCodec());
                if (streamCodec != null) {
                    preset = preset.copy();
                    preset.copyAudio().setValue(Boolean.valueOf(false));
                    preset.audioEncoder().setValue(CodecRegistry.findAudioCodec(streamCodec));
                }
            }

            // Read after the possible override above, so audioCopy can be false even when the
            // job's preset asked for audio copy.
            boolean videoCopy = preset.copyVideo().getValue().booleanValue();
            boolean audioCopy = preset.copyAudio().getValue().booleanValue();

            // Collects one predicate per kept stream group; the OR of these becomes the source's
            // output filter.
            List streamFilters = new ArrayList();
            // Dropped video is not routed through the source's stream filter at all.
            if (!videoDropped && videoStream != null) {
                streamFilters.add(this.streamFilter);
            }

            ChannelMapping channelMappingOption = preset.channelMapping().getValue();
            // Audio is selected only when it is kept and present. KEEP_FIRST_TRACK_ONLY passes
            // just the main audio stream; every other option passes all audio streams.
            if (!audioDropped && !container.getAudioStreams().isEmpty()) {
                if (channelMappingOption == ChannelMapping.KEEP_FIRST_TRACK_ONLY) {
                    streamFilters.add(StreamPredicates.mainAudio(container));
                } else {
                    // Copying audio is allowed here only with KEEP_LAYOUT, because any other
                    // mapping needs decoded samples to remix.
                    if (audioCopy && channelMappingOption != ChannelMapping.KEEP_LAYOUT) {
                        throw new IllegalStateException("Audio Mapping only possible when re-encoding");
                    }

                    streamFilters.add(StreamPredicates.audioType());
                }
            }

            // Guava's or() of an empty list matches nothing. With video dropped and no
            // selected audio, the source emits no streams.
            Predicate streamPredicate = Predicates.or(streamFilters);
            // The source emits only streams matching this predicate, so later stages never see
            // excluded streams.
            source.getFilters().setValue(streamPredicate);
            // URIs of the audio streams that survive the source filter. Audio stages, the audio
            // encoder and the muxer are keyed by these, unless the mapper below replaces them.
            List outputAudioStreams = (List) container.getAudioStreams().stream().filter(streamPredicate::apply)
                    .map(Stream2::getUri).collect(Collectors.toList());
            builder.addElement(source);
            // Ratio later used as the audio speed factor, so audio tempo follows the video
            // retiming the preset implies.
            IntRational speedRatio = OutputResolver.aspectFactor(container, preset);

            // The elements added there are bound to streamFilter, so they are only useful when a
            // main video stream exists.
            if (videoStream != null) {
                this.addAudioLevelFilters(builder, preset);
            }

            // Skipped only when both video and audio are copied; in that case packets flow to the
            // muxer undecoded.
            if (!videoCopy || !audioCopy) {
                // Video is decoded only when it is neither copied nor dropped, and audio
                // likewise.
                this.addDecoders(builder, !videoCopy && !videoDropped, !audioCopy && !audioDropped,
                        container, preset);
            }

            // Pair of clip offset (relative to the container start) and clip duration, both as
            // TimeValues.
            Pair<TimeValue, TimeValue> clipRange = OutputResolver.frameLimits(request.input, container, descriptiveMetadata, preset);
            // A copied lossy stream cannot be cut between keyframes without decoding, so a partial
            // range is snapped to keyframes first. Lossless codecs and re-encoded video keep the
            // requested range.
            if (videoStream != null && videoCopy && !videoDropped && needsKeyframeSearch(container, clipRange)
                    && !videoStream.getCodec().isLossless()) {
                clipRange = this.correctClipRange(input, clipRange);
            }

            TimeValue startTime = container.getStartTime();
            // The container's start time is the global offset. Clip-relative times are
            // added to it to get global PTS.
            TimeValue trimStart = startTime;
            // Used as the end time for fades. Without video it is null; the overlay filters that
            // use it are added only when video exists.
            TimeValue trimDuration = videoStream != null ? videoStream.getDuration() : null;


            // Example: container start 10 s, clip offset 5 s, duration 20 s. trimStart becomes 15
            // s, the filter keeps 15 s to 35 s global, and trimDuration becomes 20 s.
            if (needsKeyframeSearch(container, clipRange)) {
                this.log.debug("Offset {}, clip duration {}", clipRange.first, clipRange.second);
                trimStart = trimStart.plus(clipRange.first);
                this.addTrimFilters(builder, container, trimStart, trimStart.plus(clipRange.second));
                trimDuration = clipRange.second;
            }

            // Inserted after decoding and trimming, so the progress stage sees only the frames
            // that belong to the clip. It gets the clip range and the container's global offset.
            builder.addElement(this.buildTranscodeStage(clipRange, startTime));
            // Rebases each stream so that trimStart maps to zero. Without trimming, trimStart is
            // the container start, so output timestamps still begin at zero.
            this.addAudioPadding(builder, container, trimStart);
            // The mapper is added only when re-encoding existing audio with a layout-changing
            // option; both KEEP options leave the layout as selected at the source.
            if (!audioCopy && !container.getAudioStreams().isEmpty() && channelMappingOption != ChannelMapping.KEEP_LAYOUT && channelMappingOption != ChannelMapping.KEEP_FIRST_TRACK_ONLY) {
                this.log.debug("Adding audio mapper for option {}", channelMappingOption);
                AudioMapping audioMapping = preset.audioMapping().getValue();
                // An explicit mapping in the preset wins; otherwise one is derived from the
                // container's audio streams and the chosen option.
                if (audioMapping == null) {
                    audioMapping = OutputResolver.audioMapping(container, channelMappingOption);
                }

                AudioMapper mapper = new AudioMapper();
                mapper.getDescriptor().setValue(audioMapping);
                mapper.getFilters().setValue(AudioMapper.register(audioMapping));
                this.log.debug("Adding {}", audioMapping);
                builder.addElement(mapper);
                // After mapping, audio stages and the muxer must address the mapper's output
                // streams, so the source URIs are replaced with the mapping's URIs.
                outputAudioStreams = Lists.newArrayList(AudioMapper.mappingUris(audioMapping));
            }

            // Each output audio stream gets its own resampler and, if needed, a speed filter. Both
            // need decoded audio, so copied or dropped audio skips them.
            if (!audioCopy && !audioDropped && !outputAudioStreams.isEmpty()) {
                this.addChannelMapper(builder, preset, outputAudioStreams);
                this.addAudioSpeedFilters(builder, preset, outputAudioStreams, speedRatio);
            }

            // Output video description resolved from container and preset. Its frame rate feeds
            // timecode resolution, and its sizes position the overlays.
            VideoStream encodeStreamDescriptor = OutputResolver.resolveOutput(container, preset);
            Timecode timecode = OutputResolver.resolveTimecode(input, container, descriptiveMetadata, clipRange, encodeStreamDescriptor != null ? encodeStreamDescriptor.getFrameRate() : null, preset);
            // Video filters are appended in a fixed order: raw pixel unpacking, then geometry and
            // LUTs, deinterlacing, frame rate, scaling, overlays, interlacing, noise, encoder-side
            // pixel format, and finally the encoder. Overlays come after the scaler and are
            // positioned from the resolved output size.
            if (videoStream != null && !videoDropped) {
                if (!videoCopy) {
                    this.addPixelFormatConverter(builder);
                    this.addGeometryFilters(builder, input, videoStream.getCleanAperture(), preset);
                    this.addPtsFilter(builder, container, preset);
                    this.addFrameRateFilters(builder, container, preset);
                    this.addScaler(builder, container, preset);
                    this.addOverlayFilters(builder, encodeStreamDescriptor, trimDuration, timecode, preset);
                    this.addInterlaceFilter(builder, container, preset);
                    this.addNoiseFilter(builder, preset);
                    this.addPixelFormatFilter(builder, container, preset);
                    this.addEncoder(builder, container, preset);
                } else {
                    // Copied video still gets the frame-rate stage, so a conform rate change can
                    // retime packets without decoding.
                    this.addFrameRateFilters(builder, container, preset);
                }
            }

            // Encoding happens after the speed and resampling stages, so the encoder receives
            // final sample rate and tempo.
            if (!outputAudioStreams.isEmpty() && !audioDropped && !audioCopy) {
                this.addAudioEncoder(builder, preset, outputAudioStreams);
            }

            // The muxer is built from the final output audio URIs, so mapped streams, not source
            // streams, are written.
            AbstractMuxerElement muxer = this.createMuxer(preset, container, outputAudioStreams);
            // A resolved timecode is written as the start timecode. The AVFoundation and ProRes
            // muxers also get the clip duration as their descriptor.
            if (timecode != null) {
                this.log.debug("setting output timecode to {}", timecode);
                muxer.getTimecode().setValue(timecode);
                if (muxer instanceof AVFoundationMuxer) {
                    ((AVFoundationMuxer) muxer).getDescriptor().setValue(clipRange.second);
                }

                if (muxer instanceof ProResExportSession) {
                    ((ProResExportSession) muxer).getDescriptor().setValue(clipRange.second);
                }
            }

            // Source XMP is read from the input file and, when descriptive metadata exists, either
            // created from it or merged with it. MOV and MP4 outputs embed the serialized packet
            // through the muxer; other formats pass it to writeMetadataToFile with the output file
            // before muxing starts.
            if (preset.writeXmp().getValue().booleanValue()) {
                XMPMeta xmlMetadata = XmpMetadataHandler.readMetadataFromFile(FileUtils.fromResource(input));
                if (descriptiveMetadata != null && !descriptiveMetadata.isEmpty()) {
                    if (xmlMetadata == null) {
                        xmlMetadata = XmpMetadataHandler.createMetadata(descriptiveMetadata, container instanceof Extensible ? (Extensible) container : null);
                    } else {
                        xmlMetadata = XmpMetadataHandler.applyClipInfo(xmlMetadata, descriptiveMetadata, container instanceof Extensible ? (Extensible) container : null);
                    }
                }

                if (xmlMetadata != null) {
                    if (preset.muxerDescriptor().getValue().equals(ContainerFormats.movFormat)
                            || preset.muxerDescriptor().getValue().equals(ContainerFormats.mp4Format)) {
                        String sink = XmpMetadataHandler.serializeXmp(xmlMetadata);
                        if (!Strings.isNullOrEmpty(sink)) {
                            muxer.getXmpData().setValue(sink);
                            this.log.trace("Writing XMP data to muxer sink. \n{}", sink);
                        }
                    } else {
                        XmpMetadataHandler.writeMetadataToFile(FileUtils.fromResource(output), xmlMetadata);
                    }
                }
            }

            // The output file is set last, after all stream configs and metadata are in place, and
            // the muxer is appended as the final element.
            muxer.getOutput().setValue(output);
            builder.addElement(muxer);
            pipeline = builder.build();
            this.log.debug("Built transcoding pipeline {}", pipeline);
            // Seeking requires initialised elements, so the init visitor runs first to last before
            // the source seeks. The seek target is the clip offset in video ticks minus the
            // stream's start time. Example: offset 5 s with a 1/90000 time base gives 450000
            // ticks, minus the stream start.
            if (clipRange.first.isGreaterThan(TimeValue.ZERO) && videoStream != null) {
                TimeBase timeBase = videoStream.getTimeBase();
                pipeline.apply(Visitors.initVisitor(), TraversalOrder.FIRST_TO_LAST);
                TimeValue videoPts = clipRange.first.convertTo(timeBase).minus(videoStream.getStartTime());
                this.log.debug("seeking to global time {}, video pts {}",
                        Double.valueOf(clipRange.first.getSeconds()), videoPts);
                source.seek(videoPts);
            }

            // Statistics collection costs work, so it is enabled only when the trace output would
            // show it.
            if (this.log.isTraceEnabled()) {
                muxer.getCollectStatistics().setValue(Boolean.valueOf(true));
            }

            // Cancellation and interruption during muxing are logged and swallowed, so transcode()
            // still returns normally. The metadata copy runs only after a mux that completed
            // without them.
            try {
                // every muxer element is a pipeline task that runs the pipeline into its output
                ((Callable<?>) muxer).call();
                try {
                    // A failure here only logs a warning; the transcoded output is kept.
                    this.callback.copyItemMetadata(this.request, clipRange);
                } catch (Exception e) {
                    this.log.warn("error copying descriptive metadata from " + input + " to "
                            + output + ": " + e.getMessage(), e);
                }
            } catch (InterruptedException | CancellationException e) {
                this.log.debug("PipelineTranscodingCallable cancelled during AbstractMuxerElement.call()", e);
            }

            if (this.log.isTraceEnabled()) {
                this.log.trace("Muxing stats:\n{}", muxer.getName3());
            }

        } finally {
            // Runs on success, failure and cancellation alike, releasing everything the built
            // pipeline holds.
            Disposables.disposeQuietly(pipeline);

            try {
                // Reads request.profile rather than the local preset. The copy runs even after a
                // failed or cancelled mux, so it applies to whatever output file exists.
                if (request.profile.keepTimestamps().getValue()) {
                    FileTimestampUtils.copyFileTimestamps(FileUtils.fromContent((IoSource) input), FileUtils.fromContent((IoSource) output));
                }
            } catch (Exception e) {
                // the timestamp utilities throw their IOExceptions undeclared
                this.log.warn("error copying file attributes from {} to {}.\n {}",
                        new Object[]{input, output, e});
            }

        }

        return null;

    }

    /**
     * Initial value of streamFilter; it rejects every stream until a main video stream is found.
     */
    private static boolean neverMatches(Stream2 stream) {
        return false;
    }


    /**
     * True when the clip start is not the container's start time.
     */
    private static boolean startDiffers(MediaContainer container, TimeValue start) {
        return !container.getStartTime().equals(start);
    }

    /**
     * True when the clip's end (start plus duration) lies before the container's duration.
     */
    private static boolean endExceedsDuration(MediaContainer container, Pair<TimeValue, TimeValue> range) {
        // Example: offset 5 s plus duration 20 s gives 25 s, which is less than a 60 s container
        // duration, so true.
        return range.first.plus(range.second).isLessThan(container.getDuration());
    }

    private static boolean needsKeyframeSearch(MediaContainer container, Pair<TimeValue, TimeValue> range) {
        // True when either clip edge differs from the full container, meaning a trim, and for
        // copied lossy video a keyframe search, is needed.
        return startDiffers(container, range.first) || endExceedsDuration(container, range);
    }

    /**
     * Opens a second demuxer on the same file, passes only the main video stream into a
     * PipelineBuffers sink, and reads packets in order. The start moves back to the last keyframe
     * at or before the requested start. The end extends to the first keyframe at or after the
     * requested last frame. The result is a clip-relative (start, duration) pair; the probing
     * pipeline is disposed before returning.
     */
    private Pair<TimeValue, TimeValue> correctClipRange(IoSource file, Pair<TimeValue, TimeValue> range) {
        PipelineNode source = PipelineNode.create(FfmpegDemuxer::create, file);
        AVPipelineImpl pipeline = null;
        TimeValue requestedStart = range.first;
        TimeValue start = requestedStart;
        TimeValue duration = range.second;
        Stopwatch timer = Stopwatch.createStarted();

        TimeValue corrected;
        try {
            PipelineBuilder builder = new PipelineBuilder();
            // Binds the probe to the main video stream only, so the buffer loops never see audio
            // packets.
            source.getFilters().setValue(this.streamFilter);
            builder.addElement(source);
            MediaContainer container = source.getDescriptor();
            VideoStream videoStream = container.getMainVideoStream();
            // Appended after the source, then iterated below to pull buffers one at a time from
            // the running pipeline.
            PipelineBuffers buffers = new PipelineBuffers();
            builder.addElement(buffers);

            pipeline = builder.build();

            // make the requested start global
            TimeValue globalOffset = container.getStartTime();
            // The requested start is clip-relative, but buffer PTS values are global, so all
            // comparisons use this sum.
            TimeValue globalStartPts = requestedStart.plus(globalOffset);
            this.log.trace("PTS of requested clip start {}", globalStartPts);

            if (startDiffers(container, requestedStart)) {

                this.log.debug("Searching for start key frame");
                // Seeks two seconds before the target, converted to video ticks, so at least one
                // earlier keyframe is likely to be read. Example: global start 15 s gives a seek
                // target of 13 s.
                TimeValue seekTargetPts = globalStartPts.minus(TimeValue.ofRational(2L, 1L)).convertTo(videoStream.getTimeBase());
                // If the target lies before the stream start, no seek happens and reading begins
                // at the first packet.
                boolean seekToStart = seekTargetPts.isGreaterThan(videoStream.getStartTime());
                if (this.isSeekable(container) && seekToStart) {
                    this.log.debug("Seeking to {} to find clip start keyframe", seekTargetPts);
                    // Elements must be initialised before the source can seek.
                    pipeline.apply(Visitors.initVisitor(), TraversalOrder.FIRST_TO_LAST);
                    source.seek(seekTargetPts);
                }

                TimeValue candidateStart = null;
                // Each keyframe before the start replaces the candidate, so the last one before
                // the start wins. An exact hit stops at once. The first keyframe past the start
                // ends the loop, reaching the break below. Each buffer is released in the finally
                // block, including those skipped with continue.
                for (MediaBuffer buffer : buffers) {
                    this.log.trace("Checking buffer {}", buffer);
                    Sample videoFrame = buffer.getMetadata(Sample.class);
                    Stream2 frameStream = buffer.getMetadata(Stream2.class);

                    try {
                        TimeValue framePts = videoFrame.getPresentationTime();
                        if (!framePts.isFinite()) {
                            this.log.warn("Ignoring buffer with no timestamp {}", buffer);
                            continue;
                        }
                        this.log.trace("Checking {} as start pts, keyframe={}", framePts,
                                Boolean.valueOf(videoFrame.isKeyFrame()));
                        // Non-video buffers and non-keyframes are released and skipped without
                        // affecting the candidate.
                        if (!(frameStream instanceof VideoStream) || !videoFrame.isKeyFrame()) {
                            continue;
                        }
                        if (framePts.isLessThan(globalStartPts)) {
                            candidateStart = framePts;
                            this.log.trace("Found candidate for start pts at {}", framePts);
                            continue;
                        }
                        if (framePts.equals(globalStartPts)) {
                            candidateStart = framePts;
                            this.log.trace("Found exact match for start pts at {}, stopping search", framePts);
                            break;
                        }
                        // Reading began at the stream start and the first keyframe is already past
                        // the requested start. The container start is used, which becomes relative
                        // offset zero below.
                        if (!seekToStart && candidateStart == null) {
                            candidateStart = globalOffset;
                        }
                        this.log.trace("Stopping search for start pts at {}", framePts);
                    } finally {
                        buffer.release();
                    }

                    break;
                }

                // After a seek, if the first keyframe read already lies past the requested start,
                // no candidate exists and the search fails here.
                Preconditions.checkState(candidateStart != null,
                        "Search for start key frame did not find a suitable PTS");
                this.log.debug("Found {} as start pts", candidateStart);
                // Converts the found global PTS back to a clip-relative start.
                start = candidateStart.minus(globalOffset);
            }

            // One tick of the frame rate's time base, i.e. one frame; at 25 fps that is 1/25 s.
            TimeValue frameDuration = TimeValue.of(1, videoStream.getFrameRate().getTimeBase());
            // Decided from the original range, so a start moved back by the search does not change
            // whether the end is searched.
            if (endExceedsDuration(container, range)) {
                this.log.debug("Searching for end key frame");
                // Global PTS of the last requested frame. Example: start 5 s, offset 10 s,
                // duration 20 s at 25 fps gives 34.96 s.
                TimeValue endPts = requestedStart.plus(globalOffset).plus(duration).minus(frameDuration);
                // Seeks two seconds before the last frame, as in the start search. Otherwise it
                // rewinds to the stream start, because the reader may already sit past the end
                // after the start search.
                TimeValue seekEndPts = endPts.minus(TimeValue.ofRational(2L, 1L)).convertTo(videoStream.getTimeBase());
                boolean keyframeBeforeEnd = seekEndPts.isGreaterThan(videoStream.getStartTime());
                if (this.isSeekable(container) && keyframeBeforeEnd) {
                    this.log.debug("Seeking to {} to find clip end keyframe", seekEndPts);
                    source.seek(seekEndPts);
                } else {
                    source.seek(videoStream.getStartTime());
                }

                TimeValue candidateEnd = null;
                // Stops at the first video keyframe at or after endPts. Earlier, non-video and
                // non-key buffers are released and skipped.
                for (MediaBuffer buffer : buffers) {
                    this.log.trace("Checking buffer {}", buffer);
                    Sample bufferTiming = buffer.getMetadata(Sample.class);
                    Stream2 stream = buffer.getMetadata(Stream2.class);

                    try {
                        TimeValue eventPts = bufferTiming.getPresentationTime();
                        if (!eventPts.isFinite()) {
                            this.log.warn("Ignoring buffer with no timestamp {}", buffer);
                            continue;
                        }
                        if (!(stream instanceof VideoStream) || !bufferTiming.isKeyFrame()
                                || !eventPts.isGreaterThan(endPts) && !eventPts.equals(endPts)) {
                            continue;
                        }
                        this.log.debug("Found {} as end pts", eventPts);
                        candidateEnd = eventPts;
                    } finally {
                        buffer.release();
                    }

                    break;
                }

                // With no keyframe at or after the end, the clip runs to the end of the container.
                if (candidateEnd == null) {
                    this.log.debug("No clip end i frame pts found, using clip end");
                    // If no end keyframe is found, the clip runs from the corrected start up to
                    // the container's duration.
                    corrected = container.getDuration().minus(start);
                } else {
                    // Example: end keyframe at 36.00 s, frame 0.04 s, offset 10 s, corrected start
                    // 4 s gives 36.04 − 10 − 4 = 22.04 s.
                    corrected = candidateEnd.plus(frameDuration).minus(globalOffset).minus(start);
                }
            } else {
                // When only the start needed correction, the clip extends from the corrected start
                // to the end of the container.
                corrected = container.getDuration().minus(start);
            }
        } finally {
            Disposables.disposeQuietly(pipeline);
        }

        Pair<TimeValue, TimeValue> correctedRange = Pair.of(start, corrected);
        this.log.debug("Determined corrected clip range {} in {}", correctedRange, timer);
        return correctedRange;
    }

    private boolean isSeekable(MediaContainer container) {
        return true;
    }


    /**
     * The encoder element is bound to the main video stream, so audio streams bypass it.
     */
    private void addEncoder(PipelineBuilder builder, MediaContainer container, Preset preset) {
        PipelineStreams encoder = createEncoder(container, preset);
        encoder.getFilters().setValue(this.streamFilter);
        builder.addElement(encoder);
    }

    /**
     * Raw video in V210 or ARGB64BE gets an HwDecoder. Every other codec, a null pixel format or
     * any other raw format passes through FrameFilter.NO_OP, chosen per stream when the element is
     * created.
     */
    private void addPixelFormatConverter(PipelineBuilder builder) {
        builder.addElement((VideoStream codecContext) -> {
            Codec2 codec = codecContext.getCodec();
            if (!Codec2.RAW_VIDEO.equals(codec)) {
                return (Filter) FrameFilter.NO_OP;
            } else {
                PixelFormat pixelFormat = codecContext.getPixelFormat();
                if (pixelFormat == null) {
                    return (Filter) FrameFilter.NO_OP;
                } else {
                    switch (pixelFormat) {
                        case V210:
                        case ARGB64BE:
                            return new HwDecoder();
                        default:
                            return (Filter) FrameFilter.NO_OP;
                    }
                }
            }
        }).getFilters().setValue(this.streamFilter);
    }

    /**
     * Runs only for the ProRes or CineForm encoders with a 10-bit 4:2:2 or 16-bit RGBA target.
     * Frames are first re-encoded to v210 or to raw video tagged b64a; every other combination
     * gets NO_OP. The last two arguments derive from threadCount(), e.g. 8 cores gives 6 and 4.
     */
    private void addPixelFormatFilter(PipelineBuilder builder, MediaContainer container, Preset preset) {
        builder.addSourceOf(videoStream -> {
            VideoEncoder videoEncoder = preset.encoder().getValue();
            PixelFormat encoderPixelFormat = preset.pixelFormat().getValue();
            if ((AppleCodecs.proResEncoder.equals(videoEncoder)
                    || ProResEncoderCodec.codecDescriptor.equals(videoEncoder)
                    || CineFormEncoder.codecInfo
                    .equals(videoEncoder))
                    && (PixelFormat.YUV422P10LE == encoderPixelFormat
                    || PixelFormat.RGBA64BE == encoderPixelFormat)) {
                FFVideoEncoder encoder = new FFVideoEncoder();
                EncoderConfig config = new EncoderConfig(MediaType.VIDEO,
                        videoStream.getUri());
                if (encoderPixelFormat == PixelFormat.YUV422P10LE) {
                    config.getCodec().setValue(CodecRegistry.v210VideoCodec);
                } else if (encoderPixelFormat == PixelFormat.RGBA64BE) {
                    config.getCodec().setValue(CodecRegistry.rawVideoCodec);
                    config.getFourCC().setValue(FourCC.of("b64a"));
                }

                encoder.getEncoderConfig().setValue(config);
                return encoder;
            } else {
                return (Filter) FrameFilter.NO_OP;
            }
        }, this.threadCount() + 2, this.threadCount()).getFilters().setValue(this.streamFilter);
    }

    /**
     * location carries a conform rate change and becomes a RateConverter using the output time
     * base. outputItems carries a new frame rate, converted either by dropping or duplicating
     * frames or by blending. Any other method throws instead of producing wrong timing.
     */
    private void addFrameRateFilters(PipelineBuilder builder, MediaContainer container, Preset preset) {
        OutputTarget frameRates = OutputResolver.resolveFrameRate(container, preset);
        if (frameRates.location != null) {
            this.log.debug("Conforming requested, rate change {}", frameRates.location);
            RateConverter converter = new RateConverter();
            converter.rate().setValue(frameRates.location);
            converter.timeBase().setValue(OutputResolver.resolveOutput(container, preset).getTimeBase());
            builder.addElement(converter).getFilters().setValue(this.streamFilter);
        }

        if (frameRates.outputItems != null) {
            this.log.debug("Adjusting frame rate to {} using method {}", frameRates.outputItems,
                    frameRates.resourceMap);
            if (frameRates.resourceMap == FrameConversionMode.DROP_DUPLICATE_FRAMES) {
                FrameRateConverter convert = new FrameRateConverter();
                convert.getTargetFrameRate().setValue(frameRates.outputItems);
                builder.addElement(convert).getFilters().setValue(this.streamFilter);
            } else {
                if (frameRates.resourceMap != FrameConversionMode.BLEND) {
                    throw new IllegalStateException(
                            "Cannot handle framerate change method " + frameRates.resourceMap + " at this stage");
                }

                builder.addElement(Filters.framerate(frameRates.outputItems)).getFilters()
                        .setValue(this.streamFilter);
            }
        }

    }

    /**
     * Adds a deinterlace filter with the resolved mode when frameRateRules reports it enabled;
     * otherwise nothing is added.
     */
    private void addPtsFilter(PipelineBuilder builder, MediaContainer container, Preset preset) {
        DeinterlaceSetting timingOptions = OutputResolver.frameRateRules(container, preset);
        if (timingOptions.enabled) {
            builder.addElement(Filters.deinterlace(timingOptions.mode)).getFilters().setValue(this.streamFilter);
        }

    }

    /**
     * Adds rotation, the stream's clean-aperture crop, the preset crop, denoise, unsharp, then the
     * camera LUT and finally the creative LUT, each only when configured. Clean-aperture values
     * are cast to int, which drops any fraction.
     */
    private void addGeometryFilters(PipelineBuilder builder, RegularFile input, CleanAperture cleanAperture, Preset preset) {
        Rotation rotation = preset.rotation().getValue();
        if (!rotation.equals(Rotation.KEEP_ORIENTATION)) {
            builder.addElement(Filters.rotate(Math.toRadians(rotation.getDegrees()))).getFilters().setValue(this.streamFilter);
        }

        if (cleanAperture != null) {
            builder.addElement(Filters.crop((int) cleanAperture.getWidth(), (int) cleanAperture.getHeight(),
                    (int) cleanAperture.getHorizontalOffset(), (int) cleanAperture.getVerticalOffset())).getFilters()
                    .setValue(this.streamFilter);
        }

        CropSettings filter = preset.cropSettings().getValue();
        if (filter != null) {
            builder.addElement(
                    Filters.crop(filter.getWidth(), filter.getHeight(), filter.getX(), filter.getY()))
                    .getFilters().setValue(this.streamFilter);
        }

        AtaDenoiseSettings denoiseSettings = preset.ataDenoise().getValue();
        if (denoiseSettings != null) {
            builder.addElement(Filters.adenoise(denoiseSettings.getThresholdAPlane1(),
                    denoiseSettings.getThresholdBPlane1(), denoiseSettings.getThresholdAPlane2(),
                    denoiseSettings.getThresholdBPlane2(), denoiseSettings.getThresholdAPlane3(),
                    denoiseSettings.getThresholdBPlane3(), denoiseSettings.getNumFrames()))
                    .getFilters().setValue(this.streamFilter);
        }

        OverlaySpec sharpen = preset.unsharp().getValue();
        if (sharpen != null) {
            builder.addElement(Filters.unsharp(sharpen.getLumaMatrixX(), sharpen.getLumaMatrixY(), sharpen.getLumaAmount(),
                    sharpen.getChromaMatrixX(), sharpen.getChromaMatrixY(), sharpen.getChromaAmount())).getFilters().setValue(this.streamFilter);
        }

        this.addLutFilter(LutCategory.CAMERA_LUTS, preset.cameraLuts(), builder, input, preset);
        this.addLutFilter(LutCategory.CREATIVE_LUTS, preset.creativeLuts(), builder, input, preset);
    }

    /**
     * Resolves the LUT option: null counts as none, and none or embedded add nothing. A metadata
     * option takes the LUT name recorded in the file's descriptive metadata; a missing name falls
     * back to automatic for camera LUTs and none for creative LUTs. Only file-backed LUTs that
     * exist on disk become a lut3d filter.
     */
    private void addLutFilter(LutCategory category, PresetAttribute<LutOption> lutProperty, PipelineBuilder builder, RegularFile file, Preset preset) {
        LutOption lutOption = lutProperty.getValue();
        if (lutOption == null) {
            lutOption = LutOption.none();
        }

        if (lutOption.isNone()) {
            return;
        }

        if (lutOption.isEmbedded()) {
            this.log.warn("Embedded LUTs not yet supported in transcoding");
            return;
        }

        if (lutOption.isMetadata()) {
            String cameraLutName = null;

            // Any failure to read metadata is only logged and leaves the name null, which triggers
            // the fallback below.
            try {
                DescriptiveMetaData e = file.adaptTo(DescriptiveMetaData.class);
                cameraLutName = category == LutCategory.CAMERA_LUTS
                        ? e.getCameraLut()
                        : e.getCreativeLut();
            } catch (Exception e) {
                this.log.debug("Couldn't extract descriptive metadata for {}", file);
            }

            if (cameraLutName == null) {
                lutOption = category == LutCategory.CAMERA_LUTS ? LutOption.automatic()
                        : LutOption.none();
            } else {
                lutOption = LutOption.of(cameraLutName);
            }
        }

        // Automatic options search by the item itself, all others by the option's id within the
        // category.
        Optional lutItem = lutOption.isAutomatic()
                ? this.metadataReader.getLutForItem(category, file)
                : this.metadataReader.findLutByName(category, lutOption.getId());
        if (!lutItem.isPresent()) {
            this.log.debug("LUT for {} not found", lutOption);
        } else {
            LutItem lut = (LutItem) lutItem.get();
            if (!(lut instanceof LutSource)) {
                this.log.warn("Only LUT files are currently supported");
            } else {
                RegularFile lutFile = ((LutSource) lut).getSource2();
                if (!lutFile.exists()) {
                    this.log.warn("Omitting non-existant LUT at {}", lutFile.getPath());
                    return;
                }

                // Trilinear interpolation is the default when the preset names none.
                InterpolationMode mode = preset.interpolationMode().getValue() != null
                        ? preset.interpolationMode().getValue()
                        : InterpolationMode.TRILINEAR;
                builder.addSourceOf(stream -> Filters.lut3d(FileUtils.fromResource((FsNode) lutFile).getAbsolutePath(),
                        mode), this.threadCount() + 2, this.threadCount()).getFilters().setValue(this.streamFilter);
            }
        }
    }

    /**
     * Adds an image overlay, fades clamped to the clip length, and a timecode burn-in. The
     * timecode starts from the resolved source timecode or from zero at the output frame rate.
     */
    private void addOverlayFilters(@Nonnull PipelineBuilder builder, @Nonnull VideoStream videoStream,
            @Nonnull TimeValue trimEnd, @Nullable Timecode timecodeSource, @Nonnull Preset preset) {
        OverlaySettings overlaySpec = preset.overlay().getValue();
        if (overlaySpec != null) {
            builder.addElement(Filters.overlay(FileUtils.fromResource((FsNode) overlaySpec.getContent()).getAbsolutePath(),
                    overlaySpec.getPosition(), overlaySpec.getX(), overlaySpec.getY()))
                    .getFilters().setValue(this.streamFilter);
        }

        RatePair fadeSettings = preset.fade().getValue();
        if (fadeSettings != null) {
            // Fade lengths come as ticks and time base. Example: 48 ticks at 1/24 gives 2 s; on a
            // 1 s clip the fade is clamped to 1 s.
            TimeValue fadeIn = fadeSettings.getFirst() != null ? TimeValue.of(fadeSettings.getFirst().ticks, fadeSettings.getFirst().timebase) : null;
            if (fadeIn != null) {
                builder.addElement(Filters.fadeIn(fadeIn.isGreaterThan(trimEnd) ? trimEnd : fadeIn))
                        .getFilters().setValue(this.streamFilter);
            }

            TimeValue fadeOut = fadeSettings.getSecond() != null ? TimeValue.of(fadeSettings.getSecond().ticks, fadeSettings.getSecond().timebase) : null;
            if (fadeOut != null) {
                // The fade-out ends at trimEnd, with its length clamped the same way as the
                // fade-in.
                builder.addElement(Filters.fadeOut(trimEnd, fadeOut.isGreaterThan(trimEnd) ? trimEnd : fadeOut))
                        .getFilters().setValue(this.streamFilter);
            }
        }

        Timecode timeCodeStart = timecodeSource == null
                ? Timecode.ofTicks(videoStream.getFrameRate(), 0L) : timecodeSource;
        OverlayTimeCodeSettings timeCodeSettings = preset.overlayTimecode().getValue();
        if (timeCodeSettings != null) {
            // Font size, margin and placement are scaled from the output display size, so the
            // burn-in keeps its proportions across resolutions.
            builder.addElement(Filters.timecodeOverlay(timeCodeSettings.getFontFile(),
                    timeCodeSettings.scaleWidth(videoStream.getDisplaySize().getHeight()), timeCodeSettings.getColorAndScale(),
                    timeCodeStart, timeCodeSettings.isShadow(),
                    buildOverlayX(videoStream, timeCodeSettings.getPosition(),
                            timeCodeSettings.scaleHeight(videoStream.getDisplaySize().getWidth())),
                    buildOverlayY(videoStream, timeCodeSettings.getPosition(),
                            timeCodeSettings.scaleFontSize(videoStream.getDisplaySize().getHeight())),
                    timeCodeSettings.isEnabled(), timeCodeSettings.getBackground(),
                    timeCodeSettings.scaleMargin(videoStream.getDisplaySize().getHeight()))).getFilters().setValue(this.streamFilter);
        }

    }

    /**
     * Builds the horizontal position as a string expression so the filter can subtract the text
     * width tw at render time. Example: width 1920, margin 40, right side gives "1920-tw-40".
     * Centre positions give "(1920-tw)/2", and left positions the bare margin.
     */
    private static String buildOverlayX(VideoStream videoStream, TimeCodePosition timeCodePosition, int margin) {
        int streamWidth = videoStream.getWidth();
        switch (timeCodePosition) {
            case TOP_CENTER:
            case CENTER:
            case BOTTOM_CENTER:
                return "(" + streamWidth + "-tw)/2";
            case TOP_RIGHT:
            case RIGHT:
            case BOTTOM_RIGHT:
                return streamWidth + "-tw-" + margin;
            default:
                return String.valueOf(margin);
        }
    }

    /**
     * Same scheme vertically with text height th. Middle rows are centred, bottom rows are offset
     * from the bottom edge by the margin, and top rows use the bare margin.
     */
    private static String buildOverlayY(VideoStream videoStream, TimeCodePosition timeCodePosition, int margin) {
        int streamHeight = videoStream.getHeight();
        switch (timeCodePosition) {
            case CENTER:
            case RIGHT:
            case LEFT:
                return "(" + streamHeight + "-th)/2";
            case BOTTOM_CENTER:
            case BOTTOM_RIGHT:
            case BOTTOM_LEFT:
                return streamHeight + "-th-" + margin;
            default:
                return String.valueOf(margin);
        }
    }

    /**
     * When scaleSettings.interlaced is set, adds a scaler whose format, matrix, range and size are
     * set only for values the resolver provides. The enabled flag only produces a warning. A
     * non-null scaleSettings.pixelFormat is then applied as the pixel aspect ratio in a separate
     * filter.
     */
    private void addScaler(PipelineBuilder builder, MediaContainer container, Preset preset) {
        EncodeSettings scaleSettings = OutputResolver.diffChanges(container, preset);
        if (scaleSettings.interlaced) {
            // The factory builds a fresh scaler each time it is invoked, all from the same
            // captured settings.
            FilterFactory<VideoStream> scalerFactory = stream -> {
                ConversionSettings scaler = new FFScaler();
                if (scaleSettings.scanMode != null) {
                    scaler.getTargetFormat().setValue(scaleSettings.scanMode);
                }

                if (scaleSettings.scanType != null) {
                    scaler.getTargetMatrix().setValue(scaleSettings.scanType);
                }

                if (scaleSettings.outputFormat != null) {
                    scaler.getTargetRange().setValue(scaleSettings.outputFormat);
                }

                if (scaleSettings.resolution != null) {
                    scaler.getTargetWidth().setValue(Integer.valueOf(scaleSettings.resolution.getWidth()));
                    scaler.getTargetHeight().setValue(Integer.valueOf(scaleSettings.resolution.getHeight()));
                }

                return scaler;
            };
            this.log.debug("Adding scaler {} {} {} {}", new Object[]{scaleSettings.resolution,
                    scaleSettings.scanMode, scaleSettings.scanType, scaleSettings.outputFormat});
            builder.addSourceOf(scalerFactory, this.threadCount() + 2, this.threadCount()).getFilters()
                    .setValue(this.streamFilter);
            if (scaleSettings.enabled) {
                this.log.warn("interlaced-aware scaling not yet implemented by FFScale");
            }
        }

        if (scaleSettings.pixelFormat != null) {
            this.log.debug("Adding pixel aspect ratio filter for {}", scaleSettings.pixelFormat);
            PixelAspectRatioFilter aspectRatioFilter = new PixelAspectRatioFilter();
            aspectRatioFilter.getPixelAspectRatio().setValue(scaleSettings.pixelFormat);
            builder.addElement(aspectRatioFilter).getFilters().setValue(this.streamFilter);
        }

    }

    /**
     * Field order comes from the preset. The topFieldFirst flag selects the field interleaver, and
     * bottomFieldFirst selects telecine with the resolver's pattern. If neither is set, nothing is
     * added.
     */
    private void addInterlaceFilter(PipelineBuilder builder, MediaContainer container, Preset preset) {
        InterlaceSetting interlaceSettings = OutputResolver.interlaceRules(container, preset);
        ScanType fieldOrder = preset.fieldOrder().getValue().getScanType();
        if (interlaceSettings.topFieldFirst) {
            InterleaveMode interlaceMode = fieldOrder == ScanType.INTERLACED_BOTTOM_FIELD_FIRST
                    ? InterleaveMode.INTERLEAVE_BOTTOM_FIELD_FIRST
                    : InterleaveMode.INTERLEAVE_TOP_FIELD_FIRST;
            this.log.debug("adding interlace filter with mode {}", interlaceMode);
            // the program's field interleaver weaves each pair of frames itself
            FieldInterleaveFilter interlaceFilter = new FieldInterleaveFilter();
            interlaceFilter.getMode().setValue(interlaceMode);
            builder.addElement(interlaceFilter).getFilters().setValue(this.streamFilter);
        } else if (interlaceSettings.bottomFieldFirst) {
            TelecineField telecineMode = fieldOrder == ScanType.INTERLACED_TOP_FIELD_FIRST
                    ? TelecineField.TOP
                    : TelecineField.BOTTOM;
            this.log.debug("adding telecine filter with first field {} and pattern {}", telecineMode,
                    interlaceSettings.codec);
            builder.addElement(Filters.telecine(telecineMode, interlaceSettings.codec))
                    .getFilters()
                    .setValue(this.streamFilter);
        }

    }

    /**
     * Chooses a video decoder per stream. R3D uses the RED decoder at RGB48LE with a reduced
     * decode resolution picked from input and target sizes. ProRes uses the native decoder when
     * the platform has one, else VideoToolbox on macOS. Everything else uses HwDecoder inside a
     * ParallelFilter with queue size 8 and one thread.
     */
    private void addDecoders(PipelineBuilder builder, boolean decodeVideo, boolean decodeAudio, MediaContainer container,
                             Preset preset) {
        if (decodeVideo && container.getMainVideoStream() != null) {
            EncodeSettings settings = OutputResolver.diffChanges(container, preset);
            builder.addElement(oldStream -> {
                if (Codec2.R3D.equals(oldStream.getCodecType())) {
                    RedVideoDecoder decoder = new RedVideoDecoder();
                    decoder.getPixelFormat().setValue(PixelFormat.RGB48LE);
                    int inW = ((VideoStream) oldStream).getWidth();
                    int inH = ((VideoStream) oldStream).getHeight();
                    // Without a target resolution the output size equals the input size, so the
                    // selection sees no downscale.
                    int outW = settings.resolution != null ? settings.resolution.width : inW;
                    int outH = settings.resolution != null ? settings.resolution.height : inH;
                    DecodeResolution res = DecodeResolution.select(inW, inH, outW, outH);
                    this.log.debug(
                            "Using RED decode resolution: {} (inRes: {}x{}, outRes: {}x{}, wantedRes: {}x{})",
                            new Object[]{res, Integer.valueOf(inW), Integer.valueOf(inH),
                                    Integer.valueOf(inW / res.getDivisor()), Integer.valueOf(inH / res.getDivisor()),
                                    Integer.valueOf(outW), Integer.valueOf(outH)});
                    decoder.getDecodeResolution().setValue(res);
                    return decoder;
                } else if (Platform.hasProResDecoder() && Codec2.PRORES.equals(oldStream.getCodecType())) {
                    return new de.lanteno.prores.codec.Decoder();
                } else if (Platform.isMac() && Codec2.PRORES.equals(oldStream.getCodecType())) {
                    return new VideoToolboxDecoder();
                } else {
                    ParallelFilter parallelDecoder = new ParallelFilter(first -> new HwDecoder());
                    parallelDecoder.getMaxQueueSize().setValue(Integer.valueOf(8));
                    parallelDecoder.getMaxThreads().setValue(Integer.valueOf(1));
                    return parallelDecoder;
                }
            }).getFilters().setValue(this.streamFilter);
        }

        if (decodeAudio) {
            // Bound to every audio stream type; the source predicate has already removed audio
            // that is not kept.
            builder.addElement(oldStream -> new AudioDecoder()).getFilters().setValue(StreamPredicates.audioType());
        }

        // Added only when both media types are decoded.
        if (decodeVideo && decodeAudio) {
            builder.addElement(new SkipUntilFilter());
        }

    }

    /**
     * The TimeRangeFilter has no stream predicate, so it applies to whatever streams reach it. For
     * non-MXF containers each audio stream also gets its own trimmer with the same global bounds.
     */
    private void addTrimFilters(PipelineBuilder builder, MediaContainer container, TimeValue trimStart, TimeValue trimEnd) {
        TimeRangeFilter trimFilter = new TimeRangeFilter();
        trimFilter.getStart().setValue(trimStart);
        trimFilter.getEnd().setValue(trimEnd);
        builder.addElement(trimFilter);
        if (!container.getFormat().equals(de.lanteno.media.codec.ContainerFormat.MXF)) {
            this.log.debug("Discarding audio outside of range {} - {}", trimStart,
                    trimEnd);
            Iterator audioIterator = container.getAudioStreams().iterator();

            while (audioIterator.hasNext()) {
                de.lanteno.media.av.streams.AudioStream audioStream = (de.lanteno.media.av.streams.AudioStream) audioIterator.next();
                AudioTrimmer simpleTrim = new AudioTrimmer();
                simpleTrim.getStartTime().setValue(trimStart);
                simpleTrim.getEndTime().setValue(trimEnd);
                builder.addElement(simpleTrim).getFilters().setValue(StreamPredicates.uri(audioStream.getUri()));
            }
        }

    }

    /**
     * The nominal-bitrate flag is true only for the two MXF muxer formats; color heuristics are
     * always on. An XdcamMetadataSetter follows, and both are bound to the main video stream.
     */
    private void addAudioLevelFilters(PipelineBuilder builder, Preset preset) {
        NominalBitrateFilter levelFilter = new NominalBitrateFilter();
        levelFilter.nominalBitrate().setValue(Boolean.valueOf(Sets.newHashSet(new MediaOption[]{ContainerFormats.mxfFormat, ContainerFormats.mxfD10Format})
                .contains(preset.muxerDescriptor().getValue())));
        levelFilter.getApplyColorHeuristics().setValue(Boolean.valueOf(true));
        builder.addElement(levelFilter).getFilters().setValue(this.streamFilter);
        XdcamMetadataSetter xdcamFilter = new XdcamMetadataSetter();
        builder.addElement(xdcamFilter).getFilters().setValue(this.streamFilter);
    }

    /**
     * Strengths are floats scaled by 100 and truncated, e.g. 0.257 becomes 25. All flags are
     * combined with temporal mode.
     */
    private void addNoiseFilter(PipelineBuilder builder, Preset preset) {
        NoiseSettings noiseSettings = preset.noiseSettings().getValue();
        if (noiseSettings != null) {
            NoiseFilter filter = Filters.noiseFilter();
            filter.addStrength(NoiseStrength.C0_STRENGTH, (int) (noiseSettings.getStrengthY() * 100.0F));
            filter.addStrength(NoiseStrength.C1_STRENGTH, (int) (noiseSettings.getStrengthCb() * 100.0F));
            filter.addStrength(NoiseStrength.C2_STRENGTH, (int) (noiseSettings.getStrengthCr() * 100.0F));
            filter.addFlags(NoiseFlags.ALL_FLAGS, NoiseTemporalMode.TEMPORAL);
            builder.addElement(filter).getFilters().setValue(this.streamFilter);
            this.log.debug("Adding noise filter for settings {}", noiseSettings);
        }

    }

    /**
     * A speed filter is added per stream only when the ratio differs from 1 by more than 1e-4.
     * Time stretching, which keeps pitch, is used only in TIME_STRETCH mode and for ratios from
     * 0.5 to 2. Example: 25/24 ≈ 1.0417 qualifies; 3.0 falls back to resampling, which changes
     * pitch.
     */
    private void addAudioSpeedFilters(PipelineBuilder builder, Preset preset, List<URI> streams, IntRational speedRatio) {
        Iterator streamIterator = streams.iterator();

        while (streamIterator.hasNext()) {
            Predicate streamDescriptors = StreamPredicates.uri((URI) streamIterator.next());
            if (!MathUtil.withinTolerance(speedRatio.floatValue(), 1.0D, 1.0E-4D)) {
                this.log.debug("adding audio speed filter with factor {}", Float.valueOf(speedRatio.floatValue()));
                SpeedFilter speedFilter = new SpeedFilter();
                boolean timeStretch = false;
                if (preset.speedChangeMode().getValue().equals(SpeedChangeMode.TIME_STRETCH)) {
                    if (speedRatio.floatValue() >= 0.5F && speedRatio.floatValue() <= 2.0F) {
                        timeStretch = true;
                    } else {
                        this.log.warn("Speed change not in allowed range: " + speedRatio.floatValue()
                                + ", falling back to resampling");
                    }
                }

                speedFilter.getKeepPitch().setValue(Boolean.valueOf(timeStretch));
                speedFilter.getSpeed().setValue(Float.valueOf(speedRatio.floatValue()));
                builder.addElement(speedFilter).getFilters().setValue(streamDescriptors);
            }
        }

    }

    /**
     * One resampler per matching stream. Its sample format is negotiated against the audio
     * encoder's channel layouts, and its sample rate is resolved from the stream's own rate by the
     * preset option.
     */
    private void addChannelMapper(PipelineBuilder builder, Preset preset, List<URI> streams) {
        builder.addElement((de.lanteno.media.av.streams.AudioStream audioStream) -> {
            AudioResampler channelMapper = new AudioResampler();
            channelMapper.getSampleFormat()
                    .setValue(audioStream.getSampleFormat().negotiate(preset.audioEncoder().getValue().getChannelLayouts()));
            channelMapper.getTargetSampleRate().setValue(Integer.valueOf(preset.sampleRateOption().getValue()
                    .resolve(audioStream.getSampleRate())));
            return channelMapper;
        }).getFilters().setValue(StreamPredicates.anyUri(streams));
    }

    private void addAudioPadding(PipelineBuilder builder, MediaContainer container, TimeValue padTo) {
        // Iterates every stream in the container, video included, so all streams share the same
        // rebased zero point.
        Iterator streamIterator = container.getStreams().iterator();

        while (streamIterator.hasNext()) {
            Stream2 stream = (Stream2) streamIterator.next();
            TimestampCorrectionFilter padder = new TimestampCorrectionFilter();
            padder.getInStartTime().setValue(padTo);
            padder.getOutStartTime().setValue(TimeValue.ZERO);
            builder.addElement(padder).getFilters().setValue(StreamPredicates.uri(stream.getUri()));
        }

    }

    /**
     * For ffmpeg encoders a frame buffer first regroups samples into the encoder's frame size,
     * then an AudioEncoder with an optional "b" bitrate runs. The AAC encoder accepts exactly one
     * stream. Any other encoder type throws.
     */
    private void addAudioEncoder(PipelineBuilder builder, Preset preset, List<URI> streams) {
        PipelineStreams encoderElement;
        AudioStream audioEncoderCodec = preset.audioEncoder().getValue();
        if (audioEncoderCodec instanceof FfmpegEncoder) {
            FfmpegEncoder ffmpegAudioEncoder = (FfmpegEncoder) audioEncoderCodec;
            PipelineStreams encoderAdapter = FilterElement.create((FilterFactory<de.lanteno.media.av.streams.AudioStream>) filterContext -> {
                AudioFrameBuffer frameBuffer = new AudioFrameBuffer();
                // The frame size is computed per stream from the stream and the ffmpeg codec name,
                // so each stream is chunked for its own encoder.
                int frameSize = AudioEncoder.frameSizeForEncoder(filterContext, ffmpegAudioEncoder.getFfmpegCodec().getName());
                frameBuffer.getFrameSizes().setValue(new Integer[]{Integer.valueOf(frameSize)});
                return frameBuffer;
            });
            encoderAdapter.getFilters().setValue(Predicates.or(Iterables.transform(streams, (stream) -> {
                return StreamPredicates.uri(stream);
            })));
            builder.addElement(encoderAdapter);
            encoderElement = FilterElement.create((FilterFactory<de.lanteno.media.av.streams.AudioStream>) filterContext -> {
                EncoderConfig config = new EncoderConfig(MediaType.AUDIO, filterContext.getUri());
                config.getCodec().setValue(ffmpegAudioEncoder);
                Map options = (Map) config.getOptions().getValue();
                Integer audioBitrate = preset.audioBitrate().getValue();
                if (audioBitrate != null) {
                    options.put("b", String.valueOf(audioBitrate));
                }

                AudioEncoder encoder = new AudioEncoder();
                encoder.getEncoderConfig().setValue(config);
                return encoder;
            });
        } else {
            if (audioEncoderCodec != AppleCodecs.aacEncoder) {
                throw new UnsupportedOperationException("Currently only libav audio encoders supported");
            }

            Preconditions.checkArgument(streams.size() == 1, "only single audio stream supported");
            AACEncoder encoder = new AACEncoder();
            Integer bitrate = preset.audioBitrate().getValue();
            if (bitrate != null) {
                encoder.getDescriptor().setValue(bitrate);
            }

            encoderElement = encoder;
        }

        // Both branches bind the encoder to exactly the output audio URIs, so source audio
        // replaced by the mapper is not encoded.
        encoderElement.getFilters()
                .setValue(Predicates.or(Iterables.transform(streams, (stream) -> {
                    return StreamPredicates.uri(stream);
                })));
        builder.addElement(encoderElement);
    }

    /**
     * For H.264 with no level in the preset, a level is derived from container and preset and
     * written back into the preset object before the encoder is chosen by type. Unknown encoder
     * types throw.
     */
    private PipelineStreams createEncoder(MediaContainer container, Preset preset) {
        VideoEncoder encoderCodec = preset.encoder().getValue();
        this.log.debug("Creating encoder element for {}", encoderCodec);
        if (encoderCodec.getCodec().equals(Codec2.H264) && preset.level().getValue() == null) {
            MacroblockLevel level = OutputResolver.h264Level(container, preset);
            this.log.debug("Selected level {} for h.264 encoder", level);
            preset.level().setValue(level);
        }

        if (encoderCodec instanceof FfmpegCodec2) {
            return this.createVideoEncoder(container, preset);
        } else if (encoderCodec instanceof AppleVideoEncoder) {
            return this.createVideoToolboxEncoder(container, preset);
        } else if (CineFormEncoder.codecInfo
                .equals(encoderCodec)) {
            return this.createCineformEncoder(container, preset);
        } else if (ProResEncoderCodec.codecDescriptor.equals(encoderCodec)) {
            return this.createProResEncoder(container, preset);
        } else {
            throw new IllegalArgumentException("Unsupported video encoder type: " + encoderCodec.getClass());
        }
    }

    /**
     * The factory returns the same encoder instance every time it is invoked.
     */
    private PipelineStreams createCineformEncoder(MediaContainer container, Preset preset) {
        CineFormEncoder encoder = new CineFormEncoder();
        encoder.getEncoderConfig().setValue(this.buildVideoEncoderConfig(container, preset));
        return FilterElement.create((FilterFactory<Stream2>) filterContext -> encoder);
    }

    private PipelineStreams createProResEncoder(MediaContainer container, Preset preset) {
        ProResEncoderCodec codec = new ProResEncoderCodec();
        codec.getEncoderConfig().setValue(this.buildVideoEncoderConfig(container, preset));
        return FilterElement.create((FilterFactory<Stream2>) filterContext -> codec);
    }

    private PipelineStreams createVideoToolboxEncoder(MediaContainer container, Preset preset) {
        VideoToolboxEncoder codec = new VideoToolboxEncoder();
        codec.getEncoderConfig().setValue(this.buildVideoEncoderConfig(container, preset));
        return FilterElement.create((FilterFactory<Stream2>) filterContext -> codec);
    }

    /**
     * The input URI is the source's main video stream, so it must exist. Time base and FourCC come
     * from the resolved output; bit depth is set only for ProRes. Resolution is resolved from the
     * source size, and bitrate is set only in bitrate-based mode.
     */
    private EncoderConfig buildVideoEncoderConfig(MediaContainer container, Preset preset) {
        VideoStream sourceStreamDescriptor = container.getMainVideoStream();
        VideoStream streamDescriptor = OutputResolver.resolveOutput(container, preset);
        EncoderConfig config = new EncoderConfig(MediaType.VIDEO, sourceStreamDescriptor.getUri());
        config.getCodec().setValue((CodecNamedLibrary) preset.encoder().getValue());
        config.getProfile().setValue((NamedBase) preset.profile().getValue());
        config.getLevel().setValue((MediaDescriptor) preset.level().getValue());
        config.getTimebase().setValue(streamDescriptor.getTimeBase());
        config.getFourCC().setValue(streamDescriptor.getFourCC());
        if (Codec2.PRORES.equals(streamDescriptor.getCodec())) {
            config.getDepth().setValue(Integer.valueOf(OutputResolver.pixelDepth(container, preset)));
        }

        config.getResolution().setValue(preset.resolutionOption().resolve(Resolution.of(sourceStreamDescriptor.getWidth(), sourceStreamDescriptor.getHeight())));
        VideoQualityMode qualityMode = preset.qualityControl().getValue();
        if (qualityMode == VideoQualityMode.BITRATE_BASED) {
            Integer videoBitrate = preset.videoBitrate().getValue();
            if (videoBitrate != null) {
                config.getBitrate().setValue(Double.valueOf(videoBitrate.doubleValue()));
            }
        }

        return config;
    }

    private EncoderConfig buildAudioConfig(URI uri, Preset preset) {
        EncoderConfig audioConfig = new EncoderConfig(MediaType.AUDIO, uri);
        audioConfig.getCodec().setValue((CodecNamedLibrary) preset.audioEncoder().getValue());
        double audioBitrate = preset.audioBitrate().getValue().doubleValue();
        audioConfig.getBitrate().setValue(Double.valueOf(audioBitrate));
        return audioConfig;
    }

    /**
     * Translates preset fields into ffmpeg encoder options on the config's option map, then wraps
     * an FFVideoEncoder bound to the config's input stream. A null quality mode skips rate control
     * entirely.
     */
    private PipelineStreams createVideoEncoder(MediaContainer container, Preset preset) {
        EncoderConfig config = this.buildVideoEncoderConfig(container, preset);
        FfmpegCodec2 codec = (FfmpegCodec2) config.getCodec().getValue();
        Map options = (Map) config.getOptions().getValue();
        VideoQualityMode qualityMode = preset.qualityControl().getValue();
        if (qualityMode != null) {
            switch (qualityMode) {
                case QUALITY_BASED: {
                    Integer quality = preset.quality().getValue();
                    Preconditions.checkState(quality != null, "quality must be set for qscale-based quality");
                    // The quality value maps to one qscale used for both qmin and qmax, pinning
                    // quantisation, unless the preset sets either bound. Explicit bounds are
                    // written further down anyway.
                    String qscale = String.valueOf(Math.round(Preset.toQscale(quality.intValue())));
                    if (preset.qmin().getValue() == null) {
                        options.put("qmin", qscale);
                    }

                    if (preset.qmax().getValue() == null) {
                        options.put("qmax", qscale);
                    }
                    break;
                }
                case BITRATE_BASED: {
                    Integer bitrate = preset.videoBitrate().getValue();
                    Preconditions.checkState(bitrate != null,
                            "average video bit rate must be set for min-max bitrate");
                    // MJPEG gets 30% more: 10000 becomes 13000.
                    if (CodecRegistry.mjpegVideoCodec.equals(preset.encoder().getValue())) {
                        bitrate = (int) (1.3D * bitrate.intValue());
                    }

                    options.put("b", String.valueOf(bitrate));
                    Integer minRate = preset.minRate().getValue();
                    Integer maxRate = preset.maxRate().getValue();
                    // Missing bounds are derived from the possibly scaled bitrate. Example:
                    // bitrate 10,000,000 with only minRate set gives maxrate 12,000,000; with only
                    // maxRate set, minrate becomes 2,000,000.
                    if (minRate != null) {
                        options.put("minrate", String.valueOf(minRate));
                        if (maxRate == null) {
                            int derivedMaxRate = (int) (bitrate.intValue() * 1.2D);
                            this.log.debug("setting max bitrate to {}", Integer.valueOf(derivedMaxRate));
                            maxRate = derivedMaxRate;
                        }
                    }

                    if (maxRate != null) {
                        options.put("maxrate", String.valueOf(maxRate));
                        if (minRate == null) {
                            int derivedMinRate = (int) (bitrate.intValue() * 0.2D);
                            this.log.debug("setting min bitrate to {}", Integer.valueOf(derivedMinRate));
                            options.put("minrate", String.valueOf(derivedMinRate));
                        }
                    }

                    Integer bufferSize = preset.bufferSize().getValue();
                    if (bufferSize != null) {
                        options.put("bufsize", String.valueOf(bufferSize));
                    } else if (minRate != null || maxRate != null) {
                        int derivedBufferSize = maxRate.intValue() * 4;
                        this.log.debug("setting vbv size to {}", Integer.valueOf(derivedBufferSize));
                        options.put("bufsize", String.valueOf(derivedBufferSize));
                    }
                    break;
                }
                default:
                    throw new IllegalStateException("Quality control mode " + qualityMode + " not implemented");
            }
        }

        List codecFlags = new ArrayList();
        List codecFlags2 = new ArrayList();
        List mpvFlags = new ArrayList();
        NamedBase profile = config.getProfile().getValue();
        // DNxHD and ProRes codecs never receive a profile option.
        if (profile != null && !CodecRegistry.dnxhdVideoCodec.equals(codec)
                && !CodecRegistry.proresVideoCodec.equals(codec) && !CodecRegistry.proresVideoCodec.equals(codec)) {
            options.put("profile", ProfileNames.profileName(profile));
        }

        Integer bframes = preset.bframes().getValue();
        if (bframes != null) {
            options.put("bf", String.valueOf(bframes));
        }

        Integer gopSize = preset.gopSize().getValue();
        if (gopSize != null) {
            options.put("g", String.valueOf(gopSize));
        }

        // Applied after gopSize, so a single-GOP preset overrides any explicit GOP size with "0".
        if (preset.singleGop().getValue().booleanValue()) {
            options.put("g", "0");
        }

        // The very high scene-change threshold keeps scene detection from inserting extra
        // keyframes into the closed GOP structure.
        if (preset.closedGop().getValue().booleanValue()) {
            codecFlags.add("cgop");
            options.put("sc_threshold", String.valueOf(1000000000));
        }

        if (preset.strictGop().getValue().booleanValue()) {
            mpvFlags.add("strict_gop");
        }

        if (preset.intraVlc().getValue().booleanValue()) {
            options.put("intra_vlc", "1");
        }

        // These explicit bounds overwrite any qmin or qmax set by the quality mode above.
        Integer qmin = preset.qmin().getValue();
        if (qmin != null) {
            options.put("qmin", String.valueOf(qmin));
        }

        Integer qmax = preset.qmax().getValue();
        // Non-linear quantisation caps qmax at 12: null or 31 becomes 12, while 8 stays 8.
        if (preset.nonLinearQuant().getValue().booleanValue()) {
            options.put("non_linear_quant", "1");
            if (qmax == null || qmax.intValue() > 12) {
                qmax = Integer.valueOf(12);
            }
        }

        if (qmax != null) {
            options.put("qmax", String.valueOf(qmax));
        }

        Integer qdiff = preset.qdiff().getValue();
        if (qdiff != null) {
            options.put("qdiff", String.valueOf(qdiff));
        }

        Integer dc = preset.dcPrecision().getValue();
        if (dc != null) {
            // The option expects precision minus 8, so 10 becomes "2".
            options.put("dc", String.valueOf(dc.intValue() - 8));
        }

        if (codec.equals(CodecRegistry.mpeg2VideoCodec)) {
            options.put("mbd", String.valueOf(2));
        }

        if (preset.encoderPreset().getValue() != null) {
            options.put("preset", (String) preset.encoderPreset().getValue());
        }

        // Each list is written only if non-empty. For example, a closed GOP yields flags "+cgop".
        this.putFlags(options, "flags", codecFlags);
        this.putFlags(options, "flags2", codecFlags2);
        this.putFlags(options, "mpv_flags", mpvFlags);
        this.log.debug("Using video encoder options: {}", options);
        // Each invocation builds a new FFVideoEncoder, but all of them share the one config and
        // its option map.
        PipelineStreams encoderElement = FilterElement.create((FilterFactory<Stream2>) filterContext -> {
            FFVideoEncoder encoder = new FFVideoEncoder();
            encoder.getEncoderConfig().setValue(config);
            encoder.getThreadCount().setValue(preset.threadCount().getValue());
            return encoder;
        });
        encoderElement.getFilters().setValue(StreamPredicates.uri(config.getInputStreamURI().getValue()));
        return encoderElement;
    }

    /**
     * Joins flags without separators, adding "+" where no sign is given. Example: ["cgop", "-foo"]
     * gives "+cgop-foo". Empty lists leave the option unset.
     */
    private void putFlags(Map<String, String> options, String option, List<String> flags) {
        if (!flags.isEmpty()) {
            StringBuilder flagString = new StringBuilder();
            Iterator flagIterator = flags.iterator();

            while (flagIterator.hasNext()) {
                String flag = (String) flagIterator.next();
                if (!flag.startsWith("+") && !flag.startsWith("-")) {
                    flagString.append("+");
                }

                flagString.append(flag);
            }

            options.put(option, flagString.toString());
        }

    }

    /**
     * Picks the muxer by its library description: ffmpeg, AV Foundation, or ProRes, and any other
     * library throws. The video config is keyed by the source video URI, and one audio config is
     * added per given audio URI. The muxer's predicate is the OR of exactly these streams, so
     * nothing else reaches the file.
     */
    private AbstractMuxerElement createMuxer(Preset preset, MediaContainer container, List<URI> audioStreams) {
        MediaOption muxerDescriptor = preset.muxerDescriptor().getValue();
        VideoStream decodeStream = container.getMainVideoStream();
        VideoStream encodeStream = OutputResolver.resolveOutput(container, preset);
        OutputTarget rates = OutputResolver.resolveFrameRate(container, preset);
        boolean videoCopy = preset.copyVideo().getValue().booleanValue();
        // Copied video without a rate change keeps the source time base, and re-encoded video uses
        // the resolved output time base. Every other case leaves it null.
        TimeBase videoTimeBase = videoCopy && decodeStream != null && rates != null && rates.location == null
                ? decodeStream.getTimeBase()
                : (!videoCopy && encodeStream != null ? encodeStream.getTimeBase() : null);
        List streamDescriptors = new ArrayList();
        AbstractMuxerElement muxer;
        if ("ffmpeg libavformat".equals(muxerDescriptor.getDescription())) {
            FFMuxerSink ffmpegMuxer = new FFMuxerSink();
            ffmpegMuxer.getMuxer().setValue(muxerDescriptor);
            List streams = (List) ffmpegMuxer.getStreamConfigs().getValue();
            if (decodeStream != null && !preset.dropVideo().getValue().booleanValue()) {
                streamDescriptors.add(StreamPredicates.uri(decodeStream.getUri()));
                StreamConfig videoStream = new StreamConfig(MediaType.VIDEO, decodeStream.getUri());
                videoStream.getFourCC().setValue(encodeStream.getFourCC());
                // When the output matches an XDCAM preset, its nominal bitrate is recorded in the
                // video stream config.
                XdcamPreset bitrateInfo = XdcamPreset.forStream(encodeStream);
                if (bitrateInfo != null) {
                    videoStream.getNominalBitrate().setValue(Long.valueOf(bitrateInfo.getBitrate()));
                }

                videoStream.getTimeBase().setValue(videoTimeBase);
                streams.add(videoStream);
            }

            Iterator audioIterator = audioStreams.iterator();

            while (audioIterator.hasNext()) {
                URI audioStream = (URI) audioIterator.next();
                streamDescriptors.add(StreamPredicates.uri(audioStream));
                streams.add(new StreamConfig(MediaType.AUDIO, audioStream));
            }

            muxer = ffmpegMuxer;
        } else if ("Apple AV Foundation".equals(muxerDescriptor.getDescription())) {
            AVFoundationMuxer avMuxer = new AVFoundationMuxer();
            avMuxer.getMuxer().setValue(muxerDescriptor);
            List streams = (List) avMuxer.getStreamConfigs().getValue();
            if (decodeStream != null && encodeStream != null
                    && !preset.dropVideo().getValue().booleanValue()) {
                streamDescriptors.add(StreamPredicates.uri(decodeStream.getUri()));
                StreamConfig videoStream = new StreamConfig(MediaType.VIDEO, decodeStream.getUri());
                if (Codec2.PRORES.equals(encodeStream.getCodec())) {
                    videoStream.getDepth().setValue(Integer.valueOf(OutputResolver.pixelDepth(container, preset)));
                }

                videoStream.getFourCC().setValue(encodeStream.getFourCC());
                videoStream.getTimeBase().setValue(videoTimeBase);
                streams.add(videoStream);
            }

            Iterator audioIterator = audioStreams.iterator();

            while (audioIterator.hasNext()) {
                URI avMuxerStream = (URI) audioIterator.next();
                streamDescriptors.add(StreamPredicates.uri(avMuxerStream));
                streams.add(new StreamConfig(MediaType.AUDIO, avMuxerStream));
            }

            muxer = avMuxer;
        } else {
            if (!"Apple ProRes".equals(muxerDescriptor.getDescription())) {
                throw new UnsupportedOperationException("Muxing for muxer " + muxerDescriptor.getName() + " (library "
                        + muxerDescriptor.getDescription() + ") not yet implemented");
            }

            ProResExportSession exportSession = new ProResExportSession();
            exportSession.getMuxer().setValue(muxerDescriptor);
            List streams = (List) exportSession.getStreamConfigs().getValue();
            if (decodeStream != null && encodeStream != null
                    && !preset.dropVideo().getValue().booleanValue()) {
                streamDescriptors.add(StreamPredicates.uri(decodeStream.getUri()));
                StreamConfig videoStream = new StreamConfig(MediaType.VIDEO, decodeStream.getUri());
                if (Codec2.PRORES.equals(encodeStream.getCodec())) {
                    videoStream.getDepth().setValue(Integer.valueOf(OutputResolver.pixelDepth(container, preset)));
                }

                videoStream.getFourCC().setValue(encodeStream.getFourCC());
                videoStream.getTimeBase().setValue(videoTimeBase);
                streams.add(videoStream);
            }

            Iterator audioIterator = audioStreams.iterator();

            while (audioIterator.hasNext()) {
                URI exportSessionStream = (URI) audioIterator.next();
                streamDescriptors.add(StreamPredicates.uri(exportSessionStream));
                streams.add(new StreamConfig(MediaType.AUDIO, exportSessionStream));
            }

            muxer = exportSession;
        }

        // Settings common to all three muxers: fast start from the preset, overwrite any existing
        // output, and multithreaded stream handling.
        muxer.getUseFastStart().setValue(preset.useFastStart().getValue());
        muxer.getWriteOption().setValue(WriteOption.OVERWRITE);
        muxer.getFilters().setValue(Predicates.or(streamDescriptors));
        muxer.getStreamMultithreading().setValue(Boolean.valueOf(true));
        return muxer;
    }

    private AVElement buildTranscodeStage(Pair<TimeValue, TimeValue> clipRange, TimeValue globalOffset) {
        // The monitor receives this callable, the global offset and the clip range.
        return new ProgressMonitor(this, globalOffset, clipRange);
    }

    private int threadCount() {
        // Half the available processors, at least one: 8 gives 4, and 1 gives max(1, 0) = 1.
        return Integer.max(1, Runtime.getRuntime().availableProcessors() / 2);
    }


    @Override
    public Object call() {
        // Delegates to transcode(), so the single-use check applies to call() as well.
        return transcode();
    }
}
