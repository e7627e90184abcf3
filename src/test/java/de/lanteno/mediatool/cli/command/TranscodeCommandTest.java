package de.lanteno.mediatool.cli.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanteno.media.qt.mjpeg.TestMovies;
import de.lanteno.mediatool.cli.MediaToolProcess;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The transcode command run from MediaTool's start: a movie through the program's Transcoder, a rewrap, and a job that fails.
 */
class TranscodeCommandTest {

    @Test
    void transcodesAMovieWithAPreset(@TempDir Path dir) throws Exception {
        Path in = TestMovies.mjpegMovie(dir, "in.mov", 5);
        Path out = dir.resolve("out").resolve("out.mov");
        Files.createDirectories(out.getParent());

        MediaToolProcess run = MediaToolProcess.run(dir, "transcode", "-i=" + in, "-o=" + out, "-p=Photo JPEG");
        assertEquals(0, run.exitCode, run.output);
        assertJpegFrames(dir, out);
    }

    @Test
    void rewrapCopiesTheVideo(@TempDir Path dir) throws Exception {
        Path in = TestMovies.mjpegMovie(dir, "in.mov", 5);
        Path out = dir.resolve("rewrapped.mov");

        MediaToolProcess run = MediaToolProcess.run(dir, "transcode", "-i=" + in, "-o=" + out, "-p=Rewrap to Mov");
        assertEquals(0, run.exitCode, run.output);
        assertJpegFrames(dir, out);
    }

    /** The written movie read back by the program: Photo JPEG frames of the input's size. */
    private static void assertJpegFrames(Path dir, Path movie) throws Exception {
        MediaToolProcess info = MediaToolProcess.run(dir, "info", movie.toString());
        assertEquals(0, info.exitCode, info.output);
        assertTrue(info.output.contains("<fourcc>jpeg</fourcc>"), info.output);
        assertTrue(info.output.contains("<frame-sample-size>32x16</frame-sample-size>"), info.output);
    }

    @Test
    void aFailedJobEndsTheCommandWithItsError(@TempDir Path dir) throws Exception {
        Path in = Files.writeString(dir.resolve("in.mov"), "not a movie");
        Path out = dir.resolve("out.mov");

        MediaToolProcess run = MediaToolProcess.run(dir, "transcode", "-i=" + in, "-o=" + out, "-p=Photo JPEG");
        assertEquals(1, run.exitCode, run.output);
        assertTrue(run.output.contains("Transcoding " + in + " failed: "), run.output);
        assertTrue(run.output.contains("Invalid data found when processing input"), run.output);
    }
}
