/*
 * Converts a transcoding Preset to and from a JDOM element tree whose root is named
 * "transcoding-preset". toElement walks the preset's attributes in a fixed order and writes a
 * child for each attribute that holds a value. A boolean flag is written as an empty element that
 * means true by being present, and encoders and muxers are written as "library:name" strings.
 * parseUri reads the same child names back into a new Preset, looks encoders and muxers up through
 * the static find methods, and turns every failure into a ValueParseException. Because children
 * are found by name, their order in the XML does not matter when reading.
 */
package de.lanteno.media.components.transcoding2;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import de.lanteno.xml.ValueParseException;
import de.lanteno.ffmpeg.CodecRegistry;
import de.lanteno.ffmpeg.ContainerFormats;
import de.lanteno.ffmpeg.FfmpegVariant;
import de.lanteno.media.av.AppleCodecs;
import de.lanteno.media.av.AspectRatio;
import de.lanteno.media.av.AudioStream;
import de.lanteno.media.av.Labeled;
import de.lanteno.media.av.CodecNamedLibrary;
import de.lanteno.media.av.Named2;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.MediaOption;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.Resolution;
import de.lanteno.media.av.Rotation;
import de.lanteno.media.av.VideoEncoder;
import de.lanteno.media.av.codec.H264Level;
import de.lanteno.media.av.codec.H264Profile;
import de.lanteno.media.av.dnxhd.DnxProfile;
import de.lanteno.media.av.codec2.VideoLevel;
import de.lanteno.media.av.codec2.VideoProfile;
import de.lanteno.media.av.pipeline.AVFoundationMuxer;
import de.lanteno.media.av.prores.ProResProfile;
import de.lanteno.media.av.time.RationalTime;
import de.lanteno.media.components.SupportedCodecs;
import de.lanteno.media.components.lut.LutOption;
import de.lanteno.media.components.metadataxml.MetadataXmlCodec;
import de.lanteno.media.components.transcoding.AspectRatioOption;
import de.lanteno.media.components.transcoding.AspectRatioSetting;
import de.lanteno.media.components.transcode.AtaDenoiseSettings;
import de.lanteno.media.components.transcoding.AudioMappingMode;
import de.lanteno.media.components.transcoding.CropSettings;
import de.lanteno.media.components.transcoding.DenoiseSettings;
import de.lanteno.media.components.transcoding.EncoderEngine;
import de.lanteno.media.components.transcoding.FrameRateConversion;
import de.lanteno.media.components.transcoding.FrameRateOption;
import de.lanteno.media.components.transcoding.FrameRateSetting;
import de.lanteno.media.components.transcoding.MuxerOption;
import de.lanteno.media.components.transcoding.NoiseSettings;
import de.lanteno.media.components.transcoding.OverlaySettings;
import de.lanteno.media.components.transcoding.OverlayTimeCodeSettings;
import de.lanteno.media.components.transcoding.Preset;
import de.lanteno.media.components.transcoding.PresetAttribute;
import de.lanteno.media.components.transcoding.RatePair;
import de.lanteno.media.components.transcoding.SampleRateOption;
import de.lanteno.media.components.transcode.ResolutionOption;
import de.lanteno.media.components.transcode.ScanTypeOption;
import de.lanteno.media.components.transcode.OverlaySpec;
import de.lanteno.media.components.transcode.ResolutionAttribute;
import de.lanteno.media.components.transcoding.SpeedMode;
import de.lanteno.media.components.transcoding.TimestampMode;
import de.lanteno.media.components.transcoding.TrimMode;
import de.lanteno.media.components.transcoding.VideoQualityMode;
import de.lanteno.prores.track.ProResMuxerSink;
import de.lanteno.file.FileHelper;

import java.io.File;
import java.util.List;

import lombok.SneakyThrows;

import org.jdom2.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The element-building and parsing helpers called without a qualifier (intElement, floatElement,
 * doubleElement, timeValueElement, parseTimeValue, parseFloat, parseDouble and the others) are not
 * declared here, so they come from MetadataXmlCodec or its ancestors.
 */
public class TranscodingPresetXml extends MetadataXmlCodec {

    private static final String PRORES = "prores";

    private static final String H264 = "h264";

    private static final String HEVC = "hevc";

    private static final String DNXHD = "dnxhd";

    private static final String FILE_NAMING_EXPRESSION = "file-naming-expression";


    private static final String OUTPUT_DIR = "output-dir";

    private static final String VIDEO_QUALITY_MODE = "video-quality-mode";

    private static final String VIDEO_QUALITY = "video-quality";

    private static final String VIDEO_ENCODER = "video-encoder";


    private static final String VIDEO_FOURCC = "video-fourcc";

    private static final String VIDEO_PROFILE = "video-profile";

    private static final String TYPE = "type";

    private static final String H264_LEVEL = "h264-level";

    private static final String HEVC_LEVEL = "hevc-level";

    private static final String VBV_BUFFER_SIZE = "vbv-buffer-size";

    private static final String USE_NONLINEAR_QUANTIZER = "use-nonlinear-quantizer";

    private static final String USE_CLOSED_GOP = "use-closed-gop";

    private static final String I_FRAMES_ONLY = "i-frames-only";

    /**
     * The XML name ends in "-element" even though the constant name does not; writing and reading
     * both use this constant, so it round-trips.
     */
    private static final String USE_INTRA_VLC_TABLE = "use-intra-vlc-table-element";

    private static final String FAST_START = "fast-start";

    private static final String TRIM = "trim";

    private static final String HANDLE = "handle";

    private static final String KEEP_SOURCE_FILE_TIMESTAMPS = "keep-source-file-timestamps";

    private static final String SUPPRESS_AUDIO = "suppress-audio";

    private static final String SUPPRESS_VIDEO = "suppress-video";

    private static final String STRICTLY_ENFORCE_GOP_SIZE = "strictly-enforce-gop-size";

    private static final String DISPLAY_ASPECT_RATIO = "display-aspect-ratio";

    private static final String NUM_B_FRAMES = "num-b-frames";

    private static final String MUXER = "muxer";

    private static final String MIN_VIDEO_BITRATE = "min-video-bitrate";

    private static final String MIN_QUANTIZER_SCALE = "min-quantizer-scale";

    private static final String MAX_VIDEO_BITRATE = "max-video-bitrate";

    private static final String MAX_QUANTIZER_SCALE = "max-quantizer-scale";

    private static final String MAX_QUANTIZER_DIFF = "max-quantizer-diff";

    private static final String INTRA_DC_PRECISION = "intra-dc-precision";

    private static final String GOP_SIZE = "gop-size";


    /**
     * Name of the root element that toElement creates; parseUri does not check the root's name
     * before reading its children.
     */
    public static final String TRANSCODING_PRESET = "transcoding-preset";


    private static final String FRAME_RATE_CHANGE_HANDLING = "frame-rate-change-handling";

    private static final String TIMECODE_HANDLING = "timecode-handling";

    private static final String OVERRIDE_TIMECODE = "override-timecode";



    private static final String SIZE = "size";

    /**
     * Marker text meaning "keep the source's value". It is shared by the size, frame-rate,
     * scan-type, display-aspect-ratio and audio-sample-rate elements and is checked before any
     * numeric parsing.
     */
    private static final String LIKE_SOURCE = "LIKE_SOURCE";

    /**
     * Size text for percentage scaling; the factor itself goes in the scaleFactor attribute of the
     * same element.
     */
    private static final String SCALED = "SCALED";

    private static final String SCALE_FACTOR = "scaleFactor";

    private static final String ROTATION_POLICY = "rotation-policy";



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

