/*
 * Runs one media transcode described by a Conversion (source, output file and a ClientOptions
 * preset) as a single-use Callable. transcode opens a Demuxer on the source and appends elements
 * to a PipelineBuilder in a fixed order: track selection, timecode filters, decoders, clip range
 * and timestamp shift, audio mapping, resampling and speed change, the video filter chain and
 * encoder, the audio encoder, an AVC config filter and finally the muxer. When copied video is not
 * intra-only and a clip is requested, correctClipRange first runs a separate video-only pipeline
 * to move the clip bounds onto keyframes. After the pipeline is built, the task waits on the
 * latch, publishes a started event for the descriptor in resultRef, seeks when the clip starts
 * after zero, runs the muxer and then copies descriptive metadata. The pipeline is disposed in a
 * finally block, and the started flag rejects a second run.
 */
package de.lanteno.media.components.options;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import de.lanteno.base.Disposables;
import de.lanteno.base.Pair;
import de.lanteno.support.events.EventBus;
import de.lanteno.ffmpeg.FFmpegCodec;
import de.lanteno.ffmpeg.FFmpegMuxers;
import de.lanteno.ffmpeg.FFmpegVideoCodecs;
import de.lanteno.ffmpeg.FfmpegAudioEncoder;
import de.lanteno.ffmpeg.ProfileNames;
import de.lanteno.ffmpeg.encoder.AudioDecoder;
import de.lanteno.ffmpeg.encoder.AudioEncoderFilter;
import de.lanteno.ffmpeg.encoder.AudioResampler;
import de.lanteno.ffmpeg.encoder.AudioSpeedFilter;
import de.lanteno.ffmpeg.encoder.Demuxer;
import de.lanteno.ffmpeg.encoder.FFScale;
import de.lanteno.ffmpeg.encoder.Filters;
import de.lanteno.ffmpeg.encoder.Muxer;
import de.lanteno.ffmpeg.encoder.NoiseFilter;
import de.lanteno.ffmpeg.encoder.NoiseFlags;
import de.lanteno.ffmpeg.encoder.NoiseStrength;
import de.lanteno.ffmpeg.encoder.NoiseTemporalMode;
import de.lanteno.ffmpeg.encoder.TelecineField;
import de.lanteno.ffmpeg.encoder.VideoDecoder;
import de.lanteno.ffmpeg.encoder.VideoEncoderFilter;
import de.lanteno.ffmpeg.alloc.ByteBufferAllocator;
import de.lanteno.content.IoSource;
import de.lanteno.content.RegularFile;
import de.lanteno.io.UnsupportedFacetException;
import de.lanteno.content.WriteOption;
import de.lanteno.jni.NativeMemoryAllocator;
import de.lanteno.math.MathUtils;
import de.lanteno.math.IntRational;
import de.lanteno.media.codec.AppleCodecs;
import de.lanteno.ffmpeg.encoder.AudioEncoder;
import de.lanteno.media.codec.CodecIds;
import de.lanteno.media.codec.CodecProfile;
import de.lanteno.media.codec.ContainerFormat;
import de.lanteno.media.codec.Descriptor;
import de.lanteno.media.codec.Dimension;
import de.lanteno.media.codec.MediaBuffer;
import de.lanteno.media.codec.MediaType;
import de.lanteno.media.codec.PixelFormat;
import de.lanteno.media.codec.ScanType;
import de.lanteno.media.codec.VideoEncoder;
import de.lanteno.media.codec.VideoToolboxEncoder;
import de.lanteno.media.av.channel.AudioMapping;
import de.lanteno.media.av.audiomapping.AudioMapper;
import de.lanteno.media.av.audiomapping.AudioRateFilter;
import de.lanteno.media.av.audiomapping.AudioTrimFilter;
import de.lanteno.media.av.audiomapping.AvcConfigFilter;
import de.lanteno.media.av.audiomapping.FrameRateConverter;
import de.lanteno.media.av.audiomapping.InterlaceFilter;
import de.lanteno.media.av.audiomapping.InterlaceMode;
import de.lanteno.media.av.audiomapping.PixelAspectFilter;
import de.lanteno.media.av.audiomapping.ScaleFilter;
import de.lanteno.media.av.audiomapping.TimecodeFilter;
import de.lanteno.media.av.audiomapping.TimestampCorrectionFilter;
import de.lanteno.media.av.avc.AvcLevel;
import de.lanteno.media.av.bitrate.DnxhdProfile;
import de.lanteno.media.av.pipeline.AACEncoder;
import de.lanteno.media.av.pipeline.ElementFactory;
import de.lanteno.media.av.pipeline.ElementVisitors;
import de.lanteno.media.av.pipeline.EncoderConfig;
import de.lanteno.media.av.pipeline.FilterControl;
import de.lanteno.media.av.pipeline.FilterElement;
import de.lanteno.media.av.pipeline.FilterElements;
import de.lanteno.media.av.pipeline.FlowOrder;
import de.lanteno.media.av.pipeline.ObservingElement;
import de.lanteno.media.av.pipeline.Pipeline;
import de.lanteno.media.av.pipeline.PipelineBuilder;
import de.lanteno.media.av.pipeline.RangeElement;
import de.lanteno.media.av.pipeline.SkipElement;
import de.lanteno.media.av.pipeline.StreamConfig;
import de.lanteno.media.av.pipeline.VTEncoder;
import de.lanteno.media.av.pipeline.sink.BufferSequence;
import de.lanteno.media.av.pipeline.sink.Task;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.Timecode;
import de.lanteno.media.av.time.Timestamp;
import de.lanteno.media.av.info.AudioTrack;
import de.lanteno.media.av.info.MediaContainer;
import de.lanteno.media.av.info.MediaTrack;
import de.lanteno.media.av.info.Sample;
import de.lanteno.media.av.info.TrackDefaults;
import de.lanteno.media.av.info.TrackFunctions;
import de.lanteno.media.av.info.TrackPredicates;
import de.lanteno.media.av.info.VideoTrack;
import de.lanteno.media.av.xdcam.XdcamPreset;
import de.lanteno.media.components.activity.ActivityDescriptor;
import de.lanteno.media.components.activity.ActivityEventFactory;
import de.lanteno.media.components.metadata.MediaItem;
import de.lanteno.media.components.index.MediaManager;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A task which performs a transcode configured by a conversion object
 * (profile + source + target).
 *
 */
public class TranscodeTask implements Callable {

    final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Called only after muxing, with the job and the final clip range; any exception it throws is
     * logged as a warning and does not fail the transcode.
     */
    private final Transcoder metadataCopier;

    /**
     * Turns job.output into the IoSource that the muxer writes to.
     */
    private final MediaManager mediaFactory;

    /**
     * Receives the started event, which is published only after the latch has opened.
     */
    final EventBus resultSink;

    private final Conversion job;

    /**
     * Read only after latch.await(), so whoever holds the latch must set the descriptor before
     * opening it.
     */
    final AtomicReference<ActivityDescriptor> resultRef;

    private final CountDownLatch latch;

    /**
     * Set on the first call to transcode; a second call fails the checkState below with
     * IllegalStateException.
     */
    private boolean started;

    /**
     *
     * @param latch transcoding does not start until this latch is opened. This is
     *              used to wait until {@link #resultRef} has been set.
     */
    public TranscodeTask(Transcoder metadataCopier, MediaManager mediaFactory,
            EventBus resultSink,
            Conversion job,
            AtomicReference<ActivityDescriptor> resultRef, CountDownLatch latch) {
        this.metadataCopier = metadataCopier;
        this.mediaFactory = mediaFactory;
        this.resultSink = resultSink;
        this.job = job;
        this.resultRef = resultRef;
        this.latch = latch;
    }

