/*
 * Converts a TranscodingPreset to and from a JDOM element tree rooted at "transcoding-preset".
 * toElement walks the preset's attributes in a fixed order and adds a child only when the
 * attribute has a value, or an empty marker element when a flag is true. parseUri looks the same
 * tag names up again, so element order in the input does not matter. Encoders and muxers are
 * written as a library name, the separator and an entry name, and are resolved back through the
 * ffmpeg encoder registry, the Apple codec lists or the container format list. Any failure while
 * reading comes out as an XmlIoException.
 */
package de.lanteno.media.components.options.matchers;

import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import de.lanteno.base.PredicateFactory;
import de.lanteno.collect.IterableUtils;
import de.lanteno.ffmpeg.ContainerFormats;
import de.lanteno.ffmpeg.FfmpegEncoderRegistry;
import de.lanteno.ffmpeg.LibraryFlavor;
import de.lanteno.file.FileUtils;
import de.lanteno.media.codec.AppleCodecs;
import de.lanteno.media.codec.AspectRatio;
import de.lanteno.media.codec.AudioCodecProfile;
import de.lanteno.media.codec.CodecDescriptor;
import de.lanteno.media.codec.Descriptor;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.codec.NamedEntity;
import de.lanteno.media.codec.PixelFormat;
import de.lanteno.media.codec.Resolution;
import de.lanteno.media.codec.VideoEncoder;
import de.lanteno.media.av.h264.H264Level;
import de.lanteno.media.av.h264.H264Profile;
import de.lanteno.media.av.prores.ProResProfile;
import de.lanteno.media.av.xml.XmlMetadataCodec;
import de.lanteno.media.components.options.AspectRatioOption;
import de.lanteno.media.components.options.AspectRatioSetting;
import de.lanteno.media.components.options.ChannelMappingMode;
import de.lanteno.media.components.options.CropSettings;
import de.lanteno.media.components.options.DenoiseSettings;
import de.lanteno.media.components.options.DenoiseSettings2;
import de.lanteno.media.components.options.EncoderEngine;
import de.lanteno.media.components.options.FrameConversionMode;
import de.lanteno.media.components.options.FrameRateOption;
import de.lanteno.media.components.options.FrameRateSetting;
import de.lanteno.media.components.options.MuxerOption;
import de.lanteno.media.components.options.NoiseSettings;
import de.lanteno.media.components.options.OverlayPosition;
import de.lanteno.media.components.options.OverlaySettings;
import de.lanteno.media.components.options.PresetAttribute;
import de.lanteno.media.components.options.RateControlMode;
import de.lanteno.media.components.options.SampleRateOption;
import de.lanteno.media.components.options.ScaleMode;
import de.lanteno.media.components.options.ScanType2;
import de.lanteno.media.components.options.SharpenSettings;
import de.lanteno.media.components.options.SizeMode;
import de.lanteno.media.components.options.SizeSetting;
import de.lanteno.media.components.options.SpeedChangeMode;
import de.lanteno.media.components.options.TimecodeHandling;
import de.lanteno.media.components.options.TranscodingPreset;
import de.lanteno.xml.XmlIoException;

import java.io.File;
import java.util.List;

import lombok.SneakyThrows;

import org.jdom2.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helpers such as integerElement, floatElement, dimensionElement, parseFloat and parseAudioMapping
 * are not declared here and are not statically imported, so they come from XmlMetadataCodec. The
 * tag constants below are shared by both directions, so renaming one changes the writer and the
 * reader together.
 */
public class TranscodingPresetSerializer extends XmlMetadataCodec {

