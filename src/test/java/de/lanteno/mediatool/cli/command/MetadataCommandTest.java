/*
 * The info tests start MediaTool in its own JVM through MediaToolProcess and read what it prints.
 * mpeg2Movie makes its input in this JVM instead. It builds a pipeline that runs demuxer, decode
 * job, scaler, encoder and muxer in the order they are added, runs the muxer until it returns, and
 * always disposes the pipeline.
 */
package de.lanteno.mediatool.cli.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanteno.ffmpeg.ContainerFormats;
import de.lanteno.ffmpeg.factory.FFmpegFactory;
import de.lanteno.ffmpeg.jni.FFmpegLibrary;
import de.lanteno.ffmpeg.pipeline.FFMuxerSink;
import de.lanteno.file.FileUtils;
import de.lanteno.jni.Library;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.ColorRange2;
import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.filter.EncoderConfigFilter;
import de.lanteno.media.av.filter.FilterOptions;
import de.lanteno.media.av.pipeline.AVPipelineImpl;
import de.lanteno.media.av.pipeline.EncoderConfig;
import de.lanteno.media.av.pipeline.PipelineBuilder;
import de.lanteno.media.av.pipeline.PipelineNode;
import de.lanteno.media.av.pipeline.StreamConfig;
import de.lanteno.media.qt.mjpeg.TestMovies;
import de.lanteno.mediatool.cli.MediaToolProcess;

import java.awt.image.BufferedImage;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The info command run from MediaTool's start on two movies the program writes: each one's metadata XML and
 * its MOV box details; an MPEG-2 movie with its codec; without a file it stops with its option error.
 */
class MetadataCommandTest {

    @Test
    void printsContainerAndBoxInfoOfEachMovie(@TempDir Path dir) throws Exception {
        // Movie a has two black 32x16 frames and movie b has one 64x48 frame, so each size in the
        // output shows that movie's entry.
        Path a = TestMovies.mjpegMovie(dir, "a.mov", 2);
        Path b = TestMovies.mjpegMovie(dir, "b.mov", new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB));

        MediaToolProcess run = MediaToolProcess.run(dir, "info", a.toString(), b.toString());

        String printed = run.output;
        assertEquals(0, run.exitCode, printed);
        assertTrue(printed.contains("Input " + a.toUri().toString().replace("file:///", "file:/")), printed);
        assertTrue(printed.contains("<frame-sample-size>32x16</frame-sample-size>"), printed);
        assertTrue(printed.contains("<frame-sample-size>64x48</frame-sample-size>"), printed);
        assertTrue(printed.contains("<container-format>Mov</container-format>"), printed);
        assertTrue(printed.contains("Moov atom found"), printed);
    }

    @Test
    void printsTheCodecOfAnMpeg2Movie(@TempDir Path dir) throws Exception {
        Path movie = mpeg2Movie(dir);

        MediaToolProcess run = MediaToolProcess.run(dir, "info", movie.toString());

        assertEquals(0, run.exitCode, run.output);
        assertTrue(run.output.contains("<codec>MPEG-2</codec>"), run.output);
        assertTrue(run.output.contains("<frame-sample-size>32x16</frame-sample-size>"), run.output);
    }

    /**
     * Three frames decoded, turned into 4:2:0 video range and encoded by the program's MPEG-2 encoder, written by the
     * transcoder's muxer.
     */
    private static Path mpeg2Movie(Path dir) throws Exception {
        // The native FFmpeg bindings must be loaded before the factory creates any node.
        Library.load(FFmpegLibrary.class);
        FFmpegFactory factory = new FFmpegFactory();
        // Three MJPEG frames are read through the seekable file channel that TestMovies.source
        // opens.
        PipelineNode demuxer = factory.createPipeline(TestMovies.source(TestMovies.mjpegMovie(dir, "clip.mov", 3)));
        EncoderConfig config = new EncoderConfig(MediaType.VIDEO, null);
        config.getCodec().setValue(factory.createSink(Codec2.MPEG2));
        FilterOptions scaler = factory.getFormat();
        // The scaler outputs 4:2:0 pixels in video range, the input the MPEG-2 encoder is given
        // here.
        scaler.getTargetFormat().setValue(PixelFormat.YUV420P);
        scaler.getTargetRange().setValue(ColorRange2.MPEG);
        EncoderConfigFilter encoder = factory.getOptions();
        encoder.getEncoderConfig().setValue(config);
        Path movie = dir.resolve("mpeg2.mov");
        FFMuxerSink muxer = new FFMuxerSink();
        muxer.getOutput().setValue(FileUtils.toItem(movie.toFile()));
        muxer.getMuxer().setValue(ContainerFormats.movFormat);
        // One stream config, naming the demuxer's main video stream by URI, tells the muxer which
        // stream to write.
        muxer.getStreamConfigs().getValue().add(new StreamConfig(MediaType.VIDEO, demuxer.getDescriptor().getMainVideoStream().getUri()));

        PipelineBuilder builder = new PipelineBuilder();
        builder.addElement(demuxer);
        builder.addElement(factory.createJob(MediaType.VIDEO));
        builder.addElement(scaler);
        builder.addElement(encoder);
        builder.addElement(muxer);
        AVPipelineImpl pipeline = builder.build();
        try {
            // call runs the muxer on this thread until writing ends. finally disposes the pipeline
            // even if call throws.
            muxer.call();
        } finally {
            pipeline.dispose();
        }
        return movie;
    }

    @Test
    void stopsWithoutInput(@TempDir Path dir) throws Exception {
        MediaToolProcess run = MediaToolProcess.run(dir, "info");
        // The message is JCommander's text for missing main parameters, using the description
        // "Input files".
        assertEquals(1, run.exitCode, run.output);
        assertTrue(run.output.contains("Main parameters are required (\"Input files\")"), run.output);
    }
}
