/*
 * Accepts a transcoding request with one or more input URIs and at most one output, and submits a
 * single job to the Transcoder, returning that job's task name. Inputs are resolved and validated,
 * then turned into one SourceItem: a whole file, a time span, a segment, or a concatenation of
 * homogeneous sources. The output definition becomes a Preset through
 * TranscodingPresetLoader.toPreset. Its target folder must resolve to a file URI, and
 * OutputFileResolver names the output files when the transcoder asks for them. The static test
 * output directory is shared by all instances and changes only how test-scheme output URIs are
 * handled.
 */
package de.lanteno.me.metadata;

import com.google.common.collect.ImmutableMap;

import de.lanteno.content.FsNode;
import de.lanteno.content.RegularFile;
import de.lanteno.ffmpeg.CodecRegistry;
import de.lanteno.file.FileHelper;
import de.lanteno.inject.permission.PermissionChecker;
import de.lanteno.me.exception.IllegalInputSettingException;
import de.lanteno.me.exception.IllegalOutputSettingException;
import de.lanteno.me.exception.TranscodingFailedException;
import de.lanteno.me.exception.UnlicensedFeatureException;
import de.lanteno.me.exception.UnsupportedFeatureException;
import de.lanteno.me.licensing.MediaEngineFeature;
import de.lanteno.me.resource.Segment;
import de.lanteno.me.resource.TimeSpan;
import de.lanteno.me.resource.TranscodingInput;
import de.lanteno.me.resource.TranscodingOutput;
import de.lanteno.me.util.InputValidator;
import de.lanteno.me.util.OutputFileResolver;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.concat.MediaConcat;
import de.lanteno.media.av.time.RationalTime;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.components.SeekPointFinder;
import de.lanteno.media.components.SourceItem;
import de.lanteno.media.components.SourceItemBuilder;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.media.components.lut.LutManager;
import de.lanteno.media.components.transcode.InputAnalysisResults;
import de.lanteno.media.components.transcode.LimitMode;
import de.lanteno.media.components.transcode.OutputItemProvider;
import de.lanteno.media.components.transcode.Preset;
import de.lanteno.media.components.transcode.Transcoder;
import de.lanteno.scheduling.Task;

import jakarta.annotation.Nonnull;
import jakarta.annotation.PostConstruct;
import jakarta.inject.Inject;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adapter to submit transcoding jobs.
 */
public class TranscodingService {

    // for testing purposes we remap uris like test:/tmp to the output directory
    private static File testOutputDirectory;

    private static final Logger logger = LoggerFactory.getLogger(TranscodingService.class);

    /**
     * Checked at the start of every transcode call, before any input is resolved.
     */
    private final PermissionChecker licensing;
    private final IndexControl mediaAnalyzer;
    private final TranscodingPresetLoader presetLoader;
    /**
     * Used here to register encoders, to analyze concat inputs and to submit the batch job.
     */
    private final Transcoder jobScheduler;
    /**
     * Awaited for up to three seconds when a chosen LUT has an id that does not start with "file".
     */
    private final LutManager lutUpdateMonitor;
    /**
     * Resolves each input string to a file-system node and parses the output URI string.
     */
    private final MediaInputResolver sourceFactory;
    /**
     * Parses start and duration strings against a source, finds an item's time base, and computes
     * segment start points.
     */
    private final TimeValueParser timeConverter;

    @Inject
    public TranscodingService(final PermissionChecker licensing,
                              final IndexControl mediaAnalyzer,
                              final TranscodingPresetLoader presetLoader,
                              final Transcoder jobScheduler,
                              final LutManager lutUpdateMonitor,
                              final MediaInputResolver sourceFactory,
                              final TimeValueParser timeConverter) {
        this.licensing = licensing;
        this.mediaAnalyzer = mediaAnalyzer;
        this.presetLoader = presetLoader;
        this.jobScheduler = jobScheduler;
        this.lutUpdateMonitor = lutUpdateMonitor;
        this.sourceFactory = sourceFactory;
        this.timeConverter = timeConverter;
    }

    @PostConstruct
    public void initialize() {
        // register encoders
        jobScheduler.addVideoEncoder(CodecRegistry.openH264VideoCodec);
    }