    /**
     * Values of the "type" attribute on the video-profile element. parseUri uses them to pick the
     * parser, so they must stay in step with the instanceof branches in toElement.
     */
    private static final String PRORES_PROFILE_TYPE = "prores";
    private static final String H264_PROFILE_TYPE = "h264";
    private static final String FILE_NAMING_EXPRESSION = "file-naming-expression";
    private static final String VIDEO_QUALITY_MODE = "video-quality-mode";
    private static final String VIDEO_QUALITY = "video-quality";
    private static final String VIDEO_ENCODER = "video-encoder";
    private static final String VIDEO_FOURCC = "video-fourcc";
    private static final String VIDEO_PROFILE = "video-profile";
    private static final String TYPE_ATTRIBUTE2 = "type";
    private static final String H264_LEVEL2 = "h264-level";
    private static final String VBV_BUFFER_SIZE = "vbv-buffer-size";
    private static final String USE_NONLINEAR_QUANTIZER = "use-nonlinear-quantizer";
    private static final String USE_CLOSED_GOP = "use-closed-gop";
    private static final String I_FRAMES_ONLY = "i-frames-only";
    private static final String USE_INTRA_VLC_TABLE_ELEMENT = "use-intra-vlc-table-element";
    private static final String FAST_START = "fast-start";
    private static final String TRIM = "trim";
    private static final String SUPPRESS_AUDIO = "suppress-audio";
    private static final String SUPPRESS_VIDEO = "suppress-video";
    private static final String STRICTLY_ENFORCE_GOP_SIZE = "strictly-enforce-gop-size";
    private static final String DISPLAY_ASPECT_RATIO2 = "display-aspect-ratio";
    private static final String NUM_B_FRAMES = "num-b-frames";
    private static final String MUXER = "muxer";
    private static final String MIN_VIDEO_BITRATE = "min-video-bitrate";
    private static final String MIN_QUANTIZER_SCALE = "min-quantizer-scale";
    private static final String MAX_VIDEO_BITRATE = "max-video-bitrate";
    private static final String MAX_QUANTIZER_SCALE = "max-quantizer-scale";
    private static final String MAX_QUANTIZER_DIFF = "max-quantizer-diff";
    private static final String INTRA_DC_PRECISION = "intra-dc-precision";
    private static final String GOP_SIZE = "gop-size";
    private static final String FRAME_RATE_CHANGE_HANDLING = "frame-rate-change-handling";
    private static final String TIMECODE_HANDLING = "timecode-handling";
    private static final String OVERRIDE_TIMECODE = "override-timecode";
    private static final String SIZE2 = "size";
    /**
     * Written in place of a concrete value when size, frame rate, scan type, display aspect ratio
     * or audio sample rate follows the source, and compared exactly when reading back.
     */
    private static final String LIKE_SOURCE_KEYWORD = "LIKE_SOURCE";
    private static final String CHROMA_TEMPORAL = "chroma-temporal";
    private static final String LUMA_TEMPORAL = "luma-temporal";
    private static final String CHROMA_SPATIAL = "chroma-spatial";
    private static final String LUMA_SPATIAL = "luma-spatial";
    private static final String DENOISE_SETTINGS = "denoise-settings";
    private static final String THRESHOLD_A_PLANE_1 = "threshold-a-plane-1";
    private static final String THRESHOLD_A_PLANE_2 = "threshold-a-plane-2";
    private static final String THRESHOLD_A_PLANE_3 = "threshold-a-plane-3";
    private static final String THRESHOLD_B_PLANE_1 = "threshold-b-plane-1";
    private static final String THRESHOLD_B_PLANE_2 = "threshold-b-plane-2";
    private static final String THRESHOLD_B_PLANE_3 = "threshold-b-plane-3";
    private static final String NUM_FRAMES2 = "num-frames";
    private static final String ATADENOISE_SETTINGS = "atadenoise-settings";
    private static final String CROP = "crop";
    private static final String WIDTH2 = "width";
    private static final String HEIGHT2 = "height";
    /**
     * The crop and overlay coordinates both use "x" and "y". They do not clash because each is
     * looked up only under its own parent element.
     */
    private static final String CROP_X = "x";
    private static final String CROP_Y = "y";
    private static final String OVERLAY = "overlay";
    private static final String IMAGE_FILE = "image-file";
    private static final String POSITION = "position";
    private static final String OVERLAY_X = "x";
    private static final String OVERLAY_Y = "y";
    private static final String SHARPEN = "sharpen";
    private static final String LUMA_MATRIX_X = "luma-matrix-x";
    private static final String LUMA_MATRIX_Y = "luma-matrix-y";
    private static final String LUMA_AMOUNT = "luma-amount";
    private static final String CHROMA_MATRIX_X = "chroma-matrix-x";
    private static final String CHROMA_MATRIX_Y = "chroma-matrix-y";
    private static final String CHROMA_AMOUNT = "chroma-amount";
    private static final String NOISE = "noise";
    private static final String STRENGTH_Y = "strength-y";
    private static final String STRENGTH_CR = "strength-cr";
    private static final String STRENGTH_CB = "strength-cb";
    private static final String STRENGTH_R = "strength-r";
    private static final String STRENGTH_G = "strength-g";
    private static final String STRENGTH_B = "strength-b";
    private static final String COPY_VIDEOSTREAM = "copy-videostream";
    private static final String COPY_AUDIOSTREAM = "copy-audiostream";
    private static final String AVERAGE_VIDEO_BITRATE = "average-video-bitrate";
    private static final String AUDIO_SAMPLE_RATE = "audio-sample-rate";
    private static final String AUDIO_ENCODER = "audio-encoder";
    private static final String AUDIO_BITRATE = "audio-bitrate";
    private static final String AUDIO_TRACK_HANDLING = "audio-track-handling";
    private static final String AUDIO_SPEED_CHANGE_HANDLING = "audio-speed-change-handling";
    private static final String NAME = "name";
    private static final String TRANSCODING_PRESET = "transcoding-preset";
    private static final String PRESET = "preset";
    private static final String FORMAT_VERSION3 = "format-version";
    private static final String USER_GENERATED = "user-generated";
    private static final String ENGINE = "engine";
    private static final String NUM_THREADS = "num-threads";
    /**
     * Both constants hold the same text. The outer container and each segment inside it therefore
     * share the element name "muxer-options", and parseUri tells them apart by nesting depth.
     */
    private static final String MUXER_OPTIONS = "muxer-options";
    private static final String MUXER_OPTIONS_ELEMENT = "muxer-options";
    private static final String OUTPUT_FILE_EXTENSION = "output-file-extension";
    /**
     * Separates library and entry name in encoder and muxer strings. String.split treats it as a
     * regular expression, which for a colon is the literal character.
     */
    public static final String SEPARATOR = ":";

    /**
     * Per-instance logger. It is used only to report a trim value that cannot be parsed.
     */
    private final Logger LOG = LoggerFactory.getLogger(getClass().getName());

