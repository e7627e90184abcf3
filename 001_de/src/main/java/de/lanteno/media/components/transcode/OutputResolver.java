/*
 * Derives the output video stream description, and the encoding decisions that follow from it,
 * from a source MediaContainer and a Preset. resolveOutput builds the output VideoStream.
 * pixelDepth, frameRateRules, interlaceRules, resolveFrameRate, diffChanges and h264Level each
 * call it again and read or compare its result, so nothing is cached between calls. The frame-rate
 * chain runs interlaceRules into frameRateRules, then both into resolveFrameRate, whose rate
 * factor aspectFactor exposes. frameLimits, resolveTimecode and timelineRange compute trim windows
 * and start timecodes, while audioMapping and audioChannelCount handle audio routing.
 */
package de.lanteno.media.components.transcode;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import de.lanteno.apple.frameworks.jni.coremedia.CMFormatDescription;
import de.lanteno.base.Pair;
import de.lanteno.content.RegularFile;
import de.lanteno.ffmpeg.CodecRegistry;
import de.lanteno.ffmpeg.ContainerFormats;
import de.lanteno.ffmpeg.encoder.DeinterlaceMode;
import de.lanteno.math.IntRational;
import de.lanteno.media.av.AspectRatio;
import de.lanteno.media.codec.ContainerFormat;
import de.lanteno.media.av.ScaleMode;
import de.lanteno.media.av.CleanAperture;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.MediaOption;
import de.lanteno.media.av.ColorMatrix;
import de.lanteno.media.av.ColorPrimaries;
import de.lanteno.media.av.ColorRange2;
import de.lanteno.media.av.ColorSpace;
import de.lanteno.media.av.ScanType;
import de.lanteno.media.av.Dimension2;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.NamedBase;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.Resolution;
import de.lanteno.media.av.Rotation;
import de.lanteno.media.av.StreamCodec;
import de.lanteno.media.av.VideoEncoder;
import de.lanteno.media.av.mapping.AudioMapping;
import de.lanteno.media.components.transcoding.CropSettings;
import de.lanteno.media.av.mapping.ChannelRef;
import de.lanteno.media.av.mapping.ChannelSet;
import de.lanteno.media.av.prores.ProResProfile;
import de.lanteno.media.av.streams.AudioStream;
import de.lanteno.media.av.streams.ColorDefaults;
import de.lanteno.media.av.streams.MediaContainer;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.av.container.impl.VideoStreamBuilder;
import de.lanteno.media.av.time.RationalTime;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.Timecode;
import de.lanteno.media.av.time.TimecodeFlag;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.av.videolevels.MacroblockLevel;
import de.lanteno.media.av.xdcam.XdcamPreset;
import de.lanteno.media.codec.MediaCodec;
import de.lanteno.media.components.SourceItem;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.process.Platform;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolve settings and aggregated raw data about a desired encoding.
 */
public class OutputResolver {
    private static Logger log = LoggerFactory.getLogger(OutputResolver.class);

    /**
     * Relative rate deviation, as computed by aspectDifference, below which two frame rates count
     * as equal in every conversion mode. For example, 24 against 23.976 deviates by about 0.001
     * and passes.
     */
    private static final double STRICT_TOLERANCE = 0.002;
    /**
     * Wider deviation bound that withinTolerance and resolveFrameRate accept only when the frame
     * conversion mode is AUTOMATIC. For example, 25 against 24 deviates by about 0.042 and passes
     * only there.
     */
    public static final double LOOSE_TOLERANCE = 0.05;