    private static final String NUM_FRAMES = "num-frames";

    private static final String ATADENOISE_SETTINGS = "atadenoise-settings";



    private static final String FADE_IN_OUT_SETTINGS = "fade-in-out-settings";

    private static final String FADE_IN = "fade-in";

    private static final String FADE_OUT = "fade-out";



    private static final String CROP = "crop";

    /**
     * The crop names "width", "height", "x" and "y" only appear inside the crop element, so they
     * do not clash with the overlay's "x" and "y", which sit under a different parent.
     */
    private static final String CROP_WIDTH = "width";

    private static final String CROP_HEIGHT = "height";

    private static final String CROP_X = "x";

    private static final String CROP_Y = "y";



    private static final String OVERLAY = "overlay";

    private static final String OVERLAY_IMAGE_FILE = "image-file";

    private static final String OVERLAY_POSITION = "position";

    private static final String OVERLAY_X = "x";

    private static final String OVERLAY_Y = "y";


    private static final String OVERLAY_TIMECODE = "overlay-timecode";

    /**
     * Equals SIZE, but it is only looked up inside overlay-timecode; root.getChildText(SIZE)
     * searches direct children of the root only.
     */
    private static final String OVERLAY_TIMECODE_SIZE = "size";

    private static final String OVERLAY_TIMECODE_POSITION = "position";

    private static final String BOX_OPACITY = "box-opacity";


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

    /**
     * Joins a library name and an entry name in encoder and muxer ids; the find methods split on
     * it again.
     */
    public static final String SEPARATOR = ":";

    private static final String PRESET = "preset";

    /**
     * toElement always writes "1" here, and parseUri never reads it.
     */
    private static final String FORMAT_VERSION = "format-version";
    private static final String USER_GENERATED = "user-generated";
    private static final String ENGINE = "engine";
    private static final String NUM_THREADS = "num-threads";

    private static final String MUXER_OPTIONS = "muxer-options";

    /**
     * Has the same text as MUXER_OPTIONS, so the list element and each entry inside it are both
     * named "muxer-options"; parseUri tells them apart by nesting depth.
     */
    private static final String MUXER_OPTIONS_LIST = "muxer-options";

    private static final String OUTPUT_FILE_EXTENSION = "output-file-extension";

    private static final String CAMERA_LUT = "camera-lut";

    private static final String CREATIVE_LUT = "creative-lut";

    private static final String INCLUDE_XMP = "include-xmp";

    private static final String REPLACE_PCM_CODEC = "replace-pcm-codec";

    private static final String SKIP_EXISTING = "skip-existing";

    private static final String SMART_PROXY = "smart-proxy";




    /**
     * Used only to warn about a trim mode that cannot be parsed.
     */
    private final Logger log = LoggerFactory.getLogger(getClass().getName());

