/*
 * Checks reading and writing preset XML. PresetXmlReader is tried on a handwritten file, and
 * PresetXmlMapper on round trips through toElement and fromElement as well as on files it must
 * reject with ImportException. The parse helper turns an XML string into a JDOM root element, so
 * each test can feed markup straight to the reader or mapper.
 */
package de.lanteno.media.components.transcode.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanteno.content.MediaType;
import de.lanteno.media.components.transcode.ChannelMapping;
import de.lanteno.media.components.transcode.LimitMode;
import de.lanteno.media.components.transcode.Preset;
import de.lanteno.media.components.transcode.VideoQualityMode;
import de.lanteno.xml.ImportException;

import java.io.StringReader;
import java.util.EnumSet;

import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.junit.jupiter.api.Test;

/** Preset files as PresetManager and the transcode command's -pf option read them. */
class PresetXmlMapperTest {

    private static Element parse(String xml) throws Exception {
        return new SAXBuilder().build(new StringReader(xml)).getRootElement();
    }

    @Test
    void readsPresetFileSettings() throws Exception {
        // Each element sets one preset value; the empty fast-start and suppress-audio elements
        // count as set.
        Preset preset = new PresetXmlReader().parse(parse(
                "<transcoding-preset format-version='1'><id>p1</id><name>Proxy</name>"
                + "<trim>GIVEN_LIMITS</trim><video-quality-mode>BITRATE_BASED</video-quality-mode>"
                + "<average-video-bitrate>5000000</average-video-bitrate><audio-sample-rate>48000</audio-sample-rate>"
                + "<audio-track-handling>SPLIT_TO_MONO</audio-track-handling><fast-start/><suppress-audio/>"
                + "</transcoding-preset>"));
        assertEquals("Proxy", preset.getName());
        assertEquals("p1", preset.getId());
        assertEquals(LimitMode.GIVEN_LIMITS, preset.trimMode().getValue());
        assertEquals(VideoQualityMode.BITRATE_BASED, preset.qualityControl().getValue());
        assertEquals(Integer.valueOf(5000000), preset.bitrate().getValue());
        // The rate read from the file resolves to 48000 with -1 passed in.
        assertEquals(48000, preset.sampleRateOption().getValue().resolve(-1));
        assertEquals(ChannelMapping.SPLIT_TO_MONO, preset.audioMappingOption().getValue());
        assertTrue(preset.useFastStart().getValue());
        assertTrue(preset.isAudioDisabled().getValue());
        // Settings the file leaves out keep their defaults: video stays enabled and no GOP size is
        // set.
        assertFalse(preset.isVideoDisabled().getValue());
        assertNull(preset.gopSize().getValue());
    }

    @Test
    void savedPresetReadsBackAlike() throws Exception {
        Preset preset = new Preset("Edit");
        preset.videoQualityMode().setValue(VideoQualityMode.QUALITY_BASED);
        preset.videoQuality().setValue(80);
        preset.closedGop().setValue(true);
        PresetXmlMapper mapper = new PresetXmlMapper();
        // Round trip: the element written by toElement is read back by the same mapper.
        Preset read = mapper.fromElement(mapper.toElement(preset));
        // The value set through videoQuality() must read back through quality().
        assertEquals(Integer.valueOf(80), read.quality().getValue());
        assertTrue(read.closedGop().getValue());
        // strictGop was never set, so it must read back false rather than take closedGop's true.
        assertFalse(read.strictGop().getValue());
        assertEquals(preset.encoderEngine().getValue(), read.getEngine().getValue());
    }

    /** A custom copy of an audio preset (as PresetManager builds it) is offered for audio clips after a restart. */
    @Test
    void savedAudioPresetTakesAudioClips() throws Exception {
        Preset wav = new Preset("My Wav");
        wav.setMediaTypes(MediaType.VIDEO, MediaType.AUDIO);
        wav.dropVideo().setValue(true);
        PresetXmlMapper mapper = new PresetXmlMapper();
        // Both media types survive the round trip, so a saved copy of an audio preset is offered
        // for audio clips again.
        assertEquals(EnumSet.of(MediaType.VIDEO, MediaType.AUDIO), mapper.fromElement(mapper.toElement(wav)).getMediaTypes());
    }

    @Test
    void rejectsUnreadablePresets() throws Exception {
        PresetXmlMapper mapper = new PresetXmlMapper();
        // Three unreadable cases: a root with no content, a GOP size that is not a number, and a
        // root element with another name.
        assertThrows(ImportException.class, () -> mapper.fromElement(parse("<transcoding-preset/>")));
        assertThrows(ImportException.class, () -> mapper.fromElement(parse(
                "<transcoding-preset><name>x</name><gop-size>twelve</gop-size></transcoding-preset>")));
        assertThrows(ImportException.class, () -> mapper.fromElement(parse("<preset><name>x</name></preset>")));
    }
}
