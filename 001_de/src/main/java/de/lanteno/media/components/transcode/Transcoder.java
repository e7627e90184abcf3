/*
 * Decides which encoders and containers are offered, screens inputs for transcoding, estimates
 * output sizes, submits scheduled transcoding tasks and writes trimmed descriptive metadata onto
 * results. The constructor fills the video encoder, audio encoder and muxer lists from license
 * flags and the current platform, and creates one CountingPermit from the concurrency setting that
 * every later task shares. A batch submission first turns each selected source into a TranscodeJob
 * with its own preset copy, output file and lists of folders and files that do or do not exist
 * yet. Only then does it configure and submit one task per job, each with a progress reporter and
 * state listener sharing a progress reference. copyItemMetadata relocates a job's timecodes and
 * markers into the trimmed range, and analyzeInputs folds the metadata of several inputs into one
 * summary of ranges and agreed values.
 */
package de.lanteno.media.components.transcode;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import de.lanteno.support.events.EventBus;
import de.lanteno.datastore.DataStore;
import de.lanteno.core.feature.AppStore;
import de.lanteno.base.Pair;
import de.lanteno.cineform.a.CineFormEncoder;
import de.lanteno.ffmpeg.CodecRegistry;
import de.lanteno.ffmpeg.ContainerFormats;
import de.lanteno.content.ContentType2;
import de.lanteno.content.FsNode;
import de.lanteno.content.Folder;
import de.lanteno.content.IoSource;
import de.lanteno.content.MediaType;
import de.lanteno.content.RegularFile;
import de.lanteno.math.IntRational;
import de.lanteno.media.av.AppleCodecs;
import de.lanteno.media.av.AspectRatio;
import de.lanteno.media.av.AudioCodec;
import de.lanteno.media.av.AudioStream;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.CodecNamedLibrary;
import de.lanteno.media.av.MediaOption;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.Resolution;
import de.lanteno.media.av.StreamCodec;
import de.lanteno.media.av.VideoCodec;
import de.lanteno.media.av.VideoEncoder;
import de.lanteno.media.av.pipeline.AVFoundationMuxer;
import de.lanteno.media.av.streams.MediaContainer;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.av.time.RationalTime;
import de.lanteno.media.av.time.Timecode;
import de.lanteno.media.codec.ChannelLayout;
import de.lanteno.media.components.SourceItem;
import de.lanteno.media.components.lut.LutOption;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.metadata.MarkerBuilder;
import de.lanteno.media.components.index.CodecSupport;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.media.components.activity.DeviceHolder;
import de.lanteno.process.Platform;
import de.lanteno.progress.ProgressTask;
import de.lanteno.prores.codec.ProResEncoderCodec;
import de.lanteno.prores.codec.ProResExportSession;
import de.lanteno.scheduling.CountingPermit;
import de.lanteno.scheduling.Scheduler;
import de.lanteno.scheduling.Task;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Besides the encoder lists and the permit, no state is kept per batch; each submission creates
 * its own jobs, listeners and progress references.
 */
public class Transcoder {

    /**
     * MARKER_ID_KEY is read as a source attribute in copyItemMetadata, SETTINGS_KEY labels the
     * preset in each task's resource map, and the last two name the concurrency values written
     * during initialization.
     */
    public static final String TITLE_KEY = "title";
    public static final String MARKER_ID_KEY = "markerID";
    public static final String TRANSCODING_LABEL = "Transcoding";
    public static final String SETTINGS_KEY = "settings";
    public static final String MAX_CONCURRENT_TRANSCODINGS_KEY = "maxConcurrentTranscodings";
    public static final String THREADS_PER_TRANSCODING_KEY = "threadsPerTranscoding";

    private static final String OVERLAY_KEY = "overlay";

    Logger log = LoggerFactory.getLogger(Transcoder.class);

    /**
     * Filled once during construction. The two encoder lists are kept sorted by name, while the
     * muxer list keeps insertion order; the getters hand out copies.
     */
    private final List<VideoEncoder> videoEncoders = new ArrayList<>();
    private final List<AudioStream> audioEncoders = new ArrayList<>();
    private final List<MediaOption> muxers = new ArrayList<>();

    private final AppStore license;
    private final de.lanteno.scheduling.SchedulerService scheduler;
    final EventBus eventBus;
    final IndexControl hierarchyReader;
    private final de.lanteno.media.components.index.MountPointRegistry deviceResolver;
    private final de.lanteno.media.components.lut.LutManager mediaLibrary;
    private final de.lanteno.media.components.metadata.MediaMetadataCache mediaInfoProvider;
    private final de.lanteno.media.components.metadata.DescriptiveMetadataStore itemUpdater;
    private DataStore settings;
    /**
     * Created once from the maximum-concurrency setting and given to every task through
     * setConcurrency, so all batches of this instance share it.
     */
    private CountingPermit concurrencyLimiter;

    @Inject
    public Transcoder(AppStore license, de.lanteno.scheduling.SchedulerService scheduler, EventBus eventBus, IndexControl hierarchyReader,
                      de.lanteno.media.components.index.MountPointRegistry deviceResolver, de.lanteno.media.components.lut.LutManager mediaLibrary, de.lanteno.media.components.metadata.MediaMetadataCache mediaInfoProvider,
                      de.lanteno.media.components.metadata.DescriptiveMetadataStore itemUpdater, de.lanteno.media.components.config.CustomConfigLoader configLoader) {
        this.license = license;
        this.scheduler = scheduler;
        this.eventBus = eventBus;
        this.hierarchyReader = hierarchyReader;
        this.deviceResolver = deviceResolver;
        this.mediaLibrary = mediaLibrary;
        this.mediaInfoProvider = mediaInfoProvider;
        this.itemUpdater = itemUpdater;
        // Settings must be assigned before initializeCodecs runs, because that method writes and
        // reads the concurrency values through this field.
        this.settings = configLoader.getSettings();
        initializeCodecs();
    }