    /**
     * Builds the output stream in stages: geometry, pixel format and color (replaced by the
     * source's properties when copying), then frame rate, scan type and time base, then QuickTime
     * tagging, then timestamps inherited from the source. Returns null for a null container, an
     * audio-only preset or a container without a main video stream; frameRateRules, interlaceRules
     * and resolveFrameRate test for that null.
     */
    static VideoStream resolveOutput(MediaContainer mediaContainer, Preset preset) {
        if (mediaContainer == null || (boolean) preset.audioOnly().get()) {
            return null;
        }
        VideoStream sourceStream = mediaContainer.getMainVideoStream();
        if (sourceStream == null) {
            return null;
        }

        VideoStreamBuilder outputBuilder = new VideoStreamBuilder();

        VideoEncoder encoder = preset.videoEncoder().get();

        if (preset.copyVideo().get()) {
            // Copy mode starts from every source property but clears the FourCC, so only the
            // QuickTime block below can set one; for other output formats it stays null.
            outputBuilder.fromVideoStream(sourceStream);
            outputBuilder.setFourCC(null);
        } else {
            // inputSize is already the final frame size after rotation, crop, clean aperture and
            // the resolution preset, not the raw source size.
            Resolution inputSize = inputFrameSize(sourceStream, preset);
            AspectRatio displayAspectRatio = displayAspect(sourceStream, preset);

            outputBuilder.setWidth(inputSize.getWidth());
            outputBuilder.setHeight(inputSize.getHeight());

            // Pixel aspect is display aspect times height over width, so the coded pixels stretch
            // to the display shape. Example: display 16:9 at 1440x1080 gives
            // AspectRatio.of(16*1080, 9*1440) = 17280:12960, which is 4:3.
            outputBuilder.setPixelAspectRatio(AspectRatio.of(displayAspectRatio.getNumerator() * inputSize.getHeight(),
                    displayAspectRatio.getDenominator() * inputSize.getWidth()));
            outputBuilder.setCodec(encoder.getCodec());

            PixelFormat outputPixelFormat = preset.pixelFormat().get();

            // the FFmpeg ProRes encoder gets YUVA444P10LE instead of AYUV64LE
            if (PixelFormat.AYUV64LE == outputPixelFormat
                    && CodecRegistry.proresVideoCodec.equals(encoder)) {
                outputPixelFormat = PixelFormat.YUVA444P10LE;
            }

            // A preset without a pixel format falls back to the encoder's first listed format; the
            // ProRes substitution above therefore only applies when the preset names AYUV64LE
            // itself.
            if (outputPixelFormat == null) {
                Preconditions.checkState(encoder != null, "video encoder cannot be null here");
                outputPixelFormat = encoder.getPixelFormats().get(0);
            }

            outputBuilder.setPixelFormat(outputPixelFormat);

            ColorMatrix colorMatrix = sourceStream.getColorMatrix();
            // The HDR branch needs both a ProRes encoder and one of the two BT.2020 source
            // matrices; range and primaries are then copied unchanged and the transfer goes
            // through defaultColorSpace.
            if (preset.videoEncoder().get().getCodec().equals(Codec2.PRORES)
                    && colorMatrix != null
                    && (colorMatrix.equals(ColorMatrix.BT2020_CONSTANT)
                            || colorMatrix.equals(ColorMatrix.BT2020_NON_CONSTANT))) {
                // maintain settings
                log.debug("Maintaining HDR properties for input {}", sourceStream);
                outputBuilder.setColorRange(sourceStream.getColorRange());
                outputBuilder.setColorMatrix(colorMatrix);
                outputBuilder.setColorPrimaries(sourceStream.getColorPrimaries());
                outputBuilder.setTransferCharacteristics(defaultColorSpace(sourceStream.getColorTransfer()));

            } else {
                // Otherwise each color property takes the preset value when set, else a default
                // for the encoder's codec; the matrix, transfer and primaries defaults also depend
                // on the output frame size, the range default does not.
                ColorRange2 colorRange = preset.colorRange().get();
                outputBuilder.setColorRange(
                        colorRange != null ? colorRange : ColorDefaults.defaultColorRange(encoder.getCodec()));
                ColorMatrix colorSpace = preset.colorMatrix().get();
                outputBuilder.setColorMatrix(colorSpace != null ? colorSpace
                        : ColorDefaults.defaultColorMatrix(encoder.getCodec(), inputSize));
                ColorSpace transfer = preset.transferCharacteristics().get();
                outputBuilder.setTransferCharacteristics(
                        transfer != null ? transfer
                                : ColorDefaults.defaultColorTransfer(encoder.getCodec(), inputSize));
                ColorPrimaries primaries = preset.colorPrimaries().get();
                outputBuilder.setColorPrimaries(
                        primaries != null ? primaries
                                : ColorDefaults.defaultColorPrimaries(encoder.getCodec(), inputSize));
            }
        }

        // The frame rate is resolved in copy mode too; DV and DVD output formats additionally pass
        // it through FrameRate.toNtsc in adjustForEncoder.
        FrameRate outputFrameRate = preset.frameRate().resolve(sourceStream.getFrameRate());
        outputFrameRate = adjustForEncoder(outputFrameRate, preset.outputFormat().get());
        outputBuilder.setFrameRate(outputFrameRate);

        // Copy mode keeps the source scan type whatever field order the preset asks for.
        ScanType fieldOrder = preset.copyVideo().get() ? sourceStream.getScanType()
                : preset.fieldOrder().get().resolve(sourceStream.getScanType());
        outputBuilder.setFieldOrder(fieldOrder);

        // Needs the final frame rate and scan type, so it must follow both setters above.
        outputBuilder.setTimeBase(computeTimeBase(sourceStream, outputFrameRate, fieldOrder));

        // codec specific defaults
        if (preset.outputFormat().get().getType().equals(ContainerFormat.QUICKTIME)) {
            // An explicit preset FourCC always wins. Otherwise, a stream matching an XDCAM preset
            // gets that preset's tag and bitrate, and only when none matches do ProRes or CFHD
            // encoders get their own tag.
            if (preset.fourCc().get() == null) {
                // Builds an interim stream from the current builder state, so every property set
                // above, including frame rate, scan type and time base, takes part in the XDCAM
                // match.
                XdcamPreset profile = XdcamPreset.forStream(outputBuilder.buildVideoStream());

                if (profile != null) {
                    outputBuilder.setFourCC(FourCC.of(MediaCodec.fromProfile(profile).getFourCc()));
                    outputBuilder.setBitRate(profile.getBitrate());
                } else if (encoder != null) {
                    if (Codec2.PRORES.equals(encoder.getCodec())) {
                        // The ProRes tag comes from the codec profile only when the preset holds a
                        // ProResProfile there; any other profile object leaves the FourCC unset.
                        Object container = preset.codecProfile().get();
                        if (container != null && container instanceof ProResProfile) {
                            outputBuilder.setFourCC(
                                    FourCC.of(((ProResProfile) container).getFourCC()));
                        }

                    } else if (Codec2.CFHD.equals(encoder.getCodec())) {
                        outputBuilder.setFourCC(FourCC.of("CFHD"));
                    }
                }
            } else {
                outputBuilder.setFourCC(FourCC.of(preset.fourCc().get()));
            }
        }

        // This is the source container's format, not the output's; the timestamp rules below test
        // it.
        ContainerFormat mediaType = mediaContainer.getFormat();

        int width = outputBuilder.getWidth();
        int height = outputBuilder.getHeight();

        // copied streams without own timestamps take the source timestamps in these cases
        if (outputBuilder.getTimestamps() == null && preset.copyVideo().get()) {
            // H.264 copies inherit key-frame timestamps from any MXF source. From a QuickTime
            // source they inherit them only at YUV422P10LE and 4096x2160, 3840x2160 or 2048x1080;
            // every other case leaves the timestamps unset.
            if (Codec2.H264.equals(outputBuilder.getCodec())
                    && (ContainerFormat.MXF.equals(mediaType)
                            || (ContainerFormat.QUICKTIME.equals(mediaType)
                                    && PixelFormat.YUV422P10LE == outputBuilder.getPixelFormat()
                                    && ((width == 4096 && height == 2160)
                                            || (width == 3840 && height == 2160)
                                            || (width == 2048 && height == 1080))))) {
                outputBuilder.setTimestamps(sourceStream.getKeyFrameTimestamps());

            } else if (Codec2.PRORES.equals(outputBuilder.getCodec())
                    && ContainerFormat.QUICKTIME.equals(mediaType)
                    && ContainerFormat.QUICKTIME.equals(preset.outputFormat().get().getType())) {

                // ProRes copies inherit them only when both the source container and the preset's
                // output format are QuickTime.
                outputBuilder.setTimestamps(sourceStream.getKeyFrameTimestamps());
            }
        }

        return outputBuilder.buildVideoStream();
    }

    /**
     * On macOS, a source transfer that CMFormatDescription.transferFunctionKey maps to no key is
     * replaced by BT_709. On other platforms, and for mapped transfers, the source value passes
     * through unchanged.
     */
    private static ColorSpace defaultColorSpace(ColorSpace sourceTransfer) {
        if (Platform.isMacOs()) {
            if (CMFormatDescription.transferFunctionKey(sourceTransfer) == null) {
                return ColorSpace.BT_709;
            }
        }
        return sourceTransfer;
    }

    /**
     * Reports 32 for ProRes 4444 or 4444 XQ output when the source pixel format has four
     * components, else 24. Non-ProRes output throws IllegalArgumentException. The codec profile is
     * cast to ProResProfile, so the preset must hold one.
     */
    static int pixelDepth(MediaContainer mediaContainer, Preset preset) {
        VideoStream sourceStream = mediaContainer.getMainVideoStream();
        VideoStream outputStream = resolveOutput(mediaContainer, preset);

        if (!Codec2.PRORES.equals(outputStream.getCodec())) {
            throw new IllegalArgumentException(
                    "pixel depth not available for codec '" + outputStream.getCodec() + "'");
        }

        ProResProfile outputMode = (ProResProfile) preset.codecProfile().get();
        PixelFormat sourcePixelFormat = sourceStream.getPixelFormat();

        if ((ProResProfile.PRORES_4444.equals(outputMode) || ProResProfile.PRORES_4444_XQ.equals(outputMode))
                && sourcePixelFormat != null && sourcePixelFormat.getComponentCount() == 4) {
            return 32;
        } else {
            return 24;
        }
    }

