/*
 * Turns a media item into thumbnail payloads after checking the THUMBNAILS license feature and
 * resolving and validating the input URI. extractThumbnails picks one of three paths. It returns a
 * single encoded frame for non-video files or when neither a time nor a frame count is given, an
 * engine-side stitched strip when canStitchFrames allows it, or per-time keyframes that are either
 * drawn into one image here or encoded one by one. Each path either keeps the bytes in the
 * payload, when no output URI is set, or writes them to a file resolved under a file URI. generate
 * runs the same extraction as a scheduled task and returns that task's name.
 */
package de.lanteno.me.metadata;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import de.lanteno.content.Closeables2;
import de.lanteno.content.FsNode;
import de.lanteno.content.MediaType;
import de.lanteno.content.RegularFile;
import de.lanteno.content.WriteOption;
import de.lanteno.inject.event.EventBroker;
import de.lanteno.inject.permission.PermissionChecker;
import de.lanteno.me.EngineSettings;
import de.lanteno.me.exception.IllegalInputSettingException;
import de.lanteno.me.exception.MetaDataExtractionFailedException;
import de.lanteno.me.exception.UnlicensedFeatureException;
import de.lanteno.me.exception.UnsupportedFeatureException;
import de.lanteno.me.exception.VideoStreamNotFoundException;
import de.lanteno.me.licensing.MediaEngineFeature;
import de.lanteno.me.model.BufferItem;
import de.lanteno.me.model.Payload;
import de.lanteno.me.model.Source;
import de.lanteno.me.model.StreamItem;
import de.lanteno.me.model.Timing;
import de.lanteno.me.resource.Stitch;
import de.lanteno.me.resource.ThumbnailInput;
import de.lanteno.me.resource.ThumbnailInputAndOutput;
import de.lanteno.me.resource.ThumbnailOutput;
import de.lanteno.me.resource.ThumbnailResult;
import de.lanteno.me.util.InputValidator;
import de.lanteno.me.util.OutputFileResolver;
import de.lanteno.media.av.BufferReleaser;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.filter.ImageConverter;
import de.lanteno.media.av.stream.MediaFile;
import de.lanteno.media.av.stream.Track;
import de.lanteno.media.av.stream.VideoTrack;
import de.lanteno.media.av.time.RationalTime;
import de.lanteno.media.components.metadata.MediaCacheManager;
import de.lanteno.media.components.metadata.ThumbnailOptions;
import de.lanteno.media.components.extraction2.ExtractionConfig;
import de.lanteno.media.components.extraction2.ImageFormat;
import de.lanteno.media.components.extraction2.IndexedSize;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.scheduling.Scheduler;
import de.lanteno.scheduling.SchedulerService;