    /**
     * Performs the transcode using the parameters given in the constructor.
     * XXX refactor into template method
     */
    @SneakyThrows
    public Void transcode() {
        // Each instance runs once: the flag is set before any work, so a run that failed cannot be
        // retried on the same object either.
        Preconditions.checkState(!started, "Cannot reuse transcoding callables");
        started = true;

        // Stays null until pb.build() succeeds; the finally block hands it to
        // Disposables.disposeQuietly in either case.
        Pipeline pipeline = null;
        RegularFile srcDesc = job.source.getMediaFile();
        // Missing parent directories of the output are created before the target is resolved and
        // before the muxer opens it.
        job.output.getParentFile().mkdirs();
        IoSource targetUri = mediaFactory.toSystemId(job.output);
        MediaItem srcMediaItem = null;
        // Descriptive metadata is optional: when the facet is unsupported, srcMediaItem stays
        // null, and computeLimits and computeStartTimecode both receive null.
        try {
            srcMediaItem = srcDesc.getFacet(MediaItem.class);
        } catch (UnsupportedFacetException e) {
            log.warn(srcDesc.getName() + " does not support descriptive metadata ");
        }

        try {

            PipelineBuilder pb = new PipelineBuilder();

            // The four switches are read once here; copy means the stream is passed through
            // without decoding or re-encoding.
            ClientOptions clientOptions = job.preset;
            boolean videoDisabled = clientOptions.disableVideo().getValue();
            boolean audioDisabled = clientOptions.disableAudio().getValue();
            boolean copyVideo = clientOptions.copyVideo().getValue();
            boolean copyAudio = clientOptions.copyAudio().getValue();

            // The same Demuxer is the pipeline's first filter and, after the build, the object
            // that seeks (applyAction) to the clip start.
            FilterControl avInput = new Demuxer(); // XXX pass filter control to builder 
            avInput.source().set(srcDesc);
            
            // Read before the input filter is set, so this container describes every track of the
            // source, including the ones dropped later.
            MediaContainer srcDescriptor = avInput.getStreamFormat();

            Predicate<MediaTrack> requiredTracks = null;
            // Predicates are collected and ORed, so a track is kept if any one of them matches.
            // When both video and audio are disabled the list stays empty and Guava's
            // Predicates.or of an empty list accepts no track.
            List<Predicate<MediaTrack>> predicates = Lists.newArrayList();
            if (!videoDisabled) {
                predicates.add(TrackPredicates.isVideo());
            }

            ChannelMappingMode mapping = clientOptions.audioChannelMapping().getValue();
            if (!audioDisabled && !srcDescriptor.getAudioTracks().isEmpty()) {
                // Example: video enabled, KEEP_FIRST_TRACK_ONLY and two source audio tracks gives
                // "is video or is the primary audio track". Copying audio is allowed only with
                // KEEP_FIRST_TRACK_ONLY or KEEP_LAYOUT; any other mapping mode throws.
                if (mapping == ChannelMappingMode.KEEP_FIRST_TRACK_ONLY) {
                    predicates.add(TrackPredicates.isPrimaryAudio(srcDescriptor));
                } else if (!copyAudio || mapping == ChannelMappingMode.KEEP_LAYOUT) {
                    predicates.add(TrackPredicates.isAudio());
                } else {
                    throw new IllegalStateException("Audio Mapping only possible when re-encoding");
                }
            }
            requiredTracks = Predicates.or(predicates);
            avInput.inputFilter().set(requiredTracks);
            // URIs of the source audio tracks that pass the predicate. The list may be replaced by
            // the mapper's output URIs below, and it then selects the tracks for the resampler,
            // speed filters, audio encoder and muxer.
            List<URI> audioTrackUris = Lists.newArrayList(Iterables.transform(Iterables.filter(srcDescriptor.getAudioTracks(), requiredTracks),
                    TrackFunctions.uriFunction()));
            pb.addFilter(avInput);
            // Defaults are filled only when the source has a video track; otherwise videoTrack is
            // null and every video-specific step below is skipped.
            VideoTrack videoTrack = srcDescriptor.getVideoTrack() != null ? TrackDefaults.fillDefaults(srcDescriptor
                    .getVideoTrack()) : null;

            // Its floatValue is later used as the audio speed factor, and audio speed filters are
            // added only when it is not close to 1.0.
            IntRational frameRate = OutputPlanner.outputFrameRate(videoTrack, clientOptions);

            if (videoTrack != null) {
                // Timecode generation and XDCAM metadata are added straight after the demuxer and
                // are keyed to the video track id.
                addSyncFilters(pb, videoTrack, clientOptions);
            }

            // Decoders are needed only when something is re-encoded; a job that copies both
            // streams feeds packets straight through to the muxer.
            if (!copyVideo || !copyAudio) {
                addDecoders(pb, copyVideo, copyAudio);
            }

            // clipRange.first is the clip offset and clipRange.second its duration; the range
            // element below ends at start plus duration.
            Pair<Timestamp, Timestamp> clipRange = OutputPlanner.computeLimits(job.source, srcDescriptor, srcMediaItem,
                    clientOptions);

            // Copied video that is not intra-only can only be cut at keyframes, so the range is
            // first moved onto keyframes by scanning the file in a separate pipeline.
            if (videoTrack != null && copyVideo && !videoDisabled && needsCorrection(srcDescriptor, clipRange)
                    && !videoTrack.getCodecId().isIntraOnly()) {
                clipRange = correctClipRange(job.source.getMediaFile(), clipRange);
            }

            // clipStart begins as the container's getEndTime() value. baseTime keeps this
            // unshifted value for the progress monitor, even after clipStart is moved by the
            // offset.
            Timestamp clipStart = srcDescriptor.getEndTime();
            Timestamp baseTime = clipStart;

            if (needsCorrection(srcDescriptor, clipRange)) {
                log.debug("Offset {}, clip duration {}",
                        clipRange.first, clipRange.second);
                // Example: base 10 s, offset 5 s and duration 20 s give clipStart 15 s, and a
                // range element from 15 s to 35 s.
                clipStart = clipStart.plus(clipRange.first);

                addRange(pb, srcDescriptor, clipStart, clipStart.plus(clipRange.second));
            }

            // The progress monitor sits after the range element and gets the clip range and base
            // time so it can report progress through the clip.
            ObservingElement clipElement = createClipSource(clipRange, baseTime);
            pb.addElement(clipElement);

            // Added after the range so that the first kept sample is shifted to zero. When no
            // range correction happened, clipStart is still the base time.
            addTimestampCorrection(pb, srcDescriptor, clipStart);

            Object audioEncoderConfigs = null;

            if (!copyAudio && !srcDescriptor.getAudioTracks().isEmpty()) {
                // add audio mapping if requested
                if (mapping != ChannelMappingMode.KEEP_LAYOUT && mapping != ChannelMappingMode.KEEP_FIRST_TRACK_ONLY) {
                    log.debug("Adding audio mapper for option {}", mapping);
                    AudioMapping audioMapping = clientOptions.audioMapping().getValue();
                    if (audioMapping == null) {
                        audioMapping = OutputPlanner.createAudioMapping(srcDescriptor, mapping);
                    }
                    AudioMapper mapper = new AudioMapper();
                    mapper.getMapping().set(audioMapping);
                    // The mapper takes only the source streams its mapping refers to.
                    mapper.inputFilter().set(AudioMapper.streamFilterFor(audioMapping));
                    log.debug("Adding {}", audioMapping);
                    pb.addElement(mapper);
                    final List<URI> uris = Lists.newArrayList(AudioMapper.toUris(audioMapping));
                    // Later audio elements and the muxer address the mapper's output streams, so
                    // the URI list is swapped for the mapping's URIs.
                    audioTrackUris = uris;
                }
            }

            // The resampler factory is added before the speed filters, so resampling and speed
            // change act on the mapped streams in that order.
            if (!copyAudio && !audioDisabled && !audioTrackUris.isEmpty()) {
                final List<URI> uris = audioTrackUris;
                addAudioResampler(pb, clientOptions, uris);

                addAudioSpeedFilters(pb, clientOptions, uris, frameRate);
            }
            // targetTrack is used only for the frame rate passed to the start timecode
            // computation.
            VideoTrack targetTrack = OutputPlanner.buildOutputSettings(videoTrack, clientOptions);

            if (videoTrack != null && !videoDisabled) {
                // Re-encoded video passes through crop and denoise, deinterlace, frame rate
                // change, scaling, sharpening, interlace or telecine, noise, the ProRes clock and
                // then the encoder, in that order.
                if (!copyVideo) {
                    addCropAndDenoise(pb, videoTrack, clientOptions);
                    addDeinterlacer(pb, videoTrack, clientOptions);
                    addFrameRateFilters(pb, videoTrack, clientOptions);
                    addScaler(pb, videoTrack, clientOptions);
                    addSharpen(pb, videoTrack, clientOptions);
                    addInterlaceOrTelecine(pb, videoTrack, clientOptions);                    
                    addNoiseFilter(pb, clientOptions);
                    addProResClock(pb, videoTrack, clientOptions);
                    addVideoEncoderElement(pb, videoTrack, clientOptions);
                } else {
                    // Copied video still gets the frame rate filters, but no pixel processing.
                    addFrameRateFilters(pb, videoTrack, clientOptions);
                }
            } 

            // An audio encoder is added only when audio is re-encoded and at least one audio
            // stream is left after selection and mapping.
            if (!audioTrackUris.isEmpty() && !audioDisabled) {
                if (!copyAudio) {
                    FilterElement audioEncoder = createAudioEncoder(clientOptions, audioTrackUris);
                    pb.addElement(audioEncoder);
                }
            }

            // Added whether video is copied or re-encoded, limited to video tracks, and given the
            // native memory allocator.
            AvcConfigFilter avcConfigFilter = new AvcConfigFilter();
            avcConfigFilter.getAllocator().set(NativeMemoryAllocator.getInstance());
            pb.addElement(avcConfigFilter).inputFilter().set(TrackPredicates.isVideo());

            // The muxer receives the source video track as reported by the container, not the
            // default-filled copy, together with the final audio URIs.
            Task muxer = createMuxer(clientOptions, srcDescriptor.getVideoTrack(), audioTrackUris);

            // The start timecode depends on the final clip range, which may already be
            // keyframe-corrected, and on the target frame rate (null when there is no video).
            Timecode targetTimecode = OutputPlanner.computeStartTimecode(srcDescriptor, srcMediaItem, clipRange,
                    targetTrack != null ? targetTrack.getFrameRate() : null, clientOptions);
            if (targetTimecode != null) {
                log.debug("setting output timecode to {}", targetTimecode);
                muxer.timecode().set(targetTimecode);
            }

            muxer.output().set(targetUri);

            pb.addElement(muxer);

            // The builder is not used after this call; everything the pipeline needs must have
            // been added above.
            pipeline = pb.build();
            log.debug("Built transcoding pipeline {}", pipeline);

            // Building the pipeline happens before this wait, so the builder work overlaps with
            // the caller filling resultRef.
            latch.await();
            resultSink.publish(ActivityEventFactory.started(resultRef.get()));

            // A seek is needed only for a positive clip offset with video present. All elements
            // are flushed first, then the demuxer seeks to the offset converted to the video time
            // base plus the video start PTS. Example: a 5 s offset at 1/90000 with start PTS 900
            // targets 450900.
            if (clipRange.first.isAfter(Timestamp.ZERO) && videoTrack != null) {
                TimeBase clock = videoTrack.getTimeBase();
                pipeline.traverse(ElementVisitors.flush(), FlowOrder.FIRST_TO_LAST);
                Timestamp t2 = clipRange.first.convert(clock).plus(videoTrack.getStartPts());
                log.debug("seeking to global time {}, video pts {}", clipRange.first.getSeconds(), t2);
                avInput.applyAction(t2, videoTrack);
            }

            // add meta data dumper if it's set to trace
            if (log.isTraceEnabled()) {
                muxer.dumpMetadata().set(true);
            }

            // Drives the pipeline; the statements after it run once it returns.
            muxer.execute();

            if (log.isTraceEnabled()) {
                log.trace("Muxing stats:\n{}", muxer.getStats());
            }

            // The interrupt flag is only read, not cleared. A cancelled run skips the metadata
            // copy but still disposes the pipeline.
            if (!Thread.currentThread().isInterrupted()) {
                try {
                    // Failures here are logged, and transcode still returns normally.
                    metadataCopier.copyMetadata(this.job, clipRange);
                } catch (Exception e) {
                    log.warn("error copying descriptive metadata from " + srcDesc + " to " + targetUri + ": "
                            + e.getMessage(), e);
                }
            }

        } finally {
            // Runs on success and on failure, including the checkState and audio-mapping
            // exceptions thrown while building.
            Disposables.disposeQuietly(pipeline);
        }

        // call() returns this value, which is always null.
        return null;
    }

