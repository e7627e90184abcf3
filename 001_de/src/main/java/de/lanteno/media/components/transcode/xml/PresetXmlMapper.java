/*
 * Converts a Preset to and from a jdom2 "transcoding-preset" element. Most scalar settings go
 * through two generic tables: SETTINGS, where each entry pairs an element name with a preset
 * attribute and a format and parse function, and FLAGS, which are encoded only by whether the
 * element is present. toElement and fromElement walk the same tables, so adding an entry extends
 * both directions at once. Settings with several shapes (muxer options, profile, level, size,
 * frame rate, aspect ratio) are handled by hand in writeChoices and readChoices, which must stay
 * symmetric.
 */
package de.lanteno.media.components.transcode.xml;

import de.lanteno.content.MediaType;
import de.lanteno.media.av.AspectRatio;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.Named2;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.Resolution;
import de.lanteno.media.av.codec.H264Level;
import de.lanteno.media.av.codec.H264Profile;
import de.lanteno.media.av.codec2.VideoLevel;
import de.lanteno.media.av.codec2.VideoProfile;
import de.lanteno.media.av.dnxhd.DnxProfile;
import de.lanteno.media.av.prores.ProResProfile;
import de.lanteno.media.components.metadataxml.MetadataXmlCodec;
import de.lanteno.media.components.transcode.AspectRatioOption;
import de.lanteno.media.components.transcode.ChannelMapping;
import de.lanteno.media.components.transcode.EncoderEngine;
import de.lanteno.media.components.transcode.FrameConversionMode;
import de.lanteno.media.components.transcode.FrameRateOption;
import de.lanteno.media.components.transcode.LimitMode;
import de.lanteno.media.components.transcode.MuxerOption;
import de.lanteno.media.components.transcode.Preset;
import de.lanteno.media.components.transcode.PresetAttribute;
import de.lanteno.media.components.transcode.ResolutionOption;
import de.lanteno.media.components.transcode.SampleRateOption;
import de.lanteno.media.components.transcode.ScanTypeOption;
import de.lanteno.media.components.transcode.SpeedChangeMode;
import de.lanteno.media.components.transcode.TimestampMode;
import de.lanteno.media.components.transcode.VideoQualityMode;
import de.lanteno.media.components.transcoding2.TranscodingPresetXml;
import de.lanteno.xml.ImportException;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.jdom2.Element;

/**
 * Writes a Preset as a "transcoding-preset" element and reads it back. Each setting is an
 * optional child element named after it; a missing element keeps the preset's default. Flags are
 * empty elements, present when true; enumerations are written by name. The muxer and encoders,
 * profile, level, size, frame rate and aspect ratio take the elements and values of the library's
 * TranscodingPresetXml ("library:name", LIKE_SOURCE, 1920x1080, 25/1, 16:9).
 */
public class PresetXmlMapper {

    public static final String TRANSCODING_PRESET = "transcoding-preset";

    /**
     * A single literal shared by size, frame rate, aspect ratio and audio sample rate, so all four
     * read back through the same equals check.
     */
    private static final String LIKE_SOURCE = "LIKE_SOURCE";
    /**
     * Marks a size given as a scale factor; the factor itself goes in the scaleFactor attribute
     * rather than the element text.
     */
    private static final String SCALED = "SCALED";
    private static final String SCALE_FACTOR = "scaleFactor";
    /**
     * Used both for the wrapper element and for each option inside it, so the option elements are
     * nested under a parent of the same name.
     */
    private static final String MUXER_OPTIONS = "muxer-options";
    private static final String VIDEO_PROFILE = "video-profile";
    private static final String SIZE = "size";
    private static final String FRAME_RATE = "frame-rate";
    private static final String DISPLAY_ASPECT_RATIO = "display-aspect-ratio";

    /**
     * A single static instance builds the size, frame-rate and aspect-ratio elements in
     * writeChoices.
     */
    private static final MetadataXmlCodec CODEC = new MetadataXmlCodec();

    /**
     * Binds one element name to a preset attribute plus its text conversion, so reading and
     * writing share one definition per setting.
     */
    private interface Setting<T> {
        String element();
        PresetAttribute<T> of(Preset preset);
        String format(T value);
        T parse(String text) throws Exception;
    }