    /**
     * A static setter, so the value is shared by every instance. It affects only output URIs whose
     * scheme is "test" and whose path is "/tmp"; setting null turns the remapping off.
     */
    public static void setTestOutputDirectory(final File testOutputDirectory) {
        TranscodingService.testOutputDirectory = testOutputDirectory;
    }

    @Nonnull
    public String transcode(final TranscodingInput input,
                            final List<TranscodingOutput> outputs) {
        if (!licensing.hasPermission(MediaEngineFeature.TRANSCODING)) {
            throw new UnlicensedFeatureException(MediaEngineFeature.TRANSCODING, "Transcoding not permitted with active license");
        }
        // More than one output is rejected here. An empty list passes this check and then fails at
        // outputs.getFirst(), which throws NoSuchElementException.
        if (outputs.size() > 1) {
            throw new UnsupportedFeatureException("API supports only 1 output in this version");
        }

        ArrayList<RegularFile> sources = new ArrayList<>();
        // Sources are resolved and validated in request order, and that order is also the order of
        // concatenation.
        for (String source : input.uri()) {
            FsNode resource = sourceFactory.resolveInput(source, input);
            InputValidator.validate(resource);
            sources.add(FsNode.toFile(resource));
        }

        // build input/concat the sources
        SourceItem input2;
        // Exactly one URI gives a plain input; any other count, including an empty list, takes the
        // concat path.
        if (input.uri().size() == 1) {
            input2 = buildInput(sources.getFirst(), input.timeSpan(), input.segment());
        } else {
            input2 = buildConcatInput(sources, input);
        }

        final Preset preset = presetLoader.toPreset(outputs.getFirst());
        final String presetOutputUri = preset.targetFolder().getValue();
        if (presetOutputUri == null) {
            throw new IllegalInputSettingException("Output URI is required");
        }
        final URI presetOutputUri2 = sourceFactory.parseUri(presetOutputUri).orElseThrow(() -> new IllegalOutputSettingException("Output URI cannot be parsed:" + presetOutputUri));
        URI parsedUri = presetOutputUri2;
        // for testing purposes we remap test:/tmp to the output directory
        if (testOutputDirectory != null && "test".equals(parsedUri.getScheme()) && "/tmp".equals(parsedUri.getPath())) {
            parsedUri = testOutputDirectory.toURI();
        }
        // Only file URIs are accepted; the File(URI) constructor below also needs an absolute,
        // hierarchical file URI.
        if (!"file".equals(parsedUri.getScheme())) {
            throw new UnsupportedFeatureException("API supports only file-URIs in this version");
        }
        final File presetOutputFile2 = new File(parsedUri);
        if ((preset.cameraLut().getValue() != null && !preset.cameraLut().getValue().getId().startsWith("file")) ||
                (preset.creativeLut().getValue() != null && !preset.creativeLut().getValue().getId().startsWith("file"))) {
            logger.debug("Waiting for LUT update to finish");
            lutUpdateMonitor.awaitUpdates(3, TimeUnit.SECONDS);
            logger.debug("LUT update finished");
        }
        // && binds tighter than ||, so this reads as (offset set and after zero) or isZeroLength().
        // A zero offset alone does not force GIVEN_LIMITS.
        if (input2.getClipOffset() != null && input2.getClipOffset().isGreaterThan(TimeValue.ZERO) || input2.isZeroLength()) {
            // override custom setting if input is explicitly limited
            preset.trimMode().setValue(LimitMode.GIVEN_LIMITS);
        }
        // The transcoder calls this for each item with an index n. The resolver gets the output
        // folder, the preset's name source and extension, n, a lazy frame-rate supplier, the clip
        // offset for zero-length items, and the segment index when one was requested. The supplier
        // looks up the input's time base only when it is called, and passes null to
        // frameRate().resolve when none is found.
        OutputItemProvider outputItems = (item, n) -> OutputFileResolver.resolveOutput(
                mediaAnalyzer,
                presetOutputFile2,
                item.getItem(),
                preset.getNameSource().getValue(),
                preset.fileExtension().getValue(),
                n,
                () -> {
                    final FrameRate frameRate = timeConverter.findTimeBase(input2.getItem()).orElse(null);
                    return preset.frameRate().resolve(frameRate);
                },
                item.isZeroLength() ? RationalTime.of(item.getClipOffset()) : null,
                input.segment() != null ? input.segment().index() : null
        );

        try {
            // Exactly one source item is submitted. An I/O failure is rethrown as
            // TranscodingFailedException, and an empty result also counts as failure.
            final List<Task> futures = jobScheduler.submitBatch(preset, Collections.singletonList(input2), outputItems);
            if (futures.isEmpty()) {
                throw new TranscodingFailedException("No transcoding jobs returned");
            }
            // Only the first task's name is returned, since one source item was submitted.
            return futures.getFirst().getName();
        } catch (UncheckedIOException e) {
            throw new TranscodingFailedException("Transcoding couldn't be started", e);
        }
    }

