/*
 * Three tests cover the MJPEG writer and the box-tree printer. Two run MjpegMovieWriter.main on a
 * folder of JPEGs: one checks the printed box tree and one checks that the frames come in name
 * order. The third builds a minimal moov tree by hand with the box and bytes helpers.
 * MovieFile.main prints to System.err, so the tests swap in a byte stream and put the old stream
 * back in finally.
 */
package de.lanteno.media.qt.mjpeg;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanteno.media.isom.MovieFile;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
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
        // Autoflush makes each print land in the buffer before it is read.
        System.setErr(new PrintStream(tree, true));
        try {
            MovieFile.main(new String[] {movie.getPath()});
        } finally {
            System.setErr(err);
        }
        String text = tree.toString();
        // The message is the whole printed tree, so a failure shows what was printed.
        assertTrue(text.contains("'mdat'") && text.contains("'moov'") && text.contains("'stsd'"), text);
    }

    @Test
    void numberedFramesAreWrittenInNameOrder(@TempDir Path dir) throws Exception {
        File jpegs = dir.resolve("jpegs").toFile();
        jpegs.mkdir();
        String[] frames = new String[5];
        // The files are created from last to first, so creation order is the reverse of name
        // order, and only ordering by name puts f0 first.
        for (int i = frames.length - 1; i >= 0; i--) {
            BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
            // A white pixel at (i, i) gives each JPEG different bytes, so indexOf finds each
            // frame's own data and not a copy of another.
            image.setRGB(i, i, 0xFFFFFF);
            File file = new File(jpegs, "f" + i + ".jpg");
            ImageIO.write(image, "jpg", file);
            // ISO-8859-1 maps each byte to exactly one char, so string offsets below are byte
            // offsets in the file.
            frames[i] = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        }
        File movie = dir.resolve("out.mov").toFile();
        MjpegMovieWriter.main(new String[] {movie.getPath(), jpegs.getPath()});

        String data = new String(Files.readAllBytes(movie.toPath()), StandardCharsets.ISO_8859_1);
        // Each frame must occur at a higher offset than the frame before it.
        int previous = data.indexOf(frames[0]);
        assertTrue(previous >= 0, "frame 0 missing");
        for (int i = 1; i < frames.length; i++) {
            int next = data.indexOf(frames[i]);
            assertTrue(next > previous, "frame " + i + " not after frame " + (i - 1));
            previous = next;
        }
    }

    /** An avc1 entry whose SPS ends without VUI: the box tree reads it to its last bytes. */
    @Test
    void boxTreeOfAnH264EntryWithoutVui(@TempDir Path dir) throws Exception {
        byte[] avcC = box("avcC", bytes(0x01, 0x42, 0xC0, 0x0A, 0xFF, 0xE1, 0x00, 0x07,
                0x67, 0x42, 0xC0, 0x0A, 0xD9, 0x04, 0x79, 0x00)); // 64x48 Baseline SPS, no PPS
        byte[] avc1 = box("avc1", new byte[6], bytes(0, 1), new byte[16], bytes(0, 64, 0, 48), new byte[12],
                bytes(0, 1), new byte[32], bytes(0, 24, 0xFF, 0xFF), avcC);
        byte[] hdlr = box("hdlr", new byte[8], "vide".getBytes(StandardCharsets.US_ASCII), new byte[13]);
        byte[] stsd = box("stsd", new byte[4], bytes(0, 0, 0, 1), avc1);
        Path movie = dir.resolve("h264.mov");
        // The hdlr with handler type "vide" sits beside minf inside mdia, and stsd sits under
        // stbl. The file holds only this moov tree and no mdat.
        Files.write(movie, box("moov", box("trak", box("mdia", hdlr, box("minf", box("stbl", stsd))))));

        PrintStream err = System.err;
        ByteArrayOutputStream tree = new ByteArrayOutputStream();
        System.setErr(new PrintStream(tree, true));
        try {
            MovieFile.main(new String[] {movie.toString()});
        } finally {
            System.setErr(err);
        }
        // Passes only if the printer descends through avc1 down to its avcC child.
        assertTrue(tree.toString().contains("'avcC'"), tree.toString());
    }

    /**
     * The cast keeps the low 8 bits of each int, so values such as 0xFF or 0xC0 fit into signed
     * bytes.
     */
    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    /**
     * Writes a 4-byte big-endian size, then the type, then the parts. The size counts the 8-byte
     * header plus every part, so parts of 16 bytes give 24, written as 00 00 00 18. The type needs
     * four ASCII characters to keep the header at 8 bytes.
     */
    private static byte[] box(String type, byte[]... parts) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int size = 8;
        for (byte[] part : parts) {
            size += part.length;
        }
        out.write(bytes(size >>> 24, size >>> 16, size >>> 8, size));
        out.write(type.getBytes(StandardCharsets.US_ASCII));
        for (byte[] part : parts) {
            out.write(part);
        }
        return out.toByteArray();
    }
}
