/*
 * Drives the FFmpeg JNI binding end to end on one generated MJPEG movie. The native libraries are
 * loaded, a format context is opened over a FileChannel and probed, and its container, stream
 * count and duration are checked. The only stream's parameters then choose a decoder, which is
 * opened and fed packets until it returns a frame. The format context is allocated before the try
 * block so that the finally block can close its input whenever an assertion fails.
 */
package de.lanteno.ffmpeg.jni;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanteno.ffmpeg.jni.avcodec.AVCodec;
import de.lanteno.ffmpeg.jni.avcodec.AVCodecContext;
import de.lanteno.ffmpeg.jni.avcodec.AVCodecID;
import de.lanteno.ffmpeg.jni.avcodec.AVCodecLib;
import de.lanteno.ffmpeg.jni.avcodec.AVCodecParameters;
import de.lanteno.ffmpeg.jni.avcodec.AVPacket;
import de.lanteno.ffmpeg.jni.avformat.AVFormatContext;
import de.lanteno.ffmpeg.jni.avformat.AVInputFormat;
import de.lanteno.ffmpeg.jni.avformat.AVStream;
import de.lanteno.ffmpeg.jni.avutil.AVFrame;
import de.lanteno.ffmpeg.jni.avutil.AVMediaType;
import de.lanteno.ffmpeg.jni.avutil.AVUtilLib;
import de.lanteno.jni.Library;
import de.lanteno.media.qt.mjpeg.TestMovies;

import java.nio.channels.FileChannel;
import java.nio.file.Path;


import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The media jobs' way into FFmpeg: a movie written by the program's MJPEG movie writer is opened
 * through a channel, its stream, duration and codec are read, and one video frame is decoded.
 */
class FfmpegBindingTest {

    @Test
    void opensReadsAndDecodesAMovie(@TempDir Path dir) throws Exception {
        // as the program's start does
        Library.load(FFmpegLibrary.class);
        // The last argument is the frame count, and the duration check below depends on it being
        // 3.
        Path movie = TestMovies.mjpegMovie(dir, "clip.mov", 3);

        AVFormatContext format = AVFormatContext.alloc_context();
        try (FileChannel channel = FileChannel.open(movie)) {
            // open_input must come before find_stream_info, which fills in the stream list and
            // duration asserted next.
            format.open_input(channel, 32768, null, null);
            format.find_stream_info(null);
            // The check uses contains rather than equals because the demuxer's name is a
            // comma-separated list of the formats it serves.
            assertTrue(((AVInputFormat) format.iformat().get()).name().contains("mov"));
            assertEquals(1, format.nb_streams());
            // three frames of one second each, in AV_TIME_BASE units
            assertEquals(3_000_000L, format.duration());

            // streams() is an array of pointers, and index 0 exists because nb_streams was
            // asserted to be 1 just above.
            AVStream stream = (AVStream) format.streams().getPointerAt(0).get();
            AVCodecParameters parameters = (AVCodecParameters) stream.codecpar().get();
            assertEquals(AVMediaType.AVMEDIA_TYPE_VIDEO, parameters.codec_type());
            assertEquals(AVCodecID.AV_CODEC_ID_MJPEG, parameters.codec_id());
            AVCodec codec = AVCodec.find_decoder(parameters.codec_id());
            assertEquals("mjpeg", codec.name());

            AVCodecContext decoder = AVCodecContext.alloc(codec);
            // The stream's parameters are copied into the decoder context before open, so the
            // decoder is opened with them.
            parameters.to_context(decoder.ptr);
            decoder.open(codec, null);
            AVPacket packet = AVPacket.allocAndInit();
            AVFrame frame = AVFrame.alloc();
            // Starting at EAGAIN makes the loop run at least once. The loop ends when a frame
            // arrives (0), on any other receive error, or when read_frame_buffered returns
            // non-zero at the end of input.
            int received = AVUtilLib.eagainError;
            while (received == AVUtilLib.eagainError && format.read_frame_buffered(packet) == 0) {
                assertEquals(0, AVCodecLib.avcodec_send_packet(decoder.ptr, packet.ptr));
                // unref drops the packet's data after it is sent, so the same packet can be filled
                // again by the next read.
                packet.unref();
                received = AVCodecLib.avcodec_receive_frame(decoder.ptr, frame.ptr);
            }
            // A result of 0 means a frame was received; an EAGAIN still left here would mean the
            // input ran out first.
            assertEquals(0, received);
            assertEquals(32, frame.width());
            assertEquals(16, frame.height());
            // key_frame is 1 because MJPEG frames are all intra-coded.
            assertEquals(1, frame.key_frame());
            frame.free();
            packet.free();
            decoder.free();
        } finally {
            AVFormatContext.safe_close_input(format);
        }
    }
}
