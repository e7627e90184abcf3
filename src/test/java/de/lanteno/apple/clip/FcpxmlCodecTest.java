/*
 * Round-trips projects through FcpxmlCodec: buildRoot writes a project to an XML element and
 * parseProject reads it back. The project helper builds the smallest library that exercises
 * formats, assets, events, clips and ranges. The tests then compare what parseProject returns with
 * what went in. Further checks cover version rejection, ClipFactory's time strings and legacy
 * audio channel roles.
 */
package de.lanteno.apple.clip;

import de.lanteno.apple.fcpxml.SequenceGroup;
import de.lanteno.apple.fcpxml.Clip;
import de.lanteno.apple.fcpxml.MediaSource;
import de.lanteno.apple.fcpxml.Project;
import de.lanteno.apple.fcpxml.SettingEntry;
import de.lanteno.apple.fcpxml.SettingKey;
import de.lanteno.apple.fcpxml.VideoFormat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.lanteno.media.av.ScanType;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.TimeValue;

import java.net.URI;
import java.util.List;
import java.util.Map;

import org.jdom2.Element;
import org.junit.jupiter.api.Test;

class FcpxmlCodecTest {

    private static Project project(FcpxVersionSpec version) {
        // The library has one import setting, COPY_ASSETS set to "1", which the import-options
        // check expects back.
        Project project = new Project(version, new SettingEntry(SettingKey.COPY_ASSETS, "1"));
        // This is a 1080i50 format with id r1 and a frame duration of 1/25 s; the asset r2 refers
        // to it by that id.
        VideoFormat format = new VideoFormat("r1", "FFVideoFormat1080i50", TimeValue.of(1, TimeBase.of(1, 25)),
                ScanType.INTERLACED_TOP_FIELD_FIRST, 1920, 1080, 1, 1);
        MediaSource asset = new MediaSource("r2", "clip", URI.create("file:/media/clip.mov"), "r1", 48000);
        project.addFormat(format);
        project.addAsset(asset);
        SequenceGroup event = new SequenceGroup(project, "Day 1");
        // The clip lasts 250 frames at 25 fps, which is 10 seconds.
        Clip clip = new Clip("clip", format, asset, TimeValue.of(250, TimeBase.of(1, 25)), null);
        clip.setNote("a note");
        clip.setScene("12");
        // The marker starts at frame 50, which is 2 seconds, and lasts one frame.
        clip.addMarker(new PlainRange(TimeValue.of(50, TimeBase.of(1, 25)), TimeValue.of(1, TimeBase.of(1, 25)), "m1", null));
        clip.addKeyword(new KeywordClip(TimeValue.ZERO, TimeValue.of(250, TimeBase.of(1, 25)), "interview", null));
        clip.addRating(new RatedRange(TimeValue.of(25, TimeBase.of(1, 25)), TimeValue.of(50, TimeBase.of(1, 25)), Rating.FAVORITE, null));
        event.addClip(clip);
        project.addEvent(event);
        return project;
    }

    @Test
    void anExportedLibraryReadsBackWithItsClipsAndRanges() {
        Element root = new FcpxmlCodec().buildRoot(project(FcpxVersionSpec.V_1_6));

        Project read = new FcpxmlCodec().parseProject(root);

        // The version is compared as major and minor joined by a dot, so the V_1_6 written in must
        // come back as "1.6".
        assertEquals("1.6", read.getVersion().getMajor() + "." + read.getVersion().getMinor());
        assertEquals(ScanType.INTERLACED_TOP_FIELD_FIRST, read.getFormats().get(0).getFieldOrder());
        assertEquals(URI.create("file:/media/clip.mov"), read.getAssets().get(0).getUri());
        List<Clip> clips = read.getEvents().get(0).getClips();
        assertEquals(1, clips.size());
        Clip clip = clips.get(0);
        assertEquals("a note", clip.getNote());
        assertEquals("12", clip.getScene());
        assertEquals("interview", clip.getKeywords().get(0).getLabel());
        // A rating reads back with the rating's string form as its label.
        assertEquals(Rating.FAVORITE.toString(), clip.getRatings().get(0).getLabel());
        // a marker lasting one frame of the clip's format reads back as a point mark
        PlainRange marker = clip.getMarkers().get(0);
        assertEquals("m1", marker.getLabel());
        // The one-frame duration written for the marker reads back as zero ticks, while its start
        // keeps 50/25 = 2.0 seconds.
        assertEquals(0, marker.getDuration().ticks);
        assertEquals(2.0, marker.getStart().getSeconds(), 1e-9);
    }

    @Test
    void theImportOptionsOfAVersionOnePointSixDocumentAreRead() {
        Element root = new FcpxmlCodec().buildRoot(project(FcpxVersionSpec.V_1_6));

        Project read = new FcpxmlCodec().parseProject(root);

        // Exactly the one setting from the helper must come back, with nothing added by writing or
        // reading.
        assertEquals(1, read.getImportOptions().size());
        SettingEntry option = read.getImportOptions().iterator().next();
        assertEquals(SettingKey.COPY_ASSETS, option.getKey());
        assertEquals("1", option.getValue());
    }

    @Test
    void anUnsupportedDocumentVersionIsRejected() {
        Element root = new FcpxmlCodec().buildRoot(project(FcpxVersionSpec.V_1_6));
        // Overwriting the version attribute after building makes the document claim version 2.9;
        // only the exception type is checked, not its message.
        root.setAttribute("version", "2.9");

        assertThrows(RuntimeException.class, () -> new FcpxmlCodec().parseProject(root));
    }

    @Test
    void timesAreWrittenAsRationalOrWholeSeconds() {
        // 50 × 1/25 = 2 is a whole number, so it is written as "2s"; 5 × 1001/30000 is not, so it
        // stays the unreduced "5005/30000s".
        assertEquals("2s", ClipFactory.formatTime(TimeValue.of(50, TimeBase.of(1, 25))));
        assertEquals("5005/30000s", ClipFactory.formatTime(TimeValue.of(5, TimeBase.of(1001, 30000))));
        // Parsing accepts both rational ("3/2s" gives 1.5) and decimal ("1.25s") seconds, and
        // returns null for null.
        assertEquals(1.5, ClipFactory.parseTime("3/2s").getSeconds(), 1e-9);
        assertEquals(1.25, ClipFactory.parseTime("1.25s").getSeconds(), 1e-9);
        assertNull(ClipFactory.parseTime(null));
    }

    @Test
    void aLegacyClipReadsBackItsAudioChannelsAndRoles() {
        // Version 1.5 is the legacy variant; the stereo track maps channel 1 to LEFT and channel 2
        // to RIGHT, and that map must read back unchanged.
        Project project = project(FcpxVersionSpec.V_1_5);
        AudioTrack stereo = new AudioTrack(TimeValue.ZERO, TimeValue.of(250, TimeBase.of(1, 25)));
        stereo.setLayout(ChannelLayout.STEREO);
        stereo.putChannel(1, ChannelRole.LEFT);
        stereo.putChannel(2, ChannelRole.RIGHT);
        project.getEvents().get(0).getClips().get(0).addAudioRange(stereo);

        Project read = new FcpxmlCodec().parseProject(new FcpxmlCodec().buildRoot(project));

        AudioTrack audio = read.getEvents().get(0).getClips().get(0).getAudioRanges().get(0);
        assertEquals(Map.of(1, ChannelRole.LEFT, 2, ChannelRole.RIGHT), audio.getChannels());
    }
}
