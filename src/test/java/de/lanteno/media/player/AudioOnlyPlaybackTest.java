/*
 * Plays a generated WAV file through an AbstractMediaPlayer with no video renderer and a demuxer
 * as its source, and checks the position it reports against wall-clock sleeps. Every player call
 * goes through SwingUtilities.invokeAndWait, so prepare, play, pause, seek and dispose run on the
 * event dispatch thread in that order. The position array carries values out of those lambdas.
 */
package de.lanteno.media.player;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.lanteno.ffmpeg.jni.FFmpegLibrary;
import de.lanteno.ffmpeg.pipeline.FfmpegDemuxer;
import de.lanteno.jni.Library;
import de.lanteno.media.av.pipeline.PipelineNode;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.qt.mjpeg.TestMovies;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An audio-only clip plays on the clock of the sound output (the WASAPI player over the device's
 * stand-in): after a second of play the position is about a second in, and a pause holds it, also
 * after a seek.
 */
class AudioOnlyPlaybackTest {

    @Test
    void positionFollowsTheOutputClockAndPauseHoldsIt(@TempDir Path dir) throws Exception {
        Library.load(FFmpegLibrary.class);
        // 3 s of silence, 44.1 kHz mono 16-bit PCM
        int bytes = 3 * 44100 * 2;
        // A 44-byte RIFF/WAVE header is followed by 264600 zero bytes (3 x 44100 x 2), which is
        // silence in signed 16-bit PCM.
        ByteBuffer wav = ByteBuffer.allocate(44 + bytes).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file length minus 8 (36 + data). The fmt chunk is 16 bytes: PCM
        // format 1, one channel, 44100 Hz, 88200 bytes per second, 2-byte blocks and 16 bits.
        wav.put("RIFF".getBytes()).putInt(36 + bytes).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(44100).putInt(44100 * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(bytes);
        Path tone = Files.write(dir.resolve("tone.wav"), wav.array());
        AbstractMediaPlayer player = new AbstractMediaPlayer() {
            @Override
            protected StreamSink createRenderer(VideoStream none) {
                // The clip has no video stream, so no renderer is created.
                return null;
            }

            @Override
            protected PipelineNode createSourcePipeline() {
                return FfmpegDemuxer.create(TestMovies.source(tone));
            }
        };
        CompletableFuture<Throwable> prepared = new CompletableFuture<>();
        SwingUtilities.invokeAndWait(() -> {
            player.prepare();
            // prepared completes with the failure, or with null when preparation succeeded, which
            // the assertion checks within 10 s.
            player.prepareAsync(prepared::complete);
        });
        assertNull(prepared.get(10, TimeUnit.SECONDS));
        try {
            SwingUtilities.invokeAndWait(player::play);
            Thread.sleep(1000);
            TimeValue[] position = new TimeValue[2];
            SwingUtilities.invokeAndWait(player::pause);
            // the output reads its stopped clock at its next buffer event, a device period (10 ms) on
            Thread.sleep(100);
            SwingUtilities.invokeAndWait(() -> position[0] = player.getCurrentPosition());
            // After one second of play, 0.15 s is allowed for start-up and for the pause to take
            // effect.
            assertEquals(1.0, position[0].getSeconds(), 0.15);
            Thread.sleep(300);
            SwingUtilities.invokeAndWait(() -> position[1] = player.getCurrentPosition());
            // The position is exactly the same 300 ms later, as the clock stands still while
            // paused.
            assertEquals(position[0].getSeconds(), position[1].getSeconds(), 1e-9);
            CompletableFuture<TimeValue> sought = new CompletableFuture<>();
            SwingUtilities.invokeAndWait(() -> player.seekWithCallback(TimeValue.fromSeconds(2), (time, exact) -> sought.complete(time)));
            // Waits up to 10 s for the seek's callback before the position is read.
            sought.get(10, TimeUnit.SECONDS);
            Thread.sleep(300);
            SwingUtilities.invokeAndWait(() -> position[0] = player.getCurrentPosition());
            // The player stays paused across the seek, so the position sits at the sought 2 s,
            // within 0.05 s.
            assertEquals(2.0, position[0].getSeconds(), 0.05);
        } finally {
            // Disposed on the event dispatch thread even when an assertion fails.
            SwingUtilities.invokeAndWait(player::dispose);
        }
    }
}