    /**
     * True when the given start differs from the container's getEndTime() value; used for the
     * clip-start checks here and in correctClipRange.
     */
    private static boolean differsFromStart(MediaContainer srcDescriptor, Timestamp clipStart) {
        return !srcDescriptor.getEndTime().equals(clipStart);
    }

    /**
     * True when offset plus duration lies before the container's getStartTime() value.
     */
    private static boolean differsFromEnd(MediaContainer srcDescriptor, Pair<Timestamp, Timestamp> clipRange) {
        return clipRange.first.plus(clipRange.second).isBefore(srcDescriptor.getStartTime());
    }

    /**
     * Either condition triggers a range element in transcode and keyframe searches in
     * correctClipRange.
     */
    private static boolean needsCorrection(MediaContainer srcDescriptor, Pair<Timestamp, Timestamp> clipRange) {
        return differsFromStart(srcDescriptor, clipRange.first) || differsFromEnd(srcDescriptor, clipRange);
    }

    /**
     * Opens a second, video-only Demuxer on the source and collects its packets in a
     * BufferSequence. It scans keyframe PTS values to move the start back to the last keyframe
     * before the requested start (or to an exact match) and the end to the first keyframe at or
     * after one frame before the requested end. The result is a pair of offset and duration
     * relative to the stream start, in the same form as the input range.
     */
    private Pair<Timestamp, Timestamp> correctClipRange(IoSource input,
            Pair<Timestamp, Timestamp> clipRange2) {
        Timestamp expectedClipStart = clipRange2.first;
        Timestamp expectedClipDuration = clipRange2.second;
        FilterControl inputPipeline = new Demuxer();
        Pipeline pipeline = null;
        Timestamp durationDiff;
        // If no start search is needed, the requested offset is kept unchanged.
        Timestamp startDiff = expectedClipStart;
        Timestamp duration = clipRange2.second;
        // Used only to log how long the correction took.
        Stopwatch started = Stopwatch.createStarted();
        try {
            PipelineBuilder pb = new PipelineBuilder();
            inputPipeline.inputFilter().set(TrackPredicates.isVideo());

            pb.addFilter(inputPipeline);
            inputPipeline.source().set(input);
            MediaContainer src = inputPipeline.getStreamFormat();
            VideoTrack videoTrack = src.getVideoTrack();

            BufferSequence buffers = new BufferSequence();
            pb.addElement(buffers);
            pipeline = pb.build();

            // add clip start to compute absolute timestamp of required clip start
            Timestamp streamStart = src.getEndTime();
            // The requested offset plus the stream base (getEndTime()) gives the absolute PTS the
            // keyframe scan compares against.
            Timestamp clipStartTs = expectedClipStart.plus(streamStart);
            log.trace("PTS of requested clip start {}", clipStartTs);
            if (differsFromStart(src, expectedClipStart)) {
                log.debug("Searching for start key frame");
                // The seek target is the requested start minus Timestamp.ofTicksAt(2L, 1),
                // converted to the video time base. Seeking happens only when that target lies
                // after the video start PTS; otherwise reading continues from where the pipeline
                // is.
                Timestamp seekTarget = clipStartTs.minus(Timestamp.ofTicksAt(2L, 1)).convert(videoTrack.getTimeBase());
                boolean canRewind = seekTarget.isAfter(videoTrack.getStartPts());
                if (canSeekKeyframes(src) && canRewind) {
                    log.debug("Seeking to {} to find clip start keyframe", seekTarget);
                    // Flushing before the seek keeps buffers from before the seek out of the scan.
                    pipeline.traverse(ElementVisitors.flush(), FlowOrder.FIRST_TO_LAST);
                    inputPipeline.applyAction(seekTarget, videoTrack);
                }

                // now scan the buffers for the key frame
                Timestamp actualClipStart = null;
                // Every buffer is released in the finally block, including the ones skipped by
                // continue and the one that ends the loop with break.
                for (MediaBuffer buffer : buffers) {
                    log.trace("Checking buffer {}", buffer);
                    Sample sample = buffer.get(Sample.class);
                    MediaTrack track = buffer.get(MediaTrack.class);
                    try {
                        Timestamp ts = sample.getPts();
                        if (!ts.isValid()) {
                            log.warn("Ignoring buffer with no timestamp {}", buffer);
                            continue;
                        }
                        log.trace("Checking {} as start pts, keyframe={}", ts, sample.isKeyFrame());
                        if (!(track instanceof VideoTrack) || !sample.isKeyFrame()) {
                            continue;
                        }
                        // Keyframes before the target keep replacing the candidate, so the last
                        // one before the target wins. Example: keyframes at 0, 2 and 4 s with
                        // target 3 s give 2 s, and the loop stops at 4 s.
                        if (ts.isBefore(clipStartTs)) {
                            actualClipStart = ts;
                            log.trace("Found candidate for start pts at {}", ts);
                            continue;
                        }
                        // A keyframe exactly at the target needs no earlier candidate.
                        if (ts.equals(clipStartTs)) {
                            actualClipStart = ts;
                            log.trace("Found exact match for start pts at {}, stopping search", ts);
                            break;
                        }
                        // Without a rewind the scan may start past the target; if no earlier
                        // keyframe was seen, the stream start is used as the clip start.
                        if (!canRewind) {
                            if (actualClipStart == null) {
                                actualClipStart = streamStart;
                            }
                        }

                        log.trace("Stopping search for start pts at {}", ts);
                        break;
                    } finally {
                        buffer.release();
                    }
                }

                // This fails when a seek was done and the first keyframe read already lies after
                // the target, or when the stream runs out without a keyframe.
                Preconditions.checkState(actualClipStart != null, "Search for start key frame did not find a suitable PTS");
                log.debug("Found {} as start pts", actualClipStart);
                // The result is turned back into an offset from the stream base. Example: base 10
                // s and keyframe 12 s give 2 s.
                startDiff = actualClipStart.minus(streamStart);
            }

            Timestamp frameDuration = videoTrack.getFrameRate().getFrameDuration();
            if (differsFromEnd(src, clipRange2)) {
                log.debug("Searching for end key frame");
                // The end is computed from the requested start, not the corrected one, so the
                // duration computed below also covers any earlier start.
                Timestamp clipEnd = clipStartTs.plus(expectedClipDuration);

                // One frame is taken off because a keyframe at the last frame's position already
                // covers the end once its own frame duration is added back.
                Timestamp clipAdjustedForFrameduration = clipEnd.minus(frameDuration);

                Timestamp seekTarget = clipAdjustedForFrameduration.minus(Timestamp.ofTicksAt(2L, 1)).convert(videoTrack.getTimeBase());
                boolean canRewind = seekTarget.isAfter(videoTrack.getStartPts());
                // canSeekKeyframes always returns true, so this branch seeks whenever the target
                // lies after the video start PTS; otherwise the demuxer seeks back to the video
                // start PTS.
                if (canSeekKeyframes(src) && canRewind) {
                    log.debug("Seeking to {} to find clip end keyframe", seekTarget);
                    inputPipeline.applyAction(seekTarget, videoTrack);
                } else {
                    inputPipeline.applyAction(videoTrack.getStartPts(), videoTrack);
                }
                Timestamp actualClipEnd = null;
                for (MediaBuffer buffer : buffers) {
                    log.trace("Checking buffer {}", buffer);
                    Sample sample = buffer.get(Sample.class);
                    MediaTrack track = buffer.get(MediaTrack.class);
                    try {
                        Timestamp ts = sample.getPts();
                        if (!ts.isValid()) {
                            log.warn("Ignoring buffer with no timestamp {}", buffer);
                            continue;
                        }
                        if (!(track instanceof VideoTrack) || !sample.isKeyFrame()) {
                            continue;
                        }
                        // The first keyframe at or after the adjusted end ends the clip.
                        if (ts.isAfter(clipAdjustedForFrameduration) || ts.equals(clipAdjustedForFrameduration)) {
                            actualClipEnd = ts;
                            log.debug("Found {} as end pts", ts);
                            break;
                        }
                    } finally {
                        buffer.release();
                    }
                }
                // With no such keyframe, the clip runs to the stream end: getStartTime() minus the
                // corrected offset.
                if (actualClipEnd == null) {
                    // clip to end of stream
                    log.debug("No clip end i frame pts found, using clip end");
                    durationDiff = src.getStartTime().minus(startDiff);
                } else {
                    // Example: base 10 s, offset 2 s, frame duration 0.04 s and end keyframe at 30
                    // s give 30.04 − 10 − 2 = 18.04 s.
                    durationDiff = actualClipEnd.plus(frameDuration).minus(streamStart).minus(startDiff);
                }
            } else {
                durationDiff = src.getStartTime().minus(startDiff);
            }
        } finally {
            Disposables.disposeQuietly(pipeline);
        }
        // Same shape as the input pair: corrected offset first, corrected duration second.
        Pair<Timestamp, Timestamp> corrected = Pair.of(startDiff, durationDiff);
        log.debug("Determined corrected clip range {} in {}", corrected, started);
        return corrected;
    }