    /**
     * Picks a start timecode by the preset's timestamp mode and shifts it by the trim start from
     * frameLimits. Returns null when no output rate is given, the rate is outside the supported
     * set, the mode is SUPPRESS, or no timecode could be found.
     */
    static Timecode resolveTimecode(
            RegularFile inputFile,
            MediaContainer sourceStream,
            DescriptiveMetaData sourceMetadata,
            Pair<TimeValue, TimeValue> frameLimits,
            FrameRate outputFrameRate,
            Preset preset) {

        if (outputFrameRate == null) {
            return null;
        }

        // Only these ten rates get a timecode; any other output rate, such as 12 or 120 fps,
        // yields null before the mode is even read.
        if (!Sets.newHashSet(
                FrameRate.FPS_24,
                FrameRate.of2(47952, 1000),
                FrameRate.FILM_FPS_23_976,
                FrameRate.FPS_25,
                FrameRate.FPS_30,
                FrameRate.FPS_60,
                FrameRate.FPS_29_97,
                FrameRate.FPS_50,
                FrameRate.FPS_59_94,
                FrameRate.FPS_48)
                .contains(outputFrameRate)) {
            return null;
        }

        Timecode timecode = null;
        TimestampMode timestampMode = preset.timestampMode().get();

        switch (timestampMode) {
            case START_AT_ZERO:
                timecode = Timecode.ofTicks(outputFrameRate, 0);
                break;
            case FROM_FILE_CREATION_TIMESTAMP:
                // The file's last-modified time of day is formatted as hours, minutes, seconds and
                // milliseconds, then parsed at a millisecond time base. Any failure is only logged
                // and leaves the timecode null, so the method then returns null.
                try {
                    String attributeValue = new SimpleDateFormat("HH:mm:ss:SSS")
                            .format(inputFile.getLastModifiedTime());
                    timecode = Timecode.parse(TimeBase.MILLISECONDS, attributeValue);
                } catch (Exception e) {
                    log.debug("Error accessing the creation time of input item {}.\n{}", inputFile, e);
                }
                break;
            case OVERRIDE:
                // The override string is parsed at the output frame rate, not at milliseconds.
                timecode = Timecode.parse(outputFrameRate, preset.timecodeOverride().get());
                break;
            case SUPPRESS:
                return null;
            default:
                // The default mode prefers the start timecode from descriptive metadata and falls
                // back to the container's own timecode.
                if (sourceMetadata != null) {
                    timecode = sourceMetadata.getStartTimecode();
                }
                if (timecode == null) {
                    timecode = sourceStream.getTimecode();
                    // A drop-frame container timecode already at the output rate is returned at
                    // once, shifted by the trim start. It skips the re-quantization below that
                    // every other timecode goes through.
                    if (timecode != null
                            && Arrays.stream(timecode.getFlags())
                                    .anyMatch(flag -> flag == Timecode.TimecodeFlag.TC_DROP_FRAME)
                            && timecode.getFrameRate().equals(outputFrameRate)) {
                        return timecode.plus(RationalTime.of(frameLimits.first));
                    }
                }
        }

        // Every other timecode is converted to a time value, moved by the trim start when there is
        // one, and rebuilt at a time base of one over the output rate rounded up. For example,
        // 29.97 fps gives 1/30 and 25 fps gives 1/25.
        if (timecode != null) {
            TimeValue oneTenHundredBillionth = toTime(timecode.toRationalTime());

            if (frameLimits.first != null) {
                // content was trimmed
                oneTenHundredBillionth = oneTenHundredBillionth.plus(frameLimits.first);
            }

            timecode = Timecode.ofSeconds(
                    TimeBase.of(1, (int) Math.ceil(outputFrameRate.doubleValue())),
                    oneTenHundredBillionth.getSeconds());
        }

        return timecode;
    }

    /**
     * Swaps width and height for 90 and 270 degree rotations, so 1920x1080 becomes 1080x1920;
     * other rotations keep the size.
     */
    private static Resolution rotateSize(Resolution resolution, Preset preset) {
        Resolution size = resolution;

        Rotation rotation = preset.rotation().get();
        if (rotation.equals(Rotation.ROTATE_90)
                || rotation.equals(Rotation.ROTATE_270)) {
            size = Resolution.of(size.getHeight(), size.getWidth());
        }

        // a crop, applied after the rotation, sets the size
        CropSettings overrideSize = preset.cropSettings().get();
        if (overrideSize != null) {
            size = Resolution.of(overrideSize.getWidth(), overrideSize.getHeight());
        }

        return size;
    }

    /**
     * Feeds the source's coded size, display size and clean aperture to outputFrameSize;
     * resolveOutput and displayAspect both reach the frame size through here.
     */
    private static Resolution inputFrameSize(VideoStream inputStream, Preset preset) {
        return outputFrameSize(inputStream.getResolution(), inputStream.getDisplaySize(),
                inputStream.getCleanAperture(), preset);
    }

    /**
     * The PHYSICAL aspect option with keep-aspect box fitting resolves the resolution preset on
     * the rotated presentation size and shrinks the result to that size's aspect ratio. A shrunk
     * 1281x721, for example, is rounded down to 1280x720. In every other case, a clean aperture
     * replaces the coded size before the resolution preset is applied.
     */
    public static Resolution outputFrameSize(
            @Nullable Resolution inputSize,
            @Nullable Resolution presentationSize,
            @Nullable CleanAperture cleanAperture,
            @Nonnull Preset preset) {

        Resolution rotatedInputSize = inputSize == null ? null : rotateSize(inputSize, preset);
        Resolution rotatedPresentationSize = presentationSize == null ? null : rotateSize(presentationSize, preset);

        if (AspectRatioOption.PHYSICAL == preset.aspectRatio().get()
                && preset.boxFit().get() == ScaleMode.BOXFIT_KEEP_ASPECT_RATIO
                && rotatedPresentationSize != null) {
            Dimension2 aspectRatio = preset.resolution()
                    .resolve(rotatedPresentationSize)
                    .shrinkToAspectRatio(rotatedPresentationSize.getAspectRatio());
            int x = aspectRatio.getWidth();
            int y = aspectRatio.getHeight();

            // round down to even dimensions
            return Resolution.of(
                    x % 2 == 0 ? x : x - 1,
                    y % 2 == 0 ? y : y - 1);
        } else {
            // apply resolution preset
            if (cleanAperture != null) {
                // Aperture dimensions are truncated to integers before rotation, and rotateSize
                // applies any crop here as well, so a crop still overrides the aperture.
                return preset.resolution()
                        .resolve(rotateSize(
                                Resolution.of((int) cleanAperture.getWidth(), (int) cleanAperture.getHeight()),
                                preset));
            }
            // Without an aperture, the rotated coded size is used, which is null when no input
            // size was given.
            return preset.resolution()
                    .resolve(rotatedInputSize);
        }
    }

