package de.lanteno.mediatool.cli.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanteno.media.qt.mjpeg.TestMovies;
import de.lanteno.mediatool.cli.MediaToolProcess;

import java.awt.image.BufferedImage;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The info command run from MediaTool's start on two movies the program writes: each one's metadata XML and
 * its MOV box details; without a file it stops with its option error.
 */
class MetadataCommandTest {

    @Test
    void printsContainerAndBoxInfoOfEachMovie(@TempDir Path dir) throws Exception {
        Path a = TestMovies.mjpegMovie(dir, "a.mov", 2);
        Path b = TestMovies.mjpegMovie(dir, "b.mov", new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB));

        MediaToolProcess run = MediaToolProcess.run(dir, "info", a.toString(), b.toString());

        String printed = run.output;
        assertEquals(0, run.exitCode, printed);
        assertTrue(printed.contains("Input " + a.toUri().toString().replace("file:///", "file:/")), printed);
        assertTrue(printed.contains("<frame-sample-size>32x16</frame-sample-size>"), printed);
        assertTrue(printed.contains("<frame-sample-size>64x48</frame-sample-size>"), printed);
        assertTrue(printed.contains("<container-format>Mov</container-format>"), printed);
        assertTrue(printed.contains("Moov atom found"), printed);
    }

    @Test
    void stopsWithoutInput(@TempDir Path dir) throws Exception {
        MediaToolProcess run = MediaToolProcess.run(dir, "info");
        assertEquals(1, run.exitCode, run.output);
        assertTrue(run.output.contains("Main parameters are required (\"Input files\")"), run.output);
    }
}