    /**
     * Returns true for any container, so the seek decisions above depend only on canRewind.
     */
    private boolean canSeekKeyframes(MediaContainer src) {
        return true;
    }

    private void addVideoEncoderElement(PipelineBuilder pb, VideoTrack videoTrack, ClientOptions clientOptions) {
        FilterElement videoEncoder = addVideoEncoder(videoTrack, clientOptions);
        // Replaces any input filter the encoder element already had, such as the single-URI filter
        // set in createLibavVideoEncoder, with one that accepts every video track.
        videoEncoder.inputFilter().set(TrackPredicates.isVideo());

        pb.addElement(videoEncoder);
    }
    
    /**
     * Adds a clock filter only for the ProRes encoder with YUV422P10LE pixels. Its time base comes
     * from the output frame rate and field order computed by OutputPlanner.
     */
    private void addProResClock(PipelineBuilder pb, VideoTrack src, ClientOptions o) {
        final VideoEncoder ve = o.videoEncoder().getValue();
        if (ve.equals(AppleCodecs.APPLE_PRORES)) {
            final PixelFormat fmt = o.pixelFormat().getValue();
            if (fmt.equals(PixelFormat.YUV422P10LE)) {
                ClockFilter clockFilter = new ClockFilter();
                VideoTrack dst = OutputPlanner.buildOutputSettings(src, o);
                TimeBase clock = OutputPlanner.timecodeClock(dst.getFrameRate(), dst.getFieldOrder());
                clockFilter.clock().set(clock);
                pb.addElement(clockFilter).inputFilter().set(TrackPredicates.isVideo());
            }
        }
    }
    