    /**
     * Picks the display aspect that resolveOutput turns into a pixel aspect. PHYSICAL takes the
     * aspect of the final frame size, which makes the pixels square. LIKE_SOURCE with a 90 or 270
     * degree rotation inverts the resolved source aspect, so 16:9 becomes 9:16. Every other case
     * lets the preset resolve the source's display aspect.
     */
    private static AspectRatio displayAspect(VideoStream inputStream, Preset preset) {
        AspectRatio simpleInputDisplayAspect;
        Resolution inputSize = inputFrameSize(inputStream, preset);

        AspectRatioOption aspectRatio = preset.aspectRatio().get();
        Rotation rotation = preset.rotation().get();

        if (aspectRatio.equals(AspectRatioOption.PHYSICAL)) {
            simpleInputDisplayAspect = inputSize.getAspectRatio();

        } else if (aspectRatio.equals(AspectRatioOption.LIKE_SOURCE)
                && (rotation.equals(Rotation.ROTATE_90)
                        || rotation.equals(Rotation.ROTATE_270))) {

            simpleInputDisplayAspect = preset.aspectRatio()
                    .resolve(inputStream.getDisplayAspectRatio())
                    .inverse();
        } else {
            // regular case
            simpleInputDisplayAspect = preset.aspectRatio()
                    .resolve(inputStream.getDisplayAspectRatio());
        }

        return simpleInputDisplayAspect;
    }

    /**
     * At least one audio stream must exist, or checkArgument throws. SPLIT_TO_MONO makes one mono
     * set per channel of every stream in order, so a stereo track with id 1 and a mono track with
     * id 2 give (1,0), (1,1) and (2,0). COMBINE_TO_STEREO pairs the first two channels found
     * across streams, so two mono tracks become one stereo pair. Any other mapping throws
     * IllegalStateException.
     */
    static AudioMapping audioMapping(MediaContainer inputStream, ChannelMapping channelMapping) {
        List<AudioStream> inputAudioStreams = inputStream.getAudioStreams();
        Preconditions.checkArgument(
                !inputAudioStreams.isEmpty(), "Cannot create mapping for input with no audio");
        if (channelMapping == ChannelMapping.SPLIT_TO_MONO) {
            List<ChannelSet> repairedRouting = new ArrayList<>();
            for (AudioStream inputStreams : inputAudioStreams) {
                for (int j = 0; j < inputStreams.getChannelLayout().getChannelCount(); j++) {
                    repairedRouting.add(ChannelSet.ofMono(new ChannelRef(inputStreams.getTrackId(), j)));
                }
            }
            return new AudioMapping(repairedRouting);
        } else if (channelMapping == ChannelMapping.COMBINE_TO_STEREO) {
            List<ChannelRef> inputToUse = new ArrayList<>();
            for (AudioStream inputStreams : inputStream.getAudioStreams()) {
                // The inner loop stops at two channels, and the break below stops scanning further
                // streams once two are collected.
                for (int j = 0; j < inputStreams.getChannelLayout().getChannelCount() && inputToUse.size() < 2; j++) {
                    inputToUse.add(new ChannelRef(inputStreams.getTrackId(), j));
                }
                if (inputToUse.size() > 1) {
                    break;
                }
            }
            // With only one channel in total, the result is a mono set of that channel, logged as
            // a warning.
            if (inputToUse.size() == 2) {
                return new AudioMapping(ChannelSet.ofStereo(inputToUse.get(0), inputToUse.get(1)));

            } else {
                log.warn("Not enough input channels to create a stereo track, falling back to mono");
                return new AudioMapping(ChannelSet.ofMono(inputToUse.get(0)));
            }
        } else {
            throw new IllegalStateException("Default mapping for " + channelMapping + " not implemented");
        }
    }

    /**
     * Frame limit of the input after considering all adjustments and metadata.
     */
    static Pair<TimeValue, TimeValue> frameLimits(
            SourceItem inputStream, MediaContainer inputStreamMetadata, DescriptiveMetaData descriptiveMetaData,
            Preset preset) {

        // default full file
        TimeValue frameLimitStart = TimeValue.ZERO;
        // The pair holds start and length, not start and end; every branch below keeps that shape.
        TimeValue frameLimitLength = inputStreamMetadata.getDuration();

        LimitMode limitMode = preset.limitMode().get();
        // IN2OUT only applies when metadata has both an in and an out point. The length is then
        // out minus in, plus one frame for fixed-rate video via resolveFrameRange.
        if (LimitMode.IN2OUT.equals(limitMode)) {
            // looking at metadata
            if (descriptiveMetaData != null
                    && descriptiveMetaData.getInPoint() != null
                    && descriptiveMetaData.getOutPoint() != null) {

                frameLimitStart = toTime(descriptiveMetaData.getInPoint());
                frameLimitLength = toTime(descriptiveMetaData.getOutPoint()
                        .minus(descriptiveMetaData.getInPoint()));
                frameLimitLength = resolveFrameRange(frameLimitLength, inputStreamMetadata);
            }
        } else if (LimitMode.GIVEN_LIMITS.equals(limitMode)) {
            // GIVEN_LIMITS starts at the clip offset. A positive clip duration is used as is;
            // otherwise a clip end gives end minus offset plus one frame; failing both, the rest
            // of the file after the offset is taken.
            frameLimitStart = inputStream.getClipOffset();
            if (inputStream.hasClipDuration() && inputStream.getClipDuration().isGreaterThan(TimeValue.ZERO)) {
                frameLimitLength = inputStream.getClipDuration();
            } else if (inputStream.hasClipEnd()) {
                frameLimitLength = resolveFrameRange(inputStream.getClipEnd().minus(frameLimitStart),
                        inputStreamMetadata);
            } else {
                frameLimitLength = inputStreamMetadata.getDuration().minus(frameLimitStart);
            }
        }

        // apply adjustment
        TimeValue frameOffset = preset.frameOffset().get();
        // Example with a 60 s file, start 10 s, length 20 s and offset 2 s: start becomes 8 s and
        // length 22 s. Then 8 + 22 + 2 = 32 s fits, so length becomes 24 s, widening the window by
        // the offset on both sides. A start of 1 s instead gives start 0 and length 21, then 23 s.
        if (frameOffset != null) {
            if (frameLimitStart.isLessThan(frameOffset)) {
                // offset is beyond start, reset position, increase length
                frameLimitLength = frameLimitLength.plus(frameLimitStart);
                frameLimitStart = TimeValue.ZERO;

            } else {
                frameLimitLength = frameLimitLength.plus(frameOffset);
                frameLimitStart = frameLimitStart.minus(frameOffset);

            }
            // When the widened window would pass the file's end, the length is cut to the duration
            // remaining after the new start.
            if (frameLimitStart.plus(frameLimitLength).plus(frameOffset)
                    .isGreaterThan(inputStreamMetadata.getDuration())) {
                // offset is beyond end, clip
                frameLimitLength = inputStreamMetadata.getDuration().minus(frameLimitStart);
            } else {
                frameLimitLength = frameLimitLength.plus(frameOffset);
            }
        }

        return Pair.of(frameLimitStart, frameLimitLength);
    }