    /**
     * Children are appended in the order of the steps below. An attribute that is null, false,
     * empty or at its listed default produces no element. A video profile that is neither an
     * H264Profile nor a ProResProfile throws IllegalArgumentException instead of producing output.
     */
    public Element toElement(TranscodingPreset value) {
        Element root = new Element(TRANSCODING_PRESET);
        // Written as "1"; parseUri does not read it back.
        root.setAttribute(FORMAT_VERSION3, String.valueOf(1));

        // An empty marker element; parseUri sets the active state from its mere presence.
        if (value.isActive()) {
            root.addContent(new Element(USER_GENERATED));
        }

        // The "id" element carries the description. parseUri falls back to the name when the
        // element is missing.
        root.addContent(new Element("id").setText(value.getDescription()));

        root.addContent(new Element(NAME).setText(value.getName()));

        // The engine value must be set, because a null value makes toString throw
        // NullPointerException. parseUri accepts the engine's own name or the name of a matching
        // library flavor.
        root.addContent(new Element(ENGINE).setText(value.engine().getValue().toString()));

        if (value.fileNamingExpression().getValue() != null) {
            root.addContent(new Element(FILE_NAMING_EXPRESSION).setText(value.fileNamingExpression().getValue()));
        }

        // Segments are written only when the list is non-empty. Each one becomes a nested element
        // holding its own muxer and output-file-extension, built by muxerOptionsToElement.
        List<MuxerOption> segments = value.getSegments();
        if (!segments.isEmpty()) {
            Element muxerOptsEl = new Element("muxer-options");
            for (MuxerOption muxerOption : segments) {
                muxerOptsEl.addContent(muxerOptionsToElement(muxerOption));
            }
            root.addContent(muxerOptsEl);
        }

        if (value.muxer().getValue() != null) {
            root.addContent(new Element(MUXER).setText(formatMuxer(value.muxer().getValue())));
        }

        if (value.outputFileExtension().getValue() != null) {
            root.addContent(new Element(OUTPUT_FILE_EXTENSION).setText(value.outputFileExtension().getValue()));
        }

        // ScaleMode.NONE is the one trim value not written. On reading, a missing trim element
        // leaves the attribute as the new preset holds it.
        if (value.trim().getValue() != ScaleMode.NONE) {
            root.addContent(new Element(TRIM).setText(value.trim().getValue().toString()));
        }

        // Flags are written only when true, as empty elements. Because readFlag sets false when
        // the element is missing, a false flag round-trips as false.
        addFlagElement(value.suppressVideo(), root, SUPPRESS_VIDEO);
        addFlagElement(value.copyVideoStream(), root, COPY_VIDEOSTREAM);

        /*
         * Video encoder.
         */
        if (value.videoEncoder().getValue() != null) {
            // Written as library, separator and name. For example, a library "ffmpeg libavcodec"
            // with name "mpeg2video" gives "ffmpeg libavcodec:mpeg2video", which parseVideoEncoder
            // resolves through the ffmpeg registry.
            root.addContent(new Element(VIDEO_ENCODER).setText(formatEncoder(value.videoEncoder().getValue())));
        }

        if (value.preset().getValue() != null) {
            root.addContent(new Element(PRESET).setText(value.preset().getValue()));
        }

        // The profile name alone is ambiguous, so the type attribute records which profile family
        // it belongs to. Adding a new profile class needs a branch here and a matching branch in
        // parseUri.
        NamedEntity profile = value.videoProfile().getValue();
        if (profile != null) {
            Element profileElement = new Element(VIDEO_PROFILE).setText(profile.getName());
            String profileType = null;
            if (profile instanceof H264Profile) {
                profileType = H264_PROFILE_TYPE;
            } else if (profile instanceof ProResProfile) {
                profileType = PRORES_PROFILE_TYPE;
            } else {
                throw new IllegalArgumentException("Unknown profile type " + profile.getClass());
            }
            profileElement.setAttribute(TYPE_ATTRIBUTE2, profileType);
            root.addContent(profileElement);
        }

        if (value.h264Level().getValue() != null) {
            // Written with the enum name() so that H264Level.valueOf can read it back exactly.
            root.addContent(new Element(H264_LEVEL2).setText(value.h264Level().getValue().name()));
        }

        // A source-dependent size is written as the keyword. Any other mode is resolved with a
        // null source and written through the inherited dimensionElement, which parseUri reads
        // back with Resolution.parse.
        SizeSetting size = value.size();
        if (size != null) {
            root.addContent(size.option().equals(SizeMode.LIKE_SOURCE)
                    ? new Element(SIZE2).setText(LIKE_SOURCE_KEYWORD)
                    : dimensionElement(size.resolveSize(null), SIZE2));
        }

        // The same pattern as size: either the keyword or the rate resolved without a source. The
        // reader parses the latter with FrameRate.parse2.
        FrameRateSetting frameRate = value.frameRate();
        if (frameRate != null) {
            root.addContent(frameRate.option().equals(FrameRateOption.LIKE_SOURCE)
                    ? new Element("frame-rate").setText(LIKE_SOURCE_KEYWORD)
                    : frameRateElement(frameRate.resolveFrameRate(null), "frame-rate"));
        }

        // The scan type setting holds its own LIKE_SOURCE constant. Any other value is written
        // through scanTypeElement using its underlying scan type.
        ScanType2 scanType = value.scanType().getValue();
        if (scanType != null) {
            root.addContent(scanType.equals(ScanType2.LIKE_SOURCE)
                    ? new Element("scan-type").setText(LIKE_SOURCE_KEYWORD)
                    : scanTypeElement(scanType.scanType()));
        }

        if (value.frameRateChangeHandling().getValue() != null) {
            root.addContent(new Element(FRAME_RATE_CHANGE_HANDLING).setText(value.frameRateChangeHandling().getValue().name()));
        }

        if (value.timecodeHandling().getValue() != null) {
            root.addContent(new Element(TIMECODE_HANDLING).setText(value.timecodeHandling().getValue().name()));
        }

        // Null and the empty string are both treated as "no override", so neither produces an
        // element.
        if (!Strings.isNullOrEmpty(value.overrideTimecode().getValue())) {
            root.addContent(new Element(OVERRIDE_TIMECODE).setText(value.overrideTimecode().getValue()));
        }

        if (value.videoQualityMode().getValue() != null) {
            root.addContent(new Element(VIDEO_QUALITY_MODE).setText(value.videoQualityMode().getValue().name()));
        }

        // Integer attributes are written only when non-null. readInteger leaves them untouched
        // when the element is missing.
        addIntegerElement(value.videoQuality(), root, VIDEO_QUALITY);
        addIntegerElement(value.averageVideoBitrate(), root, AVERAGE_VIDEO_BITRATE);
        addIntegerElement(value.minVideoBitrate(), root, MIN_VIDEO_BITRATE);
        addIntegerElement(value.maxVideoBitrate(), root, MAX_VIDEO_BITRATE);
        addIntegerElement(value.vbvBufferSize(), root, VBV_BUFFER_SIZE);

        AspectRatioSetting aspectRatio = value.aspectRatio();

        // The PHYSICAL option is never written. Reading a preset without the element therefore
        // leaves the aspect ratio setting as the constructor created it.
        if (aspectRatio != null && aspectRatio.option() != AspectRatioOption.PHYSICAL) {
            root.addContent(aspectRatio.option().equals(AspectRatioOption.LIKE_SOURCE)
                    ? new Element(DISPLAY_ASPECT_RATIO2).setText(LIKE_SOURCE_KEYWORD)
                    : aspectRatioElement(aspectRatio.resolveAspectRatio(null), DISPLAY_ASPECT_RATIO2));
        }

        // Built by the inherited pixelFormatElement. parseUri reads the "pixel-format" child and
        // passes its trimmed text to PixelFormat.valueOf.
        if (value.pixelFormat().getValue() != null) {
            root.addContent(pixelFormatElement(value.pixelFormat().getValue()));
        }

        if (value.videoFourcc().getValue() != null) {
            root.addContent(new Element(VIDEO_FOURCC).setText(value.videoFourcc().getValue()));
        }

        addFlagElement(value.iFramesOnly(), root, I_FRAMES_ONLY);
        addIntegerElement(value.gopSize(), root, GOP_SIZE);
        addFlagElement(value.useClosedGop(), root, USE_CLOSED_GOP);
        addIntegerElement(value.numBFrames(), root, NUM_B_FRAMES);

        addIntegerElement(value.threads(), root, NUM_THREADS);

        addFlagElement(value.fastStart(), root, FAST_START);
        addIntegerElement(value.intraDcPrecision(), root, INTRA_DC_PRECISION);
        addIntegerElement(value.maxQuantizerDiff(), root, MAX_QUANTIZER_DIFF);
        addIntegerElement(value.maxQuantizerScale(), root, MAX_QUANTIZER_SCALE);
        addIntegerElement(value.minQuantizerScale(), root, MIN_QUANTIZER_SCALE);
        addFlagElement(value.useIntraVlcTable(), root, USE_INTRA_VLC_TABLE_ELEMENT);
        addFlagElement(value.useNonlinearQuantizer(), root, USE_NONLINEAR_QUANTIZER);

        addFlagElement(value.strictlyEnforceGopSize(), root,
                STRICTLY_ENFORCE_GOP_SIZE);

        // All four values are always written together. parseUri needs every one of them, since
        // Float.valueOf on a missing child's null text throws and aborts the parse.
        if (value.denoise().getValue() != null) {
            Element settings = new Element(DENOISE_SETTINGS);
            DenoiseSettings2 denoise = value.denoise().getValue();
            settings.addContent(floatElement(denoise.lumaSpatial(), LUMA_SPATIAL));
            settings.addContent(floatElement(denoise.chromaSpatial(), CHROMA_SPATIAL));
            settings.addContent(floatElement(denoise.lumaTemporal(), LUMA_TEMPORAL));
            settings.addContent(floatElement(denoise.chromaTemporal(), CHROMA_TEMPORAL));
            root.addContent(settings);
        }

        // Written as plane 1 to 3 of A, then plane 1 to 3 of B. The reader passes them to the
        // constructor interleaved (A1, B1, A2, B2 and so on); the tag names, not positions, tie
        // each value to its argument.
        if (value.atadenoise().getValue() != null) {
            Element settings = new Element(ATADENOISE_SETTINGS);
            DenoiseSettings atadenoise = value.atadenoise().getValue();
            settings.addContent(doubleElement(atadenoise.getThresholdAPlane1(), THRESHOLD_A_PLANE_1));
            settings.addContent(doubleElement(atadenoise.getThresholdAPlane2(), THRESHOLD_A_PLANE_2));
            settings.addContent(doubleElement(atadenoise.getThresholdAPlane3(), THRESHOLD_A_PLANE_3));
            settings.addContent(doubleElement(atadenoise.getThresholdBPlane1(), THRESHOLD_B_PLANE_1));
            settings.addContent(doubleElement(atadenoise.getThresholdBPlane2(), THRESHOLD_B_PLANE_2));
            settings.addContent(doubleElement(atadenoise.getThresholdBPlane3(), THRESHOLD_B_PLANE_3));
            settings.addContent(integerElement(atadenoise.getNumFrames(), NUM_FRAMES2));
            root.addContent(settings);
        }

        if (value.crop().getValue() != null) {
            Element settings = new Element(CROP);
            CropSettings crop = value.crop().getValue();
            settings.addContent(integerElement(crop.width(), WIDTH2));
            settings.addContent(integerElement(crop.height(), HEIGHT2));
            settings.addContent(integerElement(crop.x(), CROP_X));
            settings.addContent(integerElement(crop.y(), CROP_Y));
            root.addContent(settings);
        }

        if (value.overlay().getValue() != null) {
            Element settings = new Element(OVERLAY);
            OverlaySettings overlay = value.overlay().getValue();
            // The overlay image is stored as an absolute file path taken from
            // FileUtils.fromContent. parseUri turns that path back into content with
            // FileUtils.toContent.
            settings.addContent(new Element(IMAGE_FILE).setText(FileUtils.fromContent(overlay.getContent()).getAbsolutePath()));
            settings.addContent(new Element(POSITION).setText(overlay.getPosition().toString()));
            settings.addContent(integerElement(overlay.getX(), OVERLAY_X));
            settings.addContent(integerElement(overlay.getX(), OVERLAY_X));
            settings.addContent(integerElement(overlay.getY(), OVERLAY_Y));
            root.addContent(settings);
        }

        // Matrix sizes are integers and amounts are floats, matching the argument types the reader
        // passes to the SharpenSettings constructor.
        if (value.sharpen().getValue() != null) {
            Element settings = new Element(SHARPEN);
            SharpenSettings sharpen = value.sharpen().getValue();
            settings.addContent(integerElement(sharpen.lumaMatrixX(), LUMA_MATRIX_X));
            settings.addContent(integerElement(sharpen.lumaMatrixY(), LUMA_MATRIX_Y));
            settings.addContent(floatElement(sharpen.lumaAmount(), LUMA_AMOUNT));
            settings.addContent(integerElement(sharpen.chromaMatrixX(), CHROMA_MATRIX_X));
            settings.addContent(integerElement(sharpen.chromaMatrixY(), CHROMA_MATRIX_Y));
            settings.addContent(floatElement(sharpen.chromaAmount(), CHROMA_AMOUNT));
            root.addContent(settings);
        }

        // Six strengths are written, three for Y/Cr/Cb and three for R/G/B. The reader requires
        // all six.
        if (value.noise().getValue() != null) {
            Element settings = new Element(NOISE);
            NoiseSettings noise = value.noise().getValue();
            settings.addContent(floatElement(noise.strengthY(), STRENGTH_Y));
            settings.addContent(floatElement(noise.strengthCr(), STRENGTH_CR));
            settings.addContent(floatElement(noise.strengthCb(), STRENGTH_CB));
            settings.addContent(floatElement(noise.strengthR(), STRENGTH_R));
            settings.addContent(floatElement(noise.strengthG(), STRENGTH_G));
            settings.addContent(floatElement(noise.strengthB(), STRENGTH_B));
            root.addContent(settings);
        }

        // Audio flags follow the same presence-only convention as the video flags.
        addFlagElement(value.suppressAudio(), root, SUPPRESS_AUDIO);
        addFlagElement(value.copyAudio(), root, COPY_AUDIOSTREAM);
        if (value.audioTrackHandling().getValue() != null) {
            root.addContent(new Element(AUDIO_TRACK_HANDLING).setText(value.audioTrackHandling().getValue().name()));
        }

        if (value.audioSpeedChangeHandling().getValue() != null) {
            root.addContent(new Element(AUDIO_SPEED_CHANGE_HANDLING)
                    .setText(value.audioSpeedChangeHandling().getValue().name()));
        }

        /*
         * Audio encoder.
         */
        if (value.audioEncoder().getValue() != null) {
            // Uses the same library-separator-name form as the video encoder. It is resolved by
            // parseAudioEncoder, which searches the audio lists.
            root.addContent(new Element(AUDIO_ENCODER).setText(formatEncoder(value.audioEncoder().getValue())));
        }

        addIntegerElement(value.audioBitrate(), root, AUDIO_BITRATE);

        // Either the keyword or the decimal result of resolve(-1), where -1 is passed as the
        // source rate. A fixed 48000 is written as "48000" and rebuilt with new
        // SampleRateOption(48000).
        SampleRateOption sampleRate = value.audioSampleRate().getValue();
        if (sampleRate != null) {
            Element element = new Element(AUDIO_SAMPLE_RATE);
            element.setText(sampleRate.equals(SampleRateOption.LIKE_SOURCE)
                    ? LIKE_SOURCE_KEYWORD : String.valueOf(sampleRate.resolve(-1)));
            root.addContent(element);
        }

        // Written through the inherited audioMappingElement. parseUri calls parseAudioMapping even
        // when this element is missing, passing null.
        if (value.audioMapping().getValue() != null) {
            root.addContent(audioMappingElement(value.audioMapping().getValue()));
        }

        return root;
    }