    /**
     * Adapts the four functions into a Setting; attribute is looked up on each call, so one static
     * Setting serves every Preset.
     */
    private static <T> Setting<T> setting(String element, Function<Preset, PresetAttribute<T>> attribute,
                                          Function<T, String> format, ThrowingParser<T> parse) {
        return new Setting<T>() {
            public String element() { return element; }
            public PresetAttribute<T> of(Preset preset) { return attribute.apply(preset); }
            public String format(T value) { return format.apply(value); }
            public T parse(String text) throws Exception { return parse.parse(text); }
        };
    }

    /**
     * Needed because java.util.function.Function cannot declare checked exceptions, and
     * Setting.parse may throw any Exception, which read wraps in an ImportException.
     */
    private interface ThrowingParser<T> {
        T parse(String text) throws Exception;
    }

    /**
     * Integer.valueOf rejects text such as "12.5" or "" with NumberFormatException, which read
     * turns into an ImportException naming the element.
     */
    private static Setting<Integer> number(String element, Function<Preset, PresetAttribute<Integer>> attribute) {
        return setting(element, attribute, String::valueOf, Integer::valueOf);
    }

    private static Setting<String> text(String element, Function<Preset, PresetAttribute<String>> attribute) {
        // Identity both ways: text is stored exactly as given after getChildTextTrim trims it, and
        // an empty element yields an empty string rather than leaving the default.
        return setting(element, attribute, s -> s, s -> s);
    }

    private static <E extends Enum<E>> Setting<E> choice(String element, Class<E> type, Function<Preset, PresetAttribute<E>> attribute) {
        // Enum.valueOf matches names case-sensitively, so "cbr" does not match a constant named
        // CBR and the import fails.
        return setting(element, attribute, Enum::name, s -> Enum.valueOf(type, s));
    }

    /**
     * The array order fixes the order of elements in the written XML; reading looks each one up by
     * name, so reordering does not break existing files. Audio sample rate writes LIKE_SOURCE or
     * the number returned by resolve(-1), e.g. "48000", and reads "48000" back as new
     * SampleRateOption(48000).
     */
    private static final Setting<?>[] SETTINGS = {
        choice("engine", EncoderEngine.class, Preset::encoderEngine),
        setting("muxer", Preset::muxer, TranscodingPresetXml::muxerToString, TranscodingPresetXml::findMuxer),
        text("output-file-extension", Preset::fileExtension),
        text("file-naming-expression", Preset::getNameSource),
        text("output-dir", Preset::targetFolder),
        choice("trim", LimitMode.class, Preset::limitMode),
        choice("timecode-handling", TimestampMode.class, Preset::timestampMode),
        text("override-timecode", Preset::timecode),
        setting("video-encoder", Preset::videoEncoder, TranscodingPresetXml::encoderToString, TranscodingPresetXml::findVideoEncoder),
        text("preset", Preset::encoderPreset),
        choice("pixel-format", PixelFormat.class, Preset::pixelFormat),
        choice("scan-type", ScanTypeOption.class, Preset::scanType),
        text("video-fourcc", Preset::codecTag),
        choice("video-quality-mode", VideoQualityMode.class, Preset::videoQualityMode),
        number("video-quality", Preset::videoQuality),
        number("average-video-bitrate", Preset::videoBitrate),
        number("min-video-bitrate", Preset::minBitrate),
        number("max-video-bitrate", Preset::maxBitrate),
        number("vbv-buffer-size", Preset::bufferSize),
        number("gop-size", Preset::gopSize),
        number("num-b-frames", Preset::bFrames),
        number("min-quantizer-scale", Preset::qMin),
        number("max-quantizer-scale", Preset::qMax),
        number("max-quantizer-diff", Preset::qdiff),
        number("intra-dc-precision", Preset::dcPrecision),
        number("num-threads", Preset::threadCount),
        choice("frame-rate-change-handling", FrameConversionMode.class, Preset::frameConversionMode),
        setting("audio-encoder", Preset::audioEncoder, TranscodingPresetXml::encoderToString, TranscodingPresetXml::findAudioEncoder),
        number("audio-bitrate", Preset::audioBitrate),
        setting("audio-sample-rate", Preset::audioSampleRate,
                o -> o.equals(SampleRateOption.LIKE_SOURCE) ? LIKE_SOURCE : String.valueOf(o.resolve(-1)),
                s -> LIKE_SOURCE.equals(s) ? SampleRateOption.LIKE_SOURCE : new SampleRateOption(Integer.parseInt(s))),
        choice("audio-track-handling", ChannelMapping.class, Preset::channelMapping),
        choice("audio-speed-change-handling", SpeedChangeMode.class, Preset::speedChangeMode),
    };