    /**
     * The container must list video among its types as well as having a main video stream;
     * variable-rate video and audio-only files keep the range unchanged.
     */
    private static TimeValue resolveFrameRange(TimeValue timeRange, MediaContainer inputStreamMetadata) {
        TimeValue scaledRange = timeRange;
        VideoStream inputVideoStream = inputStreamMetadata.getMainVideoStream();
        boolean hasVideoTrack = inputVideoStream != null
                && inputStreamMetadata.getFormat().getTypes().contains(MediaType.VIDEO);
        // add one frame duration for video with a fixed frame rate
        if (hasVideoTrack && inputVideoStream.isFixedFrameRate()) {
            scaledRange = timeRange.plus(TimeValue.of(1, inputVideoStream.getFrameRate().getTimeBase()));
        }
        return scaledRange;
    }

    /**
     * Decides whether and how to deinterlace, considering only an interlaced source that
     * interlaceRules does not flag for telecine. Progressive output always deinterlaces: one frame
     * per field when the output rate is higher and outside tolerance, as in 25i to 50p, else one
     * per frame, as in 25i to 25p. A changed field order, or rates differing beyond tolerance,
     * also gives one frame per field.
     */
    static DeinterlaceSetting frameRateRules(MediaContainer inputStream, Preset preset) {
        VideoStream sourceStream = inputStream.getMainVideoStream();
        VideoStream outputStream = resolveOutput(inputStream, preset);

        if (sourceStream == null || outputStream == null) {
            return null;
        }

        ScanType inputFieldOrder = sourceStream.getScanType();
        ScanType outputFieldOrder = preset.fieldOrder().get().resolve(inputFieldOrder);

        FrameRate inputFrameRate = sourceStream.getFrameRate();
        FrameRate outputFrameRate = outputStream.getFrameRate();

        boolean deinterlace = false;
        DeinterlaceMode deinterlaceMode = null;

        FrameConversionMode frameMode = preset.frameConversionMode().get();

        InterlaceSetting interlaceSettings = interlaceRules(inputStream, preset);

        if (sourceStream.isInterlaced() && !interlaceSettings.bottomFieldFirst) {
            if (outputFieldOrder.equals(ScanType.PROGRESSIVE)) {
                deinterlace = true;
                if (outputFrameRate.doubleValue() > inputFrameRate.doubleValue()
                        && !withinTolerance(inputFrameRate, outputFrameRate, frameMode)) {
                    deinterlaceMode = DeinterlaceMode.FRAME_FOR_EACH_FIELD;
                } else {
                    deinterlaceMode = DeinterlaceMode.FRAME_FOR_EACH_FRAME;
                }

            } else if (!outputFieldOrder.equals(inputFieldOrder)) {
                deinterlace = true;
                deinterlaceMode = DeinterlaceMode.FRAME_FOR_EACH_FIELD;

            } else {
                if (!withinTolerance(inputFrameRate, outputFrameRate, frameMode)) {
                    deinterlace = true;
                    deinterlaceMode = DeinterlaceMode.FRAME_FOR_EACH_FIELD;
                }
            }
        }

        return new DeinterlaceSetting(deinterlace, deinterlaceMode);
    }

    /**
     * Interlaced output requires copying or an intra-only encoder. bottomFieldFirst together with
     * the string "23" is set only for a telecine case. topFieldFirst is set when the field order
     * changes, or when it stays but the rates differ beyond tolerance. Progressive output gets
     * both flags false and a null string.
     */
    static InterlaceSetting interlaceRules(MediaContainer inputStream, Preset preset) {
        VideoStream sourceStream = inputStream.getMainVideoStream();
        VideoStream outputStream = resolveOutput(inputStream, preset);

        if (sourceStream == null || outputStream == null) {
            return null;
        }

        boolean topFieldFirst = false;
        boolean bottomFieldFirst = false;
        String mx = null;

        ScanType inputFieldOrder = sourceStream.getScanType();
        ScanType outputFieldOrder = preset.fieldOrder().get().resolve(inputFieldOrder);

        FrameRate inputFrameRate = sourceStream.getFrameRate();
        FrameRate outputFrameRate = outputStream.getFrameRate();

        VideoEncoder encoder = preset.videoEncoder().get();
        FrameConversionMode frameMode = preset.frameConversionMode().get();

        if (!outputFieldOrder.equals(ScanType.PROGRESSIVE)) {
            // check interlaced output encoding
            Preconditions.checkState(preset.copyVideo().get() || encoder.isIntraOnly(),
                    "Interlaced output requested for an encoder that does not support it");

            // The telecine case needs 30, 60 or 29.97 fps output and a source within tolerance of
            // 23.976. A 24 fps source always qualifies (0.1% off); a 25 fps source is about 4.3%
            // off, so it qualifies only in AUTOMATIC mode.
            if (Sets.newHashSet(FrameRate.FPS_30, FrameRate.FPS_60, FrameRate.FPS_29_97)
                    .contains(outputFrameRate)
                    && withinTolerance(inputFrameRate, FrameRate.FILM_FPS_23_976, frameMode)) {
                // telecine from film rate
                bottomFieldFirst = true;
                mx = "23";

            } else if (!outputFieldOrder.equals(inputFieldOrder)) {
                topFieldFirst = true;

            } else {
                if (!withinTolerance(inputFrameRate, outputFrameRate, frameMode)) {
                    topFieldFirst = true;
                }

            }
        }

        return new InterlaceSetting(topFieldFirst, bottomFieldFirst, mx);

    }