import jakarta.annotation.Nonnull;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.ImageOutputStream;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThumbnailGenerator {

    private static final Logger log = LoggerFactory.getLogger(ThumbnailGenerator.class);
    /**
     * Shared by all instances and set only through setTestOutputDir; while non-null, an output URI
     * with scheme 'test' and path '/tmp' is redirected to this directory in resolveOutputItem.
     */
    private static File testOutputDir;

    /** Holds the stitched thumbnail image and the size of a single frame in it. */
    private record StitchedImage(BufferedImage image, int width, int height) {}

    private final SchedulerService scheduler;
    private final MetaDataService metadataWriter;
    private final PermissionChecker licenseChecker;
    private final EventBroker eventSink;
    private final MediaInputResolver uriResolver;
    /**
     * Parses time strings and picks keyframe times for a frame count, as used in selectFrames.
     */
    private final TimeValueParser frameExtractor;
    /**
     * Comment text embedded into each image encoded by encodeImage; built once in the constructor
     * from vendor, application name and a two-part version string.
     */
    private final String creator;
    private final MediaCacheManager mediaEngine;
    private final IndexControl itemStore;
    private final LutResolver overlayProvider;
    private final Clock clock;

    public ThumbnailGenerator(SchedulerService scheduler, MetaDataService metadataWriter,
                              PermissionChecker licenseChecker, EventBroker eventSink,
                              MediaInputResolver uriResolver, TimeValueParser frameExtractor,
                              EngineSettings settings, MediaCacheManager mediaEngine,
                              IndexControl itemStore, LutResolver overlayProvider,
                              Clock clock) {
        this.scheduler = scheduler;
        this.metadataWriter = metadataWriter;
        this.licenseChecker = licenseChecker;
        this.eventSink = eventSink;
        this.uriResolver = uriResolver;
        this.frameExtractor = frameExtractor;
        this.mediaEngine = mediaEngine;
        this.itemStore = itemStore;
        creator = "Created with " + settings.getVendorName() + " "
                + settings.getApplicationName() + " v" + settings.getVersion().toTruncatedString(2);
        this.overlayProvider = overlayProvider;
        this.clock = clock;
    }

    public static void setTestOutputDir(File testOutputDir) {
        ThumbnailGenerator.testOutputDir = testOutputDir;
    }

    @SneakyThrows
    private static boolean shouldSkipFrameSelection(ThumbnailInput input, FsNode entry) {
        return entry.isFile() && FsNode.toFile(entry).getContentType().getMediaType() != MediaType.VIDEO
                || Strings.isNullOrEmpty(input.time()) && Objects.isNull(input.frames());
    }

    /**
     * Determines if frames should be stitched into a single thumbnail image.
     */
    private static boolean canStitchFrames(ThumbnailInput input, ThumbnailOutput output,
                                           boolean isOutputUriNull, FsNode entry) {
        // Selects the engine-side strip only for more than one frame, JPEG output and a file
        // entry, and only when the stitch is column or when there is no output URI and no stitch.
        // For example, frames = 4, no URI, stitch null and format jpg give true, while a row
        // stitch gives false.
        return input.frames() != null
                && input.frames() > 1
                && (isOutputUriNull && output.stitch() == null
                        || output.stitch() == Stitch.column)
                && (output.format() == ThumbnailOutput.Format.jpeg
                        || output.format() == ThumbnailOutput.Format.jpg)
                && entry.isFile();
    }

    /**
     * Runs on the normalized output, so only sizes still missing after createNormalized are
     * rejected.
     */
    private static void validateSize(ThumbnailOutput output) {
        if (output.width() == null || output.height() == null) {
            throw new IllegalInputSettingException("No width or height specified");
        }
    }

    /**
     * Checks licence and arguments before anything is scheduled, so bad requests fail in the
     * caller's thread. The extraction itself runs later in the scheduled task, and the returned
     * value is that task's name, not a result.
     */
    public String generate(ThumbnailInputAndOutput input) {
        if (!licenseChecker.hasPermission(MediaEngineFeature.THUMBNAILS)) {
            throw new UnlicensedFeatureException(MediaEngineFeature.THUMBNAILS,
                    "Thumbnail generation not permitted with active license");
        }
        ThumbnailInput thumbnailInput = input.toThumbnailInput();
        ThumbnailOutput thumbnailOutput = input.toThumbnailOutput();
        // An output URI is required here, so scheduled extractions go through the file-writing
        // branch of resolveOutputItem.
        if (Strings.isNullOrEmpty(thumbnailOutput.uri())) {
            throw new UnsupportedFeatureException("API needs output uri in this version");
        }
        if (thumbnailInput.uri().size() != 1) {
            throw new UnsupportedFeatureException("API supports exactly 1 uri in this version");
        }
        // Resolved and validated here only to fail early; extractThumbnails resolves the input
        // again when the task runs.
        FsNode entry = uriResolver.resolveInput(thumbnailInput.uri(),
                thumbnailInput);
        InputValidator.validate(entry);
        Scheduler scheduler = this.scheduler.getScheduler();
        // Timing uses the injected clock. An empty extraction result, as returned when writing the
        // file fails, makes getFirst throw inside the task. A TaskStateListener built from the
        // event broker is attached with the type THUMBNAIL_EXTRACTION, a description naming both
        // URIs, and the output URI.
        return scheduler.submit(scheduler.configure((Callable<ThumbnailResult>) () -> {
            Instant start = Instant.now(clock);
            return ThumbnailResult.of(
                    extract(thumbnailInput, thumbnailOutput).getFirst(),
                    thumbnailInput, thumbnailOutput, start, Duration.between(start, Instant.now(clock)));
        }).addListener(TaskStateListener.create(eventSink,
                        "THUMBNAIL_EXTRACTION",
                    "Extracts the thumbnails from video '"
                            + thumbnailInput.uri().getFirst()
                            + "' to '" + thumbnailOutput.uri() + "'",
                    thumbnailOutput.uri())).get()).getName();
    }

    /**
     * Encodes to PNG with the writer's defaults, or otherwise to JPEG with explicit compression
     * and, when quality is non-null, that quality; a null quality keeps the JPEG writer's default.
     * The first ImageIO writer returned for the format is used.
     */
    private ByteBuffer encodeImage(BufferedImage buffImg, ThumbnailOutput.Format type,
                                   Float quality, String comment) {
        ImageWriteParam param = null;
        ImageWriter writer;
        if (ThumbnailOutput.Format.png.equals(type)) {
            writer = ImageIO.getImageWritersByFormatName("png").next();
        } else {
            param = new JPEGImageWriteParam(null);
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            if (quality != null) {
                param.setCompressionQuality(quality);
            }
            writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ImageOutputStream ios;
        IIOMetadata iioMetadata = null;
        try {
            // If no image stream can be opened, the byte stream is closed and the call fails with
            // MetaDataExtractionFailedException.
            ios = ImageIO.createImageOutputStream(baos);
        } catch (IOException e) {
            Closeables2.closeQuietly(baos);
            log.error("Couldn't write image", e);
            throw new MetaDataExtractionFailedException("Unable to convert image data", e);
        }
        // Failing to build the comment metadata is only logged; the image is then written with
        // null metadata.
        try {
            iioMetadata = metadataWriter.buildCommentMetadata(writer, comment, buffImg);
        } catch (IOException | IllegalAccessException | InstantiationException
                 | ClassNotFoundException e) {
            log.warn("Couldn't create IIO metadata", e);
        }
        try {
            writer.setOutput(ios);
            writer.write(null, new IIOImage(buffImg, null, iioMetadata), param);
            return ByteBuffer.wrap(baos.toByteArray());
        } catch (IOException e) {
            log.error("Couldn't write image", e);
            throw new MetaDataExtractionFailedException("Unable to convert image data", e);
        } finally {
            // Both streams are closed whether writing succeeded or failed; the returned buffer
            // wraps the copy made by toByteArray.
            Closeables2.closeQuietly(baos);
            Closeables2.closeQuietly(ios);
        }
    }

    /**
     * Licence is checked here too, since extract is public and does not pass through generate. All
     * payloads are returned, and more than one only adds a warning: three payloads log that two
     * are discarded, as extractFirst and generate read only the first.
     */
    public List<Payload> extract(ThumbnailInput input, ThumbnailOutput output) {
        if (!licenseChecker.hasPermission(MediaEngineFeature.THUMBNAILS)) {
            throw new UnlicensedFeatureException(MediaEngineFeature.THUMBNAILS,
                    "Thumbnail generation not permitted with active license");
        }
        List<Payload> thumbnails = extractThumbnails(input, output);
        if (thumbnails.size() > 1) {
            log.warn("Can only return raw image data for a single thumbnail or "
                            + "stitched multiple thumbnails, discarding {} thumbnails",
                    thumbnails.size() - 1);
        }
        return thumbnails;
    }

    @Nonnull
    public BufferItem extractFirst(ThumbnailInput input, ThumbnailOutput output) {
        // throws if no data found
        Payload thumbnail = extract(input, output).getFirst();
        // The file branches give the payload a stream rather than calling setBuffer, so payloads
        // written to an output file reach this check without a buffer set by this class.
        if (thumbnail.buffer() == null) {
            throw new MetaDataExtractionFailedException("No thumbnail could be extracted");
        }
        return BufferItem.from(thumbnail);
    }

    @Nonnull
    public List<StreamItem> extractInfos(ThumbnailInput input, ThumbnailOutput output) {
        // Unlike extract, this logs no warning for several payloads; each one becomes a
        // StreamItem, in order.
        if (!licenseChecker.hasPermission(MediaEngineFeature.THUMBNAILS)) {
            throw new UnlicensedFeatureException(MediaEngineFeature.THUMBNAILS,
                    "Thumbnail generation not permitted with active license");
        }
        return extractThumbnails(input, output).stream()
                .map(StreamItem::from)
                .collect(Collectors.toList());
    }

    @Nonnull
    private List<Payload> extractThumbnails(ThumbnailInput input, ThumbnailOutput output) {
        FsNode entry = uriResolver.resolveInput(input.uri(), input);
        InputValidator.validate(entry);
        // Normalizing first lets createNormalized fill in width and height before validateSize
        // checks them. The normalized copy, not the caller's output, is used for the rest of the
        // extraction.
        ThumbnailOutput normalizedOutput = output.createNormalized();
        validateSize(normalizedOutput);
        try {
            return shouldSkipFrameSelection(input, entry)
                    ? extractSingleFrame(normalizedOutput, entry)
                    : extractKeyFrames(input, normalizedOutput, entry);
        } catch (Exception e) {
            // Any exception from the chosen path, including IllegalInputSettingException and
            // VideoStreamNotFoundException, is rethrown as MetaDataExtractionFailedException with
            // the entry in the message and the original as cause. Errors raised before the try,
            // such as from validateSize, are not wrapped.
            throw new MetaDataExtractionFailedException(
                    "Error extracting metadata from [%s]".formatted(entry), e);
        }
    }

    private VideoTrack findVideoStream(FsNode entry) {
        // Reads the entry's metadata as MediaFile from the media cache manager; a missing video
        // track is logged and becomes VideoStreamNotFoundException carrying the entry's URI.
        VideoTrack videoStream = mediaEngine.getMetadata(entry, MediaFile.class)
                .getVideoTrack();
        if (videoStream == null) {
            log.warn("No video stream found in item {}", entry);
            throw new VideoStreamNotFoundException(entry.toUri(),
                    "No video stream found to extract thumbnail from");
        }
        return videoStream;
    }

    private List<Payload> extractKeyFrames(ThumbnailInput input, ThumbnailOutput output,
                                           FsNode entry) {
        VideoTrack videoTrack = findVideoStream(entry);
        FrameRate fps = videoTrack.getFrameRate();
        // A null output URI means the bytes are returned in the payload rather than written to a
        // file.
        boolean toStdout = Objects.isNull(output.uri());
        if (canStitchFrames(input, output, toStdout, entry)) {
            return extractStitchedStrip(input, output, entry, videoTrack, fps);
        }

        RationalTime[] times = selectFrames(input, entry);
        // Several frames are stitched when there is no output URI or a stitch mode is set; a
        // single time is not stitched. For example, frames = 3 with a URI and no stitch gives
        // three separate images.
        boolean stitchFrames = times.length > 1 && (toStdout || output.stitch() != null);
        // Frame size times frame count along the stitched axis must not exceed 65500. For example,
        // 300 frames of height 240 in a column give 72000 and are rejected, while 200 give 48000
        // and pass.
        if (stitchFrames && (output.stitch() == Stitch.row
                && output.width() * times.length > 65500
                || output.stitch() == Stitch.column
                && output.height() * times.length > 65500)) {
            throw new IllegalInputSettingException(
                    "Can't stitch an image larger than 65500 pixels in any dimension");
        }

        // Camera and creative LUTs found for this entry and output are passed on, or null when
        // none is found.
        ThumbnailOptions.ThumbnailOptionsBuilder builder = ThumbnailOptions.builder()
                .setDimensions(output.width(), output.height())
                .setScalingStrategy(output.sizing().getScalingStrategy())
                .addTimeValues(times)
                .setPrimaryTarget(overlayProvider.findCameraLut(entry, output).orElse(null))
                .setSecondaryTarget(overlayProvider.findCreativeLut(entry, output).orElse(null));
        Instant start = Instant.now();
        // A frame count that differs from the requested times is only logged; the rest of the
        // method works with the frames actually returned.
        List<MediaBuffer> frames = mediaEngine.extractKeyframes(entry, builder.build());
        if (frames.size() != times.length) {
            log.warn("Expected {} key frame but got {}", times.length, frames.size());
        }
        Source[] images = frames.stream()
                .map(Source::from)
                .toArray(Source[]::new);

        return stitchFrames
                ? buildStitched(output, images, entry, fps, times, start)
                : toThumbnails(output, images, entry, fps, start);
    }

    /**
     * A non-empty time string wins over a frame count; with neither, a single frame at zero is
     * used.
     */
    private RationalTime[] selectFrames(ThumbnailInput input, FsNode entry) {
        if (!Strings.isNullOrEmpty(input.time())) {
            return frameExtractor.parseTimeValues(input.time(), entry);
        } else if (input.frames() != null) {
            return frameExtractor.extractKeyframes(entry, input.frames());
        } else {
            return new RationalTime[] { RationalTime.ZERO };
        }
    }

    private List<Payload> toThumbnails(ThumbnailOutput output, Source[] images,
                                       FsNode entry, FrameRate fps, Instant start) {
        // Builds one payload per frame, passing the frame's index so each output file can be named
        // apart.
        return IntStream.range(0, images.length).mapToObj(i ->
                buildThumbnail(output, entry, fps, start, images[i], i)
        ).toList();
    }

    private Payload buildThumbnail(ThumbnailOutput output, FsNode entry,
                                   FrameRate fps, Instant start, Source image, int i) {
        // Converts the frame with the output format's color type, encodes it, and records the
        // image width as offset and the height as length. If writing to the target fails, the
        // error is only logged and the payload still points at that file, whereas buildStitched
        // and finishThumbnail return an empty list.
        try {
            ImageConverter converter = new ImageConverter();
            converter.getImageType().set(output.format().toBufferedImageColorType());
            BufferedImage bi = converter.toImage(image.input);
            ByteBuffer contents = encodeImage(bi, output.format(), output.quality(), creator);
            Optional<RegularFile> target = resolveOutputItem(output, entry, i, fps, image.output);
            Payload.Builder payload = Payload.builder()
                    .setOffset(bi.getWidth())
                    .setLength(bi.getHeight());
            if (target.isEmpty()) {
                payload.setBuffer(contents);
            } else {
                try {
                    writeToItem(contents, target.get());
                } catch (IOException e) {
                    log.error("Unable to save thumbnail to item {}", target, e);
                }
                payload.setStream(target.get());
            }
            return payload.setTiming(new Timing(start, elapsedSeconds(start))).build();
        } finally {
            // The frame buffer is released even when conversion or encoding throws.
            BufferReleaser.release(image.input);
        }
    }

    private StitchedImage stitchImages(Source[] images, Stitch stitch,
                                       ThumbnailOutput.Format format) {
        // Frame size comes from the first frame, and later frames are drawn at multiples of it
        // without rescaling. For example, four 320x180 frames in a column give a 320x720 canvas
        // with frame i at y = 180 * i; in a row they give 1280x180 with frame i at x = 320 * i.
        // With no frames, the image in the result is null.
        int imageWidth = 0;
        int imageHeight = 0;
        BufferedImage result = null;
        for (int i = 0; i < images.length; i++) {
            Source image = images[i];
            try {
                BufferedImage bi = new ImageConverter().toImage(image.input);
                if (result == null) {
                    imageWidth = bi.getWidth();
                    imageHeight = bi.getHeight();
                    result = new BufferedImage(
                            stitch == Stitch.row ? imageWidth * images.length : imageWidth,
                            stitch == Stitch.column ? imageHeight * images.length : imageHeight,
                            format.toBufferedImageColorType());
                }
                result.createGraphics().drawImage(bi,
                        stitch == Stitch.row ? imageWidth * i : 0,
                        stitch == Stitch.column ? imageHeight * i : 0,
                        null);
            } finally {
                // Each frame is released after it has been drawn, or when its conversion fails.
                BufferReleaser.release(image.input);
            }
        }
        return new StitchedImage(result, imageWidth, imageHeight);
    }

    private ImmutableList<Payload> buildStitched(
            ThumbnailOutput output, Source[] images, FsNode entry,
            FrameRate fps, RationalTime[] times, Instant start) {
        // A missing stitch defaults to column, which covers the no-URI case from extractKeyFrames.
        Stitch stitch = Optional.ofNullable(output.stitch()).orElse(Stitch.column);
        StitchedImage stitched = stitchImages(images, stitch, output.format());
        ByteBuffer contents = encodeImage(stitched.image(), output.format(),
                output.quality(), creator);
        // One file for the whole image, named with index 0 and the first frame time.
        Optional<RegularFile> target = resolveOutputItem(output, entry, 0, fps, times[0]);
        // Offset and length hold a single frame's width and height, and segment holds the number
        // of frames.
        Payload.Builder payload = Payload.builder()
                .setOffset(stitched.width())
                .setLength(stitched.height())
                .setStitch(stitch)
                .setSegment(images.length);
        if (target.isEmpty()) {
            payload.setBuffer(contents);
        } else {
            try {
                writeToItem(contents, target.get());
                payload.setStream(target.get());
            } catch (IOException e) {
                log.error("Unable to save thumbnail to item {}", target, e);
                // A failed write yields an empty list rather than an exception.
                return ImmutableList.of();
            }
        }
        return ImmutableList.of(payload.setTiming(new Timing(start, elapsedSeconds(start))).build());
    }

    private ImmutableList<Payload> extractStitchedStrip(
            ThumbnailInput input, ThumbnailOutput output, FsNode entry,
            VideoTrack videoStream, FrameRate fps) {
        // An unset stitch falls back to column; the direction goes only into the payload, since
        // the engine config just asks for stitching.
        Stitch stitch = output.stitch() != null ? output.stitch() : Stitch.column;
        log.debug("Using optimized thumbnail extraction for {}", entry);
        // The threshold is the track's start timestamp scaled by 1 / (2 × frames); for frames = 5
        // the factor is 0.1.
        RationalTime time = videoStream.getStartPts().scale(
                1.0 / ((double) input.frames() * 2));
        Instant start = Instant.now();
        // JPEG quality defaults to 0.7 on this path, against 1.0 for a single frame.
        ExtractionConfig.Builder builder = ExtractionConfig.builder()
                .setScalingStrategy(output.sizing().getScalingStrategy())
                .setTargetDimension(output.width(), output.height())
                .setNumFrames(input.frames())
                .setFormat(ImageFormat.JPEG)
                .setJpegQuality(output.quality() != null ? (double) output.quality() : 0.7)
                .setFrameExtractionThreshold(time)
                .setStitchThumbnails(true)
                .setCameraLut(overlayProvider.findCameraLut(entry, output).orElse(null))
                .setCreativeLut(overlayProvider.findCreativeLut(entry, output).orElse(null));
        MediaBuffer extracted = mediaEngine.extractThumbnailStrip(entry, builder.build());
        try {
            // Frame size and segment count come from the IndexedSize metadata on the engine's
            // result, not from the request.
            IndexedSize sizeAndIndex = extracted.getMetadata(IndexedSize.class);
            // The output file is named with index 0, the track's frame rate and no time value.
            Optional<RegularFile> target = resolveOutputItem(output, entry, 0, fps, null);
            Payload.Builder payload = Payload.builder()
                    .setOffset(sizeAndIndex.getSize().getWidth())
                    .setLength(sizeAndIndex.getSize().getHeight())
                    .setSegment(sizeAndIndex.getIndex())
                    .setStitch(stitch);
            return finishThumbnail(payload, target, extracted, start);
        } finally {
            // Released after finishThumbnail has copied or written the bytes.
            BufferReleaser.release(extracted);
        }
    }

    private ImmutableList<Payload> extractSingleFrame(
            ThumbnailOutput output, FsNode entry) {
        Instant start = Instant.now();
        // The engine returns an already encoded JPEG whose bytes are used as they are; quality
        // defaults to 1.0.
        ExtractionConfig.Builder builder = ExtractionConfig.builder()
                .setScalingStrategy(output.sizing().getScalingStrategy())
                .setTargetDimension(output.width(), output.height())
                .setFormat(ImageFormat.JPEG)
                .setJpegQuality(output.quality() != null ? (double) output.quality() : 1.0)
                .setReturnEncoded(true)
                .setCameraLut(overlayProvider.findCameraLut(entry, output).orElse(null))
                .setCreativeLut(overlayProvider.findCreativeLut(entry, output).orElse(null));
        MediaBuffer extracted = mediaEngine.extractThumbnail(entry, builder.build());
        try {
            // Width and height come from the track metadata attached to the result, cast to
            // VideoTrack.
            VideoTrack track = (VideoTrack) extracted.getMetadata(Track.class);
            // Neither frame rate nor time is known here, so both are passed as null for naming.
            Optional<RegularFile> target = resolveOutputItem(output, entry, 0, null, null);
            Payload.Builder payload = Payload.builder()
                    .setOffset(track.getWidth())
                    .setLength(track.getHeight());
            return finishThumbnail(payload, target, extracted, start);
        } finally {
            BufferReleaser.release(extracted);
        }
    }

    @Nonnull
    private ImmutableList<Payload> finishThumbnail(
            Payload.Builder payload, Optional<RegularFile> target,
            MediaBuffer extracted, Instant start) {
        // The buffer belongs to the MediaBuffer that the caller releases right after, so the
        // in-memory case gets a copy. The file case writes straight from it before release.
        if (target.isEmpty()) {
            payload.setBuffer(copyBuffer(extracted.getBuffer(0)));
        } else {
            try {
                writeToItem(extracted.getBuffer(0), target.get());
                payload.setStream(target.get());
            } catch (IOException e) {
                log.error("Unable to save thumbnail to item {}", target, e);
                // A failed write returns an empty list, which makes getFirst throw in extractFirst
                // and generate.
                return ImmutableList.of();
            }
        }
        return ImmutableList.of(
                payload.setTiming(new Timing(start, elapsedSeconds(start))).build());
    }

    private Optional<RegularFile> resolveOutputItem(ThumbnailOutput output,
                                              FsNode entry, int outputIndex, FrameRate fps,
                                              RationalTime correctedThreshold) {
        // With no output URI the result is empty, meaning the caller keeps the bytes in the
        // payload.
        if (output.uri() != null) {
            // A URI the resolver cannot parse raises IllegalStateException; after the test
            // redirect, only the file scheme is accepted.
            URI uri = uriResolver.parseUri(output.uri()).orElseThrow(
                    () -> new IllegalStateException(
                            "Not a valid URI: " + output.uri()));
            if (testOutputDir != null && "test".equals(uri.getScheme())
                    && "/tmp".equals(uri.getPath())) {
                uri = testOutputDir.toURI();
            }
            if (!"file".equals(uri.getScheme())) {
                throw new UnsupportedFeatureException(
                        "API supports only file-URIs in this version");
            }
            // The directory, source entry, requested filename, format extension, index, a
            // frame-rate supplier and the time value go to OutputFileResolver. A null result
            // becomes an empty Optional, which callers treat as keep-in-memory.
            return Optional.ofNullable(OutputFileResolver.resolveOutput(
                    itemStore, new File(uri), entry, output.filename(),
                    output.format().extension(), outputIndex, () -> fps,
                    correctedThreshold, null));
        }
        return Optional.empty();
    }

    @SneakyThrows
    private void writeToItem(ByteBuffer contents, RegularFile request) throws IOException {
        // The old index entry is removed before overwriting, and the new file's metadata is added
        // afterwards.
        itemStore.removeItem(request);
        log.debug("Saving thumbnail to item {}", request);
        // Rewinding writes the buffer from position 0 even if it was read before.
        contents.rewind();
        WritableByteChannel c = null;
        try {
            c = request.openWriteChannel(WriteOption.OVERWRITE);
            c.write(contents);
        } finally {
            // The channel is closed even when the write fails; the IOException then skips the
            // index update.
            Closeables2.closeQuietly(c);
        }
        itemStore.addMetadata(itemStore.getMetadata(request));
    }

    @Nonnull
    private ByteBuffer copyBuffer(ByteBuffer source) {
        // Copy the image content because the frame holding it is released after use
        source.rewind();
        // After the rewind, this copies everything from position 0 to the limit; a buffer with
        // limit 2048 gives a 2048-byte array independent of the released frame.
        byte[] array = new byte[source.remaining()];
        source.get(array);
        return ByteBuffer.wrap(array);
    }

    private float elapsedSeconds(Instant start) {
        // Milliseconds are truncated first, then divided: 1534 ms gives 1.534 seconds. This uses
        // the system clock, like the start values taken with Instant.now().
        return Duration.between(start, Instant.now()).toMillis() / 1000.0f;
    }

}
