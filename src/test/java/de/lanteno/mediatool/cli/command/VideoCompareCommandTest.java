package de.lanteno.mediatool.cli.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanteno.media.qt.mjpeg.TestMovies;
import de.lanteno.mediatool.cli.MediaToolProcess;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The vcompare command run from MediaTool's start on two movies the program writes: the report written.
 */
class VideoCompareCommandTest {

    @Test
    void writesTheComparisonReportOfTwoMovies(@TempDir Path dir) throws Exception {
        Path a = TestMovies.mjpegMovie(dir, "a.mov", frames(Color.GRAY, Color.GRAY));
        Path b = TestMovies.mjpegMovie(dir, "b.mov", frames(Color.GRAY, Color.DARK_GRAY));
        Path report = dir.resolve("report");

        // -a turns the auto-open default off: no desktop to open the report on
        MediaToolProcess run = MediaToolProcess.run(dir, "vcompare", a.toString(), b.toString(), "-o", report.toString(),
                "-ts", "16x8", "-a");
        assertEquals(0, run.exitCode, run.output);

        // frame 0 is the same in both, frame 1 is grey 128 against 64: PSNR 10 log10(256^2 / 64^2)
        String html = Files.readString(report.resolve("index.html"));
        assertTrue(html.contains("<td>Infinity</td>"), html);
        assertTrue(html.contains("<td>12.041199826559"), html);
        // a thumbnail of each side for each compared frame, at the requested size
        try (Stream<Path> thumbs = Files.list(report.resolve("thumb"))) {
            List<Path> jpegs = thumbs.sorted().toList();
            assertEquals(List.of("000000000_0.jpg", "000000000_1.jpg", "000001000_0.jpg", "000001000_1.jpg"),
                    jpegs.stream().map(t -> t.getFileName().toString()).toList());
            assertEquals(16, ImageIO.read(jpegs.get(3).toFile()).getWidth());
        }
    }

    private static BufferedImage[] frames(Color... colors) {
        BufferedImage[] frames = new BufferedImage[colors.length];
        for (int i = 0; i < colors.length; i++) {
            frames[i] = new BufferedImage(32, 16, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = frames[i].createGraphics();
            g.setColor(colors[i]);
            g.fillRect(0, 0, 32, 16);
            g.dispose();
        }
        return frames;
    }
}