    /**
     * Builds the root element from the preset's attributes, one child per attribute that is set;
     * absent children read back as the attribute's initial value in Preset. id, name and engine
     * are written on every call. Unknown video profile classes throw IllegalArgumentException and
     * abort the whole conversion.
     */
    public Element toElement(Preset preset) {

        Element e = new Element(TRANSCODING_PRESET);
        // Always written as the text "1", whatever the preset's content.
        e.setAttribute(FORMAT_VERSION, String.valueOf(1));

        // Written as an empty marker; parseUri treats its presence as true.
        if (preset.isUserGenerated()) {
            e.addContent(new Element(USER_GENERATED));
        }

        e.addContent(new Element("id").setText(preset.getId()));

        e.addContent(new Element(NAME).setText(preset.getName()));

        // The engine is written with toString(); parseUri compares this text with EncoderEngine
        // constant names and FfmpegVariant names.
        e.addContent(new Element(ENGINE).setText(preset.getEngine().getValue().toString()));

        if (preset.getFileNamingExpression().getValue() != null) {
            e.addContent(new Element(FILE_NAMING_EXPRESSION).setText(preset.getFileNamingExpression().getValue()));
        }
        if (preset.getOutputDir().getValue() != null) {
            e.addContent(new Element(OUTPUT_DIR).setText(preset.getOutputDir().getValue()));
        }

        // Each option becomes a nested muxer-options entry holding muxer and
        // output-file-extension. An empty list writes nothing, so parseUri then leaves the
        // preset's muxer options as they are.
        List<MuxerOption> muxerOptions = preset.getMuxerOptions();
        if (!muxerOptions.isEmpty()) {
            Element containerFormats = new Element(MUXER_OPTIONS_LIST);
            for (MuxerOption muxerOption : muxerOptions) {
                containerFormats.addContent(containerFormatElement(muxerOption));
            }
            e.addContent(containerFormats);
        }

        // Encoded as description, separator, name through muxerToString; findMuxer splits this and
        // uses the description part to pick the registry to search.
        if (preset.getMuxer().getValue() != null) {
            e.addContent(new Element(MUXER).setText(muxerToString(preset.getMuxer().getValue())));
        }

        if (preset.getOutputFileExtension().getValue() != null) {
            e.addContent(new Element(OUTPUT_FILE_EXTENSION).setText(preset.getOutputFileExtension().getValue()));
        }

        // NONE is not written; when trim is missing, parseUri leaves the attribute at its initial
        // value.
        if (preset.getTrim().getValue() != TrimMode.NONE) {
            e.addContent(new Element(TRIM).setText(preset.getTrim().getValue().toString()));
        }
        if (preset.getHandle().getValue() != null) {
            // Written as a time value; parseUri reads it back with parseTimeValue.
            e.addContent(timeValueElement(preset.getHandle().getValue(), HANDLE));
        }

        // addFlag writes only true values, so false and missing mean the same thing, and readFlag
        // turns absence into false.
        addFlag(preset.getKeepSourceFileTimestamps(), e, KEEP_SOURCE_FILE_TIMESTAMPS);

        addFlag(preset.getSuppressVideo(), e, SUPPRESS_VIDEO);

        addFlag(preset.getCopyVideoStream(), e, COPY_VIDEOSTREAM);

        if (preset.getVideoEncoder().getValue() != null) {
            // Stored as "library:name"; for example, library "L" and encoder "N" give "L:N", which
            // findVideoEncoder splits back apart.
            e.addContent(new Element(VIDEO_ENCODER).setText(encoderToString(preset.getVideoEncoder().getValue())));
        }
        if (preset.getPreset().getValue() != null) {
            e.addContent(new Element(PRESET).setText(preset.getPreset().getValue()));
        }

        Named2 videoProfile = preset.getVideoProfile().getValue();
        if (videoProfile != null) {
            // The profile's name goes in the text and its family goes in the type attribute.
            // parseUri needs both: it picks the lookup method (fromName or byName) from the type.
            Element videoProfileElement = new Element(VIDEO_PROFILE).setText(videoProfile.getName());
            String profileType = null;
            if (videoProfile instanceof H264Profile) {
                profileType = H264;
            } else if (videoProfile instanceof VideoProfile) {
                profileType = HEVC;
            } else if (videoProfile instanceof ProResProfile) {
                profileType = PRORES;
            } else if (videoProfile instanceof DnxProfile) {
                profileType = DNXHD;
            } else {
                // Any other profile class stops serialization here instead of writing a profile
                // that could not be read back.
                throw new IllegalArgumentException("Unknown profile type " + videoProfile.getClass());
            }
            videoProfileElement.setAttribute(TYPE, profileType);
            e.addContent(videoProfileElement);
        }

        // The level's family is encoded in the element name rather than an attribute: H264Level
        // gives h264-level, VideoLevel gives hevc-level, and any other value, null included,
        // writes nothing.
        Labeled videoLevel = preset.getVideoLevel().getValue();
        if (videoLevel instanceof H264Level) {
            e.addContent(new Element(H264_LEVEL).setText(videoLevel.getName()));
        } else if (videoLevel instanceof VideoLevel) {
            e.addContent(new Element(HEVC_LEVEL).setText(videoLevel.getName()));
        }

        ResolutionAttribute sizeSetting = preset.getSize();
        if (sizeSetting != null) {
            Element sizeElement;
            // There are three forms. LIKE_SOURCE is written as marker text. The 25 and 50 percent
            // options become SCALED plus a factor. Every other option is resolved to concrete
            // dimensions.
            if (sizeSetting.getValue().equals(ResolutionOption.LIKE_SOURCE)) {
                sizeElement = new Element(SIZE).setText(LIKE_SOURCE);
            }
            else if (Sets.newHashSet(ResolutionOption.SCALED_25_PERCENT, ResolutionOption.SCALED_50_PERCENT).contains(sizeSetting.getValue())) {
                // The factor is String.valueOf(getScale()); parseUri turns it back into an option
                // with Double.valueOf and ResolutionOption.fromScale.
                sizeElement = new Element(SIZE).setText(SCALED).setAttribute(SCALE_FACTOR, String.valueOf(sizeSetting.getValue().getScale()));
            } else {
                // The option is resolved with a null argument and written as dimensions. parseUri
                // reads any size text other than the two markers through Resolution.parse and
                // setResolution.
                sizeElement = dimensionElement(sizeSetting.resolve(null), SIZE);
            }
            e.addContent(sizeElement);
        }

        PresetAttribute<Rotation> rotation = preset.getRotation();
        if (rotation != null) {
            // Stored by enum constant name and read back with Rotation.valueOf.
            e.addContent(new Element(ROTATION_POLICY).setText(rotation.getValue().name()));
        }

        FrameRateSetting frameRate = preset.getFrameRate();
        if (frameRate != null) {
            // LIKE_SOURCE is written as marker text; any other option is resolved with
            // resolveRate(null), written as a rate, and read back through FrameRate.parse2 and
            // setCustomRate.
            Element frameRateElement = frameRate.getValue().equals(FrameRateOption.LIKE_SOURCE) ?
                    new Element("frame-rate").setText(LIKE_SOURCE) : frameRateElement(frameRate.resolveRate(null), "frame-rate");
            e.addContent(frameRateElement);
        }

        ScanTypeOption scanTypeSetting = preset.getScanType().getValue();
        if (scanTypeSetting != null) {
            Element scanTypeElement;
            if (scanTypeSetting.equals(ScanTypeOption.LIKE_SOURCE)) {
                scanTypeElement = new Element("scan-type").setText(LIKE_SOURCE);
            } else {
                // Non-marker scan types are written through scanTypeElement from getScanType();
                // parseUri reads the text back with ScanTypeOption.valueOf.
                scanTypeElement= scanTypeElement(scanTypeSetting.getScanType());
            }
            e.addContent(scanTypeElement);
        }

        if (preset.getFrameRateChangeHandling().getValue() != null) {
            e.addContent(new Element(FRAME_RATE_CHANGE_HANDLING).setText(preset.getFrameRateChangeHandling().getValue().name()));
        }

        if (preset.getTimecodeHandling().getValue() != null) {
            e.addContent(new Element(TIMECODE_HANDLING).setText(preset.getTimecodeHandling().getValue().name()));
        }

        // Both null and "" are skipped here, while parseUri would store an empty string if one
        // were present.
        if (!Strings.isNullOrEmpty(preset.getOverrideTimecode().getValue())) {
            e.addContent(new Element(OVERRIDE_TIMECODE).setText(preset.getOverrideTimecode().getValue()));
        }

        if (preset.getVideoQualityMode().getValue() != null) {
            e.addContent(new Element(VIDEO_QUALITY_MODE).setText(preset.getVideoQualityMode().getValue().name()));
        }

        // addInteger writes only non-null values, so an unset number has no element at all.
        addInteger(preset.getVideoQuality(), e, VIDEO_QUALITY);

        addInteger(preset.getAverageVideoBitrate(), e, AVERAGE_VIDEO_BITRATE);

        addInteger(preset.getMinVideoBitrate(), e, MIN_VIDEO_BITRATE);

        addInteger(preset.getMaxVideoBitrate(), e, MAX_VIDEO_BITRATE);

        addInteger(preset.getVbvBufferSize(), e, VBV_BUFFER_SIZE);

        AspectRatioSetting aspectRatioSetting = preset.getAspectRatio();
        // PHYSICAL writes nothing, so on reading the attribute keeps its initial value.
        // LIKE_SOURCE is written as marker text, and any other option is resolved with
        // resolveRatio(null).
        if (aspectRatioSetting != null && aspectRatioSetting.getValue() != AspectRatioOption.PHYSICAL) {
            Element aspectRatioElement = aspectRatioSetting.getValue().equals(AspectRatioOption.LIKE_SOURCE) ?
                    new Element(DISPLAY_ASPECT_RATIO).setText(LIKE_SOURCE) : aspectRatioElement(aspectRatioSetting.resolveRatio(null), DISPLAY_ASPECT_RATIO);
            e.addContent(aspectRatioElement);
        }


        if (preset.getPixelFormat().getValue() != null) {
            // parseUri reads the trimmed "pixel-format" text and passes it to PixelFormat.valueOf.
            e.addContent(pixelFormatElement(preset.getPixelFormat().getValue()));
        }


        if (preset.getVideoFourcc().getValue() != null) {
            e.addContent(new Element(VIDEO_FOURCC).setText(preset.getVideoFourcc().getValue()));
        }


        // The GOP and quantizer settings below use the same rules: flags only when true, integers
        // only when non-null.
        addFlag(preset.getIFramesOnly(), e, I_FRAMES_ONLY);

        addInteger(preset.getGopSize(), e, GOP_SIZE);

        addFlag(preset.getUseClosedGop(), e, USE_CLOSED_GOP);

        addInteger(preset.getNumBFrames(), e, NUM_B_FRAMES);

        addInteger(preset.getNumThreads(), e, NUM_THREADS);

        addFlag(preset.getFastStart(), e, FAST_START);

        addInteger(preset.getIntraDcPrecision(), e, INTRA_DC_PRECISION);

        addInteger(preset.getMaxQuantizerDiff(), e, MAX_QUANTIZER_DIFF);

        addInteger(preset.getMaxQuantizerScale(), e, MAX_QUANTIZER_SCALE);

        addInteger(preset.getMinQuantizerScale(), e, MIN_QUANTIZER_SCALE);

        addFlag(preset.getUseIntraVlcTable(), e, USE_INTRA_VLC_TABLE);

        addFlag(preset.getUseNonlinearQuantizer(), e, USE_NONLINEAR_QUANTIZER);

        addFlag(preset.getStrictlyEnforceGopSize(), e, STRICTLY_ENFORCE_GOP_SIZE);

        // filter settings
        if (preset.getDenoiseSettings().getValue() != null) {
            // All four strengths are always written; parseUri needs all four, because a missing
            // child makes Float.valueOf fail and aborts the whole parse.
            Element denoiseElement = new Element(DENOISE_SETTINGS);
            DenoiseSettings denoiseSettings = preset.getDenoiseSettings().getValue();

            denoiseElement.addContent(floatElement(denoiseSettings.getLumaSpatial(), LUMA_SPATIAL));
            denoiseElement.addContent(floatElement(denoiseSettings.getChromaSpatial(), CHROMA_SPATIAL));
            denoiseElement.addContent(floatElement(denoiseSettings.getLumaTemporal(), LUMA_TEMPORAL));
            denoiseElement.addContent(floatElement(denoiseSettings.getChromaTemporal(), CHROMA_TEMPORAL));

            e.addContent(denoiseElement);
        }

        if (preset.getAtaDenoiseSettings().getValue() != null) {
            Element denoiseElement = new Element(ATADENOISE_SETTINGS);
            AtaDenoiseSettings denoiseSettings = preset.getAtaDenoiseSettings().getValue();

            // Thresholds are written A1, A2, A3, then B1, B2, B3. The read side passes them to the
            // constructor in the order A1, B1, A2, B2, A3, B3, matching each value by name.
            denoiseElement.addContent(doubleElement(denoiseSettings.getThresholdAPlane1(), THRESHOLD_A_PLANE_1));
            denoiseElement.addContent(doubleElement(denoiseSettings.getThresholdAPlane2(), THRESHOLD_A_PLANE_2));
            denoiseElement.addContent(doubleElement(denoiseSettings.getThresholdAPlane3(), THRESHOLD_A_PLANE_3));

            denoiseElement.addContent(doubleElement(denoiseSettings.getThresholdBPlane1(), THRESHOLD_B_PLANE_1));
            denoiseElement.addContent(doubleElement(denoiseSettings.getThresholdBPlane2(), THRESHOLD_B_PLANE_2));
            denoiseElement.addContent(doubleElement(denoiseSettings.getThresholdBPlane3(), THRESHOLD_B_PLANE_3));

            denoiseElement.addContent(intElement(denoiseSettings.getNumFrames(), NUM_FRAMES));

            e.addContent(denoiseElement);
        }

        if (preset.getFadeInOut().getValue() != null) {
            // The container element is written even when both sides are null, and then reads back
            // as a RatePair of two nulls.
            Element fadeElement = new Element(FADE_IN_OUT_SETTINGS);
            RatePair fadeInOut = preset.getFadeInOut().getValue();

            // Each side is optional; a missing fade-in or fade-out child reads back as null.
            if (fadeInOut.getFirst() != null) {
                fadeElement.addContent(timeValueElement(fadeInOut.getFirst(), FADE_IN));
            }
            if (fadeInOut.getSecond() != null) {
                fadeElement.addContent(timeValueElement(fadeInOut.getSecond(), FADE_OUT));
            }

            e.addContent(fadeElement);
        }

        if (preset.getCrop().getValue() != null) {
            Element cropElement = new Element(CROP);
            CropSettings crop = preset.getCrop().getValue();

            // All four crop integers are written, and all four are needed on reading.
            cropElement.addContent(intElement(crop.getWidth(), CROP_WIDTH));
            cropElement.addContent(intElement(crop.getHeight(), CROP_HEIGHT));

            cropElement.addContent(intElement(crop.getX(), CROP_X));
            cropElement.addContent(intElement(crop.getY(), CROP_Y));

            e.addContent(cropElement);
        }
        if (preset.getOverlay().getValue() != null) {
            Element overlay = new Element(OVERLAY);
            OverlaySettings setting = preset.getOverlay().getValue();
            // The overlay content is stored as a file by FileHelper.contentToFile, and only its
            // absolute path goes into the XML. parseUri hands that path to FileHelper.toContent,
            // so the preset depends on the file at that path.
            overlay.addContent(new Element(OVERLAY_IMAGE_FILE).setText(FileHelper.contentToFile(setting.getContent()).getAbsolutePath()));
            overlay.addContent(new Element(OVERLAY_POSITION).setText(setting.getPosition().toString()));
            // The offsets share the names "x" and "y" with crop but are nested under overlay.
            overlay.addContent(intElement(setting.getHorizontalOffset(), OVERLAY_X));

            overlay.addContent(intElement(setting.getVerticalOffset(), OVERLAY_Y));

            e.addContent(overlay);
        }
        if (preset.getOverlayTimecode().getValue() != null) {
            Element overlay = new Element(OVERLAY_TIMECODE);
            OverlayTimeCodeSettings setting = preset.getOverlayTimecode().getValue();
            // Size and position are written by enum name; box opacity is a double that parseUri
            // reads with parseDouble.
            overlay.addContent(new Element(OVERLAY_TIMECODE_SIZE).setText(setting.getSize().name()));
            overlay.addContent(new Element(OVERLAY_TIMECODE_POSITION).setText(setting.getPosition().name()));
            overlay.addContent(doubleElement(setting.getBackgroundOpacity(), BOX_OPACITY));
            e.addContent(overlay);
        }

        if (preset.getSharpen().getValue() != null) {
            Element sharpenElement = new Element(SHARPEN);
            OverlaySpec sharpen = preset.getSharpen().getValue();

            // The sharpen matrix sizes are integers and the amounts are floats. parseUri passes
            // them to the OverlaySpec constructor in this same luma-then-chroma order.
            sharpenElement.addContent(intElement(sharpen.getLumaMatrixX(), LUMA_MATRIX_X));
            sharpenElement.addContent(intElement(sharpen.getLumaMatrixY(), LUMA_MATRIX_Y));
            sharpenElement.addContent(floatElement(sharpen.getLumaAmount(), LUMA_AMOUNT));

            sharpenElement.addContent(intElement(sharpen.getChromaMatrixX(), CHROMA_MATRIX_X));
            sharpenElement.addContent(intElement(sharpen.getChromaMatrixY(), CHROMA_MATRIX_Y));
            sharpenElement.addContent(floatElement(sharpen.getChromaAmount(), CHROMA_AMOUNT));

            e.addContent(sharpenElement);
        }

        if (preset.getNoise().getValue() != null) {
            Element noiseElement = new Element(NOISE);
            NoiseSettings noise = preset.getNoise().getValue();

            // All six strengths are written and all six are needed on reading.
            noiseElement.addContent(floatElement(noise.getStrengthY(), STRENGTH_Y));
            noiseElement.addContent(floatElement(noise.getStrengthCr(), STRENGTH_CR));
            noiseElement.addContent(floatElement(noise.getStrengthCb(), STRENGTH_CB));
            noiseElement.addContent(floatElement(noise.getStrengthR(), STRENGTH_R));
            noiseElement.addContent(floatElement(noise.getStrengthG(), STRENGTH_G));
            noiseElement.addContent(floatElement(noise.getStrengthB(), STRENGTH_B));

            e.addContent(noiseElement);
        }

        // The audio settings start here; the flag and number rules are the same as for the video
        // settings.
        addFlag(preset.getSuppressAudio(), e, SUPPRESS_AUDIO);

        addFlag(preset.getCopyAudioStream(), e, COPY_AUDIOSTREAM);

        if (preset.getAudioTrackHandling().getValue() != null) {
            e.addContent(new Element(AUDIO_TRACK_HANDLING).setText(preset.getAudioTrackHandling().getValue().name()));
        }
        if (preset.getAudioSpeedChangeHandling().getValue() != null) {
            e.addContent(new Element(AUDIO_SPEED_CHANGE_HANDLING).setText(preset.getAudioSpeedChangeHandling().getValue().name()));
        }

        if (preset.getAudioEncoder().getValue() != null) {
            // Uses the same "library:name" form as the video encoder, but findAudioEncoder
            // resolves it against SupportedCodecs.getContainers().
            e.addContent(new Element(AUDIO_ENCODER).setText(encoderToString(preset.getAudioEncoder().getValue())));
        }

        addInteger(preset.getAudioBitrate(), e, AUDIO_BITRATE);

        SampleRateOption sampleRate = preset.getAudioSampleRate().getValue();
        if (sampleRate != null) {
            Element audioSampleRateElement = new Element(AUDIO_SAMPLE_RATE);
            // Marker text or the resolved rate as a decimal integer. parseUri uses
            // Integer.parseInt, so the text must be a whole number: "48000" works, and "48000.0"
            // fails the parse.
            audioSampleRateElement.setText(sampleRate.equals(SampleRateOption.LIKE_SOURCE) ?
                            LIKE_SOURCE : String.valueOf(sampleRate.resolve(-1)));
            e.addContent(audioSampleRateElement);
        }

        if (preset.getAudioMapping().getValue() != null) {
            // Written only when set, while parseUri always sets the mapping from whatever
            // parseAudioMapping returns, even when no audio-mapping element exists.
            e.addContent(audioMappingElement(preset.getAudioMapping().getValue()));
        }

        if (preset.getCameraLut().getValue() != null) {
            // LUTs are stored by id only; parseUri rebuilds them with LutOption.of and skips empty
            // ids.
            e.addContent(new Element(CAMERA_LUT).setText(preset.getCameraLut().getValue().getId()));
        }
        if (preset.getCreativeLut().getValue() != null) {
            e.addContent(new Element(CREATIVE_LUT).setText(preset.getCreativeLut().getValue().getId()));
        }

        // These trailing flags are read back by readFlag, so an element missing from older XML
        // turns the flag off.
        addFlag(preset.getIncludeXmp(), e, INCLUDE_XMP);

        addFlag(preset.getReplacePcmCodec(), e, REPLACE_PCM_CODEC);

        addFlag(preset.getSkipExisting(), e, SKIP_EXISTING);

        addFlag(preset.getSmartProxy(), e, SMART_PROXY);

        return e;
    }