    private void initializeCodecs() {
        // This one flag gates several encoders and two muxers below; the DNXHD encoder is gated by
        // its own license flag instead.
        boolean experimental = license.isEnabled(ExperimentalFeature.EXPERIMENTAL);

        // video encoders
        videoEncoders.add(CodecRegistry.flvVideoCodec);
        if (experimental) {
            videoEncoders.add(CodecRegistry.x264VideoCodec);
        }
        videoEncoders.add(CodecRegistry.mjpegVideoCodec);
        videoEncoders.add(CodecRegistry.mpeg2VideoCodec);
        videoEncoders.add(CodecRegistry.mpeg4VideoCodec);
        if (experimental) {
            videoEncoders.add(CodecRegistry.proresVideoCodec);
        }
        videoEncoders.add(CodecRegistry.rawVideoCodec);
        videoEncoders.add(CodecRegistry.v210VideoCodec);
        videoEncoders.add(CodecRegistry.wmv2VideoCodec);
        // Exactly one platform branch applies, so a Mac never gets the Windows-only encoder, and
        // the reverse also holds; other platforms get neither.
        if (Platform.isMac()) {
            videoEncoders.add(AppleCodecs.proResEncoder);
            videoEncoders.add(AppleCodecs.h264Encoder);
            videoEncoders.add(AppleCodecs.hevcEncoder);
        } else if (Platform.isWindows()) {
            videoEncoders.add(ProResEncoderCodec.codecDescriptor);
        }
        videoEncoders.add(CodecRegistry.pngVideoCodec);
        // OpenH264 is always offered off the Mac; on the Mac it is offered only with the
        // experimental flag.
        if (!Platform.isMac() || experimental) {
            videoEncoders.add(CodecRegistry.openH264VideoCodec);
        }
        videoEncoders.add(CodecRegistry.vp8VideoCodec);
        videoEncoders.add(CodecRegistry.vp9VideoCodec);
        if (license.isEnabled(ExperimentalFeature.DNXHD)) {
            videoEncoders.add(CodecRegistry.dnxhdVideoCodec);
        }
        if (experimental) {
            videoEncoders.add(CodecRegistry.ffv1VideoCodec);
        }
        videoEncoders.add(CineFormEncoder.codecInfo);
        // Sorting ignores case, and Collections.sort is stable, so entries whose names differ only
        // by case keep their insertion order.
        Collections.sort(videoEncoders, codecNameComparator());

        // audio encoders
        audioEncoders.add(CodecRegistry.aacAudioCodec);
        audioEncoders.add(CodecRegistry.ac3AudioCodec);
        audioEncoders.add(CodecRegistry.flacAudioCodec);
        audioEncoders.add(CodecRegistry.faacAudioCodec);
        audioEncoders.add(CodecRegistry.mp2AudioCodec);
        audioEncoders.add(CodecRegistry.mp3AudioCodec);
        audioEncoders.add(CodecRegistry.pcm16LeAudioCodec);
        audioEncoders.add(CodecRegistry.pcm24LeAudioCodec);
        audioEncoders.add(CodecRegistry.pcm32LeAudioCodec);
        audioEncoders.add(CodecRegistry.pcm16BeAudioCodec);
        audioEncoders.add(CodecRegistry.pcm24BeAudioCodec);
        audioEncoders.add(CodecRegistry.pcm32BeAudioCodec);
        audioEncoders.add(CodecRegistry.pcm8AudioCodec);
        audioEncoders.add(CodecRegistry.wma2AudioCodec);
        if (experimental) {
            audioEncoders.add(CodecRegistry.vorbisAudioCodec);
        }
        audioEncoders.add(CodecRegistry.libvorbisAudioCodec);
        Collections.sort(audioEncoders, codecNameComparator());

        // muxers
        muxers.add(ContainerFormats.movFormat);
        muxers.add(ContainerFormats.mp4Format);
        muxers.add(ContainerFormats.mpegTsFormat);
        muxers.add(ContainerFormats.dvdFormat);
        muxers.add(ContainerFormats.matroskaFormat);
        muxers.add(ContainerFormats.hlsFormat);
        muxers.add(ContainerFormats.mxfFormat);
        muxers.add(ContainerFormats.mxfOpAtomFormat);
        muxers.add(ContainerFormats.mxfD10Format);
        if (experimental) {
            muxers.add(ContainerFormats.nutFormat);
            muxers.add(ContainerFormats.aviFormat);
        }
        muxers.add(ContainerFormats.mpegFormat);
        muxers.add(ContainerFormats.asfFormat);
        muxers.add(ContainerFormats.oggFormat);
        muxers.add(ContainerFormats.mp3Format);
        muxers.add(ContainerFormats.mp2Format);
        muxers.add(ContainerFormats.ac3Format);
        muxers.add(ContainerFormats.wavFormat);
        muxers.add(ContainerFormats.flvFormat);
        muxers.add(ContainerFormats.webmFormat);

        // platform specific
        if (Platform.isMac()) {
            muxers.add(AVFoundationMuxer.MUXER_TYPE);
        } else if (Platform.isWindows()) {
            muxers.add(ProResExportSession.CODEC_FORMAT);
        }

        // The two concurrency values are put as transient before the maximum is read back. The
        // permit is built once from that int, so a later change to the setting does not resize it.
        settings.putTransientInt(MAX_CONCURRENT_TRANSCODINGS_KEY, 2);
        settings.putTransientInt(THREADS_PER_TRANSCODING_KEY, 2);
        int maxTranscoding = settings.getInt(MAX_CONCURRENT_TRANSCODINGS_KEY);
        this.concurrencyLimiter = new CountingPermit(maxTranscoding);

        // These name lists exist only for the debug log below; they use exact string order, unlike
        // the case-insensitive order of the encoder lists.
        List<String> videoEncoderNames = videoEncoders.stream().map(encoder -> encoder.getCodec().getName()).sorted().collect(Collectors.toList());
        List<String> audioEncoderNames = audioEncoders.stream().map(encoder -> encoder.getCodec().getName()).sorted().collect(Collectors.toList());

        log.debug("Initialized transcoder with muxers {}, video encoders {}, audio encoders {}", muxers, videoEncoders, audioEncoders);
        log.debug("Video codecs {}, audio codecs {}", videoEncoderNames, audioEncoderNames);
    }