    /**
     * Returns the rate factor that resolveFrameRate chose, applied to the normalized source rate.
     * Falls back to 1/1 when there is no main video stream, the preset is audio-only, or no factor
     * was chosen.
     */
    static IntRational aspectFactor(MediaContainer inputStream, Preset preset) {
        IntRational aspectDeviation = IntRational.of(1, 1);

        if (inputStream == null || inputStream.getMainVideoStream() == null) {
            return aspectDeviation;
        }

        if (preset.audioOnly().get()) {
            return aspectDeviation;
        }

        OutputTarget outputFrameRate = resolveFrameRate(inputStream, preset);
        if (outputFrameRate.location != null) {
            aspectDeviation = outputFrameRate.location;
        }

        return aspectDeviation;
    }

    /**
     * Works out the conversion from the source rate to the target rate, each scaled by the field
     * count of its setting. Returns a rate factor (location), a remaining target rate and an
     * interpolation mode, all three null when the normalized rates already match. Returns null
     * when any recomputed input is null.
     */
    static OutputTarget resolveFrameRate(MediaContainer inputStream, Preset preset) {
        VideoStream sourceStream = inputStream.getMainVideoStream();
        if (sourceStream == null) {
            return null;
        }

        DeinterlaceSetting outputMode = frameRateRules(inputStream, preset);
        InterlaceSetting interlaceSettings = interlaceRules(inputStream, preset);
        VideoStream outputStream = resolveOutput(inputStream, preset);

        if (outputMode == null || interlaceSettings == null || outputStream == null) {
            return null;
        }

        FrameRate outputRate = null;
        IntRational location = null;
        FrameRate loopbackFrameRate = null;
        FrameConversionMode frameRateInterpolation = null;

        FrameRate inputFrameRate = sourceStream.getFrameRate();
        FrameRate outputFrameRate = outputStream.getFrameRate();

        FrameRate normalizedSourceRate = FrameRate.of2(
                inputFrameRate.getNumerator() * outputMode.getFieldCount(),
                inputFrameRate.getDenominator());
        FrameRate normalizedTargetRate = null;

        if (!interlaceSettings.bottomFieldFirst) {
            normalizedTargetRate = FrameRate.of2(
                    outputFrameRate.getNumerator() * interlaceSettings.getFieldCount(),
                    outputFrameRate.getDenominator());
        } else {
            // Telecine is only valid for interlaced output. The target becomes the film rate:
            // 23.976 for 29.97 fps output, and 24 for the 30 and 60 fps that interlaceRules
            // allows. Only the "23" string is handled; anything else throws.
            Preconditions.checkState(outputStream.getScanType() != ScanType.PROGRESSIVE,
                    "Telecinine signaled for progressive output");

            if (interlaceSettings.codec.equals("23")) {
                if (outputFrameRate.equals(FrameRate.FPS_29_97)) {
                    normalizedTargetRate = FrameRate.FILM_FPS_23_976;
                } else {
                    normalizedTargetRate = FrameRate.FPS_24;
                }
            } else {
                throw new IllegalStateException("Unhandled telecine case");
            }
        }

        // The halved source, halved target and doubled target are candidates tried below when a
        // rate is roughly half or twice the other.
        FrameRate halfFrameRate = FrameRate.fromRational(
                normalizedSourceRate.multiply(IntRational.of(1, 2)));

        FrameRate halfTargetRate = FrameRate.fromRational(
                normalizedTargetRate.multiply(IntRational.of(1, 2)));

        FrameRate doubleTargetRate = FrameRate.fromRational(
                normalizedTargetRate.multiply(IntRational.of(2, 1)));

        // Target over source, reduced. A denominator other than 1 means the target is no whole
        // multiple of the source, which gates the half-target candidate; a numerator other than 1
        // gates the double-target one.
        IntRational frameRateDevationFactor = normalizedTargetRate
                .multiply(normalizedSourceRate.invert())
                .reduce();

        if (!normalizedSourceRate.equals(normalizedTargetRate)) {
            // frame rate differs from the requested one

            FrameConversionMode frameRateMode = preset.frameConversionMode().get();

            // Copy and CONFORM always retime the source to the exact target. For 25 to 24 fps the
            // factor is 24/25, the effective rate then equals the target, and no interpolation
            // follows.
            if (preset.copyVideo().get() || frameRateMode.equals(FrameConversionMode.CONFORM)) {
                outputRate = normalizedTargetRate;
                location = outputRate.multiply(normalizedSourceRate.invert());

            } else {
                // Candidates are tried in order: exact, half and double target within the strict
                // tolerance, then the same three within the loose tolerance in AUTOMATIC mode
                // only. Example: source 30000/1001 and target 60 give a factor of 1001/500. Half
                // the target, 30, is within the strict tolerance, so outputRate becomes 30 with
                // location 1001/1000.
                if (aspectDifference(normalizedSourceRate, normalizedTargetRate) < STRICT_TOLERANCE) {
                    outputRate = normalizedTargetRate;
                    location = outputRate.multiply(normalizedSourceRate.invert());
                } else if (frameRateDevationFactor.getDenominator() != 1
                        && aspectDifference(normalizedSourceRate, halfTargetRate) < STRICT_TOLERANCE) {
                    outputRate = halfTargetRate;
                    location = outputRate.multiply(normalizedSourceRate.invert());
                } else if (frameRateDevationFactor.getNumerator() != 1
                        && aspectDifference(halfFrameRate, normalizedTargetRate) < STRICT_TOLERANCE) {
                    outputRate = doubleTargetRate;
                    location = outputRate.multiply(normalizedSourceRate.invert());
                } else if (aspectDifference(normalizedSourceRate, normalizedTargetRate) < LOOSE_TOLERANCE
                        && frameRateMode.equals(FrameConversionMode.AUTOMATIC)) {
                    outputRate = normalizedTargetRate;
                    location = outputRate.multiply(normalizedSourceRate.invert());
                } else if (frameRateDevationFactor.getDenominator() != 1
                        && aspectDifference(normalizedSourceRate, halfTargetRate) < LOOSE_TOLERANCE
                        && frameRateMode.equals(FrameConversionMode.AUTOMATIC)) {
                    outputRate = halfTargetRate;
                    location = outputRate.multiply(normalizedSourceRate.invert());
                } else if (frameRateDevationFactor.getNumerator() != 1
                        && aspectDifference(halfFrameRate, normalizedTargetRate) < LOOSE_TOLERANCE
                        && frameRateMode.equals(FrameConversionMode.AUTOMATIC)) {
                    outputRate = doubleTargetRate;
                    location = outputRate.multiply(normalizedSourceRate.invert());
                }
            }

            // effective rate after applying the rate factor
            FrameRate loopbackSettings = location != null
                    ? FrameRate.fromRational(normalizedSourceRate.multiply(location))
                    : normalizedSourceRate;

            // In the example above, the effective rate 30 still differs from 60, so 60 becomes the
            // remaining target. A source of 50 against a target of 25 matches no candidate (factor
            // 1/2 fails both gates) and keeps no factor, leaving a relation of 1/2.
            if (!loopbackSettings.equals(normalizedTargetRate)) {
                loopbackFrameRate = normalizedTargetRate;

                // The relation is target over effective rate. A whole number gives
                // DROP_DUPLICATE_FRAMES for AUTOMATIC and DROP_DUPLICATE_FRAMES modes, and BLEND
                // otherwise. A unit fraction such as 1/2 always gives DROP_DUPLICATE_FRAMES. Any
                // other ratio gives BLEND for AUTOMATIC and BLEND modes, and DROP_DUPLICATE_FRAMES
                // otherwise.
                IntRational rateRelation = normalizedTargetRate.multiply(loopbackSettings.invert()).reduce();
                if (rateRelation.getDenominator() == 1) {
                    if (Sets.newHashSet(FrameConversionMode.AUTOMATIC, FrameConversionMode.DROP_DUPLICATE_FRAMES)
                            .contains(frameRateMode)) {
                        frameRateInterpolation = FrameConversionMode.DROP_DUPLICATE_FRAMES;
                    } else {
                        frameRateInterpolation = FrameConversionMode.BLEND;
                    }
                } else if (rateRelation.getNumerator() == 1) {
                    frameRateInterpolation = FrameConversionMode.DROP_DUPLICATE_FRAMES;
                } else if (Sets.newHashSet(FrameConversionMode.AUTOMATIC, FrameConversionMode.BLEND)
                        .contains(frameRateMode)) {
                    frameRateInterpolation = FrameConversionMode.BLEND;
                } else {
                    frameRateInterpolation = FrameConversionMode.DROP_DUPLICATE_FRAMES;
                }
            }

        }

        return new OutputTarget(location, loopbackFrameRate, frameRateInterpolation);
    }

