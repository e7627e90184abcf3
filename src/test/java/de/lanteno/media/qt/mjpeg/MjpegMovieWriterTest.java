package de.lanteno.media.qt.mjpeg;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanteno.media.isom.MovieFile;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The two box tools from their mains: a JPEG folder becomes an MJPEG movie whose box tree MovieFile prints. */
class MjpegMovieWriterTest {

    @Test
    void jpegFolderBecomesMovieWithBoxTree(@TempDir Path dir) throws Exception {
        File jpegs = dir.resolve("jpegs").toFile();
        jpegs.mkdir();
        for (int i = 0; i < 3; i++) {
            ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", new File(jpegs, "f" + i + ".jpg"));
        }
        File movie = dir.resolve("out.mov").toFile();
        MjpegMovieWriter.main(new String[] {movie.getPath(), jpegs.getPath()});

        PrintStream err = System.err;
        ByteArrayOutputStream tree = new ByteArrayOutputStream();
        System.setErr(new PrintStream(tree, true));
        try {
            MovieFile.main(new String[] {movie.getPath()});
        } finally {
            System.setErr(err);
        }
        String text = tree.toString();
        assertTrue(text.contains("'mdat'") && text.contains("'moov'") && text.contains("'stsd'"), text);
    }

    @Test
    void numberedFramesAreWrittenInNameOrder(@TempDir Path dir) throws Exception {
        File jpegs = dir.resolve("jpegs").toFile();
        jpegs.mkdir();
        String[] frames = new String[5];
        for (int i = frames.length - 1; i >= 0; i--) {
            BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
            image.setRGB(i, i, 0xFFFFFF);
            File file = new File(jpegs, "f" + i + ".jpg");
            ImageIO.write(image, "jpg", file);
            frames[i] = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        }
        File movie = dir.resolve("out.mov").toFile();
        MjpegMovieWriter.main(new String[] {movie.getPath(), jpegs.getPath()});

        String data = new String(Files.readAllBytes(movie.toPath()), StandardCharsets.ISO_8859_1);
        int previous = data.indexOf(frames[0]);
        assertTrue(previous >= 0, "frame 0 missing");
        for (int i = 1; i < frames.length; i++) {
            int next = data.indexOf(frames[i]);
            assertTrue(next > previous, "frame " + i + " not after frame " + (i - 1));
            previous = next;
        }
    }
}