    /**
     * Answers true only when the content type is video or audio, is not UNSUPPORTED, and every
     * stream has a known codec. A video stream using Codec2.R3D also needs the R3D_SUPPORT license
     * flag. Any exception while reading the type or adapting the source yields false instead of
     * propagating.
     */
    public boolean isTranscodable(IoSource item) {
        log.debug("checking transcoding support for {}", item);

        try {
            ContentType2 type = item.getContentType();
            if (type == null) {
                log.debug("no content type, not transcodable");
                return false;
            }
            MediaType mediaType = type.getMediaType();
            if (!Sets.newHashSet(MediaType.VIDEO, MediaType.AUDIO).contains(mediaType)) {
                log.debug("neither video nor audio ({}), not transcodable", mediaType);
                return false;
            }
            if (Sets.newHashSet(ContentType2.UNSUPPORTED).contains(type)) {
                log.debug("unsupported content type {}, not transcodable", type);
                return false;
            }

            MediaContainer mediaInfo = item.adaptTo(MediaContainer.class);

            // An input with no streams passes both loops; the first failing stream ends the check
            // at once.
            for (VideoStream videoStream : mediaInfo.getVideoStreams()) {
                if (Codec2.R3D.equals(videoStream.getCodec()) && !license.isEnabled(CodecSupport.R3D_SUPPORT)) {
                    log.debug("red codec in stream {}, not playable with the current license",  videoStream);
                    return false;
                }
                if (videoStream.getCodec() == null) {
                    log.debug("unknown video codec in stream {}, not playable",  videoStream);
                    return false;
                }
            }
            for (de.lanteno.media.av.streams.AudioStream audioStream : mediaInfo.getAudioStreams()) {
                if (audioStream.getStreamCodec() == null) {
                    log.debug("unknown audio codec in stream {}, not playable",  audioStream);
                    return false;
                }
            }

            log.debug("{} transcodable", item);
            return true;
        } catch (Exception e) {
            log.debug("Error analyzing transcoding support for " + item, e);
            log.debug("error during check, not transcodable");
            return false;
        }
    }