    /**
     * Compares the source stream against the resolved output to decide on scaling. Any change in
     * pixel format, size, color matrix or color range turns on color scaling and records the
     * non-null target values. A differing pixel aspect is reported separately.
     */
    static EncodeSettings diffChanges(MediaContainer mediaContainer, Preset preset) {
        boolean requiresColorScale = false;
        Resolution ratio = null;
        PixelFormat format = null;
        AspectRatio pixelRatio = null;
        ColorMatrix matrix = null;
        ColorRange2 space = null;

        boolean interlacedAware = false;

        VideoStream sourceStream = mediaContainer.getMainVideoStream();
        VideoStream outputStream = resolveOutput(mediaContainer, preset);

        PixelFormat sourceFormat = sourceStream.getPixelFormat();
        PixelFormat targetFormat = outputStream.getPixelFormat();

        ColorMatrix sourceMatrix = sourceStream.getColorMatrix();
        ColorMatrix targetMatrix = outputStream.getColorMatrix();

        ColorRange2 sourceRange = sourceStream.getColorRange();
        ColorRange2 targetRange = outputStream.getColorRange();

        Resolution sourceSize = rotateSize(sourceStream.getResolution(), preset);
        Resolution targetSize = outputStream.getResolution();

        // Sizes compare the source after rotateSize (rotation and crop) with the output, so a
        // rotation alone is no size change when the resolution preset keeps the rotated size.
        boolean changesDetected = sourceFormat != targetFormat
                || !sourceSize.equals(targetSize)
                || !Objects.equals(sourceMatrix, targetMatrix)
                || !Objects.equals(sourceRange, targetRange);

        if (changesDetected) {
            requiresColorScale = true;
            if (targetFormat != null) {
                format = targetFormat;
            }
            if (targetMatrix != null) {
                matrix = targetMatrix;
            }
            if (targetRange != null) {
                space = targetRange;
            }
            if (targetSize != null) {
                ratio = targetSize;
            }

            // Interlace-aware scaling is only set when something is scaled, the source is
            // interlaced and the output keeps exactly its scan type; a field-order change leaves
            // it false.
            if (sourceStream.getScanType() != ScanType.PROGRESSIVE
                    && sourceStream.getScanType() == outputStream.getScanType()) {
                interlacedAware = true;
            }
            log.debug("Determined required scaling {} {} {} {}, interlaced-aware = {}",
                    ratio, format, matrix, space, interlacedAware);
        }

        // Pixel aspect is checked on its own, so a pixel aspect change with no size, format or
        // color difference reports pixelRatio while requiresColorScale stays false.
        if (!Objects.equals(sourceStream.getPixelAspectRatio(), outputStream.getPixelAspectRatio())) {
            pixelRatio = outputStream.getPixelAspectRatio();
            log.debug("Determined required pixel aspect ratio correction to {}", pixelRatio);
        }

        return new EncodeSettings(requiresColorScale, ratio, format, pixelRatio,
                targetMatrix, targetRange, interlacedAware);
    }

    /**
     * Gives how far the larger rate exceeds the smaller, as a fraction; symmetric and never
     * negative. For example, 24 against 23.976 gives about 0.001, and 50 against 25 gives 1.
     */
    private static double aspectDifference(FrameRate left, FrameRate right) {
        double da = left.doubleValue();
        double db = right.doubleValue();
        return Math.abs(da > db ? da / db : db / da) - 1;
    }

    /**
     * Flexibility for certain conversions.
     *
     * @param left
     *            left
     * @param right
     *            right
     * @param mode
     *            intended interpolation settings
     * @return apply fps, although actual rates are slightly different
     */
    private static boolean withinTolerance(FrameRate left, FrameRate right, FrameConversionMode mode) {
        // Strict deviation passes in every mode, loose deviation only in AUTOMATIC. So 25 against
        // 24 (about 0.042) counts as within tolerance for AUTOMATIC but not for BLEND or CONFORM.
        double deltaFactor = aspectDifference(left, right);
        return deltaFactor < STRICT_TOLERANCE
                || (deltaFactor < LOOSE_TOLERANCE && FrameConversionMode.AUTOMATIC.equals(mode));
    }

    /**
     * Only the DV and DVD container formats get the rate passed through FrameRate.toNtsc, with a
     * null rate staying null; every other format returns the rate unchanged.
     */
    static FrameRate adjustForEncoder(FrameRate outputFrameRate, MediaOption encoder) {
        if (Sets.newHashSet(ContainerFormats.dvFormat, ContainerFormats.dvdFormat)
                .contains(encoder)) {
            return outputFrameRate == null ? null : outputFrameRate.toNtsc();
        }
        return outputFrameRate;

    }