    /**
     * Java cannot create a generic array, so a raw Setting array is built and the unchecked
     * assignment is suppressed.
     */
    @SuppressWarnings("unchecked")
    private static final Setting<Boolean>[] FLAGS = new Setting[] {
        flag("keep-source-file-timestamps", Preset::keepTimestamps),
        flag("suppress-video", Preset::disableVideo),
        flag("suppress-audio", Preset::disableAudio),
        flag("copy-videostream", Preset::copyVideo),
        flag("copy-audiostream", Preset::copyAudio),
        flag("use-closed-gop", Preset::closedGop),
        flag("strictly-enforce-gop-size", Preset::strictGop),
        flag("i-frames-only", Preset::singleGop),
        flag("use-intra-vlc-table-element", Preset::intraVlc),
        flag("use-nonlinear-quantizer", Preset::nonLinearQuant),
        flag("fast-start", Preset::fastStart),
        flag("include-xmp", Preset::writeXmp),
    };

    private static Setting<Boolean> flag(String element, Function<Preset, PresetAttribute<Boolean>> attribute) {
        // Built like the other settings for its element name and attribute; toElement and
        // fromElement encode a flag by the presence of its element, not by text.
        return setting(element, attribute, String::valueOf, Boolean::valueOf);
    }

    /**
     * Writes, in order: optional id, name, experimental marker, SETTINGS, true FLAGS, then the
     * hand-built choices. A setting whose value is null produces no element.
     */
    public Element toElement(Preset preset) {
        Element e = new Element(TRANSCODING_PRESET);
        // Written as "1".
        e.setAttribute("format-version", "1");
        if (preset.getId() != null) {
            e.addContent(new Element("id").setText(preset.getId()));
        }
        e.addContent(new Element("name").setText(preset.getName()));
        if (preset.isExperimental()) {
            e.addContent(new Element("experimental"));
        }
        for (Setting<?> setting : SETTINGS) {
            write(e, setting, preset);
        }
        for (Setting<Boolean> flag : FLAGS) {
            // Only Boolean.TRUE writes an element; false and null both write nothing and read back
            // as false.
            if (Boolean.TRUE.equals(flag.of(preset).getValue())) {
                e.addContent(new Element(flag.element()));
            }
        }
        writeChoices(e, preset);
        return e;
    }

