/*
 * Transcoder builds its video encoder, audio codec and container catalogs in run, which also sets
 * the concurrency defaults and creates the limit that every scheduled transcoding shares, so run
 * must come before submit. Callers can check sources with canTranscode or hasTranscodableType, ask
 * estimateOutputSize for a byte estimate, and pass a batch to submit. submit first turns every
 * source item into a Conversion that records its output file and the entries and folders it adds
 * or changes, then schedules one TranscodeTask per Conversion with a TranscodingRunListener.
 * applyTrimAndMetadata copies the source's metadata to the output and moves timestamps and markers
 * into the trimmed window. analyzeInputs folds the metadata of all inputs into one InputAnalysis.
 */
package de.lanteno.media.components.options;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import de.lanteno.support.features.FeatureToggles;
import de.lanteno.support.events.EventBus;
import de.lanteno.storage.AppStorage;
import de.lanteno.storage.DataStore;
import de.lanteno.base.Pair;
import de.lanteno.base.ThrowingRunnable;
import de.lanteno.ffmpeg.FfmpegEncoderRegistry;
import de.lanteno.ffmpeg.FfmpegFormatRegistry;
import de.lanteno.math.IntRational;
import de.lanteno.media.codec.Resolution;
import de.lanteno.media.codec.AppleCodecs;
import de.lanteno.media.codec.VideoCodec;
import de.lanteno.media.codec.VideoEncoder;
import de.lanteno.media.codec.AspectRatio;
import de.lanteno.media.codec.AudioCodec;
import de.lanteno.media.codec.AudioCodecProfile;
import de.lanteno.media.codec.CodecDescriptor;
import de.lanteno.media.codec.Descriptor;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.info.AudioTrack;
import de.lanteno.media.av.info.MediaContainer;
import de.lanteno.media.av.info.VideoTrack;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.common.Timestamp2;
import de.lanteno.media.components.SourceItem;
import de.lanteno.media.components.activity.ActivityDescriptor;
import de.lanteno.media.components.metadata.Marker2;
import de.lanteno.media.components.metadata.MarkerBuilder;
import de.lanteno.media.components.metadata.MediaCache;
import de.lanteno.media.components.metadata.MediaItem;
import de.lanteno.media.components.index.MediaManager;
import de.lanteno.content.IoSource;
import de.lanteno.content.Folder;
import de.lanteno.content.RegularFile;
import de.lanteno.content.ContentType2;
import de.lanteno.scheduling.BoundedLimit;
import de.lanteno.scheduling.Scheduler;
import de.lanteno.scheduling.SchedulerService;
import de.lanteno.tasks.Task;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Transcoder implements ThrowingRunnable {

    /**
     * Feature id checked in run; when enabled, FFV1 and DNXHD join the video encoders and NUT and
     * MXF_OP_ATOM join the containers.
     */
    public static final long PREMIUM_FEATURE_ID = 1001L;
    public static final String TRANSCODING_LABEL = "Transcoding";
    /**
     * Key under which a conversion's settings sit in the one-entry map shared by its
     * ActivityDescriptor and its TranscodingRunListener.
     */
    public static final String SETTINGS_KEY = "settings";
    /**
     * Preference key for how many transcodings may run at once; run reads it only once, to size
     * taskQueue, so a later change does not resize the existing limit.
     */
    public static final String MAX_CONCURRENT_KEY = "maxConcurrentTranscodings";
    public static final String THREADS_PER_KEY = "threadsPerTranscoding";
    private static final String OVERLAY_LABEL = "overlay";
    /**
     * Package-visible so that TranscodingRunListener logs through this instance.
     */
    Logger logger = LoggerFactory.getLogger(Transcoder.class);
    /**
     * Filled only by run; the public getters hand out new lists, so callers cannot change these.
     */
    private final List<VideoEncoder> videoCodecs = new ArrayList<>();
    private final List<AudioCodecProfile> audioCodecs = new ArrayList<>();
    private final List<Descriptor> containers = new ArrayList<>();
    @Inject private FeatureToggles featureChecker;

    @Inject private SchedulerService scheduler;

    /**
     * Package-visible because TranscodingRunListener publishes its activity events and
     * notifications here.
     */
    @Inject EventBus eventBus;

    /**
     * Package-visible because TranscodingRunListener publishes added and changed files through it.
     */
    @Inject MediaManager resourceStore;

    @Inject private MediaCache metadataService;

    private DataStore preferences;
    /**
     * Created in run and shared by every task scheduled in submitPipeline; it stays null until run
     * has been called.
     */
    private BoundedLimit taskQueue;

    /**
     * Only the data store is taken here; the catalogs need the injected feature toggles, so
     * building them waits for run.
     */
    @Inject
    public Transcoder(AppStorage appStorage) {
        this.preferences = appStorage.getDataStore();
    }

    /**
     * Each call appends to the three lists without clearing them, so a second call would list
     * every entry twice.
     */
    @Override
    @PostConstruct
    public void run() {
        boolean premium = featureChecker.isEnabled(PREMIUM_FEATURE_ID);
        videoCodecs.add(FfmpegEncoderRegistry.FLV);
        videoCodecs.add(FfmpegEncoderRegistry.X264);
        videoCodecs.add(FfmpegEncoderRegistry.MJPEG);
        videoCodecs.add(FfmpegEncoderRegistry.MPEG2_VIDEO);
        videoCodecs.add(FfmpegEncoderRegistry.MPEG4);
        videoCodecs.add(FfmpegEncoderRegistry.PRORES_KS);
        videoCodecs.add(FfmpegEncoderRegistry.RAW_VIDEO);
        videoCodecs.add(FfmpegEncoderRegistry.V210);
        videoCodecs.add(FfmpegEncoderRegistry.WMV2);
        videoCodecs.add(AppleCodecs.APPLE_PRORES);
        videoCodecs.add(AppleCodecs.APPLE_H264);
        videoCodecs.add(FfmpegEncoderRegistry.PNG);
        videoCodecs.add(FfmpegEncoderRegistry.OPENH264);
        if (premium) {
            videoCodecs.add(FfmpegEncoderRegistry.FFV1);
            videoCodecs.add(FfmpegEncoderRegistry.DNXHD);
        }
        // Sorting by the case-insensitive text of getCodecInfo().getComponents() makes insertion
        // order irrelevant for both codec lists, while the container list below is not sorted and
        // keeps insertion order.
        Collections.sort(videoCodecs, codecNameComparator());
        audioCodecs.add(AppleCodecs.APPLE_AAC);
        audioCodecs.add(FfmpegEncoderRegistry.AC3);
        audioCodecs.add(FfmpegEncoderRegistry.FLAC);
        audioCodecs.add(FfmpegEncoderRegistry.FAAC);
        audioCodecs.add(FfmpegEncoderRegistry.MP2);
        audioCodecs.add(FfmpegEncoderRegistry.MP3_LAME);
        audioCodecs.add(FfmpegEncoderRegistry.PCM_16LE);
        audioCodecs.add(FfmpegEncoderRegistry.PCM_24LE);
        audioCodecs.add(FfmpegEncoderRegistry.PCM_32LE);
        audioCodecs.add(FfmpegEncoderRegistry.PCM_16BE);
        audioCodecs.add(FfmpegEncoderRegistry.PCM_24BE);
        audioCodecs.add(FfmpegEncoderRegistry.PCM_32BE);
        audioCodecs.add(FfmpegEncoderRegistry.PCM_8);
        audioCodecs.add(FfmpegEncoderRegistry.WMA2);
        audioCodecs.add(FfmpegEncoderRegistry.VORBIS);
        Collections.sort(audioCodecs, codecNameComparator());
        containers.add(FfmpegFormatRegistry.AC3_FORMAT);
        containers.add(FfmpegFormatRegistry.AIFF);
        containers.add(FfmpegFormatRegistry.ASF);
        containers.add(FfmpegFormatRegistry.AVI);
        containers.add(FfmpegFormatRegistry.DVD);
        containers.add(FfmpegFormatRegistry.FLV_FORMAT);
        containers.add(FfmpegFormatRegistry.MPEG2_VIDEO);
        containers.add(FfmpegFormatRegistry.MATROSKA);
        containers.add(FfmpegFormatRegistry.MOV);
        if (premium) {
            containers.add(FfmpegFormatRegistry.NUT);
            containers.add(FfmpegFormatRegistry.MXF_OP_ATOM);
        }
        containers.add(FfmpegFormatRegistry.MP3_FORMAT);
        containers.add(FfmpegFormatRegistry.MP2_FORMAT);
        containers.add(FfmpegFormatRegistry.MP4);
        containers.add(FfmpegFormatRegistry.MPEG);
        containers.add(FfmpegFormatRegistry.MXF);
        containers.add(FfmpegFormatRegistry.WAV);
        containers.add(FfmpegFormatRegistry.OGG);
        // Both defaults are put in place before getInt below reads the limit.
        preferences.putDefaultInt(MAX_CONCURRENT_KEY, 2);
        preferences.putDefaultInt(THREADS_PER_KEY, 2);
        taskQueue = new BoundedLimit(preferences.getInt(MAX_CONCURRENT_KEY));
    }

    /**
     * Returns true only when the source has a content type, its category is VIDEO or AUDIO, the
     * type is not one of the two restricted types, and every video and audio track reports a
     * codec. A source with no tracks passes both loops. Any exception thrown along the way, for
     * example while reading the media type or adapting the source, is logged and yields false.
     */
    public boolean canTranscode(IoSource file) {
        logger.debug("checking transcoding support for {}", file);
        try {
            ContentType2 mediaType = file.getMediaType();
            if (mediaType == null) {
                logger.debug("no content type, not transcodable");
                return false;
            }
            de.lanteno.content.MediaType category = mediaType.getMediaType();
            Set<de.lanteno.content.MediaType> supportedCategories = Sets.newHashSet(de.lanteno.content.MediaType.VIDEO,
                de.lanteno.content.MediaType.AUDIO);
            if (!supportedCategories.contains(category)) {
                logger.debug("neither video nor audio ({}), not transcodable", category);
                return false;
            }
            // These types are rejected even though their category passed the check above.
            Set<ContentType2> unsupportedTypes = Sets.newHashSet(ContentType2.RESTRICTED_VIDEO, ContentType2.RESTRICTED_AUDIO);
            if (unsupportedTypes.contains(mediaType)) {
                logger.debug("unsupported content type {}, not transcodable", mediaType);
                return false;
            }
            // Only a null codec id rejects a track; whether that codec appears in the catalogs
            // built in run is not checked here.
            MediaContainer container = file.adaptTo(MediaContainer.class);
            for (VideoTrack videoTrack : container.getVideoTracks()) {
                VideoCodec videoCodecId = videoTrack.getCodecId();
                if (videoCodecId == null) {
                    logger.debug("unknown video codec in stream {}, not playable", videoTrack);
                    return false;
                }
            }
            for (AudioTrack audioTrack : container.getAudioTracks()) {
                AudioCodec audioCodecId = audioTrack.getAudioCodec();
                if (audioCodecId == null) {
                    logger.debug("unknown audio codec in stream {}, not playable", audioTrack);
                    return false;
                }
            }
            logger.debug("{} transcodable", file);
            return true;
        } catch (Exception ex) {
            logger.debug("Error analyzing transcoding support for " + file, ex);
            logger.debug("error during check, not transcodable");
            return false;
        }
    }

    /**
     * Narrower than canTranscode: only the three listed types qualify, and no tracks are
     * inspected. An IOException yields false, while any other exception reaches the caller.
     */
    public boolean hasTranscodableType(IoSource file) {
        try {
            ContentType2 mediaType = file.getMediaType();
            if (mediaType == null) {
                return false;
            }
            // A new set is built on each call. Membership uses ContentType2 equality.
            return Sets.newHashSet(ContentType2.MOVIE, ContentType2.VIDEO_CLIP, ContentType2.AUDIO_CLIP)
                    .contains(mediaType);
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * A new list on each call, so sorting or editing the result leaves the catalog unchanged.
     */
    public List<VideoEncoder> getVideoCodecs() {
        return new ArrayList<>(videoCodecs);
    }

    public List<AudioCodecProfile> getAudioCodecs() {
        return new ArrayList<>(this.audioCodecs);
    }

    public List<Descriptor> getContainers() {
        return new ArrayList<>(containers);
    }

    /**
     * Gives 16 threads for X264, 8 for MPEG2_VIDEO, MPEG4, PRORES_KS and FFV1, and 1 for any other
     * descriptor or for null, since each test calls equals on the registry constant. The
     * threadsPerTranscoding preference is not used here.
     */
    public int threadsFor(CodecDescriptor codecDescriptor) {
        if (FfmpegEncoderRegistry.MPEG2_VIDEO.equals(codecDescriptor)) {
            return 8;
        }
        if (FfmpegEncoderRegistry.MPEG4.equals(codecDescriptor)) {
            return 8;
        }
        if (FfmpegEncoderRegistry.PRORES_KS.equals(codecDescriptor)) {
            return 8;
        }
        if (FfmpegEncoderRegistry.FFV1.equals(codecDescriptor)) {
            return 8;
        }
        if (FfmpegEncoderRegistry.X264.equals(codecDescriptor)) {
            return 16;
        }
        return 1;
    }

    /**
     * Calls getCodecInfo().getComponents() on both descriptors, so a descriptor with null codec
     * info or null components makes the sort throw.
     */
    private static Comparator<CodecDescriptor> codecNameComparator() {
        return (o1, o2) -> o1.getCodecInfo().getComponents()
                .compareToIgnoreCase(o2.getCodecInfo().getComponents());
    }

    /**
     * Only pipeline mode is accepted: submitPipeline's checkState throws IllegalStateException for
     * any other mode.
     */
    public void submit(final TranscodingSettings request, Collection<SourceItem> sourceItems,
                       final OutputFileResolver outputFileResolver) {
        submitPipeline(request, sourceItems, outputFileResolver);
    }

    /**
     * Estimates the output size in bytes as seconds times bits per second divided by 8, and
     * returns -1 when no estimate is possible. That happens when video is enabled but rate control
     * is not BITRATE_BASED or has no bitrate, when audio is enabled with no codec profile or with
     * neither a fixed sample rate nor a positive bitrate, or when anything throws. Disabled or
     * absent streams add nothing.
     */
    public long estimateOutputSize(final TranscodingSettings setup, SourceItem source) {
        try {
            MediaContainer mediaContainer = source.getItem().adaptTo(MediaContainer.class);
            Timestamp2 clipDuration = TranscodingMath.outputDuration(source, setup);
            logger.debug("output clip duration {}", clipDuration);
            List<VideoTrack> videoTracks = mediaContainer.getVideoTracks();
            long sum = 0L;
            // The unboxing cast throws if the value is null; the catch below turns that into -1.
            if (!videoTracks.isEmpty() && !(Boolean) setup.videoDisabled().getValue()) {
                if (setup.rateControl().getValue() == RateControl.BITRATE_BASED) {
                    for (VideoTrack videoTrack : videoTracks) {
                        Integer bitrate = (Integer) setup.videoBitrate().getValue();
                        if (bitrate != null) {
                            // Each video track adds the same amount, for example 10 s at 8,000,000
                            // bit/s adds 10,000,000 bytes per track, so two tracks add 20,000,000.
                            sum = (long) (sum + clipDuration.getSeconds() * bitrate / 8);
                        } else {
                            return -1l;
                        }
                    }
                } else {
                    return -1l;
                }
            }
            List<AudioTrack> audioTracks = mediaContainer.getAudioTracks();
            if (!audioTracks.isEmpty() && !(Boolean) setup.audioDisabled().getValue()) {
                AudioCodecProfile codecProfile = (AudioCodecProfile) setup.audioCodec().getValue();
                if (codecProfile == null) {
                    return -1l;
                }
                AudioCodec codec = codecProfile.getCodec();
                Integer audioRate = (Integer) setup.audioBitrate().getValue();
                // With a fixed codec sample rate the size is computed per source track from the
                // profile index, the track's channel count and the codec's rate, for example 16 ×
                // 2 × 48,000 × 10 s / 8 = 1,920,000 bytes.
                if (codec.getSampleRate() > 0) {
                    for (AudioTrack audioTrack : audioTracks) {
                        int audioProfileIndex = TranscodingMath.codecProfileIndex(audioTrack, setup);
                        int channels = audioTrack.getFormat()
                                .getChannels();
                        int sampleRate = codec.getSampleRate();
                        sum = (long) (sum + audioProfileIndex * channels * sampleRate * clipDuration.getSeconds() / 8);
                    }
                } else if (audioRate != null && audioRate > 0) {
                    sum = (long) (sum + clipDuration.getSeconds() * audioRate / 8);
                } else {
                    return -1l;
                }
            }
            return sum;
        } catch (Exception ex) {
            logger.error("Error calculating output file size", ex);
            return -1l;
        }
    }

    /**
     * Works in two passes. The first builds every Conversion, so all output files are resolved,
     * with positions counting up from 0 in iteration order, before anything is scheduled. The
     * second submits one task per Conversion under the shared taskQueue limit.
     */
    private void submitPipeline(TranscodingSettings preset, Collection<SourceItem> sourceItems,
                                OutputFileResolver outputFileResolver) {
        Preconditions.checkState(TranscodingMode.PIPELINE == preset.mode().getValue(),
            "Non-pipeline transcoding requested but in pipeline transcoding code");
        logger.debug("Pipeline batch submitted with settings {} for selection {}", preset,
            sourceItems);
        List<Conversion> conversions = new ArrayList<>(sourceItems.size());
        Iterator<SourceItem> it = sourceItems.iterator();
        int count = 0;
        while (it.hasNext()) {
            SourceItem sourceItem = it.next();
            TranscodingSettings setup = preset.copy();
            File file = outputFileResolver.getOutputFile(sourceItem, count++);
            List<RegularFile> existingEntries = Lists.newArrayList();
            List<RegularFile> addedEntries = Lists.newArrayList();
            List<Folder> addedFolders = Lists.newArrayList();
            // The entries are sorted by whether the output file itself already exists, not by the
            // entry: if it exists every entry counts as changed, otherwise every entry counts as
            // added. The listener later publishes the two lists accordingly.
            for (RegularFile entry : resourceStore.getFiles(file)) {
                if (file.exists()) {
                    existingEntries.add(entry);
                } else {
                    addedEntries.add(entry);
                }
            }
            File folder = file.getParentFile();
            // Each folder's chain of non-root parents is inserted at the front, so the outermost
            // folder comes first, for example [a, a/b, a/b/c] for a/b/c. Chains are not
            // deduplicated, and a later entry's chain lands in front of an earlier one.
            for (Folder entry : resourceStore.getFolders(folder)) {
                Folder currentFolder = entry;
                while (currentFolder != null && !currentFolder.isRoot()) {
                    addedFolders.add(0, currentFolder);
                    currentFolder = currentFolder.getParent();
                }
            }
            if (!addedFolders.isEmpty()) {
                logger.debug("added folders: {}", addedFolders);
            }
            if (!addedEntries.isEmpty()) {
                logger.debug("added items: {}", addedEntries);
            }
            if (!existingEntries.isEmpty()) {
                logger.debug("changed items: {}", existingEntries);
            }
            Conversion conversion = new Conversion(sourceItem, file, setup, addedFolders,
                addedEntries, existingEntries);
            conversions.add(conversion);
        }
        // The descriptor needs the execution that submitTask returns, so it can only be set after
        // the task is submitted. The latch is counted down only after the reference is set, which
        // gives the task a point after which the descriptor is filled in.
        for (Conversion conversion : conversions) {
            Scheduler runScheduler = this.scheduler.getScheduler();
            AtomicReference<ActivityDescriptor> descriptorReference = new AtomicReference<>();
            CountDownLatch latch = new CountDownLatch(1);
            // The same map goes to the listener and to the descriptor, so both report the same
            // settings.
            Map<String, TranscodingSettings> meta = Collections.singletonMap(SETTINGS_KEY, conversion.preset);
            Task<Void> task = runScheduler
                .configureCallable(
                    new TranscodeTask(this, resourceStore, eventBus, conversion, descriptorReference, latch))
                .withLimit(taskQueue)
                .withListener(new TranscodingRunListener(this, conversion, meta))
                .get();
            descriptorReference.set(
                new ActivityDescriptor(runScheduler.submitTask(task), conversion.getTitle(),
                    TRANSCODING_LABEL, meta));
            latch.countDown();
        }
    }

    /**
     * Copies the source's descriptive metadata onto the output file's MediaItem, rewrites its
     * three timestamps and its markers relative to the trim window, clears the comment and saves.
     * When limit is null, the window comes from TranscodingMath.computeLimits. The pair holds a
     * start and a length, not a start and an end.
     */
    void applyTrimAndMetadata(Conversion conversion,
                              final Pair<Timestamp2, Timestamp2> limit) {
        TranscodingSettings preset = conversion.preset;
        IoSource source = conversion.source.getItem();
        IoSource target = resourceStore.getFile(conversion.output);
        MediaItem sourceMetadata = source.adaptTo(MediaItem.class);
        MediaContainer sourceContainer = source.adaptTo(MediaContainer.class);
        Pair<Timestamp2, Timestamp2> extremes =
            limit != null ? limit : TranscodingMath.computeLimits(conversion.source, sourceContainer,
                sourceMetadata, conversion.preset);
        VideoTrack sourceVideoTake = sourceContainer.getVideoTrack();
        logger.debug("copying descriptive metadata from {} to {}", source, target);
        MediaItem targetMetaData = target.adaptTo(MediaItem.class);
        targetMetaData.copyFrom(sourceMetadata);
        IntRational frameRate = TranscodingMath.outputFrameRate(sourceVideoTake, preset);
        Timestamp2 trimFrom = extremes.first;
        // The end is the start plus the length, for example a start of 10 s and a length of 5 s
        // give a trim end of 15 s.
        Timestamp2 trimOut = trimFrom.plus(extremes.second);
        logger.debug("trim start: {}", trimFrom);
        logger.debug("trim out: {}", trimOut);
        Timestamp2 lastModified = sourceMetadata.getLastModified();
        Timestamp2 modifiedA = sourceMetadata.getModified();
        Timestamp2 created = sourceMetadata.getCreated();
        // Each timestamp that falls outside the window becomes null on the target instead of
        // keeping the copied value.
        targetMetaData.setLastModified(trimmedTime(lastModified, trimFrom, trimOut, frameRate));
        targetMetaData.setModified(trimmedTime(modifiedA, trimFrom, trimOut, frameRate));
        targetMetaData.setCreated(trimmedTime(created, trimFrom, trimOut, frameRate));

        List<Marker2> markers = sourceMetadata.getMarkers();
        // trim / reposition markers
        // first purge all, we transfer them over
        targetMetaData.clearMarkers();
        // This is true only when the source has a video track and video output is enabled; only
        // then is a marker that starts exactly at the trim end kept.
        boolean applyLastFrameMarker =
            sourceVideoTake != null && !(Boolean) preset.videoDisabled().getValue();
        for (Marker2 sourceMarker : markers) {
            Marker2 targetMarker = relocateMarker(sourceMarker, trimFrom, trimOut, frameRate,
                applyLastFrameMarker);
            if (targetMarker != null) {
                logger.debug("re-adding marker {}", targetMarker);
                targetMetaData.addMarker(targetMarker);
            }
        }
        // write metadata
        targetMetaData.setComment((String) null);
        targetMetaData.save();
    }

    /**
     * Changes the given time delta to match the new output frame rate.
     */
    private static Timestamp2 scaleByRate(Timestamp2 time, IntRational frameRate) {
        // Passes the rate as a double to scale, for example 30000/1001 gives about 29.97.
        return time.scale(frameRate.getValue().doubleValue());
    }

    /**
     * Returns null for a null time, for a time at or before trimFrom (the start itself is
     * excluded), or for one after trimTo. Otherwise the offset from trimFrom is scaled, for
     * example 12 s with trimFrom 10 s gives 2 s before scaling.
     */
    private Timestamp2 trimmedTime(Timestamp2 absoluteTime,
                                   Timestamp2 trimFrom, Timestamp2 trimTo, IntRational targetFrameRate) {
        if (absoluteTime == null || absoluteTime.compareWith(trimFrom) <= 0 ||
            absoluteTime.isAfter(trimTo)) {
            return null;
        }
        return scaleByRate(absoluteTime.minus(trimFrom), targetFrameRate);
    }

    /**
     * Brings both trim bounds into the marker's own timebase, then drops a marker that starts
     * after the trim end or ends before the trim start. Everything else is clamped to the window
     * and made relative to its start. For example, with a window of 10 to 20 and a marker from 8
     * to 14, the new start is max(-2, 0) = 0 and the new end is min(14, 20) - 10 = 4, which gives
     * a duration of 4. A marker that ends exactly at the trim start is kept with a duration of 0.
     */
    private Marker2 relocateMarker(Marker2 marker, Timestamp2 trimFrom, Timestamp2 trimTo,
                                   IntRational targetFrameRate, boolean trimmedToLastFrame) {
        logger.debug("relocating marker {}", marker);
        // marker is adjusted to the limits set by the input from and out, the offset
        // has to be truncated, the length has to be adapted to the output frame rate
        final Timestamp2 markerStart = marker.getStart();
        final TimeBase markerClock = markerStart.timebase;
        final Timestamp2 sourceMarkerEnd = markerStart.plus(marker.getDuration().convert(markerClock));
        final Timestamp2 sourceTrimTo = trimTo.convert(markerClock);
        final Timestamp2 sourceTrimFrom = trimFrom.convert(markerClock);
        final Timestamp2 zero = Timestamp2.zeroIn(markerClock);
        // a marker exactly on the trim end is only kept when the last frame is part of the output
        if ((!trimmedToLastFrame && markerStart.equals(sourceTrimTo)) ||
            // if a marker is after our time, remove it.
            markerStart.isAfter(sourceTrimTo) || sourceMarkerEnd.isBefore(
            sourceTrimFrom)) {
            logger.debug("marker out of range, skipping.");
            return null;
        }
        final Timestamp2 newStart = Timestamp2.max(markerStart.minus(sourceTrimFrom), zero);
        final Timestamp2 newEnd = Timestamp2.min(sourceMarkerEnd, sourceTrimTo).minus(sourceTrimFrom);
        // transform to target frame rate from truncated values
        final Timestamp2 outStart = scaleByRate(newStart, targetFrameRate);
        // The max with zero keeps the duration from going negative.
        final Timestamp2 outDuration = scaleByRate(Timestamp2.max(newEnd.minus(newStart), zero), targetFrameRate);
        return new MarkerBuilder(marker)
            .start(outStart)
            .duration(outDuration)
            .build();
    }

    /**
     * Folds the metadata of all inputs into one ConfigBuilder. The builder tracks minimum and
     * maximum start ticks, profile, level, reference frames and delay, with -1 meaning not yet
     * set. It also holds values common to every input with that stream type: frame rate, video
     * codec, resolution, aspect ratio, per-track audio formats, audio codec and channels. Each
     * becomes null, or -1 for channels, once two inputs differ.
     */
    public InputAnalysis analyzeInputs(final List<SourceItem> items) {
        List<IoSource> files =
            Lists.newArrayList(Iterables.transform(items, new Function<SourceItem, IoSource>() {
                @Override
                public IoSource apply(SourceItem input) {
                    return input.getItem();
                }
            }));
        logger.debug("Analyzing input files {}", files);
        List<MediaContainer> fileInfos = metadataService.getMetadata(files, MediaContainer.class);
        // i pairs each metadata entry with the file at the same position in files, so getMetadata
        // must return one entry per file in input order.
        int i = 0;
        ConfigBuilder partial = new ConfigBuilder();
        boolean hasProgressive = false;
        boolean hasInterlaced = false;
        for (MediaContainer seed : fileInfos) {
            long startTimeTicks = seed.getStartTime().ticks;
            if (partial.getMinStartTicks() == -1 || (startTimeTicks < partial.getMinStartTicks())) {
                partial.setMinStartTicks(startTimeTicks);
            }
            if (partial.getMaxStartTicks() == -1 || (startTimeTicks > partial.getMaxStartTicks())) {
                partial.setMaxStartTicks(startTimeTicks);
            }
            // Every item must be a RegularFile, or the cast throws.
            RegularFile file = (RegularFile) files.get(i);
            logger.debug("got metadata {}", seed);
            VideoTrack videoTrack = seed.getVideoTrack();
            AudioTrack audioTrack = seed.getAudioTrack();
            if (videoTrack != null) {
                VideoCodec codec = videoTrack.getCodecId();
                // A null frame rate is not added to the set, but it still takes part in the common
                // frame rate comparison below.
                FrameRate frameRate = videoTrack.getChromaLocation();
                if (frameRate != null) {
                    partial.addFrameRate(frameRate);
                }
                partial.addVideoCodec(file, codec);
                // Profile and level are raised to at least 1 for the min and max, so 0 or negative
                // values count as 1; reference frames and delay are kept as they are. Resolution
                // below uses the raw, unclamped values.
                int profile = Math.max(1, videoTrack.getProfile());
                if (partial.getMinProfile() == -1 || profile < partial.getMinProfile()) {
                    partial.setMinProfile(profile);
                }
                if (partial.getMaxProfile() == -1 || profile > partial.getMaxProfile()) {
                    partial.setMaxProfile(profile);
                }
                int level = Math.max(1, videoTrack.getLevel());
                if (partial.getMinLevel() == -1 || level < partial.getMinLevel()) {
                    partial.setMinLevel(level);
                }
                if (partial.getMaxLevel() == -1 || level > partial.getMaxLevel()) {
                    partial.setMaxLevel(level);
                }
                int refs = videoTrack.getRefFrames();
                if (partial.getMinRefFrames() == -1 || refs < partial.getMinRefFrames()) {
                    partial.setMinRefFrames(refs);
                }
                if (partial.getMaxRefFrames() == -1 || refs > partial.getMaxRefFrames()) {
                    partial.setMaxRefFrames(refs);
                }
                int delay = videoTrack.getDelay();
                if (partial.getMinDelay() == -1 || delay < partial.getMinDelay()) {
                    partial.setMinDelay(delay);
                }
                if (partial.getMaxDelay() == -1 || delay > partial.getMaxDelay()) {
                    partial.setMaxDelay(delay);
                }
                // Each video track sets one of the two flags, and the three possible combinations
                // choose the interlacing mode after the loop.
                if (videoTrack.isClosedGop()) {
                    hasInterlaced = true;
                } else {
                    hasProgressive = true;
                }

                // Read before setHasVideo(true), so the first input with video seeds the common
                // values. Later inputs keep a value only if it equals the current one, which is
                // compared null-safely. For example 25, 25 and 30 fps give 25, then 25, then null,
                // and once null it stays null.
                boolean initial = !partial.hasVideo();
                partial.setFrameRate(initial || Objects.equal(frameRate, partial.getFrameRate()) ? frameRate : null);
                partial.setVideoCodec(initial || Objects.equal(codec, partial.getVideoCodec()) ? codec : null);
                Resolution resolution = Resolution.of(videoTrack.getProfile(), videoTrack.getLevel());
                partial.setResolution(initial || Objects.equal(resolution, partial.getResolution()) ? resolution : null);
                AspectRatio sar = videoTrack.getDecodeTimeBase();
                partial.setAspectRatio(
                    initial || Objects.equal(sar, partial.getAspectRatio()) ? sar : null);
                partial.setHasVideo(true);
            }
            if (audioTrack != null) {
                // The list of stream index and format pairs is compared as a whole, so a different
                // track count or order makes the common value null.
                List<Pair<Integer, AudioCodec>> codecsPerTrack = new ArrayList<>();
                for (AudioTrack track : seed.getAudioTracks()) {
                    codecsPerTrack.add(Pair.of(track.getStreamIndex(), track.getFormat()));
                }
                boolean initial = !partial.hasAudio();
                partial
                    .setAudioCodecsPerTrack(initial || Objects.equal(partial.getAudioCodecsPerTrack(), codecsPerTrack) ? codecsPerTrack : null);
                AudioCodec audioCodec = audioTrack.getAudioCodec();
                int channels = audioTrack.getChannels();
                partial.addChannelCount(channels);
                partial.addAudioCodec(file, audioCodec);
                partial.setAudioCodec(initial || Objects.equal(audioCodec, partial.getAudioCodec()) ? audioCodec : null);
                // -1 marks channel counts that differ, and it stays -1 because no real count
                // equals it.
                partial.setChannels(
                    initial || Objects.equal(channels, partial.getChannels()) ? channels : -1);
                partial.setHasAudio(true);
            }
            i++;
        }
        // When no input has video, neither flag is set and interlacing is left unset.
        if (hasInterlaced && !hasProgressive) {
            partial.setInterlacing(InterlacingMode.ALL_INTERLACED);
        } else if (hasProgressive && !hasInterlaced) {
            partial.setInterlacing(InterlacingMode.ALL_PROGRESSIVE);
        } else if (hasProgressive && hasInterlaced) {
            partial.setInterlacing(InterlacingMode.SOME_INTERLACED);
        }
        logger.debug("Input analysis finished: {}", partial);
        return partial.build();
    }
}