    /**
     * Starts from the output frame rate's own time base and halves its unit when it is longer than
     * a frame, or a field for interlaced output. For example, 1/25 with interlaced output exceeds
     * the 0.02 s field and becomes 1/50. A source base of 1/90000 then gives 90000 / 50 = 1800 >
     * 1, an increment of 12000 / 50 = 240, and 1/12000.
     */
    static TimeBase computeTimeBase(VideoStream sourceStream, FrameRate outputFrameRate, ScanType fieldOrder) {
        TimeBase videoTimeBase = outputFrameRate.getTimeBase();

        double frameRate = outputFrameRate.invert().doubleValue();
        double fieldFactor = fieldOrder == ScanType.PROGRESSIVE ? 1.0 : 0.5;

        // halve the time base when it is coarser than a frame or field
        if (videoTimeBase.doubleValue() > frameRate * fieldFactor) {
            videoTimeBase = TimeBase.of(
                    videoTimeBase.getNumerator(), videoTimeBase.getDenominator() * 2);
        }

        if (sourceStream != null) {
            // refine towards the source time base, up to a denominator of 12000
            if (sourceStream.getTimeBase().getDenominator() / videoTimeBase.getDenominator() > 1
                    && videoTimeBase.getDenominator() < 12000) {
                // Integer division means refinement needs a source denominator at least twice the
                // output's; 1/40 against 1/25 stays unchanged, while 1/600 against 1/25 becomes
                // 1/600. A refined base always has numerator 1 and a denominator of at most 12000.
                long increment = Math.min(sourceStream.getTimeBase().getDenominator(), 12000)
                        / videoTimeBase.getDenominator();
                videoTimeBase = TimeBase.of(1, videoTimeBase.getDenominator() * increment);
            }
        }
        return videoTimeBase;
    }

    /**
     * Null passes through as null; otherwise the ticks keep their own time base.
     */
    private static TimeValue toTime(RationalTime time) {
        return time == null ? null : TimeValue.of(time.ticks, time.timebase);
    }

    /**
     * Returns the length of source time the encode covers. IN2OUT takes the metadata's effective
     * range within the full duration. GIVEN_LIMITS subtracts the clip offset and caps a positive
     * clip duration at what remains, so a 60 s file with a 10 s offset and an 80 s clip yields 50
     * s. Other modes return the whole duration.
     */
    static TimeValue timelineRange(SourceItem sourceFile, Preset preset) {
        RegularFile regularFile = sourceFile.getItem();
        TimeValue sourceRange = regularFile.adaptTo(MediaContainer.class).getDuration();

        DescriptiveMetaData metaInput = regularFile.adaptTo(DescriptiveMetaData.class);

        if (preset.limitMode().get() == LimitMode.IN2OUT) {
            sourceRange = toTime(metaInput.effectiveRange(RationalTime.of(sourceRange)));
        } else if (preset.limitMode().get() == LimitMode.GIVEN_LIMITS) {
            if (sourceFile.getClipDuration() != null && sourceFile.getClipDuration().isGreaterThan(TimeValue.ZERO)) {
                sourceRange = TimeValue.min(
                        sourceFile.getClipDuration(),
                        sourceRange.minus(sourceFile.getClipOffset()));

            } else {
                sourceRange = sourceRange.minus(sourceFile.getClipOffset());
            }
        }

        return sourceRange;
    }

    /**
     * Resolves the preset's channel setting against the stream's channel count; either argument
     * being null makes checkNotNull throw NullPointerException.
     */
    static int audioChannelCount(AudioStream inputStream, Preset preset) {
        Preconditions.checkNotNull(preset);
        Preconditions.checkNotNull(inputStream);

        // the stream's channel count is its layout's
        return preset.audioChannels().get()
                .resolve(inputStream.getChannelLayout().getChannelCount());
    }

    /**
     * True when the input rate over the output rate after toNtsc reduces to a whole number. A
     * ratio like 50 over 25 reduces to 2/1 and counts as whole; 25 over 24 stays 25/24 and does
     * not.
     */
    private static boolean isWholeRatio(FrameRate inputFrameRate, FrameRate outputFrameRate) {
        return inputFrameRate.multiply(outputFrameRate.toNtsc().invert())
                .reduce()
                .getDenominator() == 1;
    }

    /**
     * Lists the conversion modes a user may pick. Copying allows only CONFORM; otherwise AUTOMATIC
     * is always offered. When the source rate is known, BLEND is added only if the rates are not
     * in a whole ratio, followed by DROP_DUPLICATE_FRAMES and CONFORM. Without a source rate,
     * AUTOMATIC is the only mode.
     */
    public static List<FrameConversionMode> allowedModes(InputAnalysisResults results, Preset preset) {
        List<FrameConversionMode> allowedModes = new ArrayList<>();
        if (preset.copyVideo().get()) {
            allowedModes.add(FrameConversionMode.CONFORM);
        } else {
            allowedModes.add(FrameConversionMode.AUTOMATIC);
            FrameRate inputFrameRate = results.getSourceFrameRate();

            if (inputFrameRate != null) {
                // Repeats resolveOutput's rate steps, so the modes offered match the rate actually
                // encoded.
                FrameRate outputFrameRate = preset.frameRate().resolve(inputFrameRate);
                outputFrameRate = adjustForEncoder(outputFrameRate, preset.outputFormat().get());

                if (!isWholeRatio(inputFrameRate, outputFrameRate)) {
                    allowedModes.add(FrameConversionMode.BLEND);
                }

                allowedModes.add(FrameConversionMode.DROP_DUPLICATE_FRAMES);
                allowedModes.add(FrameConversionMode.CONFORM);
            }
        }
        return allowedModes;
    }

    /**
     * Returns the first MacroblockLevel, in the enum's declared order, whose supportsStream
     * accepts the resolved output. A non-H.264 encoder fails checkArgument, and no matching level
     * throws IllegalStateException.
     */
    static MacroblockLevel h264Level(MediaContainer media, Preset preset) {
        Preconditions.checkArgument(preset.videoEncoder().get().getCodec().equals(Codec2.H264),
                "Level only applicable for H.264");

        VideoStream frameResolution = resolveOutput(media, preset);

        for (MacroblockLevel tryLevel : MacroblockLevel.values()) {
            if (tryLevel.supportsStream(frameResolution)) {
                return tryLevel;
            }
        }
        throw new IllegalStateException("Could not find level supporting output " + frameResolution);
    }

    /**
     * The MPEG audio layers map to MP2 and E-AC-3 to AC-3, the codecs of their families that
     * FFmpeg encodes (CodecRegistry); other codecs have no family and yield null.
     */
    public static StreamCodec mapCodecFamily(StreamCodec codec) {
        // Comparison is by identity, so only these exact Codec2 constants match.
        if (codec == Codec2.MP1
                || codec == Codec2.MP2
                || codec == Codec2.MP3) {

            return Codec2.MP2;
        } else if (codec == Codec2.EAC3) {

            return Codec2.AC3;
        }
        return null;
    }

}
