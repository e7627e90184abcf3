package de.lanteno.media.qt.mjpeg;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import de.lanteno.content.ByteSource;

/**
 * Small QuickTime MJPEG movies for tests, written by the program's own MjpegMovieWriter.
 */
public final class TestMovies {

    private TestMovies() {
    }

    /** A movie of the given frames, one JPEG each, written as dir/name. */
    public static Path mjpegMovie(Path dir, String name, BufferedImage... frames) throws IOException {
        File[] jpegs = new File[frames.length];
        for (int i = 0; i < jpegs.length; i++) {
            jpegs[i] = dir.resolve(name + ".frame" + i + ".jpg").toFile();
            ImageIO.write(frames[i], "jpg", jpegs[i]);
        }
        MjpegMovieWriter writer = new MjpegMovieWriter();
        writer.setFiles(jpegs);
        Path movie = dir.resolve(name);
        try (OutputStream os = Files.newOutputStream(movie)) {
            writer.write(os);
        }
        return movie;
    }

    /** A movie of count black 32x16 frames. */
    public static Path mjpegMovie(Path dir, String name, int count) throws IOException {
        BufferedImage[] frames = new BufferedImage[count];
        for (int i = 0; i < count; i++) {
            frames[i] = new BufferedImage(32, 16, BufferedImage.TYPE_INT_RGB);
        }
        return mjpegMovie(dir, name, frames);
    }

    /** The file as the byte source the program's demuxer opens (a seekable file channel). */
    public static ByteSource source(Path file) {
        return new ByteSource() {
            @Override
            public InputStream openStream() {
                throw new UnsupportedOperationException();
            }

            @Override
            public ReadableByteChannel openChannel() {
                try {
                    return FileChannel.open(file);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        };
    }
}
