package de.lanteno.media.components;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.lanteno.ffmpeg.jni.FFmpegLibrary;
import de.lanteno.file.FileHelper;
import de.lanteno.jni.Library;
import de.lanteno.media.av.time.RationalTime;
import de.lanteno.media.qt.mjpeg.TestMovies;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The engine's seek point job (TranscodingService's clip starts): each requested time gives, in
 * input order, the time of the first frame the program's demuxer delivers after seeking there.
 */
class SeekPointFinderTest {

    @Test
    void findsTheFrameAtEachSeekPoint(@TempDir Path dir) throws Exception {
        Library.load(FFmpegLibrary.class);
        // one-second frames, each a key frame
        Path movie = TestMovies.mjpegMovie(dir, "clip.mov", 4);

        List<RationalTime> found = SeekPointFinder.findSeekPoints(FileHelper.toContent(movie.toFile()),
                List.of(RationalTime.ofSeconds(3), RationalTime.ZERO, RationalTime.ofSeconds(2)));

        // seeking back to the start after the last frame gives the first frame again
        assertEquals(3, found.size());
        assertEquals(3.0, found.get(0).toSeconds(), 1e-9);
        assertEquals(0.0, found.get(1).toSeconds(), 1e-9);
        assertEquals(2.0, found.get(2).toSeconds(), 1e-9);
    }
}