    /**
     * One segment entry with exactly two children, muxer and output-file-extension. It is read
     * back inside the muxer-options loop in parseUri.
     */
    private Element muxerOptionsToElement(MuxerOption muxerOption) {
        Element element = new Element(MUXER_OPTIONS_ELEMENT);
        element.addContent(new Element(MUXER).setText(formatMuxer(muxerOption.getMuxer())));
        element.addContent(new Element(OUTPUT_FILE_EXTENSION).setText(muxerOption.getFileExtension()));
        return element;
    }

    /**
     * The Boolean is unboxed, so the attribute must hold a non-null value or a
     * NullPointerException is thrown.
     */
    private void addFlagElement(PresetAttribute<Boolean> attribute, Element root, String tagName) {
        if (attribute.getValue()) {
            root.addContent(new Element(tagName));
        }
    }

    /**
     * Skips null, so an unset integer leaves no element. Zero is still written.
     */
    private void addIntegerElement(PresetAttribute<Integer> attribute, Element root, String tagName) {
        Integer value = attribute.getValue();
        if (value != null) {
            root.addContent(integerElement(value.intValue(), tagName));
        }
    }

    /**
     * The float counterpart of addIntegerElement, with the same null-skipping rule.
     */
    private void addFloatElement(PresetAttribute<Float> attribute, Element root, String tagName) {
        Float value = attribute.getValue();
        if (value != null) {
            root.addContent(floatElement(value.floatValue(), tagName));
        }
    }

