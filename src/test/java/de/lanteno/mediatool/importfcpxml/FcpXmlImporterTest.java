/*
 * Builds a one-clip FCPXML project in memory, serialises it with the codec and passes the document
 * to the importer's parseMetadata, then checks the single entry that comes back. The asset starts
 * at frame 250 and the marker sits at frame 300, both at 25 fps, so the expected marker time is
 * the gap between those two frames.
 */
package de.lanteno.mediatool.importfcpxml;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.lanteno.apple.fcpxml.MediaSource;
import de.lanteno.apple.fcpxml.SequenceGroup;
import de.lanteno.apple.fcpxml.Project;
import de.lanteno.apple.clip.FcpxVersionSpec;
import de.lanteno.apple.fcpxml.Clip;
import de.lanteno.apple.clip.FcpxmlCodec;
import de.lanteno.apple.fcpxml.VideoFormat;
import de.lanteno.apple.clip.PlainRange;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.metadata.Marker;

import java.net.URI;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The FCPXML import job: a written library reads back as one metadata entry per clip, with the
 * clip's note and name and its markers placed relative to the start of the clip's media.
 */
class FcpXmlImporterTest {

    @Test
    void importsClipsWithMarkersRelativeToTheirMedia() {
        TimeBase frames = TimeBase.of(1, 25);
        Project project = new Project(FcpxVersionSpec.V_1_8);
        VideoFormat format = new VideoFormat("r1", "FFVideoFormat1080p25", TimeValue.of(1, frames), null, 1920, 1080, 1, 1);
        MediaSource asset = new MediaSource("r2", "A001", URI.create("file:/media/A001.mov"), "r1", 48000);
        // A media start of 250 frames at 25 fps is ten seconds, and the marker time is measured
        // from this point rather than from zero.
        asset.setStart(TimeValue.of(250, frames));
        asset.setDuration(TimeValue.of(500, frames));
        project.addFormat(format);
        project.addAsset(asset);
        SequenceGroup event = project.getEvent("Day 1");
        Clip clip = new Clip("Interview", format, asset, TimeValue.of(500, frames), null);
        clip.setNote("first take");
        // The marker sits at 300 frames, so (300 - 250) / 25 = 2.0 seconds from the asset start,
        // which is the value asserted below.
        clip.addMarker(new PlainRange(TimeValue.of(300, frames), TimeValue.of(25, frames), "laugh", null));
        event.addClip(clip);

        // Only the codec is supplied, and parseMetadata is called directly, so the other
        // constructor arguments are left null.
        FcpXmlImporter<Object> importer = new FcpXmlImporter<>("import", null, null, null, null, null, null, new FcpxmlCodec());
        List<DescriptiveMetaData> infos = importer.parseMetadata(new FcpxmlCodec().buildDocument(project));

        assertEquals(1, infos.size());
        DescriptiveMetaData info = infos.get(0);
        assertEquals("file:/media/A001.mov", info.getContextInfo().getUrl().toString());
        assertEquals("Interview", info.getTitle());
        assertEquals("first take", info.getDescription());
        Marker marker = info.getMarkers().get(0);
        assertEquals("laugh", marker.getTitle());
        // The tolerance of 1e-9 absorbs floating-point error from dividing a frame count into
        // seconds.
        assertEquals(2.0, marker.getTimestamp().getSeconds(), 1e-9);
    }
}