    /**
     * Builds one entry of the muxer-options list. Its element name is the same as the list's, and
     * its muxer text is the same description:name form that findMuxer parses.
     */
    private Element containerFormatElement(MuxerOption muxerOption) {
        Element element = new Element(MUXER_OPTIONS);
        element.addContent(new Element(MUXER).setText(muxerToString(muxerOption.getMuxer())));
        element.addContent(new Element(OUTPUT_FILE_EXTENSION).setText(muxerOption.getFileExtension()));
        return element;
    }

    private void addFlag(PresetAttribute<Boolean> attribute, Element e, String name) {
        // The Boolean is unboxed; true writes an empty element and false writes nothing.
        if (attribute.getValue()) {
            e.addContent(new Element(name));
        }
    }

    private void addInteger(PresetAttribute<Integer> attribute, Element e, String name) {
        Integer value = attribute.getValue();
        if (value != null) {
            e.addContent(intElement(value, name));
        }
    }

    private void addFloat(PresetAttribute<Float> attribute, Element e, String name) {
        Float value = attribute.getValue();
        if (value != null) {
            e.addContent(floatElement(value, name));
        }
    }

    /**
     * Fills a new Preset, named from the name child, with each child element present under root.
     * Attributes whose element is missing keep Preset's initial values, except flags and the audio
     * mapping, which are always set. The root's name and format-version are not checked.
     */
    public Preset parseUri(Element root) throws ValueParseException {
        try {
            Preset preset = new Preset(root.getChildText(NAME));

            // When id is missing, the name becomes the id; for example, a preset named "Proxy"
            // with no id gets the id "Proxy".
            String id = root.getChildText("id");
            if (id != null) {
                preset.setId(id);
            } else {
                preset.setId(preset.getName());
            }

            // A flag that is true only when the empty user-generated marker is present.
            preset.setUserGenerated(root.getChild(USER_GENERATED) != null);

            String engineString = root.getChildText(ENGINE);
            if (engineString != null) {
                // both engine names and ffmpeg variant names are accepted
                EncoderEngine engine;
                // "FFMBC_CL" and "FFMBC" both select FFMBC_CL, and "FFMPEG_CL" and "FFMPEG" both
                // select FFMPEG_CL, while PIPELINE is accepted only under its constant name.
                if (engineString.equals(EncoderEngine.FFMBC_CL.name()) || engineString.equals(FfmpegVariant.FFMBC.name())) {
                    engine = EncoderEngine.FFMBC_CL;
                }
                else if (engineString.equals(EncoderEngine.FFMPEG_CL.name()) || engineString.equals(FfmpegVariant.FFMPEG.name())) {
                    engine = EncoderEngine.FFMPEG_CL;
                }
                else if (engineString.equals(EncoderEngine.PIPELINE.name())) {
                    engine = EncoderEngine.PIPELINE;
                } else {
                    // This ValueParseException passes through the outer catch unchanged, so
                    // callers see this exact message.
                    throw new ValueParseException("unknown engine string '" + engineString + "'");
                }
                preset.getEngine().setValue(engine);
            }

            // readString stores the raw text without trimming, so surrounding whitespace is kept.
            readString(preset.getFileNamingExpression(), root, FILE_NAMING_EXPRESSION);
            readString(preset.getOutputDir(), root, OUTPUT_DIR);

            // readInteger parses the text as a float and rounds it, so "192" gives 192 and "191.6"
            // gives 192.
            readInteger(preset.getAudioBitrate(), root, AUDIO_BITRATE);

            String audioEncoder = root.getChildText(AUDIO_ENCODER);
            if (audioEncoder != null) {
                // findAudioEncoder throws ValueParseException for an unknown id without declaring
                // it; the outer catch rethrows it as it is.
                preset.getAudioEncoder().setValue(findAudioEncoder(audioEncoder));
            }

            String audioSampleRateString = root.getChildText(AUDIO_SAMPLE_RATE);
            if (audioSampleRateString != null) {
                // Any text other than LIKE_SOURCE must be a whole number; otherwise
                // Integer.parseInt throws, and the catch below wraps the exception.
                SampleRateOption sampleRate = audioSampleRateString.equals(LIKE_SOURCE) ?
                        SampleRateOption.LIKE_SOURCE : new SampleRateOption(Integer.parseInt(audioSampleRateString));
                preset.getAudioSampleRate().setValue(sampleRate);
            }

            readInteger(preset.getAverageVideoBitrate(), root, AVERAGE_VIDEO_BITRATE);

            readFlag(preset.getCopyAudioStream(), root, COPY_AUDIOSTREAM);

            // The literal is the same string as COPY_VIDEOSTREAM, so it matches what toElement
            // writes.
            readFlag(preset.getCopyVideoStream(), root, "copy-videostream");

            String audioTrackHandlingString = root.getChildText(AUDIO_TRACK_HANDLING);
            if (audioTrackHandlingString != null) {
                // Enum valueOf throws IllegalArgumentException for an unknown name, which the
                // outer catch turns into a ValueParseException.
                preset.getAudioTrackHandling().setValue(AudioMappingMode.valueOf(audioTrackHandlingString));
            }

            String audioSpeedChangeHandlingString = root.getChildText(AUDIO_SPEED_CHANGE_HANDLING);
            if (audioSpeedChangeHandlingString != null) {
                preset.getAudioSpeedChangeHandling().setValue(SpeedMode.valueOf(audioSpeedChangeHandlingString));
            }

            // filters
            Element denoiseElement = root.getChild(DENOISE_SETTINGS);
            // All four children are required; Float.valueOf on a missing child throws, and the
            // whole preset fails to load.
            if (denoiseElement != null) {
                preset.getDenoiseSettings().setValue(new DenoiseSettings(
                            Float.valueOf(denoiseElement.getChildText(LUMA_SPATIAL)),
                            Float.valueOf(denoiseElement.getChildText(CHROMA_SPATIAL)),
                            Float.valueOf(denoiseElement.getChildText(LUMA_TEMPORAL)),
                            Float.valueOf(denoiseElement.getChildText(CHROMA_TEMPORAL))));
            }
            Element denoise3Element = root.getChild(ATADENOISE_SETTINGS);
            if (denoise3Element != null) {
                // The constructor takes the thresholds plane by plane, A then B for each plane,
                // which is a different order from how toElement writes them.
                preset.getAtaDenoiseSettings().setValue(new AtaDenoiseSettings(
                            Double.valueOf(denoise3Element.getChildText(THRESHOLD_A_PLANE_1)),
                            Double.valueOf(denoise3Element.getChildText(THRESHOLD_B_PLANE_1)),
                            Double.valueOf(denoise3Element.getChildText(THRESHOLD_A_PLANE_2)),
                            Double.valueOf(denoise3Element.getChildText(THRESHOLD_B_PLANE_2)),
                            Double.valueOf(denoise3Element.getChildText(THRESHOLD_A_PLANE_3)),
                            Double.valueOf(denoise3Element.getChildText(THRESHOLD_B_PLANE_3)),
                            Integer.valueOf(denoise3Element.getChildText(NUM_FRAMES))));
            }
            Element fadeElement = root.getChild(FADE_IN_OUT_SETTINGS);
            if (fadeElement != null) {
                Element fadeInElement = fadeElement.getChild(FADE_IN);
                Element fadeOutElement = fadeElement.getChild(FADE_OUT);
                // A missing side stays null rather than failing, so a fade element may hold only a
                // fade-in or only a fade-out.
                RationalTime fadeIn = fadeInElement != null ? parseTimeValue(fadeInElement) : null;
                RationalTime fadeOut = fadeOutElement != null ? parseTimeValue(fadeOutElement) : null;
                preset.getFadeInOut().setValue(new RatePair(fadeIn, fadeOut));
            }


            Element cropElement = root.getChild(CROP);
            if (cropElement != null) {
                // Each of the four integers is required, and Integer.valueOf rejects non-integer
                // text such as "10.5".
                CropSettings crop = new CropSettings(
                        Integer.valueOf(cropElement.getChildText(CROP_WIDTH)),
                        Integer.valueOf(cropElement.getChildText(CROP_HEIGHT)),
                        Integer.valueOf(cropElement.getChildText(CROP_X)),
                        Integer.valueOf(cropElement.getChildText(CROP_Y)));
                preset.getCrop().setValue(crop);
            }

            Element overlayElement = root.getChild(OVERLAY);
            if (overlayElement != null) {
                // The image is loaded from the stored path while parsing, so the content is
                // rebuilt at this point, not when the overlay is used.
                OverlaySettings setting = new OverlaySettings(
                        FileHelper.toContent(new File(overlayElement.getChildText(OVERLAY_IMAGE_FILE))),
                        OverlaySettings.OverlayPosition.valueOf(overlayElement.getChildText(OVERLAY_POSITION)),
                        Integer.valueOf(overlayElement.getChildText(OVERLAY_X)),
                        Integer.valueOf(overlayElement.getChildText(OVERLAY_Y)));
                preset.getOverlay().setValue(setting);
            }

            Element overlayTimecodeElement = root.getChild(OVERLAY_TIMECODE);
            if (overlayTimecodeElement != null) {
                // The settings are built with chained setters. The opacity element is passed to
                // parseDouble as the element itself, not as its text.
                OverlayTimeCodeSettings setting = new OverlayTimeCodeSettings()
                        .setSize(OverlayTimeCodeSettings.OverlaySize.valueOf(overlayTimecodeElement.getChildText(OVERLAY_TIMECODE_SIZE)))
                        .setPosition(OverlayTimeCodeSettings.TimeCodePosition.valueOf(overlayTimecodeElement.getChildText(OVERLAY_TIMECODE_POSITION)))
                        .setBackgroundOpacity(parseDouble(overlayTimecodeElement.getChild(BOX_OPACITY)));
                preset.getOverlayTimecode().setValue(setting);
            }

            Element sharpenElement = root.getChild(SHARPEN);
            if (sharpenElement != null) {
                // The argument order matches the write order in toElement: luma X, Y and amount,
                // then chroma X, Y and amount.
                OverlaySpec sharpen = new OverlaySpec(
                        Integer.valueOf(sharpenElement.getChildText(LUMA_MATRIX_X)),
                        Integer.valueOf(sharpenElement.getChildText(LUMA_MATRIX_Y)),
                        Float.valueOf(sharpenElement.getChildText(LUMA_AMOUNT)),
                        Integer.valueOf(sharpenElement.getChildText(CHROMA_MATRIX_X)),
                        Integer.valueOf(sharpenElement.getChildText(CHROMA_MATRIX_Y)),
                        Float.valueOf(sharpenElement.getChildText(CHROMA_AMOUNT)));

                preset.getSharpen().setValue(sharpen);
            }
            Element noiseElement = root.getChild(NOISE);
            if (noiseElement != null) {
                NoiseSettings noise = new NoiseSettings(
                        Float.valueOf(noiseElement.getChildText(STRENGTH_Y)),
                        Float.valueOf(noiseElement.getChildText(STRENGTH_CR)),
                        Float.valueOf(noiseElement.getChildText(STRENGTH_CB)),
                        Float.valueOf(noiseElement.getChildText(STRENGTH_R)),
                        Float.valueOf(noiseElement.getChildText(STRENGTH_G)),
                        Float.valueOf(noiseElement.getChildText(STRENGTH_B)));
                preset.getNoise().setValue(noise);
            }

            // The two marker texts are tested before any other text is treated as a resolution.
            String sizeString = root.getChildText(SIZE);
            if (sizeString != null) {
                if (sizeString.equals(LIKE_SOURCE)) {
                    preset.getSize().setValue(ResolutionOption.LIKE_SOURCE);
                } else if (sizeString.equals(SCALED)) {
                    // The factor is read from the attribute of the size element, not from its
                    // text; for example, scaleFactor "0.5" gives ResolutionOption.fromScale(0.5).
                    preset.getSize().setValue(ResolutionOption.fromScale(Double.valueOf(root.getChild(SIZE).getAttributeValue(SCALE_FACTOR))));
                } else {
                    preset.getSize().setResolution(Resolution.parse(sizeString));
                }
            }

            // rotation
            String rotationString = root.getChildText(ROTATION_POLICY);
            // An empty rotation-policy element is ignored instead of being passed to valueOf.
            if (!Strings.isNullOrEmpty(rotationString)) {
                preset.getRotation().setValue(Rotation.valueOf(rotationString));
            }

            String frameRateString = root.getChildText("frame-rate");
            if (frameRateString != null) {
                if (frameRateString.equals(LIKE_SOURCE)) {
                    preset.getFrameRate().setValue(FrameRateOption.LIKE_SOURCE);
                } else {
                    // Any text other than the marker is parsed as a concrete rate and stored as a
                    // custom rate.
                    preset.getFrameRate().setCustomRate(FrameRate.parse2(frameRateString));
                }
            }

            String frameRateChangeHandlingString = root.getChildText(FRAME_RATE_CHANGE_HANDLING);
            if (frameRateChangeHandlingString != null) {
                preset.getFrameRateChangeHandling().setValue(FrameRateConversion.valueOf(frameRateChangeHandlingString));
            }

            String timecodeHandlingString = root.getChildText(TIMECODE_HANDLING);
            if (timecodeHandlingString != null) {
                preset.getTimecodeHandling().setValue(TimestampMode.valueOf(timecodeHandlingString));
            }
            String overrideTimecodeString = root.getChildText(OVERRIDE_TIMECODE);
            // Unlike the write side, an empty override timecode is stored as "".
            if (overrideTimecodeString != null) {
                preset.getOverrideTimecode().setValue(overrideTimecodeString);
            }


            String scanTypeString = root.getChildText("scan-type");
            if (scanTypeString != null) {
                // The marker is checked first, and any other text must be a ScanTypeOption
                // constant name.
                if (scanTypeString.equals(LIKE_SOURCE)) {
                    preset.getScanType().setValue(ScanTypeOption.LIKE_SOURCE);
                } else {
                    preset.getScanType().setValue(ScanTypeOption.valueOf(scanTypeString));
                }
            }


            readInteger(preset.getGopSize(), root, GOP_SIZE);

            readInteger(preset.getIntraDcPrecision(), root, INTRA_DC_PRECISION);

            // The literal names in these reads are the same strings as the matching constants used
            // by toElement.
            readInteger(preset.getMaxQuantizerDiff(), root, "max-quantizer-diff");

            readInteger(preset.getMaxQuantizerScale(), root, "max-quantizer-scale");

            readInteger(preset.getMaxVideoBitrate(), root, "max-video-bitrate");

            readInteger(preset.getMinQuantizerScale(), root, "min-quantizer-scale");

            readInteger(preset.getMinVideoBitrate(), root, "min-video-bitrate");

            // Each nested muxer-options entry must name a muxer that findMuxer can resolve, or the
            // whole parse fails. When the list element is present, the resulting list replaces the
            // preset's list, even if it is empty.
            Element muxerOptionsListElement = root.getChild(MUXER_OPTIONS_LIST);
            if (muxerOptionsListElement != null) {
                List<MuxerOption> list = Lists.newArrayList();
                for (Element containerFormatElement : muxerOptionsListElement.getChildren(MUXER_OPTIONS_LIST)) {
                    list.add(new MuxerOption(
                            findMuxer(containerFormatElement.getChildText(MUXER)),
                            containerFormatElement.getChildText("output-file-extension")));
                }
                preset.setMuxerOptions(list);
            }

            // The single muxer is resolved separately from the list and uses the same
            // description:name format.
            String muxerName = root.getChildText(MUXER);
            if (muxerName != null) {
                preset.getMuxer().setValue(findMuxer(muxerName));
            }

            String outputFileExtensionString = root.getChildText(OUTPUT_FILE_EXTENSION);
            if (outputFileExtensionString != null) {
                preset.getOutputFileExtension().setValue(outputFileExtensionString);
            }

            readInteger(preset.getNumBFrames(), root, NUM_B_FRAMES);

            readInteger(preset.getNumThreads(), root, NUM_THREADS);

            // getChildTextTrim removes surrounding whitespace before the marker test and
            // AspectRatio.parse.
            String aspectRatioString = root.getChildTextTrim(DISPLAY_ASPECT_RATIO);
            if (aspectRatioString != null) {
                if (aspectRatioString.equals(LIKE_SOURCE)) {
                    preset.getAspectRatio().setValue(AspectRatioOption.LIKE_SOURCE);
                } else {
                    preset.getAspectRatio().setCustomRatio(AspectRatio.parse(aspectRatioString));
                }
            }

            String pixelFormatString = root.getChildTextTrim("pixel-format");
            if (pixelFormatString != null) {
                preset.getPixelFormat().setValue(PixelFormat.valueOf(pixelFormatString));
            }

            readFlag(preset.getStrictlyEnforceGopSize(), root, STRICTLY_ENFORCE_GOP_SIZE);

            readFlag(preset.getSuppressAudio(), root, SUPPRESS_AUDIO);

            readFlag(preset.getSuppressVideo(), root, SUPPRESS_VIDEO);

            // Trim is the only setting whose bad value is logged and skipped instead of failing
            // the parse; for example, an unknown mode name leaves trim at its initial value.
            String trimString = root.getChildTextTrim(TRIM);
            if (trimString != null) {
                try {
                    preset.getTrim().setValue(TrimMode.valueOf(trimString));
                } catch (Exception e) {
                    log.warn("ignoring error parsing trim mode: " + trimString);
                }
            }

            Element handleElement = root.getChild(HANDLE);
            if (handleElement != null) {
                // The handle element itself is passed to parseTimeValue, which mirrors
                // timeValueElement on the write side.
                preset.getHandle().setValue(parseTimeValue(handleElement));
            }

            readFlag(preset.getKeepSourceFileTimestamps(), root, KEEP_SOURCE_FILE_TIMESTAMPS);

            readFlag(preset.getUseClosedGop(), root, USE_CLOSED_GOP);

            readFlag(preset.getIFramesOnly(), root, I_FRAMES_ONLY);

            readFlag(preset.getUseIntraVlcTable(), root, USE_INTRA_VLC_TABLE);

            readFlag(preset.getUseNonlinearQuantizer(), root, USE_NONLINEAR_QUANTIZER);

            readInteger(preset.getVbvBufferSize(), root, VBV_BUFFER_SIZE);

            readFlag(preset.getFastStart(), root, FAST_START);

            // Unknown encoder ids raise ValueParseException from findVideoEncoder.
            String videoEncoderString = root.getChildText(VIDEO_ENCODER);
            if (videoEncoderString != null) {
                preset.getVideoEncoder().setValue(findVideoEncoder(videoEncoderString));
            }

            Element videoProfileElement = root.getChild(VIDEO_PROFILE);
            if (videoProfileElement != null) {
                // A missing or unrecognised type attribute matches none of the branches, so the
                // profile stays unset without any error.
                String profileType = videoProfileElement.getAttributeValue(TYPE);
                String profileName = videoProfileElement.getTextTrim();
                if (H264.equals(profileType)) {
                    preset.getVideoProfile().setValue(H264Profile.fromName(profileName));
                }
                else if (HEVC.equals(profileType)) {
                    preset.getVideoProfile().setValue(VideoProfile.byName(profileName));
                }
                else if (PRORES.equals(profileType)) {
                    preset.getVideoProfile().setValue(ProResProfile.fromName(profileName));
                }
                else if (DNXHD.equals(profileType)) {
                    preset.getVideoProfile().setValue(DnxProfile.fromName(profileName));
                }
            }

            // When both level elements are present, the HEVC level wins because it is read second
            // and overwrites the H.264 level.
            String avcLevelString = root.getChildTextTrim(H264_LEVEL);
            if (avcLevelString != null) {
                preset.getVideoLevel().setValue(H264Level.valueOf(avcLevelString));
            }

            String hevcLevelString = root.getChildTextTrim(HEVC_LEVEL);
            if (hevcLevelString != null) {
                preset.getVideoLevel().setValue(VideoLevel.valueOf(hevcLevelString));
            }

            // The FourCC is trimmed, and an empty value is ignored rather than stored.
            String videoFourcc = root.getChildTextTrim(VIDEO_FOURCC);
            if (!Strings.isNullOrEmpty(videoFourcc)) {
                preset.getVideoFourcc().setValue(videoFourcc);
            }

            // The free-form encoder preset string is stored untrimmed.
            readString(preset.getPreset(), root, PRESET);

            readInteger(preset.getVideoQuality(), root, VIDEO_QUALITY);

            String qualityModeString = root.getChildTextTrim(VIDEO_QUALITY_MODE);
            if (qualityModeString != null) {
                // The quality mode is trimmed and must be a VideoQualityMode constant name.
                preset.getVideoQualityMode().setValue(VideoQualityMode.valueOf(qualityModeString));
            }

            // This runs even without an audio-mapping element, in which case null is passed to
            // parseAudioMapping and its result is stored.
            preset.getAudioMapping().setValue(parseAudioMapping(root.getChild("audio-mapping")));

            String cameraLutId = root.getChildTextTrim(CAMERA_LUT);
            if (!Strings.isNullOrEmpty(cameraLutId)) {
                // The id is trimmed and must be non-empty before LutOption.of is called.
                preset.getCameraLut().setValue(LutOption.of(cameraLutId));
            }
            String creativeLutId = root.getChildTextTrim(CREATIVE_LUT);
            if (!Strings.isNullOrEmpty(creativeLutId)) {
                preset.getCreativeLut().setValue(LutOption.of(creativeLutId));
            }
            // readFlag always writes true or false, so these flags are false for any XML that
            // lacks them.
            readFlag(preset.getIncludeXmp(), root, INCLUDE_XMP);

            readFlag(preset.getReplacePcmCodec(), root, REPLACE_PCM_CODEC);

            readFlag(preset.getSkipExisting(), root, SKIP_EXISTING);

            readFlag(preset.getSmartProxy(), root, SMART_PROXY);

            return preset;
        } catch (Exception e) {
            // A ValueParseException is rethrown as it is so its message is kept. Any other
            // exception is wrapped with a prefix; for example, a NumberFormatException becomes
            // "Error deserializing transcoding settings: " followed by its message.
            if (e instanceof ValueParseException) {
                throw (ValueParseException) e;
            }
            throw new ValueParseException("Error deserializing transcoding settings: " + e.getMessage(), e);
        }
    }