    /**
     * SneakyThrows lets the checked XmlIoException leave this method without a throws clause. Each
     * tag is read independently, and most missing tags leave the new preset's value alone. Flags
     * and audioMapping are the exceptions: they are always overwritten.
     */
    @SneakyThrows
    public TranscodingPreset parseUri(Element root) {
        // The whole read runs inside one try. A NumberFormatException from bad numbers, an
        // IllegalArgumentException from an unknown enum name, or a NullPointerException from a
        // missing required child is rewrapped as XmlIoException with the cause kept.
        try {
            // The name comes from the "name" child. If it is missing, null is passed to the
            // constructor.
            TranscodingPreset value = new TranscodingPreset(root.getChildText(NAME));

            String id = root.getChildText("id");
            if (id != null) {
                value.setDescription(id);
            } else {
                value.setDescription(value.getName());
            }

            value.setActive(root.getChild(USER_GENERATED) != null);

            String engineString = root.getChildText(ENGINE);
            if (engineString != null) {
                // both engine names and library flavor names are accepted
                EncoderEngine engine = null;
                // Two spellings are accepted for each command-line engine: the EncoderEngine name
                // or the corresponding LibraryFlavor name. PIPELINE is accepted only by its own
                // name, and any other text throws XmlIoException.
                if (engineString.equals(EncoderEngine.FFMBC_CL.name())
                        || engineString.equals(LibraryFlavor.FFMBC.name())) {
                    engine = EncoderEngine.FFMBC_CL;
                } else if (engineString.equals(EncoderEngine.FFMPEG_CL.name())
                        || engineString.equals(LibraryFlavor.FFMPEG.name())) {
                    engine = EncoderEngine.FFMPEG_CL;
                } else if (engineString.equals(EncoderEngine.PIPELINE.name())) {
                    engine = EncoderEngine.PIPELINE;
                } else {
                    throw new XmlIoException("unknown engine string '" + engineString + "'");
                }

                value.engine().setValue(engine);
            }

            // readString stores the untrimmed text and leaves the attribute unchanged when the
            // element is absent.
            readString(value.fileNamingExpression(), root, FILE_NAMING_EXPRESSION);
            readInteger(value.audioBitrate(), root, AUDIO_BITRATE);

            String audioEncoder = root.getChildText(AUDIO_ENCODER);
            if (audioEncoder != null) {
                value.audioEncoder().setValue(parseAudioEncoder(audioEncoder));
            }

            String audioSampleRate = root.getChildText(AUDIO_SAMPLE_RATE);
            if (audioSampleRate != null) {
                // Any text other than the keyword must parse as an int. For example, "44100" gives
                // new SampleRateOption(44100), while "44.1k" throws NumberFormatException, which
                // gets wrapped below.
                value.audioSampleRate().setValue(audioSampleRate.equals(LIKE_SOURCE_KEYWORD)
                        ? SampleRateOption.LIKE_SOURCE : new SampleRateOption(Integer.parseInt(audioSampleRate)));
            }

            readInteger(value.averageVideoBitrate(), root, AVERAGE_VIDEO_BITRATE);
            // readFlag always sets the attribute, to false when the element is missing, so these
            // flags never keep a prior value.
            readFlag(value.copyAudio(), root, COPY_AUDIOSTREAM);
            readFlag(value.copyVideoStream(), root, COPY_VIDEOSTREAM);

            String audioTrackHandling = root.getChildText(AUDIO_TRACK_HANDLING);
            if (audioTrackHandling != null) {
                // Enum values must match exactly the name() text written by toElement. Here and in
                // the speed-change case the text is not trimmed.
                value.audioTrackHandling().setValue(ChannelMappingMode.valueOf(audioTrackHandling));
            }

            String audioSpeedChangeHandling = root.getChildText(AUDIO_SPEED_CHANGE_HANDLING);
            if (audioSpeedChangeHandling != null) {
                value.audioSpeedChangeHandling().setValue(SpeedChangeMode.valueOf(audioSpeedChangeHandling));
            }

            // Each nested block is built only when its parent element exists. Once it exists,
            // every child is required.
            Element denoise = root.getChild(DENOISE_SETTINGS);
            if (denoise != null) {
                value.denoise().setValue(new DenoiseSettings2(
                        Float.valueOf(denoise.getChildText(LUMA_SPATIAL)),
                        Float.valueOf(denoise.getChildText(CHROMA_SPATIAL)),
                        Float.valueOf(denoise.getChildText(LUMA_TEMPORAL)),
                        Float.valueOf(denoise.getChildText(CHROMA_TEMPORAL))
                ));
            }

            // The constructor takes thresholds interleaved A1, B1, A2, B2, A3, B3 followed by the
            // frame count.
            Element atadenoise = root.getChild(ATADENOISE_SETTINGS);
            if (atadenoise != null) {
                value.atadenoise().setValue(new DenoiseSettings(
                        Double.valueOf(atadenoise.getChildText(THRESHOLD_A_PLANE_1)),
                        Double.valueOf(atadenoise.getChildText(THRESHOLD_B_PLANE_1)),
                        Double.valueOf(atadenoise.getChildText(THRESHOLD_A_PLANE_2)),
                        Double.valueOf(atadenoise.getChildText(THRESHOLD_B_PLANE_2)),
                        Double.valueOf(atadenoise.getChildText(THRESHOLD_A_PLANE_3)),
                        Double.valueOf(atadenoise.getChildText(THRESHOLD_B_PLANE_3)),
                        Integer.valueOf(atadenoise.getChildText(NUM_FRAMES2))
                ));
            }

            Element crop = root.getChild(CROP);
            if (crop != null) {
                value.crop().setValue(new CropSettings(
                        Integer.valueOf(crop.getChildText(WIDTH2)),
                        Integer.valueOf(crop.getChildText(HEIGHT2)),
                        Integer.valueOf(crop.getChildText(CROP_X)),
                        Integer.valueOf(crop.getChildText(CROP_Y))
                ));
            }

            Element overlay = root.getChild(OVERLAY);
            if (overlay != null) {
                // The overlay position is read with OverlayPosition.valueOf, and x and y are
                // parsed as whole integers.
                value.overlay().setValue(new OverlaySettings(
                        FileUtils.toContent(new File(overlay.getChildText(IMAGE_FILE))),
                        OverlayPosition.valueOf(overlay.getChildText(POSITION)),
                        Integer.valueOf(overlay.getChildText(OVERLAY_X)),
                        Integer.valueOf(overlay.getChildText(OVERLAY_Y))
                ));
            }

            Element sharpen = root.getChild(SHARPEN);
            if (sharpen != null) {
                value.sharpen().setValue(new SharpenSettings(
                        Integer.valueOf(sharpen.getChildText(LUMA_MATRIX_X)),
                        Integer.valueOf(sharpen.getChildText(LUMA_MATRIX_Y)),
                        Float.valueOf(sharpen.getChildText(LUMA_AMOUNT)),
                        Integer.valueOf(sharpen.getChildText(CHROMA_MATRIX_X)),
                        Integer.valueOf(sharpen.getChildText(CHROMA_MATRIX_Y)),
                        Float.valueOf(sharpen.getChildText(CHROMA_AMOUNT))
                ));
            }

            Element noise = root.getChild(NOISE);
            if (noise != null) {
                value.noise().setValue(new NoiseSettings(
                        Float.valueOf(noise.getChildText(STRENGTH_Y)),
                        Float.valueOf(noise.getChildText(STRENGTH_CR)),
                        Float.valueOf(noise.getChildText(STRENGTH_CB)),
                        Float.valueOf(noise.getChildText(STRENGTH_R)),
                        Float.valueOf(noise.getChildText(STRENGTH_G)),
                        Float.valueOf(noise.getChildText(STRENGTH_B))
                ));
            }

            // The keyword sets the mode only. Any other text is parsed as a concrete resolution.
            String size = root.getChildText(SIZE2);
            if (size != null) {
                if (size.equals(LIKE_SOURCE_KEYWORD)) {
                    value.size().setMode(SizeMode.LIKE_SOURCE);
                } else {
                    value.size().setResolution(Resolution.parse(size));
                }
            }

            String frameRate = root.getChildText("frame-rate");
            if (frameRate != null) {
                if (frameRate.equals(LIKE_SOURCE_KEYWORD)) {
                    value.frameRate().setOption(FrameRateOption.LIKE_SOURCE);
                } else {
                    // Uses FrameRate.parse2, which must accept the text produced by
                    // frameRateElement on the writing side.
                    value.frameRate().setFrameRate(FrameRate.parse2(frameRate));
                }
            }

            String frameRateHandling = root.getChildText(FRAME_RATE_CHANGE_HANDLING);
            if (frameRateHandling != null) {
                value.frameRateChangeHandling()
                        .setValue(FrameConversionMode.valueOf(frameRateHandling));
            }

            String timecodeHandling = root.getChildText(TIMECODE_HANDLING);
            if (timecodeHandling != null) {
                value.timecodeHandling().setValue(TimecodeHandling.valueOf(timecodeHandling));
            }

            // Stored as read. An empty element sets an empty string, which toElement would later
            // treat as unset.
            String overrideTimecode = root.getChildText(OVERRIDE_TIMECODE);
            if (overrideTimecode != null) {
                value.overrideTimecode().setValue(overrideTimecode);
            }

            String scanType = root.getChildText("scan-type");
            if (scanType != null) {
                if (scanType.equals(LIKE_SOURCE_KEYWORD)) {
                    value.scanType().setValue(ScanType2.LIKE_SOURCE);
                } else {
                    // ScanType2.valueOf must match a constant name, with the keyword handled
                    // separately just above.
                    value.scanType().setValue(ScanType2.valueOf(scanType));
                }
            }

            // readInteger goes through a float parse and rounding, so a value such as "12.0" is
            // accepted as 12.
            readInteger(value.gopSize(), root, GOP_SIZE);

            readInteger(value.intraDcPrecision(), root, INTRA_DC_PRECISION);
            readInteger(value.maxQuantizerDiff(), root, MAX_QUANTIZER_DIFF);
            readInteger(value.maxQuantizerScale(), root, MAX_QUANTIZER_SCALE);
            readInteger(value.maxVideoBitrate(), root, MAX_VIDEO_BITRATE);
            readInteger(value.minQuantizerScale(), root, MIN_QUANTIZER_SCALE);
            readInteger(value.minVideoBitrate(), root, MIN_VIDEO_BITRATE);

            // root.getChild finds only the outer container, because it is a direct child of root.
            // Its same-named children are the individual segments. Every segment needs a muxer
            // child, since parseMuxer is called on its text, while a missing output-file-extension
            // becomes a null extension.
            Element muxerOptionsElement = root.getChild(MUXER_OPTIONS_ELEMENT);
            if (muxerOptionsElement != null) {
                List<MuxerOption> segments = Lists.newArrayList();
                for (Element segmentEl : muxerOptionsElement.getChildren(MUXER_OPTIONS_ELEMENT)) {
                    segments.add(new MuxerOption(
                            parseMuxer(segmentEl.getChildText(MUXER)),
                            segmentEl.getChildText(OUTPUT_FILE_EXTENSION)
                    ));
                }
                value.setSegments(segments);
            }

            // getChildText only looks at direct children of root. The muxer elements nested inside
            // segments are therefore not picked up here.
            String muxerString = root.getChildText(MUXER);
            if (muxerString != null) {
                value.muxer().setValue(parseMuxer(muxerString));
            }

            String outputExtensionString = root.getChildText(OUTPUT_FILE_EXTENSION);
            if (outputExtensionString != null) {
                value.outputFileExtension().setValue(outputExtensionString);
            }

            readInteger(value.numBFrames(), root, NUM_B_FRAMES);
            readInteger(value.threads(), root, NUM_THREADS);

            // Trimmed text is used from here on, so whitespace around these values is tolerated,
            // unlike the untrimmed reads above.
            String displayAspectRatio = root.getChildTextTrim(DISPLAY_ASPECT_RATIO2);
            if (displayAspectRatio != null) {
                if (displayAspectRatio.equals(LIKE_SOURCE_KEYWORD)) {
                    value.aspectRatio().setOption(AspectRatioOption.LIKE_SOURCE);
                } else {
                    value.aspectRatio().setAspectRatio(AspectRatio.parse(displayAspectRatio));
                }
            }

            String pixelFormat = root.getChildTextTrim("pixel-format");
            if (pixelFormat != null) {
                value.pixelFormat().setValue(PixelFormat.valueOf(pixelFormat));
            }

            readFlag(value.strictlyEnforceGopSize(), root, STRICTLY_ENFORCE_GOP_SIZE);
            readFlag(value.suppressAudio(), root, SUPPRESS_AUDIO);
            readFlag(value.suppressVideo(), root, SUPPRESS_VIDEO);

            // Trim is the one enum whose bad value is logged and skipped. Any other unknown enum
            // name fails the whole parse.
            String trim = root.getChildTextTrim(TRIM);
            if (trim != null) {
                try {
                    value.trim().setValue(ScaleMode.valueOf(trim));
                } catch (Exception e) {
                    LOG.warn("ignoring error parsing trim mode: " + trim);
                }
            }

            readFlag(value.useClosedGop(), root, USE_CLOSED_GOP);
            readFlag(value.iFramesOnly(), root, I_FRAMES_ONLY);

            readFlag(value.useIntraVlcTable(), root, USE_INTRA_VLC_TABLE_ELEMENT);
            readFlag(value.useNonlinearQuantizer(), root, USE_NONLINEAR_QUANTIZER);

            readInteger(value.vbvBufferSize(), root, VBV_BUFFER_SIZE);

            readFlag(value.fastStart(), root, FAST_START);

            String videoEncoder = root.getChildText(VIDEO_ENCODER);
            if (videoEncoder != null) {
                value.videoEncoder().setValue(parseVideoEncoder(videoEncoder));
            }

            // A missing or unrecognised type attribute leaves the profile unset without an error.
            Element videoProfileEl = root.getChild(VIDEO_PROFILE);
            if (videoProfileEl != null) {
                String profileType = videoProfileEl.getAttributeValue(TYPE_ATTRIBUTE2);
                String profileId = videoProfileEl.getTextTrim();

                if (H264_PROFILE_TYPE.equals(profileType)) {
                    value.videoProfile().setValue(H264Profile.parse(profileId));
                } else if (PRORES_PROFILE_TYPE.equals(profileType)) {
                    value.videoProfile().setValue(ProResProfile.parse(profileId));
                }
            }

            String h264Level = root.getChildTextTrim(H264_LEVEL2);
            if (h264Level != null) {
                value.h264Level().setValue(H264Level.valueOf(h264Level));
            }

            String fourcc = root.getChildTextTrim(VIDEO_FOURCC);
            // An empty fourcc is treated like a missing one.
            if (!Strings.isNullOrEmpty(fourcc)) {
                value.videoFourcc().setValue(fourcc);
            }

            readString(value.preset(), root, PRESET);

            readInteger(value.videoQuality(), root, VIDEO_QUALITY);
            String videoQualityModeString = root.getChildTextTrim(VIDEO_QUALITY_MODE);
            if (videoQualityModeString != null) {
                value.videoQualityMode().setValue(RateControlMode.valueOf(videoQualityModeString));
            }

            // This runs even when "audio-mapping" is absent, so the mapping is always replaced by
            // whatever parseAudioMapping returns for null.
            value.audioMapping().setValue(
                    parseAudioMapping(root.getChild("audio-mapping")));

            return value;
        } catch (Exception e) {
            // An XmlIoException already carries a specific message and is rethrown unchanged.
            // Anything else gets the generic prefix.
            if (e instanceof XmlIoException) {
                throw (XmlIoException) e;
            }
            throw new XmlIoException("Error deserializing transcoding settings: " + e.getMessage(), e);
        }
    }

