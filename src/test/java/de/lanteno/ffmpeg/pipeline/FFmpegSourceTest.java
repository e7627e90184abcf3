/*
 * Writes a 32x16 JPEG with ImageIO, opens it as an FFmpegSource over the file item, and checks the
 * descriptor's container format, codec and picture size. The source is disposed in finally
 * whatever assertion fails.
 */
package de.lanteno.ffmpeg.pipeline;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.lanteno.ffmpeg.jni.FFmpegLibrary;
import de.lanteno.file.FileUtils;
import de.lanteno.jni.Library;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.streams.StreamPair;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.codec.ContainerFormat;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The program's image metadata job (MetadataProvider's StreamPair): the single-image source reads
 * a JPEG through FFmpeg's image2pipe demuxer and describes its picture stream.
 */
class FFmpegSourceTest {

    @Test
    void describesAnImage(@TempDir Path dir) throws Exception {
        Library.load(FFmpegLibrary.class);
        File image = dir.resolve("still.jpg").toFile();
        // A new TYPE_INT_RGB image is all black; only its size matters to the checks below.
        ImageIO.write(new BufferedImage(32, 16, BufferedImage.TYPE_INT_RGB), "jpg", image);

        FFmpegSource source = FFmpegSource.open(FileUtils.toItem(image));
        try {
            StreamPair pair = source.getDescriptor();
            assertEquals(ContainerFormat.JPEG, pair.getFormat());
            // getFirst returns the pair's video stream, which here is the single picture.
            VideoStream picture = pair.getFirst();
            assertEquals(Codec2.JPG, picture.getCodecType());
            assertEquals(32, picture.getWidth());
            assertEquals(16, picture.getHeight());
        } finally {
            source.dispose();
        }
    }
}