    /**
     * Joins the library name and encoder name with the separator; library "L" and name "N" give
     * "L:N". findVideoEncoder and findAudioEncoder undo this.
     */
    public static String encoderToString(CodecNamedLibrary encoder) {
        return encoder.getLibraryName() + SEPARATOR + encoder.getName();
    }

    @SneakyThrows
    public static VideoEncoder findVideoEncoder(String id) {
        String libraryName = null;
        String encoderName = id;
        if (id.contains(SEPARATOR)) {
            // The split keeps only the first two pieces, so "a:b:c" gives library "a" and name
            // "b". An id such as "L:" splits into one piece, and reading split[1] then throws
            // ArrayIndexOutOfBoundsException.
            String[] split = id.split(SEPARATOR);
            libraryName = split[0];
            encoderName = split[1];
        }
        final String lib = libraryName;
        final String name = encoderName;
        return SupportedCodecs.getCodecs().stream()
                .filter(e -> e.getName().equals(name))
                .filter(e -> lib == null || lib.equals(e.getLibraryName()))
                .findFirst()
                .orElseThrow(() -> new ValueParseException("Unknown video encoder '" + name + "'"));
    }

    @SneakyThrows
    public static AudioStream findAudioEncoder(String id) {
        String libraryName = null;
        String encoderName = id;
        if (id.contains(SEPARATOR)) {
            String[] split = id.split(SEPARATOR);
            libraryName = split[0];
            encoderName = split[1];
        }
        final String lib = libraryName;
        final String name = encoderName;
        // Searches SupportedCodecs.getContainers() with the same name and library filters as the
        // video lookup. The Apple AAC swap happens after the match, so it applies to both
        // qualified and bare ids.
        return SupportedCodecs.getContainers().stream()
                .filter(e -> e.getName().equals(name))
                .filter(e -> lib == null || lib.equals(e.getLibraryName()))
                .findFirst()
                // the Apple AAC encoder is replaced by the ffmpeg AAC codec
                .map(e -> AppleCodecs.aacEncoder.equals(e) ? CodecRegistry.aacAudioCodec : e)
                .orElseThrow(() -> new ValueParseException("Unknown audio encoder '" + name + "'"));
    }

