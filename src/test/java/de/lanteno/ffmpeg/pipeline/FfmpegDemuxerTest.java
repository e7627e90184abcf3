/*
 * Uses one FfmpegDemuxer in two ways. First its descriptor is read directly, then the same
 * instance becomes the first element of a pipeline whose PipelineBuffers sink collects the demuxed
 * packets. The three-frame movie gives a single 32x16 MJPEG video stream lasting three seconds.
 * The loop checks each packet's media type and timestamp before releasing it, and the pipeline is
 * disposed in finally.
 */
package de.lanteno.ffmpeg.pipeline;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.lanteno.content.ByteSource;
import de.lanteno.ffmpeg.jni.FFmpegLibrary;
import de.lanteno.jni.Library;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.pipeline.AVPipelineImpl;
import de.lanteno.media.av.pipeline.PipelineBuilder;
import de.lanteno.media.av.pipeline.worker.PipelineBuffers;
import de.lanteno.media.av.streams.MediaContainer;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.codec.ContainerFormat;
import de.lanteno.media.qt.mjpeg.TestMovies;

import java.nio.file.Path;


import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The program's metadata and demux job (the info command's way): the demuxer describes a movie
 * written by the program's MJPEG movie writer, and a pipeline built on it hands out its packets.
 */
class FfmpegDemuxerTest {

    @Test
    void describesAndDemuxesAMovie(@TempDir Path dir) throws Exception {
        Library.load(FFmpegLibrary.class);
        Path movie = TestMovies.mjpegMovie(dir, "clip.mov", 3);
        ByteSource input = TestMovies.source(movie);

        FfmpegDemuxer demuxer = FfmpegDemuxer.create(input);
        MediaContainer container = demuxer.getDescriptor();
        assertEquals(ContainerFormat.MOV, container.getFormat());
        assertEquals(1, container.getStreams().size());
        VideoStream video = container.getMainVideoStream();
        assertEquals(Codec2.JPG, video.getCodecType());
        assertEquals(32, video.getWidth());
        assertEquals(16, video.getHeight());
        // the container's duration is read in the AV time base
        assertEquals(3.0, container.getDuration().getSeconds(), 1e-9);

        PipelineBuilder builder = new PipelineBuilder();
        builder.addElement(demuxer);
        PipelineBuffers buffers = new PipelineBuffers();
        builder.addElement(buffers);
        AVPipelineImpl pipeline = builder.build();
        try {
            int packets = 0;
            for (MediaBuffer buffer : buffers) {
                assertEquals(MediaType.VIDEO, buffer.getMediaType());
                // The movie runs at one frame per second, so the running packet count doubles as
                // the expected pts: 0, 1 and 2 seconds.
                assertEquals(packets, buffer.getPts().getSeconds(), 1e-9);
                buffer.release();
                packets++;
            }
            // There is exactly one packet for each frame of the three-frame movie.
            assertEquals(3, packets);
        } finally {
            pipeline.dispose();
        }
    }
}
