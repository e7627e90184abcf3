/*
 * Tests the clip exporter behind the FCP7 XML (xmeml) export. An exporter is driven through the
 * same sequence of calls each time: onItemsChanged, onLoaded, an optional onTrackChanged for a
 * marker, then onStart and getResult. The written file is checked by reading it back. One test
 * parses the xmeml into bins and clips and imports it with XmpImporter. One round-trips a bin
 * without clips. The last checks that the exporter writes a clip's descriptive metadata into the
 * movie itself as XMP, with no sidecar file.
 */
package de.lanteno.media.components.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import de.lanteno.apple.fcp.library.Bin;
import de.lanteno.apple.fcp.library.Library2;
import de.lanteno.apple.fcp.library.MediaClip;
import de.lanteno.apple.fcp.library.XmemlConverter;
import de.lanteno.content.FsPath;
import de.lanteno.ffmpeg.jni.FFmpegLibrary;
import de.lanteno.ffmpeg.pipeline.FfmpegDemuxer;
import de.lanteno.file.FileUtils;
import de.lanteno.jni.Library;
import de.lanteno.media.av.streams.MediaContainer;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.components.export.clip.ClipExporter;
import de.lanteno.media.components.export.clip.ClipOptions;
import de.lanteno.media.components.export.clip.ClipOptionsBuilder;
import de.lanteno.media.components.xmp.XmpMetadataHandler;
import de.lanteno.media.qt.mjpeg.TestMovies;
import de.lanteno.mediatool.importxmp.XmpImporter;
import de.lanteno.xmp.XMP;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.input.SAXBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The FCP7 XML (xmeml) clip export job: the exporter gets a movie's container record and a marker,
 * collects them into its bin tree and writes it with the library's xmeml converter, which reads
 * the bin, the clip and the marker back; the xmeml import turns the file into the clip's metadata.
 */
class ClipExportTest {

    @Test
    void exportsAMovieIntoItsBin(@TempDir Path dir) throws Exception {
        Library.load(FFmpegLibrary.class);
        // A three-frame MJPEG movie is written, and its container record comes from
        // FfmpegDemuxer's descriptor.
        Path movie = TestMovies.mjpegMovie(dir, "clip.mov", 3);
        MediaContainer container = FfmpegDemuxer.create(TestMovies.source(movie)).getDescriptor();

        ClipExporter exporter = new ClipExporter();
        // With the bin name enabled, the clip should be filed under a root bin named "Day 1".
        exporter.setItem(new ClipOptionsBuilder().setBinNameEnabled(true).setBinName("Day 1").build());
        File out = dir.resolve("export.xml").toFile();
        exporter.setFile(out);
        // The item lists are empty; the movie reaches the exporter only through onLoaded.
        exporter.onItemsChanged(List.of(), List.of());
        // The record carries the file item and the container, and leaves the other three slots
        // null.
        exporter.onLoaded(new ContainerResult(FileUtils.toItem(movie.toFile()), container, null, null, null));
        // The marker sits at 1.0 s with zero duration; its two trailing arguments are null.
        exporter.onTrackChanged(new MarkerBuilder().setType("default").setTimestamp(TimeValue.fromSeconds(1.0))
                .setDuration(TimeValue.ZERO).setTitle("m1").build(), null, null);
        exporter.onStart();
        // getResult is called before the file is read, so the export has finished writing by then.
        exporter.getResult();

        Document document = new SAXBuilder().build(out);
        Library2 read = new XmemlConverter().parseProject(document.getRootElement());
        // The first root bin is taken, which must be the "Day 1" bin set above.
        Bin bin = read.getRootBins().iterator().next();
        assertEquals("Day 1", bin.getName());
        MediaClip clip = bin.getClips().iterator().next();
        assertEquals("clip.mov", clip.getFileName());
        assertEquals("m1", clip.getMarkers().get(0).getName());
        // Marker frames count in the clip's timebase, so a marker at 1 s lands on frame number
        // timebase. With a timebase of 25, for example, it lands on frame 25.
        assertEquals(clip.getTimebase(), clip.getMarkers().get(0).getStartFrame());

        // The importer is given the label "xmeml", the parsed document and an XmemlConverter; the
        // remaining arguments are null.
        List<DescriptiveMetaData> imported = new XmpImporter<Object>("xmeml", null, null, null, null, document, null,
                new XmemlConverter()).parseMetadata(document);
        // The imported metadata points back at the movie's own file URL, so the clip resolves to
        // the original file.
        assertEquals(movie.toUri().toURL(), imported.get(0).getContextInfo().getUrl());
        Marker marker = imported.get(0).getMarkers().get(0);
        assertEquals("m1", marker.getTitle());
        // Converting the frame number back through the timebase has to yield exactly 1 s, within
        // 1e-9.
        assertEquals(1.0, marker.getTimestamp().getSeconds(), 1e-9);
    }

    @Test
    void readsBackABinWithoutClips() {
        Library2 library = new Library2();
        library.findOrCreateRootBin("Day 2");

        // The xmeml built in memory goes straight back into parseProject, with no file in between.
        Library2 read = new XmemlConverter().parseProject(new XmemlConverter().buildXmeml(library));

        // The bin has no clips, so only its name can show that it survived.
        assertEquals("Day 2", read.getRootBins().iterator().next().getName());
    }

    /**
     * Deliver To's FCP XML list: the export writes each clip's descriptive metadata into the movie
     * itself as XMP (through the XMP toolkit's file access), where the XMP reader finds it again.
     */
    @Test
    void writesTheClipsMetadataIntoTheMovieAsXmp(@TempDir Path dir) throws Exception {
        Library.load(FFmpegLibrary.class);
        // The XMP toolkit is initialised before the exporter writes through it or the reader reads
        // back.
        XMP.Initialize();
        Path movie = TestMovies.mjpegMovie(dir, "clip.mov", 3);
        MediaContainer container = FfmpegDemuxer.create(TestMovies.source(movie)).getDescriptor();
        DescriptiveMetaData metadata = new DescriptiveMetaData();
        metadata.setMediaId("clip-1");
        metadata.setTitle("Beach Day");
        metadata.setRating(Rating.THREE_STARS);

        ClipExporter exporter = new ClipExporter();
        // Only a root folder of "./" is set; the exporter here gets no bin name.
        exporter.setItem(ClipOptions.newBuilder().setRootFolder(FsPath.of("./")).build());
        exporter.setFile(dir.resolve("clips.xml").toFile());
        exporter.onItemsChanged(List.of(), List.of());
        // The descriptive metadata rides in the fourth slot of the container record.
        exporter.onLoaded(new ContainerResult(FileUtils.toItem(movie.toFile()), container, null, metadata, null));
        exporter.onStart();
        exporter.getResult();

        // No sidecar named after the movie may appear, because the metadata belongs inside the
        // movie.
        assertFalse(Files.exists(dir.resolve("clip.mov.xmp")));
        // Reading from the movie file itself, rather than a sidecar, proves the XMP was embedded.
        DescriptiveMetaData embedded = XmpMetadataHandler.fromXmp(XmpMetadataHandler.readMetadataFromFile(movie.toFile()));
        assertEquals("Beach Day", embedded.getTitle());
        assertEquals(Rating.THREE_STARS, embedded.getRating());
    }
}
