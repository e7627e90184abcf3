/*
 * Parses metadata XML with the program's codec, maps it to the engine's v2 metadata and checks how
 * audio channel layouts and the container duration come through. The XML is built from one stream
 * template, so each test varies only the layout element and whether the container has a duration.
 */
package de.lanteno.me.metadata2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.lanteno.me.resource.AVMetaDataV2;
import de.lanteno.media.codec.ChannelType;
import de.lanteno.media.components.metadataxml.MetadataXmlCodec;
import de.lanteno.xml.XmlDocuments;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The audio layouts of the v2 metadata, read from the program's metadata XML as the engine's
 * metadata cache hands it on: the program names its layouts its own way, and a track may have none.
 */
class MetaDataV2MapperTest {

    /**
     * Format arguments: the first %d is the stream index, %1$d repeats it in the track URI, and %s
     * is spliced in as the optional channel-layout element, left empty for a track without one.
     */
    private static final String AUDIO = "<stream><type>AUDIO</type><codec>AAC</codec><index>%d</index><fourcc>mp4a</fourcc>"
            + "<uri>file:/clip.mp4#track=%1$d</uri><time-base>1/48000</time-base><duration time-base=\"1/48000\">96000</duration>"
            + "<bitrate>128000</bitrate><sample-rate>48000</sample-rate><sample-format>FLOAT_P</sample-format>%s"
            + "<num-frames-per-packet>1024</num-frames-per-packet></stream>";

    @Test
    void audioLayoutsOfTheProgramsMetadata() {
        String xml = "<av-container format-version=\"0.5.3\"><container-format>MP4</container-format><bitrate>128000</bitrate>"
                + "<duration time-base=\"1/1000000\">2000000</duration>"
                + AUDIO.formatted(0, "<channel-layout>Stereo</channel-layout>") + AUDIO.formatted(1, "") + "</av-container>";
        // The parsed root element goes straight into the mapper together with 1000L and null, the
        // same in both tests.
        AVMetaDataV2 v2 = new MetaDataV2Mapper().toAvMetaDataV2(
                MetadataXmlCodec.create().parseMetadata(XmlDocuments.parseString(xml).getRootElement(), false), 1000L, null);

        // The program's layout name Stereo comes out under the engine's name 2.0 Stereo, with
        // front left then front right as its channels.
        assertEquals("2.0 Stereo", v2.audioStreams().get(0).layout().name());
        assertEquals(List.of(ChannelType.FRONT_LEFT, ChannelType.FRONT_RIGHT), v2.audioStreams().get(0).layout().channels());
        // The second stream was formatted with an empty string, so it has no layout element and
        // the mapper leaves its layout null instead of picking one.
        assertNull(v2.audioStreams().get(1).layout());
    }

    @Test
    void containerWrittenWithoutDurationReadsBackWithoutOne() {
        String xml = "<av-container format-version=\"0.5.3\"><container-format>MP4</container-format><bitrate>128000</bitrate>"
                + AUDIO.formatted(0, "<channel-layout>Stereo</channel-layout>") + "</av-container>";
        AVMetaDataV2 v2 = new MetaDataV2Mapper().toAvMetaDataV2(
                MetadataXmlCodec.create().parseMetadata(XmlDocuments.parseString(xml).getRootElement(), false), 1000L, null);

        // The stream still carries its own duration of 96000 ticks at 1/48000, yet the container's
        // duration stays null, so here it is not taken from the streams.
        assertNull(v2.duration());
    }
}