    /**
     * A conform rate adds an AudioRateFilter, restricted here to video tracks. A target rate adds
     * either a FrameRateConverter (drop or duplicate frames) on every video track or the framerate
     * filter (blend) on the source video URI. Any other method with a target rate set throws
     * IllegalStateException.
     */
    private void addFrameRateFilters(PipelineBuilder pb, VideoTrack videoTrack, ClientOptions clientOptions) {
        FrameRateDecision rateChange = OutputPlanner.frameRateDecision(videoTrack, clientOptions);
        if (rateChange.conformRate != null) {
            log.debug("Conforming requested, rate change {}", rateChange.conformRate);
            AudioRateFilter audiorate = new AudioRateFilter();
            audiorate.rateChange().set(rateChange.conformRate);
            pb.addElement(audiorate).inputFilter().set(TrackPredicates.isVideo());
        }
        if (rateChange.targetFrameRate != null) {
            log.debug("Adjusting frame rate to {} using method {}", rateChange.targetFrameRate, rateChange.method);
            if (rateChange.method == FrameConversionMode.DROP_DUPLICATE_FRAMES) {
                FrameRateConverter frc = new FrameRateConverter();
                frc.getTargetFrameRate().set(rateChange.targetFrameRate);
                pb.addElement(frc).inputFilter().set(TrackPredicates.isVideo());
            } else if (rateChange.method == FrameConversionMode.BLEND) {
                pb.addElement(Filters.framerate(rateChange.targetFrameRate)).inputFilter()
                        .set(TrackPredicates.hasUri(videoTrack.getUri()));
            } else {
                throw new IllegalStateException("Cannot handle framerate change method " + rateChange.method
                        + " at this stage");
            } 
        }
    }

    /**
     * OutputPlanner decides both whether to deinterlace and the mode; the filter is bound to the
     * source video URI.
     */
    private void addDeinterlacer(PipelineBuilder pb, VideoTrack videoTrack, ClientOptions clientOptions) {
        DeinterlaceDecision deinterlaceDecision = OutputPlanner.deinterlaceDecision(videoTrack, clientOptions);
        if (deinterlaceDecision.deinterlace) {
            pb.addElement(Filters.deinterlace(deinterlaceDecision.mode)).inputFilter().set(
                    TrackPredicates.hasUri(videoTrack.getUri()));
        }
    }

    /**
     * Cropping and the denoise filter are independent; each is added only when its settings are
     * present, crop first.
     */
    private void addCropAndDenoise(PipelineBuilder pb, VideoTrack t, ClientOptions o) {
        final CropSettings cs = o.crop().getValue();
        if (cs != null) {
            final int top = cs.getTop();
            final int left = cs.getLeft();
            final int bottom = cs.getBottom();
            final int right = cs.getRight();
            // Filters.crop takes the margins in the order top, left, bottom, right, which differs
            // from the getter order in CropSettings.
            pb.addElement(Filters.crop(top, left, bottom, right)).inputFilter().set(TrackPredicates.hasUri(t.getUri()));
        }

        final DenoiseSettings ds = o.denoise().getValue();
        if (ds != null) {
            pb.addElement(
                    Filters.adenoise(ds.getThreshold0A(), ds.getThreshold0B(), ds.getThreshold1A(),
                            ds.getThreshold1B(), ds.getThreshold2A(), ds.getThreshold2B(), ds.getFrameCount()))
                    .inputFilter()
                    .set(TrackPredicates.hasUri(t.getUri()));
        }
    }
    
    /**
     * Adds an unsharp filter from the luma and chroma sizes and amounts, only when sharpen
     * settings are present.
     */
    private void addSharpen(PipelineBuilder pb, VideoTrack t, ClientOptions o) {
        final SharpenSettings ss = o.sharpen().getValue();
        if (ss != null) {
            pb.addElement(
                    Filters.unsharp(ss.getLumaSizeX(), ss.getLumaSizeY(), ss.getLumaAmount(), ss.getChromaSizeX(),
                            ss.getChromaSizeY(), ss.getChromaAmount()))
                    .inputFilter().set(TrackPredicates.hasUri(t.getUri()));
        }
    }

    /**
     * The scaler is added only when OutputPlanner asks for scaling. Each of pixel format, colour
     * spaces and size is set only when the decision holds a value; otherwise FFScale keeps its own
     * setting. The pixel aspect filter depends only on the decision's aspect ratio, not on its
     * scale flag.
     */
    private void addScaler(PipelineBuilder pb, VideoTrack videoTrack, ClientOptions clientOptions) {

        ScalingDecision scalingDecision = OutputPlanner.scalingDecision(videoTrack,
                clientOptions);

        if (scalingDecision.scale) {
            ScaleFilter scaler = new FFScale();
            if (scalingDecision.pixelFormat != null) {
                scaler.pixelFormat().set(scalingDecision.pixelFormat);
            }
            if (scalingDecision.sourceColorSpace != null) {
                scaler.sourceColorSpace().set(scalingDecision.sourceColorSpace);
            }
            if (scalingDecision.targetColorSpace != null) {
                scaler.targetColorSpace().set(scalingDecision.targetColorSpace);
            }
            if (scalingDecision.size != null) {
                scaler.width().set(scalingDecision.size.getWidth());
                scaler.height().set(scalingDecision.size.getHeight());
            }
            log.debug("Adding scaler {} {} {} {}", scalingDecision.size, scalingDecision.pixelFormat,
                    scalingDecision.sourceColorSpace, scalingDecision.targetColorSpace);
            pb.addElement(scaler).inputFilter().set(TrackPredicates.isVideo());
            if (scalingDecision.interlaced) {
                log.warn("interlaced-aware scaling not yet implemented by FFScale");
            }
        }
        
        if (scalingDecision.pixelAspectRatio != null) {
            log.debug("Adding pixel aspect ratio filter for {}", scalingDecision.pixelAspectRatio);
            PixelAspectFilter par = new PixelAspectFilter();
            par.aspectRatio().set(scalingDecision.pixelAspectRatio);
            pb.addElement(par).inputFilter().set(TrackPredicates.isVideo());
        }
    }

    /**
     * Interlacing takes precedence over telecine; at most one of them is added. The scan type
     * option must hold a ScanTypeSetting, otherwise the cast fails. Interleaving is bottom-first
     * only for bottom-field-first, and telecine starts on the top field only for top-field-first,
     * so a progressive setting gives top-first interleave and a bottom telecine field.
     */
    private void addInterlaceOrTelecine(PipelineBuilder pb, VideoTrack videoTrack, ClientOptions clientOptions) {
        TelecineDecision telecineDecision = OutputPlanner.telecineDecision(videoTrack, clientOptions);
        ScanType scanType = ((ScanTypeSetting) clientOptions.scanType().getValue()).getScanType();
        if (telecineDecision.interlace) {
            InterlaceMode interlacedMode = scanType == ScanType.INTERLACED_BOTTOM_FIELD_FIRST
                    ? InterlaceMode.INTERLEAVE_BOTTOM_FIELD_FIRST
                    : InterlaceMode.INTERLEAVE_TOP_FIELD_FIRST;
            log.debug("adding interlace filter with mode {}", interlacedMode);
            InterlaceFilter interlaceFilter = new InterlaceFilter();
            interlaceFilter.mode().set(interlacedMode);
            interlaceFilter.allocator().set(ByteBufferAllocator.getInstance());
            pb.addElement(interlaceFilter).inputFilter().set(
                    TrackPredicates.hasUri(videoTrack.getUri()));
        } else if (telecineDecision.telecine) {
            TelecineField field = scanType == ScanType.INTERLACED_TOP_FIELD_FIRST ? TelecineField.TOP
                    : TelecineField.BOTTOM;
            final String pattern = telecineDecision.pattern;
            log.debug("adding telecine filter with first field {} and pattern {}",
                    field, pattern);
            pb.addElement(Filters.telecine(field, pattern)).inputFilter()
                    .set(TrackPredicates.hasUri(videoTrack.getUri()));
        }
    }

    /**
     * Decoders are added as factories restricted to video or audio tracks. transcode calls this
     * only when at least one stream is decoded, so the SkipElement is appended on every call.
     */
    private void addDecoders(PipelineBuilder pb, boolean copyVideo, boolean copyAudio) {
        if (!copyVideo) {
            pb.addFactory(t -> {
                return new VideoDecoder();
            }).inputFilter().set(TrackPredicates.isVideo());
        }

        if (!copyAudio) {
            pb.addFactory(t -> {
                return new AudioDecoder();
            }).inputFilter().set(TrackPredicates.isAudio());
        }
        if (!copyAudio || !copyVideo) {
            pb.addElement(new SkipElement());
        }
    }

