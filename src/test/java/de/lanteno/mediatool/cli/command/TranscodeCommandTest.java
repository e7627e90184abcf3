package de.lanteno.mediatool.cli.command;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanteno.ffmpeg.CodecRegistry;
import de.lanteno.ffmpeg.ContainerFormats;
import de.lanteno.ffmpeg.jni.FFmpegLibrary;
import de.lanteno.ffmpeg.pipeline.FfmpegDemuxer;
import de.lanteno.jni.Library;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.stream.properties.WaveFormatData;
import de.lanteno.media.av.streams.AudioStream;
import de.lanteno.media.components.transcode.Preset;
import de.lanteno.media.components.transcode.xml.PresetXmlMapper;
import de.lanteno.media.qt.mjpeg.TestMovies;
import de.lanteno.mediatool.cli.MediaToolProcess;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.jdom2.Document;
import org.jdom2.output.XMLOutputter;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The transcode command run from MediaTool's start: a movie through the program's Transcoder with several presets,
 * a saved preset file, Windows Media output, and a job that fails.
 */
class TranscodeCommandTest {

    /**
     * Encoded frames (Photo JPEG), raw frames (V210) and copied packets (the rewrap) reach the muxer; XDCAM's
     * container is the first of its muxer options (MOV), its size the preset's.
     */
    @ParameterizedTest
    @CsvSource({"Photo JPEG, jpeg, 32x16", "V210 Uncompressed, v210, 32x16", "Rewrap to Mov, jpeg, 32x16",
            "XDCAM HD422 1080p25 CBR, xd5e, 1920x1080"})
    void transcodesAMovieWithAPreset(String preset, String fourcc, String size, @TempDir Path dir) throws Exception {
        Path in = TestMovies.mjpegMovie(dir, "in.mov", 5);
        Path out = dir.resolve("out").resolve("out.mov");
        Files.createDirectories(out.getParent());

        MediaToolProcess run = MediaToolProcess.run(dir, "transcode", "-i=" + in, "-o=" + out, "-p=" + preset);
        assertEquals(0, run.exitCode, run.output);

        // the written movie read back by the program: frames of the preset's codec at the input's size
        MediaToolProcess info = MediaToolProcess.run(dir, "info", out.toString());
        assertEquals(0, info.exitCode, info.output);
        assertTrue(info.output.contains("<fourcc>" + fourcc + "</fourcc>"), info.output);
        assertTrue(info.output.contains("<frame-sample-size>" + size + "</frame-sample-size>"), info.output);
    }

    /** A preset as the transcoding dialog saves and exports it, given to -pf, writes its own codec and names itself. */
    @Test
    void savedPresetFileWritesItsCodec(@TempDir Path dir) throws Exception {
        Preset saved = new Preset("V210 copy");
        saved.muxer().setValue(ContainerFormats.movFormat);
        saved.videoEncoder().setValue(CodecRegistry.v210VideoCodec);
        saved.pixelFormat().setValue(PixelFormat.YUV422P10LE);
        Path presetFile = Files.writeString(dir.resolve("preset.xml"),
                new XMLOutputter().outputString(new Document(new PresetXmlMapper().toElement(saved))));
        Path in = TestMovies.mjpegMovie(dir, "in.mov", 5);
        Path out = dir.resolve("out.mov");

        MediaToolProcess run = MediaToolProcess.run(dir, "transcode", "-i=" + in, "-o=" + out, "-pf=" + presetFile);
        assertEquals(0, run.exitCode, run.output);
        assertTrue(run.output.contains("Transcoding " + in + " using preset V210 copy"), run.output);

        MediaToolProcess info = MediaToolProcess.run(dir, "info", out.toString());
        assertTrue(info.output.contains("<fourcc>v210</fourcc>"), info.output);
    }

    @Test
    void windowsMediaPresetWritesItsStreams(@TempDir Path dir) throws Exception {
        Path movie = TestMovies.mjpegMovie(dir, "in.mov", 5);
        Path wav = dir.resolve("in.wav");
        AudioFormat mono = new AudioFormat(44100, 16, 1, true, false);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[88200]), mono, 44100), AudioFileFormat.Type.WAVE, wav.toFile());
        Path video = dir.resolve("video.wmv");
        Path audio = dir.resolve("audio.wmv");

        MediaToolProcess run = MediaToolProcess.run(dir, "transcode", "-i=" + movie, "-o=" + video, "-p=WMV HQ");
        assertEquals(0, run.exitCode, run.output);
        run = MediaToolProcess.run(dir, "transcode", "-i=" + wav, "-o=" + audio, "-p=WMV HQ");
        assertEquals(0, run.exitCode, run.output);

        Library.load(FFmpegLibrary.class);
        assertEquals(Codec2.WMV2, FfmpegDemuxer.create(TestMovies.source(video)).getDescriptor().getMainVideoStream().getCodecType());
        AudioStream wma = FfmpegDemuxer.create(TestMovies.source(audio)).getDescriptor().getMainAudioStream();
        assertEquals(Codec2.WMA2, wma.getCodecType());
        // the encoder's block alignment reached the muxer: without it no reader can split the packets
        assertTrue(wma.unwrap(WaveFormatData.class).getBlockAlign() > 0);
    }

    /** A start offset cuts the copied 24-bit stereo PCM of a movie at whole frames: the audio begins with the input's frame at 0.5 s. */
    @Test
    void startOffsetCutsWholeFramesOf24BitStereo(@TempDir Path dir) throws Exception {
        byte[] pcm = new byte[48000 * 6];
        new Random(1).nextBytes(pcm);
        Path raw = Files.write(dir.resolve("in.raw"), pcm);
        Path in = dir.resolve("in.mov");
        Path out = dir.resolve("out.mov");
        Process make = new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=64x48:duration=1", "-f", "s24le",
                "-ar", "48000", "-ac", "2", "-i", raw.toString(), "-c:v", "mjpeg", "-c:a", "pcm_s24le", in.toString()).inheritIO().start();
        assertEquals(0, make.waitFor());

        MediaToolProcess run = MediaToolProcess.run(dir, "transcode", "-i=" + in, "-o=" + out, "-p=Rewrap to Mov", "-s=0.5");
        assertEquals(0, run.exitCode, run.output);

        // the written audio packets as stored, read back by ffmpeg
        Process read = new ProcessBuilder("ffmpeg", "-v", "error", "-ignore_editlist", "1", "-i", out.toString(), "-map", "0:a", "-f", "s24le", "-")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        byte[] written = read.getInputStream().readNBytes(600);
        assertArrayEquals(Arrays.copyOfRange(pcm, 24000 * 6, 24000 * 6 + 600), written);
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
