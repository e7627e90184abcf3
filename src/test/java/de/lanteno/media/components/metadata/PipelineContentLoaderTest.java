package de.lanteno.media.components.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.lanteno.file.FileUtils;
import de.lanteno.media.av.PixelFormat;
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
 * The index's metadata job for a still (the metadata cache's StreamPair provider): the image source
 * opens a PNG through the image reader and describes its picture.
 */
class PipelineContentLoaderTest {

    @Test
    void describesAPng(@TempDir Path dir) throws Exception {
        File image = dir.resolve("still.png").toFile();
        ImageIO.write(new BufferedImage(32, 16, BufferedImage.TYPE_INT_ARGB), "png", image);

        StreamPair pair = new PipelineContentLoader().getMetaData(FileUtils.toContent(image), StreamPair.class);
        assertEquals(ContainerFormat.PNG, pair.getFormat());
        VideoStream picture = pair.getFirst();
        assertEquals(32, picture.getWidth());
        assertEquals(16, picture.getHeight());
        assertEquals(PixelFormat.RGBA, picture.getPixelFormat());
    }
}
