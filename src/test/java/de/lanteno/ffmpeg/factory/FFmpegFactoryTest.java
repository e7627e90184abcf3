/*
 * Both tests go through the shared encode helper, which generates a three-frame MJPEG movie in the
 * temp directory. The helper chains the factory's demuxer, decode job and video encoder into one
 * pipeline and ends it with either a buffer collector or a muxer. The first test inspects the
 * collected packets, and the second reads back the movie the muxer wrote. Encoding's close
 * disposes the pipeline, so each test opens it in try-with-resources.
 */
package de.lanteno.ffmpeg.factory;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.lanteno.content.ByteSource;
import de.lanteno.content.RegularFile;
import de.lanteno.ffmpeg.ContainerFormats;
import de.lanteno.ffmpeg.pipeline.FFMuxerSink;
import de.lanteno.ffmpeg.pipeline.FfmpegDemuxer;
import de.lanteno.file.FileUtils;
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
import de.lanteno.media.av.pipeline.StreamConfig;
import de.lanteno.media.av.pipeline.worker.PipelineBuffers;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.qt.mjpeg.TestMovies;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Path;


import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The analysis factory's encode job (as the screen dump stage joins it): a movie is demuxed,
 * decoded and encoded again by the factory's video encoder with the encoder it names for a codec;
 * the transcoder's FFmpeg muxer then writes such frames into a movie that reads back.
 */
class FFmpegFactoryTest {

    @Test
    void encodesDecodedFrames(@TempDir Path dir) throws Exception {
        int packets = 0;
        try (Encoding encoding = encode(dir)) {
            // Each collected buffer carries the stream it belongs to as Stream2 metadata.
            for (MediaBuffer buffer : encoding.buffers) {
                VideoStream stream = (VideoStream) buffer.getMetadata(Stream2.class);
                assertEquals(Codec2.JPG, stream.getCodec());
                assertEquals(32, stream.getWidth());
                ByteBuffer data = buffer.getBuffer(0);
                // 0xFF 0xD8 is the JPEG start-of-image marker, so every packet must begin as a
                // JPEG image.
                assertEquals((byte) 0xFF, data.get(0));
                assertEquals((byte) 0xD8, data.get(1));
                // Each buffer is released once it has been checked.
                buffer.release();
                packets++;
            }
        }
        // There is one encoded packet per frame of the three-frame movie.
        assertEquals(3, packets);
    }

    @Test
    void muxesEncodedFrames(@TempDir Path dir) throws Exception {
        File out = dir.resolve("out.mov").toFile();
        RegularFile output = FileUtils.toItem(out);
        FFMuxerSink muxer = new FFMuxerSink();
        // The output file and the mov container are set before encode builds the pipeline.
        muxer.getOutput().setValue(output);
        muxer.getMuxer().setValue(ContainerFormats.movFormat);
        try (Encoding encoding = encode(dir, muxer)) {
            // call runs inside the try, so the muxer finishes before close disposes the pipeline.
            muxer.call();
        }
        FfmpegDemuxer demuxer = FfmpegDemuxer.create(output);
        try {
            VideoStream video = demuxer.getDescriptor().getMainVideoStream();
            assertEquals(Codec2.JPG, video.getCodecType());
            assertEquals(32, video.getWidth());
            // The three frames read back as exactly 3.0 seconds.
            assertEquals(3.0, demuxer.getDescriptor().getDuration().getSeconds(), 1e-9);
        } finally {
            demuxer.dispose();
        }
    }

    /** The demux, decode and encode pipeline of a three-frame movie; buffers or the muxer take its output. */
    private static final class Encoding implements AutoCloseable {
        /**
         * Set by encode; close disposes it.
         */
        AVPipelineImpl pipeline;
        /**
         * This is null when a muxer ends the pipeline instead.
         */
        PipelineBuffers buffers;

        @Override
        public void close() {
            pipeline.dispose();
        }
    }

    private static Encoding encode(Path dir) throws Exception {
        return encode(dir, null);
    }

    private static Encoding encode(Path dir, FFMuxerSink muxer) throws Exception {
        // The native library must be loaded before the factory or the movie source is used.
        Library.load(FFmpegLibrary.class);
        Path movie = TestMovies.mjpegMovie(dir, "clip.mov", 3);
        ByteSource input = TestMovies.source(movie);

        FFmpegFactory factory = new FFmpegFactory();
        PipelineNode demuxer = factory.createPipeline(input);
        EncoderConfigFilter encoder = factory.getOptions();
        // This is a video-only encoder config; its codec is the sink the factory names for JPG,
        // and the encoder filter takes it as its config.
        EncoderConfig config = new EncoderConfig(MediaType.VIDEO, null);
        config.getCodec().setValue(factory.createSink(Codec2.JPG));
        encoder.getEncoderConfig().setValue(config);

        // Elements are added in data order: demuxer, decode job, encoder, then the sink.
        PipelineBuilder builder = new PipelineBuilder();
        builder.addElement(demuxer);
        builder.addElement(factory.createJob(MediaType.VIDEO));
        builder.addElement(encoder);
        Encoding encoding = new Encoding();
        if (muxer == null) {
            encoding.buffers = new PipelineBuffers();
            builder.addElement(encoding.buffers);
        } else {
            // The stream config names the demuxer's main video stream by its URI, so the muxer
            // knows which stream to write.
            muxer.getStreamConfigs().getValue().add(new StreamConfig(MediaType.VIDEO, demuxer.getDescriptor().getMainVideoStream().getUri()));
            builder.addElement(muxer);
        }
        encoding.pipeline = builder.build();
        return encoding;
    }
}