    /**
     * Each file is first wrapped as an untrimmed item and all of them are analyzed together; any
     * analysis exception becomes IllegalInputSettingException. After the homogeneity check, the
     * items are concatenated, and the request's time span or segment applies to the joined result,
     * not to the separate sources.
     */
    private SourceItem buildConcatInput(final ArrayList<RegularFile> faces,
                                        final TranscodingInput request) {
        final List<SourceItem> inputs = faces.stream().map(face -> buildInput(face, null, null)).collect(Collectors.toList());
        InputAnalysisResults analysis;
        try {
            analysis = jobScheduler.analyzeInputs(inputs);
        } catch (Exception e) {
            throw new IllegalInputSettingException("Could not analyze concat source items", e);
        }
        final Optional<String> inconsistent = findInconsistentProperty(analysis);
        if (inconsistent.isPresent()) {
            throw new IllegalInputSettingException("Concat sources must be homogeneous and '" + inconsistent.get() + "' is different among those sources");
        }
        return buildInput(
                MediaConcat.concatenate(inputs.stream().map(SourceItem::getItem).collect(Collectors.toList())),
                request.timeSpan(),
                request.segment()
        );
    }

    /**
     * Walks the extractors in insertion order and returns the name of the first property that has
     * more than one distinct value. Example: sources at 25 and 30 fps give a frameRate set of size
     * 2, so "frameRate" is returned unless a property listed earlier already differs. An empty set
     * counts as consistent.
     */
    private Optional<String> findInconsistentProperty(final InputAnalysisResults analysis) {
        for (final Map.Entry<String, Function<InputAnalysisResults, Set<?>>> entry : videoPropertyExtractors.entrySet()) {
            final String property = entry.getKey();
            if (entry.getValue().apply(analysis).size() > 1) {
                return Optional.of(property);
            }
        }
        return Optional.empty();
    }

    /**
     * When neither a time span nor a segment is given, the whole file is used, and giving both is
     * rejected. A time span sets an optional start, defaulting to zero, and an optional duration.
     * A segment picks one slice out of segment.total() slices, with its start and end moved to
     * seek points when they can be found.
     */
    private SourceItem buildInput(final RegularFile source,
                                  final TimeSpan timeSpan,
                                  final Segment segment) {
        if (timeSpan == null && segment == null) {
            return SourceItem.of(source);
        }
        if (timeSpan != null && segment != null) {
            // ensure that only one of timeSpan or segment is set
            throw new IllegalInputSettingException("Only one of timeSpan or segment is allowed");
        }
        if (timeSpan != null) {
            SourceItemBuilder sourceItem;
            final String start = timeSpan.start();
            if (start != null) {
                RationalTime startTime = timeConverter.parseTimeValue(start, source);
                logger.debug("Setting start time {}", startTime);
                sourceItem = SourceItem.builder(source, toTimeValue(startTime));
            } else {
                sourceItem = SourceItem.builder(source, TimeValue.ZERO);
            }
            final String duration = timeSpan.duration();
            if (duration != null) {
                RationalTime durationTime = timeConverter.parseTimeValue(duration, source);
                logger.debug("Setting duration {}", durationTime);
                sourceItem.setClipDuration(toTimeValue(durationTime));
            }
            return sourceItem.build();
        }
        // Example: with total 4, indexes 0 to 3 pass and index 4 is rejected because 4 > 3.
        if (segment.index() > segment.total() - 1) {
            // zero-based index
            throw new IllegalInputSettingException("Zero-based segment index must not be larger than the segment total - 1");
        }
        // Returns the start time of each segment; fewer starts than requested segments means the
        // source is too short.
        final RationalTime[] segmentStartPts = timeConverter.extractSegments(source, segment.total());
        if (segmentStartPts.length < segment.total()) {
            throw new IllegalInputSettingException("Insufficient frames to build " + segment.total() + " segments");
        }
        final RationalTime start = segmentStartPts[segment.index()];
        // The last segment has no following start, so only its start is kept and no clip duration
        // is set. Example: with total 3 and index 2, nextStart is null.
        final RationalTime nextStart = segment.index() < segmentStartPts.length - 1 ? segmentStartPts[segment.index() + 1] : null;

        final List<RationalTime> startPts = new ArrayList<>();
        startPts.add(start);
        if (nextStart != null) {
            startPts.add(nextStart);
        }
        // Start and end are moved to seek points found in source. On an I/O failure or an empty
        // result the exact values are used, and only a warning is logged.
        List<RationalTime> nearestMatches = null;
        try {
            nearestMatches = SeekPointFinder.findSeekPoints(FileHelper.toContent(FileHelper.resourceToFile(source)), startPts);
        } catch (UncheckedIOException e) {
            logger.warn("Error getting nearest matching seek points", e);
        }
        if (nearestMatches == null || nearestMatches.isEmpty()) {
            logger.warn("Normalizing segment start time values failed, using exact values");
            nearestMatches = startPts;
        }

        // The duration is the difference between the two matched points. Example: matches at 10 s
        // and 20 s give a start of 10 s and a duration of 10 s.
        SourceItemBuilder sourceItem = SourceItem.builder(source, toTimeValue(nearestMatches.get(0)));
        if (nearestMatches.size() > 1) {
            sourceItem = sourceItem.setClipDuration(toTimeValue(nearestMatches.get(1).minus(nearestMatches.get(0))));
        }

        return sourceItem.build();
    }