    /**
     * The range element drops samples outside start to end. For containers other than MXF, each
     * source audio track also gets its own trim filter with the same bounds, bound by URI.
     */
    private void addRange(PipelineBuilder pb, MediaContainer s, Timestamp clipStart,
            Timestamp clipEnd) {

        RangeElement range = new RangeElement();
        range.start().set(clipStart);
        range.end().set(clipEnd);
        pb.addElement(range);

        if (!s.getFormat().equals(ContainerFormat.MXF)) {
            log.debug("Discarding audio outside of range {} - {}", clipStart,
                    clipEnd);
            for (AudioTrack track : s.getAudioTracks()) {
                AudioTrimFilter audioClip = new AudioTrimFilter();
                audioClip.start().set(clipStart);
                audioClip.end().set(clipEnd);
                pb.addElement(audioClip).inputFilter()
                        .set(TrackPredicates.hasUri(track.getUri()));
            }
        }
    }

    /**
     * The timecode filter is told whether the chosen muxer is one of the two MXF muxers and always
     * generates timecode. Both it and the XDCAM metadata setter accept only the video track,
     * matched by id.
     */
    private void addSyncFilters(PipelineBuilder pb, VideoTrack videoTrack, ClientOptions clientOptions) {
        TimecodeFilter timecodeFilter = new TimecodeFilter();
        timecodeFilter.mxf().set(Sets.newHashSet(new Descriptor[] {FFmpegMuxers.MXF, FFmpegMuxers.MXF_D10})
                .contains(clientOptions.muxer().getValue()));

        timecodeFilter.generate().set(true);
        pb.addElement(timecodeFilter).inputFilter().set(TrackPredicates.hasId(videoTrack.getId()));
        pb.addElement(new XdcamMetadataSetter()).inputFilter().set(TrackPredicates.hasId(videoTrack.getId()));
    }

    /**
     * Strengths are multiplied by 100 and truncated to int, so 0.25 becomes 25 and 0.333 becomes
     * 33. Temporal mode applies to all flags.
     */
    private void addNoiseFilter(PipelineBuilder pb, ClientOptions clientOptions) {
        NoiseSettings settings = clientOptions.noise().getValue();
        if (settings != null) {
            NoiseFilter denoiser = Filters.noiseFilter();

            denoiser.addStrength(NoiseStrength.C0_STRENGTH, (int) (100f * settings.getLumaStrength()));
            denoiser.addStrength(NoiseStrength.C1_STRENGTH, (int) (100f * settings.getChromaBlueStrength()));
            denoiser.addStrength(NoiseStrength.C2_STRENGTH, (int) (100f * settings.getChromaRedStrength()));

            denoiser.addFlags(NoiseFlags.ALL_FLAGS, NoiseTemporalMode.TEMPORAL);
            pb.addElement(denoiser).inputFilter().set(TrackPredicates.isVideo());
            log.debug("Adding noise filter for settings {}", settings);
        }
    }

    /**
     * One speed filter per URI, added only when the factor differs from 1.0 by more than 0.0001.
     * Time stretching is used only in TIME_STRETCH mode with a factor from 0.5 to 2 inclusive; for
     * example 25/24 ≈ 1.042 stretches, while 3.0 logs a warning and resamples.
     */
    private void addAudioSpeedFilters(PipelineBuilder pb, ClientOptions clientOptions, final List<URI> uris,
            IntRational frameRate) {
        for (URI uri : uris) {
            final Predicate<MediaTrack> predicate = TrackPredicates.hasUri(uri);

            if (!MathUtils.approxEquals(frameRate.floatValue(), 1.0, 0.0001)) {
                log.debug("adding audio speed filter with factor {}", frameRate.floatValue());
                AudioSpeedFilter s = new AudioSpeedFilter();
                boolean timeStretch = false;
                if (clientOptions.speedChangeMode().getValue().equals(SpeedChangeMode.TIME_STRETCH)) {
                    if (frameRate.floatValue() >= 0.5f && frameRate.floatValue() <= 2f) {
                        timeStretch = true;
                    } else {
                        log.warn("Speed change not in allowed range: " + frameRate.floatValue() + ", falling back to resampling");
                    }
                }
                s.timeStretch().set(timeStretch);
                s.factor().set(frameRate.floatValue());
                pb.addElement(s).inputFilter().set(predicate);
            }

        }
    }

    /**
     * The factory runs per audio track. It picks the track's best sample format among those the
     * chosen encoder supports, and resolves the target rate from the option using the track's own
     * rate, so each track may end up with a different format or rate.
     */
    private void addAudioResampler(PipelineBuilder pb, ClientOptions clientOptions,
            final List<URI> uris) {
        // add audio resampler if requested
        final ElementFactory<AudioTrack> resamplerFactory = track -> {
            AudioResampler resampler = new AudioResampler();
            resampler.sampleFormat().set(track.getSampleFormat().bestMatch(
                    clientOptions.audioEncoder().getValue().getSampleFormats()));
            resampler.sampleRate().set(
                    clientOptions.audioSampleRate().getValue().resolve(track.getSampleRate()));
            return resampler;
        };

        pb.addFactory(resamplerFactory).inputFilter().set(TrackPredicates.hasAnyUri(uris));
    }

    /**
     * Shifts the timestamps of every source track so that the clip start
     * becomes zero.
     */
    private void addTimestampCorrection(PipelineBuilder pb, MediaContainer s,
            Timestamp clipStart) {
        // Every track the container lists gets a filter keyed by id, including tracks the demuxer
        // predicate drops. Example: clipStart 15 s maps a sample at 15 s to 0.
        for (MediaTrack t : s.getTracks()) {
            TimestampCorrectionFilter audioTc = new TimestampCorrectionFilter();
            audioTc.offset().set(clipStart);
            audioTc.target().set(Timestamp.ZERO);
            pb.addElement(audioTc).inputFilter().set(TrackPredicates.hasId(t.getId()));
        }
    }

    /**
     * FFmpeg encoders get a per-track factory, Apple AAC gets a single element, and any other
     * encoder throws. Either way the input is limited to the given URIs, which transcode only
     * passes when the list is non-empty.
     */
    private FilterElement createAudioEncoder(ClientOptions clientOptions,
            List<URI> uris) {
        FilterElement audioEncoder = null;
        AudioEncoder codec = clientOptions.audioEncoder().getValue();
        if (codec instanceof FfmpegAudioEncoder) {
            final FfmpegAudioEncoder f = (FfmpegAudioEncoder) codec;

            audioEncoder = createBuiltinAudioEncoder(clientOptions, f);
        } else if (codec == AppleCodecs.APPLE_AAC) {
            audioEncoder = createAacAudioEncoder(clientOptions, uris);
        } else {
            throw new UnsupportedOperationException("Currently only libav audio encoders supported");
        }
        Predicate<MediaTrack> audioTracksOnly = Predicates.or(Iterables.transform(uris,
                u -> TrackPredicates.hasUri(u)));
        audioEncoder.inputFilter().set(audioTracksOnly);
        return audioEncoder;
    }