    /**
     * The library part chooses the registry. "Apple AV Foundation" and "Apple ProRes" match by
     * name. "ffmpeg libavformat", an empty library part or no library part match ContainerFormats
     * by display name first and then by name. Any other library throws.
     */
    @SneakyThrows
    public static MediaOption findMuxer(String id) {

        String libraryName;
        String muxerName;

        if (id.contains(SEPARATOR)) {
            String[] split = id.split(SEPARATOR);
            libraryName = split[0];
            muxerName = split[1];
        } else {
            libraryName = null;
            muxerName = id;
        }
        MediaOption muxer = null;
        // The library strings are compared exactly, case included, with the part before the
        // separator.
        if ("Apple AV Foundation".equals(libraryName)) {
            muxer = AVFoundationMuxer.supportedTypes().stream()
                    .filter(c -> c.getName().equals(muxerName))
                    .findFirst()
                    .orElse(null);
        }
        else if ("Apple ProRes".equals(libraryName)) {
            muxer = ProResMuxerSink.getFormats().stream()
                    .filter(c -> c.getName().equals(muxerName))
                    .findFirst()
                    .orElse(null);
        }
        else if ("ffmpeg libavformat".equals(libraryName) || Strings.isNullOrEmpty(libraryName)) {
            // Matching by display name is tried first, and getName is only the fallback, so a
            // display-name match wins over a name match on another format.
            muxer = ContainerFormats.getFormats().stream()
                    .filter(c -> c.getDisplayName().equals(muxerName))
                    .findFirst()
                    .orElseGet(() -> ContainerFormats.getFormats().stream()
                            .filter(c -> c.getName().equals(muxerName))
                            .findFirst()
                            .orElse(null));
        }
        else {
            throw new ValueParseException("Cannot parse muxer " + id + ". Deserialization not yet implemented.");
        }

        // Every branch that finds nothing ends here, and the message reports the full id, library
        // part included.
        if (muxer == null) {
            throw new ValueParseException("Unknown muxer '" + id + "'");
        }

        return muxer;
    }

