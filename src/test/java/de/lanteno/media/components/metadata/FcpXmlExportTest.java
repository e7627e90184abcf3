/*
 * Tests the FCPXML exporter on a three-frame MJPEG movie. The exporter is driven as the extraction
 * task would drive it: onItemsChanged, onLoaded with the container record, optionally
 * onTrackChanged for a marker, then onStart and getResult. The written file is then checked. One
 * test parses it with FcpxmlCodec and checks the event title, the clip name and frame size, and
 * the marker's label and time. The other uses a file name containing a plus, with flattened bins,
 * and searches the raw XML for the media reference.
 */
package de.lanteno.media.components.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanteno.apple.fcpxml.Project;
import de.lanteno.apple.clip.FcpxVersionSpec;
import de.lanteno.apple.fcpxml.Clip;
import de.lanteno.apple.clip.FcpxmlCodec;
import de.lanteno.apple.clip.PlainRange;
import de.lanteno.ffmpeg.jni.FFmpegLibrary;
import de.lanteno.ffmpeg.pipeline.FfmpegDemuxer;
import de.lanteno.file.FileUtils;
import de.lanteno.jni.Library;
import de.lanteno.media.av.streams.MediaContainer;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.components.export.fcpxml.ExportOptionsBuilder;
import de.lanteno.media.components.export.fcpxml.FcpXmlExporter;
import de.lanteno.media.qt.mjpeg.TestMovies;

import java.io.File;
import java.nio.file.Path;
import java.util.List;


import org.jdom2.input.SAXBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The FCPXML export job: the exporter gets a movie's container record and a marker as the
 * extraction task hands them on, and writes a document that reads back with the clip, its format
 * and the marker on the clip's frame grid.
 */
class FcpXmlExportTest {

    @Test
    void exportsAMovieWithItsMarker(@TempDir Path dir) throws Exception {
        Library.load(FFmpegLibrary.class);
        Path movie = TestMovies.mjpegMovie(dir, "clip.mov", 3);
        MediaContainer container = FfmpegDemuxer.create(TestMovies.source(movie)).getDescriptor();

        FcpXmlExporter exporter = new FcpXmlExporter();
        // The export is written in the 1.8 format version, titled "Day 1".
        exporter.setItem(new ExportOptionsBuilder().setTitle("Day 1").setFormatVersion(FcpxVersionSpec.V_1_8).build());
        File out = dir.resolve("export.fcpxml").toFile();
        exporter.setFile(out);
        exporter.onItemsChanged(List.of(), List.of());
        // Only the file item and the container are set in the record; its other slots are null.
        exporter.onLoaded(new ContainerResult(FileUtils.toItem(movie.toFile()), container, null, null, null));
        // The marker sits at 1.0 s with zero duration, labelled "m1".
        exporter.onTrackChanged(new MarkerBuilder().setType("default").setTimestamp(TimeValue.fromSeconds(1.0))
                .setDuration(TimeValue.ZERO).setTitle("m1").build(), null, null);
        exporter.onStart();
        // getResult is called before the file is parsed, so the export has finished writing by
        // then.
        exporter.getResult();

        Project read = new FcpxmlCodec().parseProject(new SAXBuilder().build(out).getRootElement());
        // The export title comes back as the name of the first event.
        assertEquals("Day 1", read.getEvents().get(0).getName());
        Clip clip = read.getEvents().get(0).getClips().get(0);
        // The clip is named after the movie file without its ".mov" extension.
        assertEquals("clip", clip.getName());
        // The expected 32x16 is the frame size of the test movie, carried into the clip's format.
        assertEquals(32, clip.getFormat().getWidth());
        assertEquals(16, clip.getFormat().getHeight());
        PlainRange marker = clip.getMarkers().get(0);
        assertEquals("m1", marker.getLabel());
        // The marker's start must come back as 1.0 s, within 1e-9.
        assertEquals(1.0, marker.getStart().getSeconds(), 1e-9);
    }

    @Test
    void refersToAMovieWithAPlusInItsNameBesideTheDocument(@TempDir Path dir) throws Exception {
        Library.load(FFmpegLibrary.class);
        Path movie = TestMovies.mjpegMovie(dir, "a+b.mov", 3);
        MediaContainer container = FfmpegDemuxer.create(TestMovies.source(movie)).getDescriptor();

        FcpXmlExporter exporter = new FcpXmlExporter();
        // Bins are flattened in this test, and no marker is sent.
        exporter.setItem(new ExportOptionsBuilder().setTitle("Day 1").setFormatVersion(FcpxVersionSpec.V_1_8)
                .setFlattenBins(true).build());
        File out = dir.resolve("export.fcpxml").toFile();
        exporter.setFile(out);
        exporter.onItemsChanged(List.of(), List.of());
        exporter.onLoaded(new ContainerResult(FileUtils.toItem(movie.toFile()), container, null, null, null));
        exporter.onStart();
        exporter.getResult();

        // the plus stays a plus in the written media reference, not a space
        String xml = java.nio.file.Files.readString(out.toPath());
        // The match includes the leading slash and the closing quote, so it only hits the end of a
        // path inside an attribute value.
        assertTrue(xml.contains("/a+b.mov\""), xml);
    }
}