    /** The source item's form of a time; SourceItem holds TimeValue. */
    private static TimeValue toTimeValue(final RationalTime time) {
        // The ticks and time base are carried over unchanged, so no rounding happens.
        return TimeValue.of(time.ticks, time.timebase);
    }

    /**
     * Holds both video and audio properties. The insertion order decides which property name is
     * reported when several of them differ.
     */
    private static final Map<String, Function<InputAnalysisResults, Set<?>>> videoPropertyExtractors = ImmutableMap.<String, Function<InputAnalysisResults, Set<?>>>builder()
            .put("numVideoStreams", InputAnalysisResults::getVideoStreamCounts)
            .put("videoCodec", InputAnalysisResults::getVideoCodecs)
            .put("videoFourCC", InputAnalysisResults::getVideoFourCCs)
            .put("videoTimebase", InputAnalysisResults::getVideoTimeBases)
            .put("resolution", InputAnalysisResults::getResolutions)
            .put("displayResolution", InputAnalysisResults::getDisplayResolutions)
            .put("rotation", InputAnalysisResults::getRotationAngles)
            .put("pixelFormat", InputAnalysisResults::getPixelFormats)
            .put("frameRate", InputAnalysisResults::getFrameRates)
            .put("scanType", InputAnalysisResults::getScanTypes)
            .put("cleanAperture", InputAnalysisResults::getCleanApertures)
            .put("fieldOrder", InputAnalysisResults::getFieldOrders)
            .put("numAudioStreams", InputAnalysisResults::getAudioStreamCounts)
            .put("audioCodec", InputAnalysisResults::getAudioCodecs)
            .put("audioFourCC", InputAnalysisResults::getAudioFourCCs)
            .put("audioTimebase", InputAnalysisResults::getAudioTimeBases)
            .put("sampleRate", InputAnalysisResults::getSampleRates)
            .put("sampleFormat", InputAnalysisResults::getSampleFormats)
            .put("channelLayout", InputAnalysisResults::getChannelLayoutLists)
            .put("numFramesPerPacket", InputAnalysisResults::getFramesPerPacket)
            .build();

    private static final Map<String, Function<InputAnalysisResults, Set<?>>> colorPropertyExtractors = ImmutableMap.<String, Function<InputAnalysisResults, Set<?>>>builder()
            .put("colorPrimaries", InputAnalysisResults::getColorPrimaries)
            .put("transferCharacteristics", InputAnalysisResults::getTransferCharacteristics)
            .put("colorMatrix", InputAnalysisResults::getColorMatrices)
            .put("colorRange", InputAnalysisResults::getColorRanges)
            .build();
}