    /**
     * The muxer's description fills the library part, so a muxer only reads back through findMuxer
     * if its description is one of the three library strings findMuxer knows, or is empty.
     */
    public static String muxerToString(MediaOption c) {
        return c.getDescription() + SEPARATOR + c.getName();
    }



    private void readFloat(PresetAttribute<Float> attribute, Element root, String name) {
        Element element = root.getChild(name);
        if (element != null) {
            attribute.setValue(parseFloat(element));
        }
    }

    /**
     * Always sets the attribute: true when the element is present and false otherwise, which also
     * overrides any initial value of true.
     */
    private void readFlag(PresetAttribute<Boolean> attribute, Element root, String name) {
        Element element = root.getChild(name);
        attribute.setValue(element != null);
    }

    /**
     * The text is parsed as a float and rounded to an int, so "2.5" gives 3 and "-2.5" gives -2.
     * Values past the int range saturate at Integer.MAX_VALUE or MIN_VALUE. Integers above
     * 16777216 may lose precision in the float step; for example, 16777217 reads as 16777216.
     */
    private void readInteger(PresetAttribute<Integer> attribute, Element root, String name) {
        Element element = root.getChild(name);
        if (element != null) {
            attribute.setValue(Math.round(parseFloat(element)));
        }
    }

    /**
     * Stores the element's raw text, so an empty element gives "" and an element that is missing
     * leaves the attribute unchanged.
     */
    private void readString(PresetAttribute<String> presetSpec, Element root, String name) {
        Element element = root.getChild(name);
        if (element != null) {
            presetSpec.setValue(element.getText());
        }
    }
}
