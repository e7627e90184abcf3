package de.lanteno.ffmpeg.pipeline;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.lanteno.content.InputSource2;
import de.lanteno.ffmpeg.jni.FFmpegLibrary;
import de.lanteno.jni.Library;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.stream.MediaFile;
import de.lanteno.media.av.stream.Track;
import de.lanteno.media.av.stream.VideoTrack;
import de.lanteno.media.codec.ContainerFormat;
import de.lanteno.media.qt.mjpeg.MjpegMovieWriter;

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

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The media engine's metadata job (MetadataProvider): the demuxer opens a movie written by the
 * program's MJPEG movie writer and describes its container and track.
 */
class FfmpegDemuxerTest {

    @Test
    void describesAMovie(@TempDir Path dir) throws Exception {
        Library.load(FFmpegLibrary.class);
        File[] jpegs = new File[3];
        for (int i = 0; i < jpegs.length; i++) {
            jpegs[i] = dir.resolve("frame" + i + ".jpg").toFile();
            ImageIO.write(new BufferedImage(32, 16, BufferedImage.TYPE_INT_RGB), "jpg", jpegs[i]);
        }
        MjpegMovieWriter writer = new MjpegMovieWriter();
        writer.setFiles(jpegs);
        Path movie = dir.resolve("clip.mov");
        try (OutputStream os = Files.newOutputStream(movie)) {
            writer.write(os);
        }
        InputSource2 input = new InputSource2() {
            @Override
            public InputStream openStream() {
                throw new UnsupportedOperationException();
            }

            @Override
            public ReadableByteChannel openChannel() {
                try {
                    return FileChannel.open(movie);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        };

        FfmpegDemuxer demuxer = FfmpegDemuxer.create(input);
        try {
            MediaFile file = demuxer.getOutputConfig();
            assertEquals(ContainerFormat.MOV, ((MetadataExtractor) file).getFrame());
            assertEquals(1, file.getTracks().size());
            Track track = file.getTracks().get(0);
            assertEquals(MediaType.VIDEO, track.getMediaType());
            assertEquals(Codec2.JPG, track.getCodec());
            assertEquals(32, ((VideoTrack) track).getWidth());
            assertEquals(16, ((VideoTrack) track).getHeight());
            // three frames of one second each (the track gives its duration under getStartPts)
            assertEquals(3.0, track.getStartPts().toSeconds(), 1e-9);
        } finally {
            demuxer.dispose();
        }
    }
}