    /**
     * Builds an EncoderConfig for the source video URI with the FFmpeg codec and fills its options
     * map with rate control, GOP, quantiser and flag settings from the preset. It returns a
     * factory element that creates one VideoEncoderFilter per track, all sharing this config.
     */
    private FilterElement createLibavVideoEncoder(VideoTrack videoTrack,
            ClientOptions clientOptions) {

        VideoEncoder encoder = clientOptions.videoEncoder().getValue();
        Preconditions.checkState(
                (encoder != null) && (encoder instanceof FFmpegCodec),
                "No appropriate video encoder: " + encoder);

        // Output settings are needed here only for the DNxHD bitrate lookup below.
        VideoTrack videoStream = OutputPlanner.buildOutputSettings(videoTrack, clientOptions);

        CodecProfile profile = clientOptions.videoProfile().getValue();

        FFmpegCodec ffmpegCodec = (FFmpegCodec) encoder;

        EncoderConfig targetFormat = new EncoderConfig(MediaType.VIDEO, videoTrack.getUri());
        targetFormat.getCodec().set(ffmpegCodec);

        // Entries are put straight into the map returned by getOptions().get(); the map is not set
        // back afterwards.
        Map<String, String> ffmpegOptions = targetFormat.getOptions().get();

        QualityControlMode qualityControl = clientOptions.qualityControl().getValue();
        if (qualityControl != null) {
            switch (qualityControl) {
                // The quality value is turned into a single qscale used for both qmin and qmax,
                // unless the preset sets them; preset values are written again further down.
                case QUALITY_BASED: {
                    Integer vq = clientOptions.videoQuality().getValue();
                    Preconditions.checkState(vq != null,
                            "quality must be set for qscale-based quality");
                    String qscale = String.valueOf(Math.round(ClientOptions.toQscale(vq
                            .intValue())));
                    if (clientOptions.qmin().getValue() == null) {
                        ffmpegOptions.put("qmin", qscale);
                    }
                    if (clientOptions.qmax().getValue() == null) {
                        ffmpegOptions.put("qmax", qscale);
                    }
                    break;
                }
                case BITRATE_BASED: {
                    Integer vbr = clientOptions.videoBitrate().getValue();
                    // For DNxHD profiles the bitrate comes from the profile for the output frame
                    // rate, field order and bit depth, and the preset bitrate is ignored.
                    if ((profile != null) && (profile instanceof DnxhdProfile)) {
                        vbr = (int) ((DnxhdProfile) profile).getBitrate(videoStream.getFrameRate(),
                                videoStream.getFieldOrder(), videoStream.getBitDepth());
                    }
                    Preconditions.checkState(vbr != null,
                            "average video bit rate must be set for min-max bitrate");
                    ffmpegOptions.put("b", String.valueOf(vbr));
                    Integer minrate = clientOptions.minBitrate().getValue();
                    Integer maxrate = clientOptions.maxBitrate().getValue();
                    // Only minrate set: maxrate becomes 1.2 × bitrate, so 10,000,000 gives
                    // 12,000,000. Only maxrate set: minrate becomes 0.2 × bitrate (2,000,000) and
                    // is written into the options, while the local minrate stays null.
                    if (minrate != null) {
                        ffmpegOptions.put("minrate", String.valueOf(minrate));
                        if (maxrate == null) {
                            int maxrate2 = (int) (vbr.intValue() * 1.2d);
                            log.debug("setting max bitrate to {}", maxrate2);
                            maxrate = Integer.valueOf(maxrate2);
                        }
                    }
                    if (maxrate != null) {
                        ffmpegOptions.put("maxrate", String.valueOf(maxrate));
                        if (minrate == null) {
                            int intValue = (int) (vbr.intValue() * 0.2d);
                            log.debug("setting min bitrate to {}", intValue);
                            ffmpegOptions.put("minrate",
                                    String.valueOf(intValue));
                        }
                    }
                    Integer vbs = clientOptions.bufferSize().getValue();
                    if (vbs != null) {
                        ffmpegOptions.put("bufsize", String.valueOf(vbs));
                    } else if ((minrate != null) || (maxrate != null)) {
                        int vbs2 = maxrate.intValue() * 4;
                        log.debug("setting vbv size to {}", vbs2);
                        ffmpegOptions.put("bufsize", String.valueOf(vbs2));
                    }
                    break;
                }
                default: {
                    throw new IllegalStateException(
                            "Quality control mode " + qualityControl + " not implemented");
                }
            }
        }
        // newArrayList collects the entries for the "flags" option, flags2 those for "flags2", and
        // mpv_flags those for "mpv_flags"; all three are joined by appendOptionFlags near the end.
        List<String> newArrayList = new ArrayList<>();
        List<String> flags2 = new ArrayList<>();
        List<String> mpv_flags = new ArrayList<>();
        if (profile != null) {
            String profileString = ProfileNames.toProfileString(profile);
            if (profileString != null) {
                ffmpegOptions.put("profile", profileString);
            }
        }
        Integer numBFrames = clientOptions.bFrames().getValue();
        if (numBFrames != null) {
            ffmpegOptions.put("bf", String.valueOf(numBFrames));
        }
        Integer gopSize = clientOptions.gopSize().getValue();
        if (gopSize != null) {
            ffmpegOptions.put("g", String.valueOf(gopSize));
        }

        // Intra-only overrides any GOP size set just above.
        if (clientOptions.intraOnly().getValue()) {
            ffmpegOptions.put("g", "0");
        }

        if (clientOptions.closedGop().getValue()) {
            newArrayList.add("cgop");
            // Closed GOP also sets sc_threshold to 1000 × 1000000 = 1,000,000,000.
            ffmpegOptions.put("sc_threshold", String.valueOf(1000 * 1000000));
        }

        if (clientOptions.strictGop().getValue()) {
            mpv_flags.add("strict_gop");
        }

        if (clientOptions.intraVlc().getValue()) {
            ffmpegOptions.put("intra_vlc", "1");
        }

        Integer qmin = clientOptions.qmin().getValue();
        if (qmin != null) {
            ffmpegOptions.put("qmin", String.valueOf(qmin));
        }

        Integer qmax = clientOptions.qmax().getValue();
        // Non-linear quantisation caps qmax at 12: null and 20 both become 12, and 8 stays 8.
        if (clientOptions.nonLinearQuant().getValue()) {
            ffmpegOptions.put("non_linear_quant", "1");
            qmax = ((qmax == null) || (qmax > 12)) ? 12 : qmax;
        }

        if (qmax != null) {
            ffmpegOptions.put("qmax", String.valueOf(qmax));
        }
        Integer vqdiff = clientOptions.qdiff().getValue();
        if (vqdiff != null) {
            ffmpegOptions.put("qdiff", String.valueOf(vqdiff));
        }

        Integer intraDcPrecision = clientOptions.intraDcPrecision().getValue();
        if (intraDcPrecision != null) {
            // The option is the precision minus 8, so a precision of 10 writes "2".
            ffmpegOptions.put("dc", String.valueOf(intraDcPrecision - 8));
        }

        if (ffmpegCodec.equals(FFmpegVideoCodecs.WMV2)) {
            ffmpegOptions.put("mbd", String.valueOf(2));
        }
        if (clientOptions.encoderPreset().getValue() != null) {
            ffmpegOptions.put("preset", clientOptions.encoderPreset().getValue());
        }

        appendOptionFlags(ffmpegOptions, "flags", newArrayList);
        appendOptionFlags(ffmpegOptions, "flags2", flags2);
        appendOptionFlags(ffmpegOptions, "mpv_flags", mpv_flags);

        log.debug("Using video encoder options: {}", ffmpegOptions);

        // Each factory call creates a new encoder filter, but every filter shares this
        // targetFormat and its options map.
        FilterElement videoEncoder = FilterElements.fromFactory((ElementFactory<MediaTrack>) t -> {
            VideoEncoderFilter encoderFilter = new VideoEncoderFilter();
            encoderFilter.config().set(targetFormat);
            encoderFilter.encoderSettings().set(clientOptions.encoderSettings().getValue());
            return encoderFilter;
        });

        // Limits the element to the source video URI that the config was built for.
        videoEncoder.inputFilter().set(TrackPredicates.hasUri(targetFormat.getInputStreamURI().get()));

        return videoEncoder;
    }

