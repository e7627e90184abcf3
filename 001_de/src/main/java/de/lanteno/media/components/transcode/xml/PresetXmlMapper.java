package de.lanteno.media.components.transcode.xml;

import de.lanteno.media.components.transcode.ChannelMapping;
import de.lanteno.media.components.transcode.EncoderEngine;
import de.lanteno.media.components.transcode.FrameConversionMode;
import de.lanteno.media.components.transcode.LimitMode;
import de.lanteno.media.components.transcode.Preset;
import de.lanteno.media.components.transcode.PresetAttribute;
import de.lanteno.media.components.transcode.SampleRateOption;
import de.lanteno.media.components.transcode.SpeedChangeMode;
import de.lanteno.media.components.transcode.TimestampMode;
import de.lanteno.media.components.transcode.VideoQualityMode;
import de.lanteno.xml.ImportException;

import java.util.function.Function;

import org.jdom2.Element;

/**
 * Writes a Preset as a "transcoding-preset" element and reads it back. Each setting is an
 * optional child element named after it; a missing element keeps the preset's default. Flags are
 * empty elements, present when true; enumerations are written by name.
 */
public class PresetXmlMapper {

    public static final String TRANSCODING_PRESET = "transcoding-preset";

    private interface Setting<T> {
        String element();
        PresetAttribute<T> of(Preset preset);
        String format(T value);
        T parse(String text) throws Exception;
    }

    private static <T> Setting<T> setting(String element, Function<Preset, PresetAttribute<T>> attribute,
                                          Function<T, String> format, ThrowingParser<T> parse) {
        return new Setting<T>() {
            public String element() { return element; }
            public PresetAttribute<T> of(Preset preset) { return attribute.apply(preset); }
            public String format(T value) { return format.apply(value); }
            public T parse(String text) throws Exception { return parse.parse(text); }
        };
    }

    private interface ThrowingParser<T> {
        T parse(String text) throws Exception;
    }

    private static Setting<Integer> number(String element, Function<Preset, PresetAttribute<Integer>> attribute) {
        return setting(element, attribute, String::valueOf, Integer::valueOf);
    }

    private static Setting<String> text(String element, Function<Preset, PresetAttribute<String>> attribute) {
        return setting(element, attribute, s -> s, s -> s);
    }

    private static <E extends Enum<E>> Setting<E> choice(String element, Class<E> type, Function<Preset, PresetAttribute<E>> attribute) {
        return setting(element, attribute, Enum::name, s -> Enum.valueOf(type, s));
    }

    private static final Setting<?>[] SETTINGS = {
        choice("engine", EncoderEngine.class, Preset::encoderEngine),
        text("output-file-extension", Preset::fileExtension),
        text("file-naming-expression", Preset::getNameSource),
        text("output-dir", Preset::targetFolder),
        choice("trim", LimitMode.class, Preset::limitMode),
        choice("timecode-handling", TimestampMode.class, Preset::timestampMode),
        text("override-timecode", Preset::timecode),
        text("preset", Preset::encoderPreset),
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
        number("audio-bitrate", Preset::audioBitrate),
        setting("audio-sample-rate", Preset::audioSampleRate, o -> String.valueOf(o.resolve(-1)),
                s -> new SampleRateOption(Integer.parseInt(s))),
        choice("audio-track-handling", ChannelMapping.class, Preset::channelMapping),
        choice("audio-speed-change-handling", SpeedChangeMode.class, Preset::speedChangeMode),
    };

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
        return setting(element, attribute, String::valueOf, Boolean::valueOf);
    }

    public Element toElement(Preset preset) {
        Element e = new Element(TRANSCODING_PRESET);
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
            if (Boolean.TRUE.equals(flag.of(preset).getValue())) {
                e.addContent(new Element(flag.element()));
            }
        }
        return e;
    }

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
        if (!TRANSCODING_PRESET.equals(e.getName())) {
            throw new ImportException("Not a transcoding preset: <" + e.getName() + ">");
        }
        String name = e.getChildTextTrim("name");
        if (name == null || name.isEmpty()) {
            throw new ImportException("Transcoding preset without a name");
        }
        Preset preset = new Preset(name);
        preset.setId(e.getChildTextTrim("id"));
        preset.setExperimental(e.getChild("experimental") != null);
        for (Setting<?> setting : SETTINGS) {
            read(e, setting, preset);
        }
        for (Setting<Boolean> flag : FLAGS) {
            flag.of(preset).setValue(e.getChild(flag.element()) != null);
        }
        return preset;
    }

    private static <T> void read(Element e, Setting<T> setting, Preset preset) throws ImportException {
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
}
