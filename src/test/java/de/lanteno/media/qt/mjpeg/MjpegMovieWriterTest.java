package de.lanteno.media.qt.mjpeg;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanteno.media.isom.MovieFile;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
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
}