    /**
     * For example, library "ffmpeg libavcodec" and name "aac" give "ffmpeg libavcodec:aac".
     */
    private String formatEncoder(CodecDescriptor encoder) {
        return encoder.getLibrary() + SEPARATOR + encoder.getName();
    }

    /**
     * With a separator, only the text between the first and second separator is used as the
     * encoder name. The library must be "ffmpeg libavcodec" or "Apple Media Frameworks", and any
     * other library throws. Without a separator, the whole string is looked up as an ffmpeg
     * encoder name. For example, "ffmpeg libavcodec:mpeg2video" splits into ["ffmpeg libavcodec",
     * "mpeg2video"] and searches the ffmpeg registry.
     */
    private VideoEncoder parseVideoEncoder(String representation) throws XmlIoException {
        if (representation.contains(SEPARATOR)) {
            // split drops trailing empty strings. A value like "ffmpeg libavcodec:" therefore
            // yields one part, parts[1] throws ArrayIndexOutOfBoundsException, and parseUri wraps
            // it.
            String[] parts = representation.split(SEPARATOR);
            String libraryName = parts[0];
            String encoderName = parts[1];

            if (libraryName.equals("ffmpeg libavcodec")) {
                return IterableUtils.find(FfmpegEncoderRegistry.getVideoEncoders(), PredicateFactory.nameEquals(encoderName));
            } else if (libraryName.equals("Apple Media Frameworks")) {
                return IterableUtils.find(AppleCodecs.videoEncoders(), PredicateFactory.nameEquals(encoderName));
            } else {
                throw new XmlIoException("Unknown video encoder '" + representation + "'");
            }
        } else {
            return IterableUtils.find(FfmpegEncoderRegistry.getVideoEncoders(), PredicateFactory.nameEquals(representation));
        }
    }