    /**
     * Only the three listed still-image types count. A null type or an IOException from reading it
     * gives false, but other exceptions propagate, unlike in isTranscodable.
     */
    public boolean isStillImage(IoSource item) {
        try {
            ContentType2 type = item.getContentType();
            if (type == null) {
                return false;
            }
            Set<ContentType2> stillImages = Sets.newHashSet(ContentType2.STILL_IMAGE_A, ContentType2.STILL_IMAGE_B, ContentType2.STILL_IMAGE_C);
            return stillImages.contains(type);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns a new list each call, so callers may sort or change it without affecting the offered
     * set; the encoder objects themselves are shared.
     */
    public List<VideoEncoder> getVideoEncoders() {
        return new ArrayList<>(videoEncoders);
    }

    /** Offers one more video encoder (the media engine adds OpenH264); the list stays sorted by name. */
    public void addVideoEncoder(VideoEncoder encoder) {
        // Membership uses equals, so offering an encoder already present changes nothing and does
        // not re-sort.
        if (!videoEncoders.contains(encoder)) {
            videoEncoders.add(encoder);
            Collections.sort(videoEncoders, codecNameComparator());
        }
    }

    public List<AudioStream> getAudioEncoders() {
        return new ArrayList<>(audioEncoders);
    }

    public List<MediaOption> getMuxers() {
        return new ArrayList<>(muxers);
    }

    /**
     * Bit depth is 16 for x264 and 8 for MPEG-2, MPEG-4, ProRes and FFV1. Every other codec gets
     * 1.
     */
    public int getBitDepth(CodecNamedLibrary codec) {
        // Matching uses equals against these registry constants, so any encoder not equal to one
        // of them, such as a platform encoder, falls through to the final value.
        if (CodecRegistry.mpeg2VideoCodec.equals(codec)) {
            return 8;
        } else if (CodecRegistry.mpeg4VideoCodec.equals(codec)) {
            return 8;
        } else if (CodecRegistry.proresVideoCodec.equals(codec)) {
            return 8;
        } else if (CodecRegistry.ffv1VideoCodec.equals(codec)) {
            return 8;
        } else if (CodecRegistry.x264VideoCodec.equals(codec)) {
            return 16;
        }
        return 1;
    }

    /**
     * Shared by both encoder lists and addVideoEncoder so every sort uses the same
     * case-insensitive name order.
     */
    private static Comparator<CodecNamedLibrary> codecNameComparator() {
        return (c1, c2) -> c1.getName().compareToIgnoreCase(c2.getName());
    }
    
    /**
     * Without metadata the empty map has no entries, so every job gets null descriptive metadata.
     */
    public List<Task> submitBatch(Preset preset, Collection<SourceItem> selection, OutputItemProvider outputItemProvider) {
        return submitPipelineBatch(preset, selection, outputItemProvider, Collections.emptyMap());
    }

    /**
     * Sources missing from the map also get null metadata on their job; the map is only read,
     * never changed.
     */
    public List<Task> submitBatch(Preset preset, Collection<SourceItem> selection, OutputItemProvider outputItemProvider, Map<SourceItem, DescriptiveMetaData> inputMetaData) {
        return submitPipelineBatch(preset, selection, outputItemProvider, inputMetaData);
    }

    /**
     * Estimates the output size as bits divided by 8, from bitrates and the trimmed clip duration.
     * -1 means the size cannot be told: a missing video bitrate, a quality mode other than bitrate
     * based, no audio encoder, a compressed audio codec without a positive bitrate, or any
     * exception. Disabled or absent video and audio add nothing.
     */
    public long estimateOutputSize(Preset preset, SourceItem sourceItem) {
        long size = 0;
        try {
            MediaContainer mediaContainer = sourceItem.getItem().adaptTo(MediaContainer.class);
            TimeValue clipDuration = OutputResolver.timelineRange(sourceItem, preset);
            log.debug("output clip duration {}", clipDuration);

            List<VideoStream> videoStreams = mediaContainer.getVideoStreams();
            if (!videoStreams.isEmpty() && !preset.isVideoDisabled().getValue()) {
                VideoQualityMode qualityMode = preset.getQualityMode().getValue();
                if (qualityMode == VideoQualityMode.BITRATE_BASED) {
                    for (VideoStream videoStream : videoStreams) {
                        Integer bitRate = preset.getVideoBitrate().getValue();
                        if (bitRate == null) {
                            return -1;
                        }
                        // Each video stream adds the same preset bitrate; a 10 s clip at 8,000,000
                        // bits per second adds 10 * 8,000,000 / 8 = 10,000,000 per stream. The
                        // compound assignment narrows the double back to long, dropping any
                        // fraction.
                        size += clipDuration.getSeconds() * bitRate.intValue() / 8d;
                    }
                } else {
                    return -1;
                }
            }

            List<de.lanteno.media.av.streams.AudioStream> audioStreams = mediaContainer.getAudioStreams();
            if (!audioStreams.isEmpty() && !preset.isAudioDisabled().getValue()) {
                AudioStream audioEncoder = preset.getAudioEncoder().getValue();
                if (audioEncoder == null) {
                    return -1;
                }
                AudioCodec streamCodec = audioEncoder.getCodec();
                Integer audioBitrate = preset.getAudioBitrate().getValue();
                // A positive bits-per-sample value marks uncompressed audio and takes precedence over
                // the preset audio bitrate; the bitrate is used only when that value is zero or less.
                if (streamCodec.getBitsPerSample() > 0) {
                    for (de.lanteno.media.av.streams.AudioStream audioStream : audioStreams) {
                        // Each input audio stream adds channels * sample rate * bits per sample *
                        // seconds / 8; two channels at 48000 Hz with 16 bits over 10 s give
                        // 1,920,000.
                        size += ((OutputResolver.audioChannelCount(audioStream, preset) * audioStream.getSampleRate() *
                                streamCodec.getBitsPerSample() * clipDuration.getSeconds()) / 8d);
                    }
                } else if (audioBitrate != null && audioBitrate > 0) {
                    // Here the bitrate is counted once for the whole output, not per audio stream;
                    // 128,000 bits per second over 10 s adds 160,000.
                    size += (clipDuration.getSeconds() * audioBitrate / 8d);
                } else {
                    return -1; // unknown size
                }
            }
        } catch (Exception ex) {
            log.error("Error calculating output file size", ex);
            return -1; // unknown size on error
        }

        return size;
    }

    /**
     * Builds one job per source in the selection's iteration order and only then submits them.
     * Because every job is built before the first submission, an exception while resolving outputs
     * or scanning folders leaves nothing submitted. The returned tasks follow the same order. A
     * preset whose engine is not PIPELINE fails the state check with an IllegalStateException.
     */
    private List<Task> submitPipelineBatch(Preset preset, Collection<SourceItem> selection, OutputItemProvider outputItemProvider, Map<SourceItem, DescriptiveMetaData> metaDataMap) {
        // must not be invoked with a non-pipeline preset
        Preconditions.checkState(EncoderEngine.PIPELINE == preset.getEngine().getValue(), "Non-pipeline transcoding requested but in pipeline transcoding code");

        log.debug("Pipeline batch submitted with settings {} for selection {}", preset, selection);

        int sourceIndex = 0;
        List<TranscodeJob> jobs = new ArrayList<>(selection.size());
        for (SourceItem sourceItem : selection) {
            // Each job holds its own object from copy() rather than the caller's shared preset.
            Preset presetCopy = preset.copy();
            // The provider receives each source with its zero-based position in iteration order;
            // the index grows by one per source.
            RegularFile outputFile = outputItemProvider.getOutputItem(sourceItem, sourceIndex++);

            List<RegularFile> changedFiles = new ArrayList<>();
            List<FsNode> addedFiles = new ArrayList<>();
            List<FsNode> addedFolders = new ArrayList<>();

            // Child items count as changed when the output file already exists, and as added
            // otherwise.
            for (RegularFile f : hierarchyReader.getChildItems(outputFile)) {
                if (outputFile.exists()) {
                    changedFiles.add(f);
                } else {
                    addedFiles.add(f);
                }
            }

            // Folder discovery starts from the output's parent, not from the output file itself.
            Folder parentFolderContentA = outputFile.getParent();
            for (Folder f : hierarchyReader.getChildFolders(parentFolderContentA)) {
                // Walks upward from each child folder while folders do not exist yet (the job
                // creates them; a volume root always exists). Inserting at index 0 puts higher
                // ancestors before their descendants.
                while (f != null && !f.exists()) {
                    addedFolders.add(0, f);
                    f = f.getParent();
                }
            }

            if (!addedFolders.isEmpty()) {
                log.debug("added folders: {}", addedFolders);
            }
            if (!addedFiles.isEmpty()) {
                log.debug("added items: {}", addedFiles);
            }
            if (!changedFiles.isEmpty()) {
                log.debug("changed items: {}", changedFiles);
            }

            // A source absent from the map gets null here, and the job is still created.
            DescriptiveMetaData metaData = metaDataMap.get(sourceItem);
            jobs.add(new TranscodeJob(sourceItem, outputFile, presetCopy, addedFolders, addedFiles, changedFiles, metaData));
        }

        List<Task> submittedTasks = new ArrayList<>();
        for (TranscodeJob job : jobs) {
            // The scheduler is fetched from the service anew for each job.
            Scheduler scheduler = this.scheduler.getScheduler();

            // One reference per task, shared by the progress reporter and the state listener so
            // both work on the same progress handle.
            AtomicReference progressHandleRef = new AtomicReference<>();

            // ImmutableMap.of rejects null keys and values, so both mount-point lookups must yield
            // holders and the job must have a preset and output. The same map is handed to the
            // state listener with the job.
            ImmutableMap<String, Object> resourceRequirements = ImmutableMap.of(
                    "sourceDeviceBusy", new DeviceHolder(deviceResolver.findMountPointOf(job.input.getItem())),
                    "targetDeviceBusy", new DeviceHolder(deviceResolver.findMountPointOf(job.output)),
                    SETTINGS_KEY, job.profile,
                    "outputResources", ImmutableList.of(job.output)
            );
            PipelineTranscodingCallable transcodingTaskLogic = new PipelineTranscodingCallable(this, hierarchyReader, eventBus, mediaLibrary, job);
            transcodingTaskLogic.setProgressListener(new ProgressReporter(this, progressHandleRef));
            TranscodeStateListener listener = new TranscodeStateListener(this, job, resourceRequirements, progressHandleRef);
            // Every task is configured with the same concurrencyLimiter, so the limit spans all
            // batches of this instance; the cast expects the configured task to be a ProgressTask.
            ProgressTask task = (ProgressTask) scheduler.configure(transcodingTaskLogic)
                            .setConcurrency(concurrencyLimiter)
                            .addListener(listener)
                            .get();
            // Callers receive the task returned by submit, not the configured one.
            submittedTasks.add(scheduler.submit(task));
        }

        return submittedTasks;
    }

    /**
     * Writes the input's descriptive metadata onto the output, shifting timecodes and markers into
     * the trimmed range. A null trimRange is computed here. trimRange.first is the start and
     * trimRange.second the length, so the end is first + second.
     */
    void copyItemMetadata(TranscodeJob job, Pair<TimeValue, TimeValue> trimRange) {
        Preset preset = job.profile;
        IoSource fileA = job.input.getItem();
        IoSource fileB = job.output;

        // Metadata supplied with the job takes precedence over what the input carries, and a
        // missing trim range is derived from this same choice.
        DescriptiveMetaData mdA = job.settings != null ? job.settings : fileA.adaptTo(DescriptiveMetaData.class);
        MediaContainer containerA = fileA.adaptTo(MediaContainer.class);
        if (trimRange == null) {
            trimRange = OutputResolver.frameLimits(job.input, containerA, mdA, job.profile);
        }
        VideoStream videoStreamA = containerA.getMainVideoStream();


        log.debug("copying descriptive metadata from {} to {}", fileA, fileB);
        DescriptiveMetaData mdB = fileB.adaptTo(DescriptiveMetaData.class);
        // Copying first and then overwriting means every field not replaced below keeps the
        // input's value.
        mdB.copyFrom(mdA);
        // do we have to relocate the timecodes?
        IntRational aspectFactor = OutputResolver.aspectFactor(containerA, job.profile);
        TimeValue startTimecode, endTimecode;
        TimeValue tStartFrame = trimRange.first;
        TimeValue tEndFrame = tStartFrame.plus(trimRange.second);

        log.debug("trim start: {}", tStartFrame);
        log.debug("trim out: {}", tEndFrame);
        // With no marker attribute the id is null, and equals(null) is false for any non-null
        // marker id, so no marker is selected.
        String markerId = (String) job.input.getAttribute(MARKER_ID_KEY);
        de.lanteno.media.components.metadata.Marker selectedMarker = mdA.getMarkers().stream().filter(marker -> marker.getMarkerId().equals(markerId)).findAny().orElse(null);
        if (selectedMarker != null) {
            mdB.setTitle(selectedMarker.getTitle());
            mdB.setDescription(selectedMarker.getDescription());
        }
        // The marker's range replaces the input timecodes only when the preset trims by a positive
        // amount; a selected marker without such a trim still supplies title and description.
        if (selectedMarker != null && preset.getTrimRange().getValue() != null && preset.getTrimRange().getValue().isGreaterThan(TimeValue.ZERO)) {
            startTimecode = selectedMarker.getTimestamp();
            endTimecode = startTimecode.plus(selectedMarker.getDuration());
            if (videoStreamA != null && videoStreamA.isFixedFrameRate()) {
                // At a fixed frame rate the end is pulled back one frame so it names the marker's
                // last frame; a marker at 10 s lasting 5 s at 25 fps ends at 14.96 s.
                endTimecode = endTimecode.minus(TimeValue.of(1, videoStreamA.getFrameRate().getTimeBase()));
            }
        } else {
            startTimecode = toTime(mdA.getStartTimecode());
            endTimecode = toTime(mdA.getEndTimecode());
        }
        // Timecodes are written back at the input timecode's rate, else at the video frame rate.
        FrameRate tcRate = mdA.getStartTimecode() != null ? mdA.getStartTimecode().getFrameRate()
                : videoStreamA != null ? videoStreamA.getFrameRate() : null;
        // relocateTime gives null outside the trim and toTimecode passes null on, so a timecode
        // outside the kept range is cleared on the output rather than copied.
        mdB.setStartTimecode(toTimecode(relocateTime(startTimecode, tStartFrame, tEndFrame, aspectFactor), tcRate));
        mdB.setEndTimecode(toTimecode(relocateTime(endTimecode, tStartFrame, tEndFrame, aspectFactor), tcRate));
        // The display frame follows the same rule: dropped when outside the trim, otherwise
        // shifted to the trim start and scaled.
        RationalTime displayFrame = mdA.getDisplayFrameTimecode();
        TimeValue relocatedDisplayFrame = displayFrame == null ? null
                : relocateTime(TimeValue.of(displayFrame.ticks, displayFrame.timebase), tStartFrame, tEndFrame, aspectFactor);
        mdB.setDisplayFrameTimecode(relocatedDisplayFrame == null ? null : RationalTime.of(relocatedDisplayFrame));

        List<de.lanteno.media.components.metadata.Marker> markersA = mdA.getMarkers();
        // Markers are cleared after the copy so only relocated ones remain; the selected marker,
        // whose title and description were taken above, is not re-added.
        mdB.clearMarkers();
        // relocateMarker shortens markers that reach the trim end by one frame only when the input
        // has a main video stream and video output is enabled.
        boolean addVExtra = videoStreamA != null && !preset.isVideoDisabled().getValue();
        markersA.stream().filter(marker -> !marker.equals(selectedMarker)).forEach(markerA -> {
            de.lanteno.media.components.metadata.Marker markerB = relocateMarker(markerA, tStartFrame, tEndFrame, aspectFactor, addVExtra, videoStreamA);
            if (markerB != null) {
                log.debug("re-adding marker {}", markerB);
                mdB.addMarker(markerB);
            }
        });
        // The output does not inherit the input's media id.
        mdB.setMediaId(null);
        LutOption camLut = preset.getCameraLut().getValue(), creLut = preset.getCreativeLut().getValue();
        // If either preset LUT is set to anything other than the none option, both output LUT ids
        // become none; otherwise the copied LUTs stay.
        if ((camLut != null && camLut != LutOption.none()) || (creLut != null && creLut != LutOption.none())) {
            mdB.setCameraLut(LutOption.none().getId());
            mdB.setCreativeLut(LutOption.none().getId());
        }
        // The finished metadata is saved for the output file in this one call at the end.
        itemUpdater.saveMetadataForContext(fileB, mdB);
    }

    private static TimeValue toTime(Timecode timecode) {
        // Converts a frame count at the timecode's own rate into a time; null stays null.
        return timecode == null ? null : TimeValue.ofRate(timecode.getFrameCount(), timecode.getFrameRate());
    }

    private static Timecode toTimecode(TimeValue time, FrameRate rate) {
        // Either argument null yields null; otherwise the time is converted to the rate and its
        // tick count becomes the frame count.
        return time == null || rate == null ? null : Timecode.ofTicks(rate, time.convertTo(rate).ticks);
    }

    private static TimeValue relocateTime(TimeValue time, IntRational scaleUpFactor) {
        // Scales by the factor's double value, so a ratio such as 1/3 is applied in floating
        // point.
        return time.scale(scaleUpFactor.doubleValue());
    }

    /**
     * A time survives only if it lies at or after the trim start and not after the trim end;
     * otherwise the result is null. For example, with a trim of 10 s to 20 s and a factor of 1, a
     * time of 15 s becomes 5 s and 10 s becomes 0, while 21 s becomes null. A timecode exactly at
     * the trim start is therefore kept as zero.
     */
    private TimeValue relocateTime(TimeValue time, TimeValue tStartFrame, TimeValue tEndFrame, IntRational scaleUpFactor) {
        boolean hasTimecode = time != null && time.compareTo(tStartFrame) >= 0;
        hasTimecode = hasTimecode && !time.isGreaterThan(tEndFrame);
        return hasTimecode ? relocateTime(time.minus(tStartFrame), scaleUpFactor) : null;
    }

    /**
     * Returns the marker shifted to the trim start, clipped to the trim range and scaled, or null
     * when it lies outside. Both trim bounds are first converted to the marker's timebase so every
     * comparison and difference uses one base.
     */
    private de.lanteno.media.components.metadata.Marker relocateMarker(de.lanteno.media.components.metadata.Marker markerA, TimeValue tStartFrame, TimeValue tEndFrame, IntRational scaleUpFactor, boolean addVExtra, VideoStream videoStreamA) {
        log.debug("relocating marker {}", markerA);
        TimeValue start = markerA.getTimestamp(), end;
        TimeBase timeBase = start.timebase;
        end = start.plus(markerA.getDuration().convertTo(timeBase));
        tEndFrame = tEndFrame.convertTo(timeBase);
        tStartFrame = tStartFrame.convertTo(timeBase);
        // Kept when the marker overlaps the range: start before trim end and end after trim start.
        // A zero-length marker exactly on the trim start fails that test, since its end equals its
        // start, and the equality check keeps it; one exactly on the trim end is dropped.
        boolean timeInRange = start.isLessThan(tEndFrame) && end.isGreaterThan(tStartFrame);
        if (timeInRange || start.equals(tStartFrame)) {
            TimeValue zero = TimeValue.zeroIn(timeBase);
            // With a trim of 10 s to 20 s, a marker at 8 s lasting 4 s starts at 0 and keeps 2 s;
            // one at 18 s lasting 5 s starts at 8 s with its end clipped to 20 s, also giving 2 s.
            TimeValue startOffset = TimeValue.max(start.minus(tStartFrame), zero);
            TimeValue endOffset = TimeValue.min(end, tEndFrame).minus(tStartFrame);
            TimeValue relocatedStart = relocateTime(startOffset, scaleUpFactor);
            TimeValue relocatedDuration = zero;
            // Zero-length markers stay zero-length and never get the one-frame shortening.
            if (!markerA.getDuration().equals(zero)) {
                relocatedDuration = TimeValue.max(endOffset.minus(startOffset), zero);
                relocatedDuration = relocateTime(relocatedDuration, scaleUpFactor);
                // A marker reaching or passing the trim end loses one frame, scaled like the rest;
                // in the 18 s example at 25 fps, 2 s becomes 1.96 s.
                if (addVExtra && !end.isLessThan(tEndFrame)) {
                    // subtract the duration of one video frame
                    relocatedDuration = relocatedDuration.minus(relocateTime(TimeValue.of(1, videoStreamA.getFrameRate().getTimeBase()), scaleUpFactor));
                }
            }
            return new MarkerBuilder(markerA).setTimestamp(relocatedStart).setDuration(relocatedDuration).build();
        } else {
            log.debug("marker out of range, skipping.");
        }

        return null;
    }

    /**
     * Reads each input's MediaContainer through the metadata cache and folds all of them into one
     * result. It keeps minimum and maximum durations and sizes, collects per-file stream
     * properties, and keeps single source values only while every file agrees. -1 in the builder
     * is treated as an unset minimum or maximum.
     */
    public InputAnalysisResults analyzeInputs(List<SourceItem> inputs) {
        List<RegularFile> files = Lists.newArrayList(Iterables.transform(inputs, SourceItem::getItem));
        
        log.debug("Analyzing input files {}", files);

        InputAnalysisResultsBuilder resultsBuilder = new InputAnalysisResultsBuilder();
        boolean hasProgressive = false, hasInterlaced = false, first = true;
        for (RegularFile f : files) {
            MediaContainer mediaInfo = mediaInfoProvider.getMetadata(f, MediaContainer.class);
            // The first file sets the source timecode; a later differing timecode clears it, and
            // once null it is never compared again, so it stays null.
            if (first) {
                resultsBuilder.setSourceTimecode(mediaInfo.getTimecode());
            } else if (resultsBuilder.getSourceTimecode() != null && !resultsBuilder.getSourceTimecode().equals(mediaInfo.getTimecode())) {
                resultsBuilder.setSourceTimecode((Timecode) null);
            }
            // Durations are in milliseconds; files of 5000 and 3000 ms give a minimum of 3000 and
            // a maximum of 5000.
            long duration = mediaInfo.getDuration().toMillis();
            if (resultsBuilder.getMinDuration() == -1 || duration < resultsBuilder.getMinDuration()) {
                resultsBuilder.setMinDuration(duration);
            }
            if (resultsBuilder.getMaxDuration() == -1 || duration > resultsBuilder.getMaxDuration()) {
                resultsBuilder.setMaxDuration(duration);
            }

            log.debug("got metadata {}", mediaInfo);
            resultsBuilder.addAudioStreamCount(mediaInfo.getAudioStreams().size());
            resultsBuilder.addVideoStreamCount(mediaInfo.getVideoStreams().size());
            VideoStream videoStream = mediaInfo.getMainVideoStream();
            de.lanteno.media.av.streams.AudioStream audioStream = mediaInfo.getMainAudioStream();

            if (videoStream != null) {
                VideoCodec videoCodec = videoStream.getCodec();
                FrameRate frameRate = videoStream.getFrameRate();
                if (frameRate != null) {
                    resultsBuilder.addFrameRate(frameRate);
                }
                resultsBuilder.addCodecItem(f, videoCodec);

                // Width and height are clamped to at least 1; display width and height are taken as
                // reported.
                int w = Math.max(1, videoStream.getWidth());
                if (resultsBuilder.getMinWidth() == -1 || w < resultsBuilder.getMinWidth()) resultsBuilder.setMinWidth(w);
                if (resultsBuilder.getMaxWidth() == -1 || w > resultsBuilder.getMaxWidth()) resultsBuilder.setMaxWidth(w);
                int h = Math.max(1, videoStream.getHeight());
                if (resultsBuilder.getMinHeight() == -1 || h < resultsBuilder.getMinHeight()) resultsBuilder.setMinHeight(h);
                if (resultsBuilder.getMaxHeight() == -1 || h > resultsBuilder.getMaxHeight()) resultsBuilder.setMaxHeight(h);
                int displayWidth = videoStream.getDisplayWidth();
                if (resultsBuilder.getMinDisplayWidth() == -1 || displayWidth < resultsBuilder.getMinDisplayWidth()) resultsBuilder.setMinDisplayWidth(displayWidth);
                if (resultsBuilder.getMaxDisplayWidth() == -1 || displayWidth > resultsBuilder.getMaxDisplayWidth()) resultsBuilder.setMaxDisplayWidth(displayWidth);
                int displayHeight = videoStream.getDisplayHeight();
                if (resultsBuilder.getMinDisplayHeight() == -1 || displayHeight < resultsBuilder.getMinDisplayHeight()) resultsBuilder.setMinDisplayHeight(displayHeight);
                if (resultsBuilder.getMaxDisplayHeight() == -1 || displayHeight > resultsBuilder.getMaxDisplayHeight()) resultsBuilder.setMaxDisplayHeight(displayHeight);
                
                if (videoStream.isInterlaced()) {
                    hasInterlaced = true;
                } else {
                    hasProgressive = true;
                }

                // values are kept only while identical across all inputs
                boolean matching = !resultsBuilder.containsVideo();
                resultsBuilder.setSourceFrameRate(matching || Objects.equal(frameRate, resultsBuilder.getSourceFrameRate()) ? frameRate : null);
                resultsBuilder.setSourceVideoCodec(matching || Objects.equal(videoCodec, resultsBuilder.getSourceVideoCodec()) ? videoCodec : null);
                Resolution res = Resolution.of(videoStream.getWidth(), videoStream.getHeight());
                resultsBuilder.setSourceResolution(matching || Objects.equal(res, resultsBuilder.getSourceResolution()) ? res : null);
                AspectRatio aspect = videoStream.getDisplayAspectRatio();
                resultsBuilder.setSourceDisplayAspectRatio(matching || Objects.equal(aspect, resultsBuilder.getSourceDisplayAspectRatio()) ? aspect : null);
                PixelFormat px = videoStream.getPixelFormat();
                resultsBuilder.setPixelFormat(matching || Objects.equal(px, resultsBuilder.getPixelFormat()) ? px : null);
                // All-YUV is recomputed only while it is still true, so one non-YUV or missing
                // pixel format makes it false for the rest.
                if (matching || resultsBuilder.isAllYUV()) {
                    resultsBuilder.setAllYUV(px != null && px.name().startsWith("YUV"));
                }

                resultsBuilder.setContainsVideo(true);
                resultsBuilder.addVideoFourCC(videoStream.getFourCC());
                resultsBuilder.addVideoTimeBase(videoStream.getTimeBase());
                resultsBuilder.addResolution(videoStream.getResolution());
                resultsBuilder.addScanType(videoStream.getScanType());
                resultsBuilder.addRotationAngle(Float.valueOf(videoStream.getRotationAngle()));
                resultsBuilder.addPixelFormat(videoStream.getPixelFormat());
                resultsBuilder.addColorPrimaries(videoStream.getColorPrimaries());
                resultsBuilder.addTransferCharacteristics(videoStream.getColorTransfer());
                resultsBuilder.addColorMatrix(videoStream.getColorMatrix());
                resultsBuilder.addColorRange(videoStream.getColorRange());
                resultsBuilder.addCleanAperture(videoStream.getCleanAperture());
                resultsBuilder.addDisplayResolution(videoStream.getDisplaySize());
                resultsBuilder.addFieldOrder(videoStream.getFieldOrder());
                resultsBuilder.addVideoCodec(videoCodec);
            }

            if (audioStream != null) {
                List<Pair<Integer, ChannelLayout>> audioTrackInfo = new ArrayList<>();
                for (de.lanteno.media.av.streams.AudioStream s : mediaInfo.getAudioStreams()) {
                    // A file's audio signature is its list of track id and channel layout pairs
                    // over all its audio streams, compared as a whole list.
                    audioTrackInfo.add(Pair.of(s.getTrackId(), s.getChannelLayout()));
                }

                boolean matching = !resultsBuilder.containsAudio();

                resultsBuilder.setSourceChannelLayouts(matching || Objects.equal(resultsBuilder.getSourceChannelLayouts(), audioTrackInfo) ? audioTrackInfo : null);
                resultsBuilder.addChannelLayoutList(audioTrackInfo);

                // Only the main audio stream supplies the codec, sample rate and the per-file
                // properties below; other streams count only through the layout list. The sample
                // rate uses -1 rather than null, and once -1 it never matches a real rate again.
                StreamCodec streamCodec = audioStream.getStreamCodec();
                int sampleRate = audioStream.getSampleRate();
                resultsBuilder.addAudioTimeBase(audioStream.getTimeBase());
                resultsBuilder.addCodecItem(f, streamCodec);
                resultsBuilder.setSourceAudioCodec(matching || Objects.equal(streamCodec, resultsBuilder.getSourceAudioCodec()) ? streamCodec : null); // is the codec identical throughout files?
                // -1 marks differing sample rates across files.
                resultsBuilder.setSourceSampleRate(matching || Objects.equal(sampleRate, resultsBuilder.getSourceSampleRate()) ? sampleRate : -1); // is the sample rate identical throughout files?

                resultsBuilder.setContainsAudio(true);
                resultsBuilder.addSampleRate(audioStream.getSampleRate());
                resultsBuilder.addAudioFourCC(audioStream.getFourCC());
                resultsBuilder.addAudioTimeBase(audioStream.getTimeBase());
                resultsBuilder.addSampleFormat(audioStream.getSampleFormat());
                resultsBuilder.addFramesPerPacket(Integer.valueOf(audioStream.getNumFramesPerPacket()));
                resultsBuilder.addAudioCodec(streamCodec);
            }
            first = false;
        }
        // global info
        if (hasInterlaced && !hasProgressive) {
            resultsBuilder.setScanTypeMix(ScanTypeMix.ALL_INTERLACED);
        } else if (hasProgressive && !hasInterlaced) {
            resultsBuilder.setScanTypeMix(ScanTypeMix.ALL_PROGRESSIVE);
        } else if (hasProgressive && hasInterlaced) {
            resultsBuilder.setScanTypeMix(ScanTypeMix.SOME_INTERLACED);
        }
        log.debug("Input analysis finished: {}", resultsBuilder);
        return resultsBuilder.build();
    }

}
