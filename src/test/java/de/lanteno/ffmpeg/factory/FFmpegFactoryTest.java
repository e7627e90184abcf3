package de.lanteno.ffmpeg.factory;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.lanteno.content.ByteSource;
import de.lanteno.ffmpeg.jni.FFmpegLibrary;
import de.lanteno.jni.Library;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.filter.EncoderConfigFilter;
import de.lanteno.media.av.pipeline.AVPipelineImpl;
import de.lanteno.media.av.pipeline.EncoderConfig;
import de.lanteno.media.av.pipeline.PipelineBuilder;
import de.lanteno.media.av.pipeline.PipelineNode;
import de.lanteno.media.av.pipeline.worker.PipelineBuffers;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.qt.mjpeg.MjpegMovieWriter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The analysis factory's encode job (as the screen dump stage joins it): a movie is demuxed,
 * decoded and encoded again by the factory's video encoder with the encoder it names for a codec.
 */
class FFmpegFactoryTest {

    @Test
    void encodesDecodedFrames(@TempDir Path dir) throws Exception {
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
        ByteSource input = new ByteSource() {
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

        FFmpegFactory factory = new FFmpegFactory();
        PipelineNode demuxer = factory.createPipeline(input);
        EncoderConfigFilter encoder = factory.getOptions();
        EncoderConfig config = new EncoderConfig(MediaType.VIDEO, null);
        config.getCodec().setValue(factory.createSink(Codec2.JPG));
        encoder.getEncoderConfig().setValue(config);

        PipelineBuilder builder = new PipelineBuilder();
        builder.addElement(demuxer);
        builder.addElement(factory.createJob(MediaType.VIDEO));
        builder.addElement(encoder);
        PipelineBuffers buffers = new PipelineBuffers();
        builder.addElement(buffers);
        AVPipelineImpl pipeline = builder.build();
        try {
            int packets = 0;
            for (MediaBuffer buffer : buffers) {
                VideoStream stream = (VideoStream) buffer.getMetadata(Stream2.class);
                assertEquals(Codec2.JPG, stream.getCodec());
                assertEquals(32, stream.getWidth());
                ByteBuffer data = buffer.getBuffer(0);
                assertEquals((byte) 0xFF, data.get(0));
                assertEquals((byte) 0xD8, data.get(1));
                buffer.release();
                packets++;
            }
            assertEquals(3, packets);
        } finally {
            pipeline.dispose();
        }
    }
}