    /**
     * Mirrors parseVideoEncoder, searching the ffmpeg audio encoders or the Apple audio codec list
     * instead.
     */
    private AudioCodecProfile parseAudioEncoder(String representation) throws XmlIoException {
        if (representation.contains(SEPARATOR)) {
            String[] parts = representation.split(SEPARATOR);
            String libraryName = parts[0];
            String encoderName = parts[1];

            if (libraryName.equals("ffmpeg libavcodec")) {
                return IterableUtils.find(FfmpegEncoderRegistry.getAudioEncoders(), PredicateFactory.nameEquals(encoderName));
            } else if (libraryName.equals("Apple Media Frameworks")) {
                return IterableUtils.find(AppleCodecs.audioCodecs(), PredicateFactory.nameEquals(encoderName));
            } else {
                throw new XmlIoException("Unknown audio encoder '" + representation + "'");
            }
        } else {
            return IterableUtils.find(FfmpegEncoderRegistry.getAudioEncoders(), PredicateFactory.nameEquals(representation));
        }
    }

    /**
     * SneakyThrows lets the checked XmlIoException escape undeclared. Iterables.find with a null
     * default returns null instead of throwing when nothing matches, and that null reaches the
     * single unknown-muxer check below.
     */
    @SneakyThrows
    private Descriptor parseMuxer(String representation) {
        Descriptor rc = null;

        if (representation.contains(SEPARATOR)) {
            String[] parts = representation.split(SEPARATOR);
            String libraryName = parts[0];
            String muxerName = parts[1];

            // Only the "ffmpeg libavformat" library is searched. Any other library leaves rc null
            // and ends in the unknown-muxer exception. MuxerNameFilter is tried first, and a plain
            // name comparison is used only when it finds nothing.
            if (libraryName.equals("ffmpeg libavformat")) {
                rc = Iterables.find(ContainerFormats.getFormats(), new MuxerNameFilter(this, muxerName), null);

                if (rc == null) {
                    rc = Iterables.find(ContainerFormats.getFormats(), PredicateFactory.nameEquals(muxerName), null);
                }
            }
        } else {
            // A string without a separator is matched with MuxerNameMatcher against the same
            // format list.
            rc = Iterables.find(ContainerFormats.getFormats(), new MuxerNameMatcher(this, representation), null);
        }

        if (rc == null) {
            throw new XmlIoException("Unknown muxer '" + representation + "'");
        }

        return rc;
    }