    /** The muxer options, profile, level, size, frame rate and aspect ratio, as TranscodingPresetXml writes them. */
    private static void writeChoices(Element e, Preset preset) {
        // An empty list writes no element, so on reading the preset keeps its default muxer
        // options.
        if (!preset.muxerOptions().isEmpty()) {
            Element muxerOptions = new Element(MUXER_OPTIONS);
            for (MuxerOption option : preset.muxerOptions()) {
                // Each option becomes e.g.
                // <muxer-options><muxer>…</muxer><output-file-extension>…</output-file-extension></muxer-options>
                // inside the outer muxer-options element.
                muxerOptions.addContent(new Element(MUXER_OPTIONS)
                        .addContent(new Element("muxer").setText(TranscodingPresetXml.muxerToString(option.getMuxer())))
                        .addContent(new Element("output-file-extension").setText(option.getFileExtension())));
            }
            e.addContent(muxerOptions);
        }
        Object profile = preset.profile().getValue();
        if (profile != null) {
            // The type attribute is what readChoices uses to choose the enum for the name;
            // profileType throws for a profile it does not know, and toElement does not catch
            // that.
            e.addContent(new Element(VIDEO_PROFILE).setText(((Named2) profile).getName()).setAttribute("type", profileType(profile)));
        }
        Object level = preset.level().getValue();
        // Level types other than these two write no element.
        if (level instanceof H264Level) {
            e.addContent(new Element("h264-level").setText(((H264Level) level).name()));
        } else if (level instanceof VideoLevel) {
            e.addContent(new Element("hevc-level").setText(((VideoLevel) level).name()));
        }
        ResolutionOption size = preset.resolution().getValue();
        // Compared by identity with the shared LIKE_SOURCE instance.
        if (size == ResolutionOption.LIKE_SOURCE) {
            e.addContent(new Element(SIZE).setText(LIKE_SOURCE));
        } else if (size != null && size.getScale() != 1) {
            e.addContent(new Element(SIZE).setText(SCALED).setAttribute(SCALE_FACTOR, String.valueOf(size.getScale())));
        } else if (size != null) {
            e.addContent(CODEC.dimensionElement(preset.resolution().resolve(null), SIZE));
        }
        FrameRateOption frameRate = preset.frameRate().getValue();
        // Any other non-null frame rate is resolved and written as a fraction such as 25/1.
        if (frameRate == FrameRateOption.LIKE_SOURCE) {
            e.addContent(new Element(FRAME_RATE).setText(LIKE_SOURCE));
        } else if (frameRate != null) {
            e.addContent(CODEC.frameRateElement(preset.frameRate().resolve(null), FRAME_RATE));
        }
        // PHYSICAL is written as no element, as the library's format has it
        AspectRatioOption aspectRatio = preset.aspectRatio().getValue();
        // An absent element reads back as the preset's default aspect ratio.
        if (aspectRatio == AspectRatioOption.LIKE_SOURCE) {
            e.addContent(new Element(DISPLAY_ASPECT_RATIO).setText(LIKE_SOURCE));
        } else if (aspectRatio != null && aspectRatio != AspectRatioOption.PHYSICAL) {
            e.addContent(CODEC.aspectRatioElement(preset.aspectRatio().resolve(null), DISPLAY_ASPECT_RATIO));
        }
    }

    /**
     * The returned strings are the case labels of the switch in readChoices; the two must match.
     */
    private static String profileType(Object profile) {
        if (profile instanceof H264Profile) {
            return "h264";
        } else if (profile instanceof VideoProfile) {
            return "hevc";
        } else if (profile instanceof ProResProfile) {
            return "prores";
        } else if (profile instanceof DnxProfile) {
            return "dnxhd";
        }
        throw new IllegalArgumentException("Unknown profile type " + profile.getClass());
    }

    /**
     * Generic helper so that setting.format receives a T taken from the same Setting, which the
     * wildcard loop in toElement cannot express directly.
     */
    private static <T> void write(Element e, Setting<T> setting, Preset preset) {
        T value = setting.of(preset).getValue();
        if (value != null) {
            e.addContent(new Element(setting.element()).setText(setting.format(value)));
        }
    }

    /**
     * @throws ImportException when the element is no preset, has no name or holds a value that
     *         does not parse
     */
    public Preset fromElement(Element e) throws ImportException {
        // Only the element name is checked; child elements that are not recognised are ignored.
        if (!TRANSCODING_PRESET.equals(e.getName())) {
            throw new ImportException("Not a transcoding preset: <" + e.getName() + ">");
        }
        // Text is trimmed, so a name of only whitespace is rejected like a missing one.
        String name = e.getChildTextTrim("name");
        if (name == null || name.isEmpty()) {
            throw new ImportException("Transcoding preset without a name");
        }
        Preset preset = new Preset(name);
        // Set to null when the file has no id element.
        preset.setId(e.getChildTextTrim("id"));
        preset.setExperimental(e.getChild("experimental") != null);
        // Settings whose element is absent keep the value the Preset constructor gave them.
        for (Setting<?> setting : SETTINGS) {
            read(e, setting, preset);
        }
        for (Setting<Boolean> flag : FLAGS) {
            // Unlike SETTINGS, every flag is overwritten: a missing element sets false, not the
            // default.
            flag.of(preset).setValue(e.getChild(flag.element()) != null);
        }
        // the file keeps no media types: an audio preset (suppress-video) takes movies and audio clips, as PresetManager sets it
        if (preset.dropVideo().getValue()) {
            preset.setMediaTypes(MediaType.VIDEO, MediaType.AUDIO);
        }
        // readChoices throws unchecked exceptions (bad enum names, unparseable numbers), which are
        // wrapped here with the preset name and the cause's message.
        try {
            readChoices(e, preset);
        } catch (Exception ex) {
            throw new ImportException("Invalid value in preset " + preset.getName() + ": " + ex.getMessage(), ex);
        }
        return preset;
    }