    /**
     * Joins flags into one value, prefixing "+" unless a flag already starts with "+" or "-".
     * Example: ["cgop", "-foo"] gives "+cgop-foo". An empty list leaves the key unset.
     */
    private void appendOptionFlags(Map<String, String> ffmpegOptions,
            String key, List<String> flags) {
        if (!flags.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (String f : flags) {
                if (!(f.startsWith("+") || f.startsWith("-"))) {
                    sb.append("+");
                }
                sb.append(f);
            }
            ffmpegOptions.put(key, sb.toString());
        }
    }

    /**
     * For H.264 without a level, OutputPlanner picks one and writes it back into the preset
     * options, so buildVideoStream and later readers of the same preset see it. FFmpeg codecs and
     * VideoToolbox encoders get different element builders; other encoders throw.
     */
    private FilterElement addVideoEncoder(VideoTrack videoTrack, ClientOptions clientOptions) {
        VideoEncoder encoder = clientOptions.videoEncoder().getValue();

        log.debug("Creating encoder element for {}", encoder);

        if (encoder.getCodecId().equals(CodecIds.H264)
                && clientOptions.level().getValue() == null) {
            AvcLevel level = OutputPlanner.findLevel(videoTrack,
                    clientOptions);
            log.debug("Selected level {} for h.264 encoder", level);
            clientOptions.level().setValue(level);
        }

        FilterElement videoEncoder = null;
        if (encoder instanceof FFmpegCodec) {
            videoEncoder = createLibavVideoEncoder(videoTrack, clientOptions);
        } else if (encoder instanceof VideoToolboxEncoder) {
            videoEncoder = createDirectVideoEncoder(videoTrack, clientOptions);
        } else {
            throw new IllegalArgumentException("Unsupported video encoder type: " + encoder.getClass());
        }
        return videoEncoder;
    }

    /**
     * The single VTEncoder is built here, and the factory returns that same instance on every
     * call.
     */
    private FilterElement createDirectVideoEncoder(
            VideoTrack videoTrack, ClientOptions clientOptions) {
        final VTEncoder vtEncoder = new VTEncoder();
        vtEncoder.config().set(buildVideoStream(videoTrack, clientOptions));
        return FilterElements.fromFactory((ElementFactory<MediaTrack>) t -> {
            return vtEncoder;
        });
    }

    /**
     * Resolution falls back to the source width and height when the preset sets none.
     * QUALITY_BASED logs a warning and falls through, so only a bitrate ever reaches the config.
     */
    private EncoderConfig buildVideoStream(VideoTrack videoTrack, ClientOptions clientOptions) {
        EncoderConfig config = new EncoderConfig(MediaType.VIDEO, videoTrack.getUri());
        config.getCodec().set(clientOptions.videoEncoder().getValue());
        config.getProfile().set(clientOptions.videoProfile().getValue());
        config.getLevel().set(clientOptions.level().getValue());
        config.getResolution().set(clientOptions.resolution().getValueOr(Dimension.of(videoTrack.getWidth(),
                videoTrack.getHeight())));
        QualityControlMode qualityControl = clientOptions.qualityControl().getValue();
        if (qualityControl != null) {
            switch (qualityControl) {
                case QUALITY_BASED:
                    log.warn("quality based compression not supported");
                    // falls through, the bitrate is applied as well
                case BITRATE_BASED: {
                    Integer bitrate = clientOptions.videoBitrate().getValue();
                    if (bitrate != null) {
                        config.getBitrate().set(bitrate.doubleValue());
                    }
                    break;
                }
                default:
                    break;
            }
        }
        return config;
    }

    /**
     * Builds an audio EncoderConfig for the stream URI with the preset's audio codec and bitrate
     * as a double.
     */
    private EncoderConfig buildAudioStream(URI uri, ClientOptions clientOptions) {
        EncoderConfig config = new EncoderConfig(MediaType.AUDIO, uri);
        config.getCodec().set(clientOptions.audioEncoder().getValue());
        config.getBitrate().set(clientOptions.audioBitrate().getValue().doubleValue());
        return config;
    }

    private FilterElement createAacAudioEncoder(ClientOptions clientOptions, List<URI> tracks) {
        // The AAC element accepts exactly one audio URI; a different count throws
        // IllegalArgumentException. The bitrate is set only when the preset has one.
        Preconditions.checkArgument(tracks.size() == 1, "only single audio stream supported");
        final AACEncoder enc = new AACEncoder();
        Integer bitrate = clientOptions.audioBitrate().getValue();
        if (bitrate != null) {
            enc.getBitrate().set(bitrate);
        }
        return enc;
    }

    private FilterElement createBuiltinAudioEncoder(ClientOptions clientOptions,
            final FfmpegAudioEncoder f) {
        // Each audio track gets its own config keyed by its URI; the "b" option is written only
        // when an audio bitrate is set.
        return FilterElements.fromFactory((ElementFactory<AudioTrack>) t -> {
            EncoderConfig st = new EncoderConfig(MediaType.AUDIO, t.getUri());
            st.getCodec().set(f);
            Map<String, String> options = st.getOptions().get();
            Integer audiobitrate = clientOptions.audioBitrate().getValue();
            if (audiobitrate != null) {
                options.put("b", String.valueOf(audiobitrate));
            }

            AudioEncoderFilter ae = new AudioEncoderFilter();
            ae.config().set(st);

            return ae;
        });
    }

    /**
     * Only muxers from the "ffmpeg libavformat" library are handled; others throw
     * UnsupportedOperationException. Video, unless disabled, gets a StreamConfig with the output
     * FourCC and, when an XDCAM preset matches the output, its nominal bitrate. Each audio URI
     * gets its own StreamConfig, and the muxer accepts only those tracks and overwrites an
     * existing output file. Example: one video and two audio streams give three configs and a
     * three-URI filter.
     */
    private Task createMuxer(ClientOptions clientOptions,
            VideoTrack videoStream,
            List<URI> audioStreams) {

        Descriptor muxer = clientOptions.muxer().getValue();

        Task task = null;
        Object container = null;
        VideoTrack videoOutput = OutputPlanner.buildOutputSettings(videoStream, clientOptions);

        List<Predicate<MediaTrack>> tracksInMuxerFormat = new ArrayList<>();

        if ("ffmpeg libavformat".equals(muxer.getLibrary())) {
            Muxer mux = new Muxer();
            mux.descriptor().set(muxer);
            task = mux;
            List<StreamConfig> trackFormats = mux.streamConfigs().get();
            if (videoStream != null && !clientOptions.disableVideo().getValue()) {
                tracksInMuxerFormat.add(TrackPredicates.hasUri(videoStream.getUri()));
                StreamConfig trackFormat = new StreamConfig(MediaType.VIDEO, videoStream.getUri());
                trackFormat.getFourCC().set(videoOutput.getFourCC());
                XdcamPreset preset = XdcamPreset.detect(videoOutput);
                if (preset != null) {
                    trackFormat.getNominalBitrate().setValue(preset.getBitrate());
                }
                trackFormats.add(trackFormat);
            }
            for (URI streamUri : audioStreams) {
                tracksInMuxerFormat.add(TrackPredicates.hasUri(streamUri));
                trackFormats.add(new StreamConfig(MediaType.AUDIO, streamUri));
            }

            task.formatOptions().set(clientOptions.muxerOptions().getValue());
            task.writeOption().set(WriteOption.OVERWRITE);
            task.inputFilter().set(Predicates.or(tracksInMuxerFormat));
            task.completion().set(true);
        } else {
            throw new UnsupportedOperationException("Muxing for muxer " + muxer.getName() + " (library " + muxer.getLibrary() + ") not yet implemented");
        }
        return task;
    }

    /**
     * The progress monitor holds this task, the unshifted base time and the clip range.
     */
    private ObservingElement createClipSource(
            Pair<Timestamp, Timestamp> clipRange, Timestamp clipStartTs) {
        @SuppressWarnings("resource")
        ObservingElement fe = new ProgressMonitor(this, clipStartTs, clipRange);
        return fe;
    }

    /**
     * Runs transcode, so call() has the same single-use rule.
     */
    @Override
    public Object call() {
        return transcode();
    }
}