    /**
     * The muxer is written as library, separator and name. For example, name "mp4" gives
     * "ffmpeg libavformat:mp4".
     */
    private String formatMuxer(Descriptor muxer) {
        // parseMuxer searches formats only when the library part equals "ffmpeg libavformat".
        // Reading this string back therefore depends on LIBRARY_NAME holding that text.
        return ContainerFormats.LIBRARY_NAME + SEPARATOR + muxer.getName();
    }

    /**
     * Leaves the attribute unchanged when the element is absent. Parsing is done by the inherited
     * parseFloat.
     */
    private void readFloat(PresetAttribute<Float> attribute, Element root, String tagName) {
        Element el = root.getChild(tagName);
        if (el != null) {
            attribute.setValue(Float.valueOf(parseFloat(el)));
        }
    }

    /**
     * Presence alone decides the value, and any text inside the element is ignored. The attribute
     * is always overwritten, with false when the element is missing.
     */
    private void readFlag(PresetAttribute<Boolean> attribute, Element root, String tagName) {
        boolean value = root.getChild(tagName) != null;
        attribute.setValue(value);
    }

    /**
     * The inherited parseFloat result is rounded with Math.round, which rounds halves upward. A
     * reading of 2.5 becomes 3, 2.4 becomes 2, and -2.5 becomes -2.
     */
    private void readInteger(PresetAttribute<Integer> attribute, Element root, String tagName) {
        Element el = root.getChild(tagName);
        if (el != null) {
            attribute.setValue(Integer.valueOf(Math.round(parseFloat(el))));
        }
    }

    /**
     * Takes the raw text without trimming. An empty element sets the empty string, not null.
     */
    private void readString(PresetAttribute<String> attribute, Element root, String tagName) {
        Element el = root.getChild(tagName);
        if (el != null) {
            attribute.setValue(el.getText());
        }
    }

}
