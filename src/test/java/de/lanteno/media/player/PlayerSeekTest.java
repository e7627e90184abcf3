/*
 * Two tests run an AbstractMediaPlayer subclass over a small MJPEG movie read by the FFmpeg
 * demuxer, with a renderer stub in place of a real view. Every player call runs on the Swing event
 * thread through invokeAndWait. Results come back to the test thread through CompletableFutures or
 * one-element arrays. Each test calls prepare, then prepareAsync and waits for a null error, then
 * seeks or plays, and disposes the player in a finally block.
 */
package de.lanteno.media.player;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanteno.ffmpeg.jni.FFmpegLibrary;
import de.lanteno.ffmpeg.pipeline.FfmpegDemuxer;
import de.lanteno.jni.Library;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.pipeline.PipelineNode;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.qt.mjpeg.TestMovies;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A seek on a paused player (a click on the detail view's timeline) shows the frame at the target
 * and moves the player's position there, so a marker made next lands at the target.
 */
class PlayerSeekTest {

    @Test
    void seekWhilePausedShowsTheTargetFrame(@TempDir Path dir) throws Exception {
        // Loads the native FFmpeg bindings before the demuxer is created.
        Library.load(FFmpegLibrary.class);
        // Eight black frames are written through TestMovies.
        Path movie = TestMovies.mjpegMovie(dir, "clip.mov", 8);
        // A one-element array lets the anonymous sink store a value while the local variable stays
        // effectively final.
        TimeValue[] shown = new TimeValue[1];
        AbstractMediaPlayer player = new AbstractMediaPlayer() {
            @Override
            protected PipelineNode createSourcePipeline() {
                return FfmpegDemuxer.create(TestMovies.source(movie));
            }

            @Override
            protected StreamSink createRenderer(VideoStream videoStream) {
                return new StreamSink() {
                    public VideoStream getStream() { return videoStream; }
                    // Keeps only the pts of the latest buffer that reaches the renderer, so after
                    // the seek it holds the frame that was shown last.
                    public void pushBuffer(MediaBuffer buffer) { shown[0] = buffer.getPts(); }
                    public <T> T unwrap(Class<T> cls) { return cls.cast(this); }
                    public void dispose() { }
                };
            }
        };
        CompletableFuture<Throwable> prepared = new CompletableFuture<>();
        SwingUtilities.invokeAndWait(() -> {
            player.prepare();
            // The prepareAsync callback completes the future with a Throwable, and null means
            // preparation succeeded, as asserted below.
            player.prepareAsync(prepared::complete);
        });
        assertNull(prepared.get(10, TimeUnit.SECONDS));

        CompletableFuture<TimeValue> sought = new CompletableFuture<>();
        // The callback gets the reached position and an exactness flag, and the test ignores the
        // flag. Completing the future lets the test thread wait until the seek is done.
        SwingUtilities.invokeAndWait(() -> player.seekWithCallback(TimeValue.of(5, TimeBase.SECONDS), (pos, exact) -> sought.complete(pos)));
        sought.get(10, TimeUnit.SECONDS);
        try {
            assertEquals(5.0, shown[0].getSeconds(), 1e-9);
            TimeValue[] position = new TimeValue[1];
            // The position is read on the event thread, like every other player call in these
            // tests.
            SwingUtilities.invokeAndWait(() -> position[0] = player.getCurrentPosition());
            assertEquals(5.0, position[0].getSeconds(), 1e-9);
        } finally {
            // Disposes in finally so the player is released even when an assertion above fails.
            SwingUtilities.invokeAndWait(player::dispose);
        }
    }

    /** A clip played to its end and then sought is no longer at its end (auto-advance reads this). */
    @Test
    void seekAfterTheEndLeavesEndOfStream(@TempDir Path dir) throws Exception {
        Library.load(FFmpegLibrary.class);
        // Two frames, so playback reaches the end soon.
        Path movie = TestMovies.mjpegMovie(dir, "clip.mov", 2);
        AbstractMediaPlayer player = new AbstractMediaPlayer() {
            @Override
            protected PipelineNode createSourcePipeline() {
                return FfmpegDemuxer.create(TestMovies.source(movie));
            }

            @Override
            protected StreamSink createRenderer(VideoStream videoStream) {
                return new StreamSink() {
                    public VideoStream getStream() { return videoStream; }
                    // Buffers are dropped, because only the end-of-stream flag is checked here.
                    public void pushBuffer(MediaBuffer buffer) { }
                    public <T> T unwrap(Class<T> cls) { return cls.cast(this); }
                    public void dispose() { }
                };
            }
        };
        CompletableFuture<Throwable> prepared = new CompletableFuture<>();
        SwingUtilities.invokeAndWait(() -> {
            player.prepare();
            player.prepareAsync(prepared::complete);
        });
        assertNull(prepared.get(10, TimeUnit.SECONDS));
        try {
            SwingUtilities.invokeAndWait(player::play);
            boolean[] ended = new boolean[1];
            // Polls at most 100 times, 100 ms apart, which is about ten seconds, and stops as soon
            // as the player reports its end.
            for (int i = 0; i < 100 && !ended[0]; i++) {
                Thread.sleep(100);
                SwingUtilities.invokeAndWait(() -> ended[0] = player.isEndOfStream());
            }
            assertTrue(ended[0]);
            CompletableFuture<TimeValue> sought = new CompletableFuture<>();
            SwingUtilities.invokeAndWait(() -> player.seekWithCallback(TimeValue.ZERO, (pos, exact) -> sought.complete(pos)));
            sought.get(10, TimeUnit.SECONDS);
            // The flag is read only after the seek callback has fired, so it shows the state after
            // the seek.
            SwingUtilities.invokeAndWait(() -> ended[0] = player.isEndOfStream());
            assertFalse(ended[0]);
        } finally {
            SwingUtilities.invokeAndWait(player::dispose);
        }
    }
}
