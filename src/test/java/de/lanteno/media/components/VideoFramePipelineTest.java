/*
 * Checks that the frame pipeline returns decoded frames at the times it is asked for, and that it
 * turns a still image by its Exif orientation. The first test writes a five-frame MJPEG movie of
 * flat grey frames and asks for seconds 1 and 3 in accurate mode. It then checks each frame's
 * presentation time and its first pixel byte. The second test splices an Exif segment into a plain
 * 32x16 JPEG and checks that the frame size comes back with width and height swapped. Both tests
 * release every frame they take and dispose the pipeline in a finally block.
 */
package de.lanteno.media.components;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.lanteno.ffmpeg.jni.FFmpegLibrary;
import de.lanteno.file.FileUtils;
import de.lanteno.jni.Library;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.Rotation;
import de.lanteno.media.av.streams.FrameParameters;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.qt.mjpeg.TestMovies;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The keyframe job (the metadata cache's extractKeyFrames, stills, keyframe strips): the program's
 * frame pipeline seeks to each requested time and hands out that frame.
 */
class VideoFramePipelineTest {

    @Test
    void extractsTheFramesAtTheRequestedTimes(@TempDir Path dir) throws Exception {
        // The FFmpeg bindings are loaded before TestMovies writes the movie and before the
        // pipeline reads it.
        Library.load(FFmpegLibrary.class);
        // one frame a second, frame i of grey level 50 * i
        BufferedImage[] frames = new BufferedImage[5];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = new BufferedImage(32, 16, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = frames[i].createGraphics();
            // For i = 0..4 the grey levels are 0, 50, 100, 150 and 200, all inside the 0..255
            // range of a colour channel.
            g.setColor(new Color(50 * i, 50 * i, 50 * i));
            g.fillRect(0, 0, 32, 16);
            g.dispose();
        }
        // At one frame a second, frame i starts at i seconds, so 1 s holds grey 50 and 3 s holds
        // grey 150.
        Path movie = TestMovies.mjpegMovie(dir, "clip.mov", frames);

        // Two timestamps drive the pipeline, so the loop below gets one frame for each listed
        // time, and the assertions expect exactly 1.0 and 3.0 as presentation times.
        VideoFramePipeline pipeline = VideoFramePipeline.builderFor(FileUtils.toContent(movie.toFile()))
            .setFormat(PixelFormat.BGRA).setTimestampSource(List.of(TimeValue.fromSeconds(1), TimeValue.fromSeconds(3)))
            .setAccurate(true).build();
        List<Double> times = new ArrayList<>();
        List<Integer> greys = new ArrayList<>();
        try {
            for (MediaBuffer frame : pipeline) {
                times.add(frame.getPts().getSeconds());
                // In BGRA, byte 0 of plane 0 is the first pixel's blue, which equals the grey
                // level because R = G = B. The mask turns the signed byte into 0..255, so grey
                // 150, stored as the byte -106, reads back as 150.
                greys.add(frame.getBuffer(0).get(0) & 0xff);
                frame.release();
            }
        } finally {
            // Disposing in finally frees the pipeline even when iteration throws partway through.
            pipeline.dispose();
        }
        assertEquals(List.of(1.0, 3.0), times);
        // The tolerance of 6 absorbs lossy MJPEG coding: grey 50 is accepted anywhere from 44 to
        // 56.
        assertEquals(50, greys.get(0), 6);
        assertEquals(150, greys.get(1), 6);
    }

    @Test
    void turnsAStillByItsExifOrientation(@TempDir Path dir) throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A fresh TYPE_INT_RGB image is all black, so the JPEG's content does not matter here;
        // only its 32x16 size does.
        ImageIO.write(new BufferedImage(32, 16, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        byte[] plain = jpeg.toByteArray();
        // an Exif APP1 right after SOI: IFD0 with Orientation (0x0112) = 6, turned 90 degrees
        byte[] app1 = {(byte) 0xFF, (byte) 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0, 'I', 'I', 42, 0, 8, 0, 0, 0,
            1, 0, 0x12, 0x01, 3, 0, 1, 0, 0, 0, 6, 0, 0, 0, 0, 0, 0, 0};
        Path still = dir.resolve("turned.jpg");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A JPEG begins with the two SOI bytes, so writing those first, then the APP1 segment,
        // then the rest places the Exif data where the existing comment says.
        out.write(plain, 0, 2);
        out.write(app1);
        out.write(plain, 2, plain.length - 2);
        Files.write(still, out.toByteArray());

        VideoFramePipeline pipeline = VideoFramePipeline.builderFor(FileUtils.toContent(still.toFile()))
            .setFormat(PixelFormat.BGRA).setOrientationMode(Rotation.AUTOMATIC).build();
        try {
            MediaBuffer frame = pipeline.iterator().next();
            // The source is 32 wide and 16 high, so "16x32" shows that the turn swapped the
            // dimensions.
            assertEquals("16x32", frame.getMetadata(FrameParameters.class).getFrameSize().toString());
            frame.release();
        } finally {
            pipeline.dispose();
        }
    }
}