    private static <T> void read(Element e, Setting<T> setting, Preset preset) throws ImportException {
        // Null only when the element is absent; a present but empty element yields "", which is
        // passed to parse.
        String text = e.getChildTextTrim(setting.element());
        if (text == null) {
            return;
        }
        try {
            setting.of(preset).setValue(setting.parse(text));
        } catch (Exception ex) {
            throw new ImportException("Invalid value '" + text + "' for " + setting.element() + " in preset " + preset.getName(), ex);
        }
    }

    /** Reads what writeChoices writes. */
    private static void readChoices(Element e, Preset preset) {
        // Only the first muxer-options child of the preset is read.
        Element muxerOptions = e.getChild(MUXER_OPTIONS);
        if (muxerOptions != null) {
            List<MuxerOption> options = new ArrayList<>();
            // Only nested children named muxer-options become options; other children are skipped.
            for (Element option : muxerOptions.getChildren(MUXER_OPTIONS)) {
                options.add(new MuxerOption(TranscodingPresetXml.findMuxer(option.getChildTextTrim("muxer")),
                        option.getChildTextTrim("output-file-extension")));
            }
            // Replaces any earlier list entirely.
            preset.setMuxerOptions(options);
        }
        Element profile = e.getChild(VIDEO_PROFILE);
        if (profile != null) {
            String name = profile.getTextTrim();
            // String.valueOf turns a missing type attribute into "null", which hits the default
            // case, so an untyped or unknown profile is ignored without an error.
            switch (String.valueOf(profile.getAttributeValue("type"))) {
                case "h264": preset.profile().setValue(H264Profile.fromName(name)); break;
                case "hevc": preset.profile().setValue(VideoProfile.byName(name)); break;
                case "prores": preset.profile().setValue(ProResProfile.fromName(name)); break;
                case "dnxhd": preset.profile().setValue(DnxProfile.fromName(name)); break;
                default: break;
            }
        }
        // If a file holds both level elements, hevc-level is applied second and wins.
        String level = e.getChildTextTrim("h264-level");
        if (level != null) {
            preset.level().setValue(H264Level.valueOf(level));
        }
        level = e.getChildTextTrim("hevc-level");
        if (level != null) {
            preset.level().setValue(VideoLevel.valueOf(level));
        }
        String size = e.getChildTextTrim(SIZE);
        // Matching uses the trimmed text, so whitespace around LIKE_SOURCE or SCALED is tolerated.
        if (LIKE_SOURCE.equals(size)) {
            preset.resolution().setValue(ResolutionOption.LIKE_SOURCE);
        } else if (SCALED.equals(size)) {
            // A missing scaleFactor attribute makes Double.parseDouble throw, which fromElement
            // reports as an ImportException.
            preset.resolution().setValue(ResolutionOption.fromScale(Double.parseDouble(e.getChild(SIZE).getAttributeValue(SCALE_FACTOR))));
        } else if (size != null) {
            // Explicit dimensions such as "1920x1080", the form writeChoices produces for a scale
            // of 1.
            preset.resolution().setResolution(Resolution.parse(size));
        }
        String frameRate = e.getChildTextTrim(FRAME_RATE);
        if (LIKE_SOURCE.equals(frameRate)) {
            preset.frameRate().setValue(FrameRateOption.LIKE_SOURCE);
        } else if (frameRate != null) {
            // Parses the fractional form written by frameRateElement, e.g. "25/1".
            preset.frameRate().setCustomFrameRate(FrameRate.parse2(frameRate));
        }
        String aspectRatio = e.getChildTextTrim(DISPLAY_ASPECT_RATIO);
        if (LIKE_SOURCE.equals(aspectRatio)) {
            preset.aspectRatio().setValue(AspectRatioOption.LIKE_SOURCE);
        } else if (aspectRatio != null) {
            // Parses the ratio form written by aspectRatioElement, e.g. "16:9".
            preset.aspectRatio().setCustomAspectRatio(AspectRatio.parse(aspectRatio));
        }
    }
}
