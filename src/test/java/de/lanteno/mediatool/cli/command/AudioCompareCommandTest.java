package de.lanteno.mediatool.cli.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanteno.mediatool.cli.MediaToolProcess;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The acompare command run from MediaTool's start on two WAV files: the difference graph written as a PNG;
 * one input only stops with the command's error.
 */
class AudioCompareCommandTest {

    @Test
    void writesTheDifferenceGraphOfTwoFiles(@TempDir Path dir) throws Exception {
        // one column a sample of the 8 kHz signal, beside the margins; three bands under the header
        BufferedImage image = compare(dir, "-m", "0.0:0.1");
        assertEquals(8000 + 20, image.getWidth());
        assertEquals(828, image.getHeight());
    }

    @Test
    void analysesOnlyTheWindowFromStartOffsetForMaxDuration(@TempDir Path dir) throws Exception {
        // 0.25 s to 0.75 s: the packets are trimmed at both ends to half a second
        assertEquals(4000 + 20, compare(dir, "-s", "0.25", "-d", "0.5").getWidth());
    }

    @Test
    void stopsWithTheCommandsErrorOnOneInput(@TempDir Path dir) throws Exception {
        File a = writeTone(dir.resolve("a.wav").toFile(), 440);
        MediaToolProcess run = MediaToolProcess.run(dir, "acompare", a.toString(), "-o", dir.resolve("diff.png").toString(), "-a");
        assertEquals(1, run.exitCode, run.output);
        assertTrue(run.output.contains("Need exactly two input files but got 1"), run.output);
    }

    private static BufferedImage compare(Path dir, String... options) throws Exception {
        File a = writeTone(dir.resolve("a.wav").toFile(), 440);
        File b = writeTone(dir.resolve("b.wav").toFile(), 880);
        Path png = dir.resolve("diff.png");

        // -a turns the auto-open default off: no desktop to open the graph on
        List<String> args = new ArrayList<>(List.of("acompare", a.toString(), b.toString(), "-o", png.toString(), "-a"));
        args.addAll(List.of(options));
        MediaToolProcess run = MediaToolProcess.run(dir, args.toArray(new String[0]));
        assertEquals(0, run.exitCode, run.output);
        return ImageIO.read(png.toFile());
    }

    /** One second of a stereo 16-bit sine tone at 48 kHz, the right channel at half level. */
    private static File writeTone(File file, int hz) throws Exception {
        int rate = 48000;
        ByteBuffer pcm = ByteBuffer.allocate(rate * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < rate; i++) {
            short s = (short) (Math.sin(2 * Math.PI * hz * i / rate) * 16000);
            pcm.putShort(s).putShort((short) (s / 2));
        }
        AudioFormat format = new AudioFormat(rate, 16, 2, true, false);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm.array()), format, rate),
                AudioFileFormat.Type.WAVE, file);
        return file;
    }
}
